// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: new objects join the host's entity store, written from this project's calls.
package kd.bos.servicehelper.operation;

import java.util.List;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    /** Objects not yet in the store are added to their entity's records; loaded ones are the records themselves. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            List<DynamicObject> records = EntityStore.records(object.getDataEntityType().getName());
            if (!records.contains(object)) {
                records.add(object);
            }
        }
        return objects;
    }
}
