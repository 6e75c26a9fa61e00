// Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper: whole entity records from the host's entity store, written from this project's calls.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The records that pass the filters, with all their fields (the select list does not narrow them). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return QueryServiceHelper.matching(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> records = QueryServiceHelper.matching(entityName, filters);
        return records.isEmpty() ? null : records.get(0);
    }

    /** The records that pass the filters, keyed by their pk (Long). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject record : QueryServiceHelper.matching(entityName, filters)) {
            Object pk = record.getPkValue();
            out.put(pk instanceof Number ? (Object) ((Number) pk).longValue() : pk, record);
        }
        return out;
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** A new object of the entity with a new id, not yet saved. */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject object = new DynamicObject(EntityStore.type(entityName));
        object.set("id", EntityStore.newId());
        return object;
    }
}
