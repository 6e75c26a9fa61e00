// Stand-in for the platform's DataSet implementation behind kd.bos.algo.DataSet: materialised rows, every operation computed in memory.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {

    private RowMeta meta;
    private List<Object[]> rows;
    private int cursor;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    protected MemDataSet() {
    }

    protected RowMeta meta() {
        return meta;
    }

    protected List<Object[]> rows() {
        return rows;
    }

    /** Resolves names against the named parameters first, then against one row's columns. */
    static Expr.Scope scope(RowMeta meta, Object[] values, Map<String, Object> params) {
        return new Expr.Scope() {
            @Override
            public boolean has(String name) {
                return meta.getFieldIndex(name, false) >= 0 || params != null && params.containsKey(name);
            }

            @Override
            public Object get(String name) {
                if (params != null && params.containsKey(name)) {
                    return params.get(name);
                }
                return values[meta.getFieldIndex(name, false)];
            }
        };
    }

    /** The type of each column from its first non-null value, else the fallback, else StringType. */
    public static DataType[] inferTypes(int width, List<Object[]> rows, DataType[] fallback) {
        DataType[] types = new DataType[width];
        for (int c = 0; c < width; c++) {
            for (Object[] row : rows) {
                if (c < row.length && row[c] != null) {
                    types[c] = DataType.of(row[c]);
                    break;
                }
            }
            if (types[c] == null) {
                types[c] = fallback != null && fallback[c] != null ? fallback[c] : DataType.StringType;
            }
        }
        return types;
    }

    /** The source column's type when the expression is a bare column name. */
    static DataType sourceType(Expr expr, RowMeta... metas) {
        String name = expr.identifierName();
        for (RowMeta m : metas) {
            int i = name == null || m == null ? -1 : m.getFieldIndex(name, false);
            if (i >= 0) {
                return m.getFields()[i].getDataType();
            }
        }
        return null;
    }

    static List<Expr.Item> items(String... exprs) {
        List<Expr.Item> items = new ArrayList<>();
        for (String expr : exprs) {
            for (String part : Expr.splitTopLevel(expr)) {
                items.add(Expr.parseItem(part));
            }
        }
        return items;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta();
    }

    @Override
    public DataSet select(String... exprs) {
        List<Expr.Item> items = items(exprs);
        RowMeta src = meta();
        String[] names = new String[items.size()];
        DataType[] fallback = new DataType[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name();
            fallback[i] = sourceType(items.get(i).expr, src);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows()) {
            Expr.Scope scope = scope(src, row, null);
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = items.get(i).expr.eval(scope);
            }
            out.add(values);
        }
        return new MemDataSet(new RowMeta(names, inferTypes(names.length, out, fallback)), out);
    }

    @Override
    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        Expr predicate = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows()) {
            if (Expr.isTrue(predicate.eval(scope(meta(), row, params)))) {
                out.add(row);
            }
        }
        return new MemDataSet(meta(), out);
    }

    @Override
    public DataSet filter(FilterFunction func) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows()) {
            if (func.test(new MemRow(meta(), row))) {
                out.add(row);
            }
        }
        return new MemDataSet(meta(), out);
    }

    @Override
    public DataSet where(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet where(String expr, Map<String, Object> params) {
        return filter(expr, params);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    /** A field added under a name the rows already have replaces it (InvestBankBalanceDataListPlugin adds its rate columns so). */
    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        RowMeta src = meta();
        List<String> existing = new ArrayList<>();
        for (String alias : aliases) {
            if (src.getFieldIndex(alias, false) >= 0) {
                existing.add(alias);
            }
        }
        if (!existing.isEmpty()) {
            List<String> addExprs = new ArrayList<>();
            List<String> addAliases = new ArrayList<>();
            List<String> updateExprs = new ArrayList<>();
            for (int i = 0; i < aliases.length; i++) {
                (existing.contains(aliases[i]) ? updateExprs : addExprs).add(exprs[i]);
                if (!existing.contains(aliases[i])) {
                    addAliases.add(aliases[i]);
                }
            }
            DataSet updated = updateFields(existing.toArray(new String[0]), updateExprs.toArray(new String[0]));
            return addExprs.isEmpty() ? updated : updated.addFields(addExprs.toArray(new String[0]), addAliases.toArray(new String[0]));
        }
        int width = src.getFieldNames().length;
        Expr[] parsed = new Expr[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            parsed[i] = Expr.parse(exprs[i]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows()) {
            Object[] values = Arrays.copyOf(row, width + exprs.length);
            Expr.Scope scope = scope(src, row, null);
            for (int i = 0; i < exprs.length; i++) {
                values[width + i] = parsed[i].eval(scope);
            }
            out.add(values);
        }
        DataType[] fallback = Arrays.copyOf(src.getDataTypes(), width + exprs.length);
        for (int i = 0; i < exprs.length; i++) {
            fallback[width + i] = sourceType(parsed[i], src);
        }
        return new MemDataSet(widen(src, aliases, out, fallback), out);
    }

    private static RowMeta widen(RowMeta src, String[] added, List<Object[]> out, DataType[] fallback) {
        String[] old = src.getFieldNames();
        String[] names = Arrays.copyOf(old, old.length + added.length);
        System.arraycopy(added, 0, names, old.length, added.length);
        DataType[] types = inferTypes(names.length, out, fallback);
        System.arraycopy(src.getDataTypes(), 0, types, 0, old.length);
        return new RowMeta(names, types);
    }

    @Override
    public DataSet addNullField(String... names) {
        RowMeta src = meta();
        int width = src.getFieldNames().length;
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows()) {
            out.add(Arrays.copyOf(row, width + names.length));
        }
        return new MemDataSet(widen(src, names, out, null), out);
    }

    @Override
    public DataSet addBalanceField(String expr, String alias) {
        Expr parsed = Expr.parse(expr);
        RowMeta src = meta();
        int width = src.getFieldNames().length;
        List<Object[]> out = new ArrayList<>();
        Object balance = null;
        for (Object[] row : rows()) {
            balance = add(balance, parsed.eval(scope(src, row, null)));
            Object[] values = Arrays.copyOf(row, width + 1);
            values[width] = balance;
            out.add(values);
        }
        return new MemDataSet(widen(src, new String[]{alias}, out, null), out);
    }

    /** Null-skipping sum: Long while both sides are integral, else BigDecimal. */
    static Object add(Object total, Object value) {
        if (value == null) {
            return total;
        }
        if (total == null) {
            return value instanceof Integer ? Long.valueOf((Integer) value) : value instanceof Number ? value : MemRow.toBigDecimal(value);
        }
        if ((total instanceof Long) && (value instanceof Long || value instanceof Integer)) {
            return (Long) total + ((Number) value).longValue();
        }
        return MemRow.toBigDecimal(total instanceof Number ? total : total.toString())
                .add(value instanceof Double || value instanceof Float ? BigDecimal.valueOf(((Number) value).doubleValue()) : MemRow.toBigDecimal(value));
    }

    @Override
    public DataSet updateField(String field, String expr) {
        return updateFields(new String[]{field}, new String[]{expr});
    }

    /** A field the rows do not have is left out: the project updates "bankcate" on account sets that may lack it. */
    @Override
    public DataSet updateFields(String[] fields, String[] exprs) {
        RowMeta src = meta();
        int[] index = new int[fields.length];
        Expr[] parsed = new Expr[fields.length];
        for (int i = 0; i < fields.length; i++) {
            index[i] = src.getFieldIndex(fields[i], false);
            parsed[i] = index[i] < 0 ? null : Expr.parse(exprs[i]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows()) {
            Object[] values = row.clone();
            Expr.Scope scope = scope(src, row, null);
            for (int i = 0; i < fields.length; i++) {
                if (index[i] >= 0) {
                    values[index[i]] = parsed[i].eval(scope);
                }
            }
            out.add(values);
        }
        DataType[] types = src.getDataTypes();
        DataType[] inferred = inferTypes(types.length, out, types);
        for (int i : index) {
            if (i >= 0) {
                types[i] = inferred[i];
            }
        }
        return new MemDataSet(new RowMeta(src.getFieldNames(), types), out);
    }

    @Override
    public DataSet removeFields(String... names) {
        List<String> keep = new ArrayList<>(Arrays.asList(meta().getFieldNames()));
        for (String name : names) {
            keep.removeIf(n -> n.equalsIgnoreCase(name));
        }
        return project(keep.toArray(new String[0]));
    }

    /** Plain columns by name, types kept. */
    private DataSet project(String[] names) {
        RowMeta src = meta();
        int[] index = new int[names.length];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            index[i] = src.getFieldIndex(names[i]);
            types[i] = src.getFields()[index[i]].getDataType();
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows()) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row[index[i]];
            }
            out.add(values);
        }
        return new MemDataSet(new RowMeta(names, types), out);
    }

    @Override
    public GroupbyDataSet groupBy(String... keys) {
        return new MemGroupby(meta(), rows(), keys);
    }

    @Override
    public DataSet orderBy(String[] items) {
        RowMeta src = meta();
        List<Expr> keys = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        for (String item : items) {
            for (String part : Expr.splitTopLevel(item)) {
                String[] words = part.trim().split("\\s+");
                String last = words[words.length - 1];
                boolean order = words.length > 1 && ("desc".equalsIgnoreCase(last) || "asc".equalsIgnoreCase(last));
                desc.add(order && "desc".equalsIgnoreCase(last));
                keys.add(Expr.parse(order ? part.trim().substring(0, part.trim().length() - last.length()) : part));
            }
        }
        List<Object[]> out = new ArrayList<>(rows());
        Comparator<Object[]> comparator = (a, b) -> {
            for (int i = 0; i < keys.size(); i++) {
                int c = Expr.compare(keys.get(i).eval(scope(src, a, null)), keys.get(i).eval(scope(src, b, null)));
                if (c != 0) {
                    return desc.get(i) ? -c : c;
                }
            }
            return 0;
        };
        out.sort(comparator);
        return new MemDataSet(src, out);
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> all = rows();
        return new MemDataSet(meta(), new ArrayList<>(all.subList(0, Math.min(n, all.size()))));
    }

    @Override
    public DataSet union(DataSet... others) {
        RowMeta src = meta();
        int width = src.getFieldNames().length;
        List<Object[]> out = new ArrayList<>(rows());
        for (DataSet other : others) {
            for (Object[] row : ((MemDataSet) other).rows()) {
                out.add(row.length == width ? row : Arrays.copyOf(row, width));
            }
        }
        DataType[] types = src.getDataTypes();
        DataType[] own = inferTypes(width, rows(), new DataType[width]);
        DataType[] all = inferTypes(width, out, types);
        for (int c = 0; c < width; c++) {
            boolean allNull = true;
            for (Object[] row : rows()) {
                allNull &= row[c] == null;
            }
            types[c] = allNull ? all[c] : types[c] == null ? own[c] : types[c];
        }
        return new MemDataSet(new RowMeta(src.getFieldNames(), types), out);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new MemJoin(this, (MemDataSet) right, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    @Override
    public DataSet[] splitByFilter(String[] preds, boolean withRest) {
        List<List<Object[]>> parts = new ArrayList<>();
        Expr[] parsed = new Expr[preds.length];
        for (int i = 0; i < preds.length; i++) {
            parsed[i] = Expr.parse(preds[i]);
            parts.add(new ArrayList<>());
        }
        List<Object[]> rest = new ArrayList<>();
        for (Object[] row : rows()) {
            boolean matched = false;
            for (int i = 0; i < preds.length; i++) {
                if (Expr.isTrue(parsed[i].eval(scope(meta(), row, null)))) {
                    parts.get(i).add(row);
                    matched = true;
                }
            }
            if (!matched) {
                rest.add(row);
            }
        }
        if (withRest) {
            parts.add(rest);
        }
        DataSet[] result = new DataSet[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new MemDataSet(meta(), parts.get(i));
        }
        return result;
    }

    @Override
    public DataSet[] splitByGroup(String[] keys) {
        int[] index = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            index[i] = meta().getFieldIndex(keys[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows()) {
            groups.computeIfAbsent(MemGroupby.key(row, index), k -> new ArrayList<>()).add(row);
        }
        List<DataSet> result = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            result.add(new MemDataSet(meta(), group));
        }
        return result.toArray(new DataSet[0]);
    }

    @Override
    public DataSet map(MapFunction func) {
        RowMeta resultMeta = func.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows()) {
            out.add(func.map(new MemRow(meta(), row)));
        }
        return new MemDataSet(resultMeta, out);
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta(), rows());
    }

    @Override
    public boolean isEmpty() {
        return rows().isEmpty();
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        RowMeta cachedMeta = meta();
        List<Object[]> cachedRows = Collections.unmodifiableList(new ArrayList<>(rows()));
        return (algo, flag) -> new MemDataSet(cachedMeta, cachedRows);
    }

    @Override
    public DataSet finish() {
        return this;
    }

    /**
     * close does nothing in this stub, while the platform's DataSet releases the resources it
     * holds when closed.
     */
    @Override
    public void close() {
    }

    @Override
    public java.util.Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows().size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta(), rows().get(cursor++));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.join(",", meta().getFieldNames()));
        for (Object[] row : rows()) {
            text.append('\n').append(Arrays.toString(row));
        }
        return text.toString();
    }

    /** The builder behind Algo.createDataSetBuilder: rows appended in meta order. */
    public static class Builder implements DataSetBuilder {

        private final RowMeta meta;
        private final List<Object[]> rows = new ArrayList<>();

        public Builder(RowMeta meta) {
            this.meta = meta;
        }

        @Override
        public DataSetBuilder append(Object[] values) {
            rows.add(values.clone());
            return this;
        }

        @Override
        public DataSetBuilder append(Row row) {
            rows.add(((MemRow) row).values().clone());
            return this;
        }

        @Override
        public DataSet build() {
            return new MemDataSet(meta, new ArrayList<>(rows));
        }
    }
}
