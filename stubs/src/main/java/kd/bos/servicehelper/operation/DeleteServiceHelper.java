// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes records from the host's entity store, written from this project's calls.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;

import host.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    /** Removes the entity's records that pass the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        List<?> matching = Arrays.asList(BusinessDataServiceHelper.load(entityName, null, filters));
        EntityStore.records(entityName).removeAll(matching);
        return matching.size();
    }
}
