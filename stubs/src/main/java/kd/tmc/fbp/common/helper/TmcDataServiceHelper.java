// Replacement of the treasury base library's kd.tmc.fbp.common.helper.TmcDataServiceHelper: loads of whole entity records, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.impl.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {

    private TmcDataServiceHelper() {
    }

    /** The records that pass the filters; never null. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    /** The records that pass the filters, ordered by a comma list of "field [asc|desc]"; never null. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObject[] records = load(entityName, selectProperties, filters);
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return records;
        }
        Comparator<DynamicObject> order = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String field = parts[0];
            Comparator<DynamicObject> one = (a, b) -> Expr.compare(value(a, field), value(b, field));
            if (parts.length > 1 && "desc".equals(parts[1].toLowerCase(Locale.ROOT))) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        List<DynamicObject> sorted = new ArrayList<>(Arrays.asList(records));
        if (order != null) {
            sorted.sort(order);
        }
        return sorted.toArray(new DynamicObject[0]);
    }

    /** The record whose id is pk, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, new QFilter[]{new QFilter("id", QCP.equals, pk)});
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return load(entityName, "id", filters).length > 0;
    }

    // a field or dotted path of the record; a reference reads as its id
    private static Object value(DynamicObject record, String path) {
        Object value = record.get(path);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
