// Replacement of the treasury base library's kd.tmc.fbp.report.data.AbstractTmcListDataPlugin: base of the report list data plug-ins (snapshot or real-time query, org-tree sums, totals), written from this project's calls.
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.snap.IDataSnapExecute;

public abstract class AbstractTmcListDataPlugin extends AbstractReportListDataPlugin implements IDataSnapExecute {

    private static final String TOTAL = "合计";
    private static final String SUM_LEVEL = "sumlevel";
    private static final String[] TREE_FIELDS = {"rowid", "pid", "isgroupnode", "level", SUM_LEVEL};

    /**
     * The snapshot of the page's form when a snapshot item is set and used (cut down to the org and its
     * descendants), else the real-time data.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        if (getQueryParam() == null) {
            setQueryParam(queryParam);
        }
        FilterItemInfo snapItem = queryParam.getFilter().getFilterItem("snapItem");
        String snap = snapItem == null || snapItem.getValue() == null ? null : snapItem.getValue().toString();
        if (isUseDataSnap(snap)) {
            CachedDataSet cached = queryShowSnapDataSet(formId(queryParam), queryParam, snap);
            if (cached != null) {
                DataSet ds = cached.toDataSet(Algo.create(getClass().getName()), false);
                Object allOrgIds = transQueryParam(queryParam).get("allorgids");
                if (allOrgIds != null && ds.getRowMeta().getFieldIndex(orgField(), false) >= 0) {
                    ds = ds.filter(orgField() + " in allorgids", Collections.singletonMap("allorgids", allOrgIds));
                }
                return ds;
            }
        }
        return queryRealTimeDataSet(queryParam);
    }

    private static String formId(ReportQueryParam queryParam) {
        FilterItemInfo pageId = queryParam.getFilter().getFilterItem("pageid");
        IFormView view = pageId == null || pageId.getValue() == null ? null
                : SessionManager.getCurrent().getViewNoPlugin(pageId.getValue().toString());
        return view == null ? null : view.getFormId();
    }

    protected DataSet queryRealTimeDataSet(ReportQueryParam queryParam) {
        return query(queryParam);
    }

    /** The real-time data; plug-ins that use the template override it. */
    protected DataSet query(ReportQueryParam queryParam) {
        throw new UnsupportedOperationException(getClass().getName() + " has no real-time query");
    }

    protected CachedDataSet queryShowSnapDataSet(String formId, ReportQueryParam queryParam, String snapItem) {
        return null;
    }

    protected boolean isUseDataSnap(String snapItem) {
        return snapItem != null && !snapItem.isEmpty();
    }

    /** The org-id column of the query result. */
    protected String orgField() {
        return "org";
    }

