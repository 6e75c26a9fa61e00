// Stand-in for the platform's aggregation behind kd.bos.algo.GroupbyDataSet: aggregates recorded on the builder, computed on finish.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;

public class MemGroupby implements GroupbyDataSet {

    private static final String SUM = "sum";
    private static final String COUNT = "count";
    private static final String MIN = "min";
    private static final String AVG = "avg";

    private final RowMeta meta;
    private final List<Object[]> rows;
    private final String[] keys;
    private final List<String> kinds = new ArrayList<>();
    private final List<Expr> exprs = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    public MemGroupby(RowMeta meta, List<Object[]> rows, String[] keys) {
        this.meta = meta;
        this.rows = rows;
        this.keys = keys == null ? new String[0] : keys;
    }

    private GroupbyDataSet add(String kind, String expr, String name) {
        kinds.add(kind);
        exprs.add(expr == null ? null : Expr.parse(expr));
        names.add(name);
        return this;
    }

    @Override
    public GroupbyDataSet sum(String field) {
        return add(SUM, field, field);
    }

    @Override
    public GroupbyDataSet sum(String expr, String alias) {
        return add(SUM, expr, alias);
    }

    @Override
    public GroupbyDataSet count() {
        return add(COUNT, null, COUNT);
    }

    @Override
    public GroupbyDataSet count(String alias) {
        return add(COUNT, null, alias);
    }

    @Override
    public GroupbyDataSet min(String field) {
        return add(MIN, field, field);
    }

    @Override
    public GroupbyDataSet avg(String field) {
        return add(AVG, field, field);
    }

    /** A group key whose numbers compare by value. */
    static List<Object> key(Object[] row, int[] index) {
        List<Object> key = new ArrayList<>(index.length);
        for (int i : index) {
            Object value = row[i];
            key.add(value instanceof Number ? MemRow.toBigDecimal(value.toString()).stripTrailingZeros() : value);
        }
        return key;
    }

    @Override
    public DataSet finish() {
        int[] index = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            index[i] = meta.getFieldIndex(keys[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            groups.computeIfAbsent(key(row, index), k -> new ArrayList<>()).add(row);
        }
        int width = keys.length + kinds.size();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            Object[] values = new Object[width];
            for (int i = 0; i < keys.length; i++) {
                values[i] = group.get(0)[index[i]];
            }
            for (int a = 0; a < kinds.size(); a++) {
                values[keys.length + a] = aggregate(kinds.get(a), exprs.get(a), group);
            }
            out.add(values);
        }
        String[] outNames = new String[width];
        DataType[] fallback = new DataType[width];
        for (int i = 0; i < keys.length; i++) {
            outNames[i] = keys[i];
            fallback[i] = meta.getFields()[index[i]].getDataType();
        }
        for (int a = 0; a < kinds.size(); a++) {
            outNames[keys.length + a] = names.get(a);
            DataType source = exprs.get(a) == null ? DataType.IntegerType : MemDataSet.sourceType(exprs.get(a), meta);
            fallback[keys.length + a] = source == null ? DataType.BigDecimalType : source;
        }
        return new MemDataSet(new RowMeta(outNames, MemDataSet.inferTypes(width, out, fallback)), out);
    }

    private Object aggregate(String kind, Expr expr, List<Object[]> group) {
        if (COUNT.equals(kind)) {
            return group.size();
        }
        Object result = null;
        int count = 0;
        for (Object[] row : group) {
            Object value = expr.eval(MemDataSet.scope(meta, row, null));
            if (value == null) {
                continue;
            }
            count++;
            if (MIN.equals(kind)) {
                result = result == null || Expr.compare(value, result) < 0 ? value : result;
            } else {
                result = MemDataSet.add(result, value);
            }
        }
        if (AVG.equals(kind) && result != null) {
            BigDecimal total = MemRow.toBigDecimal(result);
            return total.divide(BigDecimal.valueOf(count), Math.max(total.scale(), 10), RoundingMode.HALF_UP);
        }
        return result;
    }
}
