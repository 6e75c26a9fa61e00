// Stand-in for the platform's row objects behind kd.bos.algo.Row: values in meta order, written from this project's calls.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemRow implements Row {

    private final RowMeta meta;
    private final Object[] values;

    public MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public String getString(String field) {
        return toStr(get(field));
    }

    @Override
    public String getString(int index) {
        return toStr(values[index]);
    }

    @Override
    public Long getLong(String field) {
        return toLong(get(field));
    }

    @Override
    public Long getLong(int index) {
        return toLong(values[index]);
    }

    @Override
    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : new BigDecimal(value.toString().trim()).intValue();
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return toBigDecimal(get(field));
    }

    @Override
    public Date getDate(String field) {
        return (Date) get(field);
    }

    @Override
    public Boolean getBoolean(String field) {
        Object value = get(field);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    static String toStr(Object value) {
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    static Long toLong(Object value) {
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        return new BigDecimal(value.toString().trim());
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
