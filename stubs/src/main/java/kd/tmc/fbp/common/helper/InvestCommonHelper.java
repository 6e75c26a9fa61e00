// Replacement of the treasury base library's kd.tmc.fbp.common.helper.InvestCommonHelper: the distinct values of a DataSet column, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class InvestCommonHelper {

    private InvestCommonHelper() {
    }

    /** The distinct non-null values of the field, read as clazz (Long, Integer, BigDecimal, String, ...); consumes ds. */
    public static <T> Set<T> getFieldValues(DataSet ds, String field, Class<T> clazz) {
        Set<T> values = new LinkedHashSet<>();
        for (Row row : ds) {
            Object value = row.get(field);
            if (value != null) {
                values.add(clazz.cast(convert(value, clazz)));
            }
        }
        return values;
    }

    private static Object convert(Object value, Class<?> clazz) {
        if (clazz.isInstance(value)) {
            return value;
        }
        if (clazz == String.class) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        if (clazz == Long.class) {
            return number.longValue();
        }
        if (clazz == Integer.class) {
            return number.intValue();
        }
        if (clazz == BigDecimal.class) {
            return number;
        }
        return value;
    }
}
