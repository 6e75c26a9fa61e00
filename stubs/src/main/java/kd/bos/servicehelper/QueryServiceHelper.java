// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper: select strings evaluated over the host's entity store, written from this project's calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import host.EntityStore;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Expr;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * In this stub algoKey is never read; the platform's queryDataSet takes it as the key for the
     * query it hands to its algo engine.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        Selection selection = select(entityName, selectFields, filters, orderBys);
        List<Object[]> rows = new ArrayList<>();
        for (OutRow row : selection.rows) {
            rows.add(row.values);
        }
        String[] names = selection.names;
        DataType[] types = MemDataSet.inferTypes(names.length, rows, null);
        return new MemDataSet(new RowMeta(names, types), rows);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return toCollection(entityName, select(entityName, selectFields, filters, null), Integer.MAX_VALUE);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = toCollection(entityName, select(entityName, selectFields, filters, null), 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static DynamicObjectCollection toCollection(String entityName, Selection selection, int limit) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (int c = 0; c < selection.names.length; c++) {
            if (!type.getProperties().containsKey(selection.names[c])) {
                Class<?> cls = Object.class;
                for (OutRow row : selection.rows) {
                    if (row.values[c] != null) {
                        cls = row.values[c].getClass();
                        break;
                    }
                }
                type.addProperty(new DynamicSimpleProperty(selection.names[c], cls, null));
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type);
        for (OutRow row : selection.rows) {
            if (out.size() >= limit) {
                break;
            }
            DynamicObject o = new DynamicObject(type);
            for (int c = 0; c < selection.names.length; c++) {
                o.set(selection.names[c], row.values[c]);
            }
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- stand-in internals, shared with BusinessDataServiceHelper

    /** Output rows of a select string: one per record, or per record and entry row when a path enters an entry. */
    static Selection select(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Expr.Item> items = new ArrayList<>();
        for (String part : Expr.splitTopLevel(selectFields)) {
            items.add(Expr.parseItem(part));
        }
        String[] names = new String[items.size()];
        Set<String> selectNames = new LinkedHashSet<>();
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name();
            items.get(i).expr.collectNames(selectNames);
        }
        List<QFilter> active = active(filters);
        Set<String> filterNames = filterNames(active);
        List<OutRow> rows = new ArrayList<>();
        for (DynamicObject record : snapshot(entityName)) {
            List<String> keys = entryKeys(record, selectNames, Collections.emptySet());
            for (Map<String, DynamicObject> combo : combos(record, keys, Collections.emptyMap())) {
                if (!passes(active, filterNames, record, combo)) {
                    continue;
                }
                RecordScope scope = new RecordScope(record, combo);
                Object[] values = new Object[names.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = items.get(i).expr.eval(scope);
                }
                rows.add(new OutRow(values, scope));
            }
        }
        sort(rows, names, orderBys);
        return new Selection(names, rows);
    }

    /** The store's records of the entity that pass every filter (for some entry row when a filter reads an entry). */
    static List<DynamicObject> matching(String entityName, QFilter[] filters) {
        List<QFilter> active = active(filters);
        Set<String> filterNames = filterNames(active);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject record : snapshot(entityName)) {
            if (passes(active, filterNames, record, Collections.emptyMap())) {
                out.add(record);
            }
        }
        return out;
    }

    private static List<DynamicObject> snapshot(String entityName) {
        synchronized (EntityStore.class) {
            return new ArrayList<>(EntityStore.records(entityName));
        }
    }

    private static List<QFilter> active(QFilter[] filters) {
        List<QFilter> out = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    private static Set<String> filterNames(List<QFilter> filters) {
        Set<String> names = new LinkedHashSet<>();
        for (QFilter f : filters) {
            f.collectNames(names);
        }
        return names;
    }

    // every filter passes on the same record, entry rows fixed by combo; entries only the filters read: any row
    private static boolean passes(List<QFilter> filters, Set<String> filterNames, DynamicObject record, Map<String, DynamicObject> combo) {
        if (filters.isEmpty()) {
            return true;
        }
        List<String> extra = entryKeys(record, filterNames, combo.keySet());
        for (Map<String, DynamicObject> rows : combos(record, extra, combo)) {
            RecordScope scope = new RecordScope(record, rows);
            boolean all = true;
            for (QFilter f : filters) {
                if (!f.test(scope)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    // the entry paths (prefixes ending at an entry field) the names go through, parents first
    private static List<String> entryKeys(DynamicObject record, Set<String> names, Set<String> known) {
        Set<String> keys = new LinkedHashSet<>();
        for (String name : names) {
            resolve(record, name, null, keys);
        }
        keys.removeAll(known);
        List<String> sorted = new ArrayList<>(keys);
        sorted.sort(Comparator.comparingInt(k -> k.split("\\.").length));
        return sorted;
    }

    private static List<Map<String, DynamicObject>> combos(DynamicObject record, List<String> keys, Map<String, DynamicObject> base) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        expand(record, keys, 0, new HashMap<>(base), out);
        return out;
    }

    private static void expand(DynamicObject record, List<String> keys, int i, Map<String, DynamicObject> current, List<Map<String, DynamicObject>> out) {
        if (i == keys.size()) {
            out.add(new HashMap<>(current));
            return;
        }
        String key = keys.get(i);
        Object entry = resolve(record, key, current, null);
        if (entry instanceof Collection && !((Collection<?>) entry).isEmpty()) {
            for (Object row : (Collection<?>) entry) {
                current.put(key, (DynamicObject) row);
                expand(record, keys, i + 1, current, out);
            }
        } else {
            // an empty entry still gives one row, its paths read null
            current.put(key, null);
            expand(record, keys, i + 1, current, out);
        }
        current.remove(key);
    }

    /**
     * Reads a dotted path through references and entries. rows gives the current row of each entry path; an entry
     * not in rows reads its first row. The entry paths met are added to entryKeys (when not null).
     */
    static Object resolve(DynamicObject record, String path, Map<String, DynamicObject> rows, Set<String> entryKeys) {
        String[] segments = path.split("\\.");
        Object current = record;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            if (!(current instanceof DynamicObject)) {
                // a reference held as a bare id: x.id is that id
                boolean idOfBare = i == segments.length - 1 && "id".equalsIgnoreCase(segments[i])
                        && current != null && !(current instanceof Collection);
                return idOfBare ? current : null;
            }
            Object value = field((DynamicObject) current, segments[i]);
            if (prefix.length() > 0) {
                prefix.append('.');
            }
            prefix.append(segments[i]);
            if (value instanceof DynamicObjectCollection && i < segments.length - 1) {
                String key = prefix.toString();
                if (entryKeys != null) {
                    entryKeys.add(key);
                }
                DynamicObjectCollection entry = (DynamicObjectCollection) value;
                current = rows != null && rows.containsKey(key) ? rows.get(key) : entry.isEmpty() ? null : entry.get(0);
            } else {
                current = value;
            }
        }
        return current;
    }

    private static Object field(DynamicObject o, String name) {
        if (o.containsProperty(name)) {
            return o.get(name);
        }
        DynamicObjectType type = o.getDataEntityType();
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p.getName().equalsIgnoreCase(name) && o.containsProperty(p.getName())) {
                    return o.get(p.getName());
                }
            }
        }
        return null;
    }

    private static void sort(List<OutRow> rows, String[] names, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        List<String> parts = Expr.splitTopLevel(orderBys);
        boolean[] desc = new boolean[parts.size()];
        for (int p = 0; p < parts.size(); p++) {
            String part = parts.get(p).trim();
            String lower = part.toLowerCase(Locale.ROOT);
            if (lower.endsWith(" desc") || lower.endsWith(" asc")) {
                desc[p] = lower.endsWith(" desc");
                part = part.substring(0, part.lastIndexOf(' ')).trim();
            }
            int column = columnIndex(names, part);
            Expr expr = column < 0 ? Expr.parse(part) : null;
            for (OutRow row : rows) {
                row.keys.add(column >= 0 ? row.values[column] : expr.eval(row.scope));
            }
        }
        rows.sort((a, b) -> {
            for (int p = 0; p < desc.length; p++) {
                int c = Expr.compare(a.keys.get(p), b.keys.get(p));
                if (c != 0) {
                    return desc[p] ? -c : c;
                }
            }
            return 0;
        });
    }

    private static int columnIndex(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** A record with the current row of each entry; identifiers are paths, a reference reads as its id. */
    static final class RecordScope implements Expr.Scope {

        private final DynamicObject record;
        private final Map<String, DynamicObject> rows;

        RecordScope(DynamicObject record, Map<String, DynamicObject> rows) {
            this.record = record;
            this.rows = rows;
        }

        @Override
        public boolean has(String name) {
            return true;
        }

        @Override
        public Object get(String name) {
            Object value = resolve(record, name, rows, null);
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
    }

    static final class Selection {

        final String[] names;
        final List<OutRow> rows;

        Selection(String[] names, List<OutRow> rows) {
            this.names = names;
            this.rows = rows;
        }
    }

    static final class OutRow {

        final Object[] values;
        final RecordScope scope;
        final List<Object> keys = new ArrayList<>();

        OutRow(Object[] values, RecordScope scope) {
            this.values = values;
            this.scope = scope;
        }
    }
}