    protected Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        return SnapDataHelper.transQueryParam(queryParam);
    }

    /** The real-time data for "=" filters (orgview, org, currency, querydate, amountunit...), unconverted. */
    @Override
    public DataSet data(String formId, String schemeId, QFilter[] filters) throws Exception {
        ReportQueryParam queryParam = new ReportQueryParam();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            queryParam.getFilter().addFilterItem(filter.getProperty(), filter.getValue());
        }
        Object org = queryParam.getFilter().getFilterItem("org") == null ? null : queryParam.getFilter().getFilterItem("org").getValue();
        if (org instanceof DynamicObject && !queryParam.getFilter().containProp("filter_company")) {
            DynamicObjectCollection companies = new DynamicObjectCollection();
            companies.add((DynamicObject) org);
            queryParam.getFilter().addFilterItem("filter_company", companies);
        }
        Map<String, Object> paramMap = transQueryParam(queryParam);
        for (String key : new String[]{"allorgids", "suborgids", "basecurrency"}) {
            if (!queryParam.getFilter().containProp(key)) {
                queryParam.getFilter().addFilterItem(key, paramMap.get(key));
            }
        }
        setQueryParam(queryParam);
        return queryRealTimeDataSet(queryParam);
    }

    /**
     * Sums sumFields of each org's children into the org, level by level from the deepest up to level 2 (children
     * by pid, parent by rowid). Columns: rowid, pid, isgroupnode, level, sumlevel, the sumFields, then customFields
     * (names or expressions).
     */
    protected DataSet getSumDataSetByLevel(DataSet treeData, List<String> sumFields, String customFields) {
        RowMeta meta = treeData.getRowMeta();
        List<Object[]> rows = rows(treeData);
        int rowIdIndex = meta.getFieldIndex("rowid");
        int pidIndex = meta.getFieldIndex("pid");
        int levelIndex = meta.getFieldIndex("level");
        int[] sumIndex = new int[sumFields.size()];
        for (int i = 0; i < sumIndex.length; i++) {
            sumIndex[i] = meta.getFieldIndex(sumFields.get(i));
        }
        Map<Object, List<Object[]>> byRowId = new HashMap<>();
        int maxLevel = 0;
        for (Object[] row : rows) {
            byRowId.computeIfAbsent(key(row[rowIdIndex]), k -> new ArrayList<>()).add(row);
            maxLevel = Math.max(maxLevel, level(row[levelIndex]));
        }
        for (int level = maxLevel; level >= 2; level--) {
            Map<Object, Object[]> childSums = new LinkedHashMap<>();
            for (Object[] row : rows) {
                if (level(row[levelIndex]) == level && row[pidIndex] != null) {
                    Object[] sums = childSums.computeIfAbsent(key(row[pidIndex]), k -> new Object[sumIndex.length]);
                    for (int i = 0; i < sumIndex.length; i++) {
                        sums[i] = add(sums[i], row[sumIndex[i]]);
                    }
                }
            }
            for (Map.Entry<Object, Object[]> e : childSums.entrySet()) {
                for (Object[] parent : byRowId.getOrDefault(e.getKey(), Collections.emptyList())) {
                    for (int i = 0; i < sumIndex.length; i++) {
                        parent[sumIndex[i]] = fit(meta.getDataTypes()[sumIndex[i]], add(parent[sumIndex[i]], e.getValue()[i]));
                    }
                }
            }
        }
        List<String> select = new ArrayList<>(Arrays.asList(TREE_FIELDS));
        select.addAll(sumFields);
        if (customFields != null && !customFields.trim().isEmpty()) {
            select.add(customFields);
        }
        return build(meta, rows).select(select.toArray(new String[0]));
    }

    /**
     * One total row per value of groupFields: sumFields summed, nameField "合计", sumlevel 1 (when present), group
     * columns kept, every other column null. Same columns and types as ds, so that ds.union(total) works.
     */
    protected DataSet addSubTotalDataSet(DataSet ds, List<String> groupFields, List<String> sumFields, String nameField) {
        return totals(ds, groupFields, sumFields, nameField, 1, false);
    }

    /** One total row ("合计", sumlevel 2) of the rows with sumlevel 0; same columns and types as ds. */
    protected DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, String nameField) {
        return totals(ds, null, sumFields, nameField, 2, true);
    }

    /** As addAllTotalDataSet, one total row per value of groupFields; group columns kept. */
    protected DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, List<String> groupFields, String nameField) {
        return totals(ds, groupFields, sumFields, nameField, 2, true);
    }

    private DataSet totals(DataSet ds, List<String> groupFields, List<String> sumFields, String nameField,
            int sumLevel, boolean onlyDetailRows) {
        RowMeta meta = ds.getRowMeta();
        String[] names = meta.getFieldNames();
        DataType[] types = meta.getDataTypes();
        int sumLevelIndex = meta.getFieldIndex(SUM_LEVEL, false);
        List<Integer> groupIndex = indexes(meta, groupFields);
        List<Integer> sumIndex = indexes(meta, sumFields);
        Map<List<Object>, Object[]> totals = new LinkedHashMap<>();
        for (Object[] row : rows(ds)) {
            if (onlyDetailRows && sumLevelIndex >= 0 && level(row[sumLevelIndex]) != 0) {
                continue;
            }
            List<Object> group = new ArrayList<>();
            for (int i : groupIndex) {
                group.add(key(row[i]));
            }
            Object[] total = totals.computeIfAbsent(group, k -> {
                Object[] values = new Object[names.length];
                for (int i : groupIndex) {
                    values[i] = row[i];
                }
                int nameIndex = nameField == null ? -1 : meta.getFieldIndex(nameField, false);
                if (nameIndex >= 0) {
                    values[nameIndex] = TOTAL;
                }
                if (sumLevelIndex >= 0) {
                    values[sumLevelIndex] = DataType.convertValue(types[sumLevelIndex], sumLevel);
                }
                return values;
            });
            for (int i : sumIndex) {
                total[i] = add(total[i], row[i]);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] total : totals.values()) {
            for (int i : sumIndex) {
                total[i] = fit(types[i], total[i]);
            }
            out.add(total);
        }
        return build(meta, out);
    }

    /** abs(s.hashCode()), counted up while it is in used. */
    protected int getHashCode(Set<Integer> used, String s) {
        int code = Math.abs(s.hashCode());
        while (used != null && used.contains(code)) {
            code++;
        }
        return code;
    }

    /**
     * Pivots the column "count": one row per distinct groupFields value, one column per distinct changeField value
     * holding the summed count of that group and value. The column is named prefix + value, or for a text
     * changeField prefix + getHashCode of the value (texts are not column names).
     */
    protected DataSet ChangeRowToColDataSet(DataSet ds, String changeField, String groupFields, String prefix) {
        RowMeta meta = ds.getRowMeta();
        String[] groups = groupFields.split(",");
        int[] groupIndex = new int[groups.length];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = groups[i].trim();
            groupIndex[i] = meta.getFieldIndex(groups[i]);
        }
        int changeIndex = meta.getFieldIndex(changeField);
        int countIndex = meta.getFieldIndex("count");
        boolean text = DataType.StringType.equals(meta.getDataTypes()[changeIndex]);
        Map<Object, String> columns = new LinkedHashMap<>();
        Set<Integer> used = new HashSet<>();
        Map<List<Object>, Map<Object, Object>> pivot = new LinkedHashMap<>();
        Map<List<Object>, Object[]> groupValues = new LinkedHashMap<>();
        for (Object[] row : rows(ds)) {
            Object value = key(row[changeIndex]);
            columns.computeIfAbsent(value, v -> {
                if (!text) {
                    return prefix + (v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v);
                }
                int code = getHashCode(used, String.valueOf(v));
                used.add(code);
                return prefix + code;
            });
            List<Object> group = new ArrayList<>();
            Object[] groupRow = new Object[groups.length];
            for (int i = 0; i < groups.length; i++) {
                group.add(key(row[groupIndex[i]]));
                groupRow[i] = row[groupIndex[i]];
            }
            groupValues.putIfAbsent(group, groupRow);
            pivot.computeIfAbsent(group, g -> new HashMap<>()).merge(value, row[countIndex] == null ? 0L : row[countIndex],
                AbstractTmcListDataPlugin::add);
        }
        String[] names = new String[groups.length + columns.size()];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < groups.length; i++) {
            names[i] = groups[i];
            types[i] = meta.getDataTypes()[groupIndex[i]];
        }
        List<Object> values = new ArrayList<>(columns.keySet());
        for (int i = 0; i < values.size(); i++) {
            names[groups.length + i] = columns.get(values.get(i));
            types[groups.length + i] = meta.getDataTypes()[countIndex];
        }
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<List<Object>, Object[]> e : groupValues.entrySet()) {
            Object[] row = Arrays.copyOf(e.getValue(), names.length);
            for (int i = 0; i < values.size(); i++) {
                row[groups.length + i] = fit(types[groups.length + i], pivot.get(e.getKey()).get(values.get(i)));
            }
            out.add(row);
        }
        return build(new RowMeta(names, types), out);
    }

    /** Combo items from value, name pairs. */
    public List<ValueMapItem> getValueMapItemList(Object... valueNamePairs) {
        List<ValueMapItem> items = new ArrayList<>();
        for (int i = 0; i + 1 < valueNamePairs.length; i += 2) {
            items.add(new ValueMapItem("", String.valueOf(valueNamePairs[i]),
                new LocaleString(valueNamePairs[i + 1] == null ? "" : valueNamePairs[i + 1].toString())));
        }
        return items;
    }

    private static List<Object[]> rows(DataSet ds) {
        String[] names = ds.getRowMeta().getFieldNames();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : ds.copy()) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            rows.add(values);
        }
        return rows;
    }

    private DataSet build(RowMeta meta, List<Object[]> rows) {
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(meta);
        for (Object[] row : rows) {
            builder.append(row);
        }
        return builder.build();
    }

    private static List<Integer> indexes(RowMeta meta, List<String> fields) {
        List<Integer> out = new ArrayList<>();
        for (String field : fields == null ? Collections.<String>emptyList() : fields) {
            int i = meta.getFieldIndex(field.trim(), false);
            if (i >= 0) {
                out.add(i);
            }
        }
        return out;
    }

    /** Integral numbers compare as Long, other numbers as BigDecimal, so that 1, 1L and 1.0 meet as keys. */
    private static Object key(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
            return d.scale() <= 0 && d.precision() - d.scale() < 19 ? (Object) d.longValueExact() : d;
        }
        return value;
    }

    private static int level(Object value) {
        return value instanceof Number ? ((Number) value).intValue()
                : value == null ? 0 : new BigDecimal(value.toString().trim()).intValue();
    }

    /** Null-skipping sum: Long while both are integral, else BigDecimal; null only when both are null. */
    private static Object add(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b instanceof Integer ? (Object) ((Integer) b).longValue() : b) : a;
        }
        if ((a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer)) {
            return ((Number) a).longValue() + ((Number) b).longValue();
        }
        return decimal(a).add(decimal(b));
    }

    /** A sum in its column's numeric type (Integer, Long or BigDecimal) when that loses nothing; else as it is. */
    private static Object fit(DataType type, Object value) {
        boolean integral = value instanceof Long || value instanceof Integer;
        if (value == null || DataType.BigDecimalType.equals(type) && value instanceof Number
                || (DataType.LongType.equals(type) || DataType.IntegerType.equals(type)) && integral) {
            return DataType.convertValue(type, value);
        }
        return value;
    }

    private static BigDecimal decimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value instanceof Long || value instanceof Integer ? BigDecimal.valueOf(((Number) value).longValue())
                : new BigDecimal(value.toString().trim());
    }
}
