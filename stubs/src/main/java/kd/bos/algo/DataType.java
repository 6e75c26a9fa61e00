// Stand-in for the platform's kd.bos.algo.DataType: column types and value conversion, written from this project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;

/**
 * Column types are singletons that are equal when their classes match. convertValue coerces a
 * value to a column's type: text through String.valueOf, dates through parseDate, and numbers
 * through BigDecimal, then narrowed.
 */
public abstract class DataType {

    public static final DataType StringType = new StringType();
    public static final DataType BigDecimalType = new BigDecimalType();
    public static final DataType IntegerType = new IntegerType();
    public static final DataType LongType = new LongType();
    public static final DataType DateType = new DateType();
    public static final DataType TimestampType = new TimestampType();
    public static final DataType BooleanType = new BooleanType();

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /** The type of a value, or null for null. */
    public static DataType of(Object value) {
        if (value instanceof Integer) {
            return IntegerType;
        } else if (value instanceof Long) {
            return LongType;
        } else if (value instanceof Number) {
            return BigDecimalType;
        } else if (value instanceof Timestamp) {
            return TimestampType;
        } else if (value instanceof Date) {
            return DateType;
        } else if (value instanceof Boolean) {
            return BooleanType;
        }
        return value == null ? null : StringType;
    }

    public static Object convertValue(DataType type, Object value) {
        if (value == null || type == null) {
            return value;
        }
        if (type instanceof StringType) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
        }
        if (type instanceof DateType || type instanceof TimestampType) {
            long time = value instanceof Date ? ((Date) value).getTime() : parseDate(value.toString().trim());
            return type instanceof TimestampType ? new Timestamp(time) : new Date(time);
        }
        if (type instanceof BooleanType) {
            return value instanceof Boolean ? value : Boolean.valueOf("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
        }
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        if (type instanceof IntegerType) {
            // intValue truncates, so "2.7" gives 2.
            return number.intValue();
        } else if (type instanceof LongType) {
            return number.longValue();
        }
        return number;
    }

    /** A date written "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss", as the platform converts text into a date column. */
    private static long parseDate(String text) {
        try {
            return new java.text.SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
