/*
 * Builds a report of collected versus collectable funds per organization, with one column group
 * per city or per country. queryDataSet loads fund rows with a positive collectable amount.
 * filterResultDataSet then ranks the areas, pivots them into per-area columns, rolls them up over
 * the organization tree and appends an offset row and a total row. Finally it adds percentage
 * columns. The pivot step fills the instance lists amountFields, collectableAmountFields and
 * sumFields and stores an areaMap in the query's custom parameters. getAmountFields,
 * getRemoveAllZoreFields and getColumns read that state, so they only make sense after
 * filterResultDataSet has run for the same query.
 */
package kd.tmc.tda.report.ccr.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.ccr.helper.CashConcentrationDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class FundDistByAreaDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String COLLECT_AMOUNT = "collamt";
    private static final String COLLECTABLE_AMOUNT = "collableamt";
    private static final String TOTAL_COLLECT_AMOUNT = "totalcollamt";
    private static final String TOTAL_COLLECTABLE_AMOUNT = "totalcollableamt";
    private static final String TOTAL = "total";
    private static final String AREA = "area";
    private static final String CITYNAME = "cityname";
    private static final String COUNTRYNAME = "countryname";
    private static final String RANK = "rank";
    private static final String AREA_TYPE = "areatype";
    private static final String FUND_RATIO = "colfundratio";
    private static final String FUND_CON_RATIO = "colfundconratio";
    private static final String AREA_PREFIX = "area_";
    private static final String ISOFFSET = "isoffset";
    private List<String> sumFields;
    private List<String> amountFields;
    private List<String> collectableAmountFields;

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        // Reads "allorgids" for the query scope. A positive collectable amount is required, so
        // rows with nothing to collect never reach the area pivot.
        Map<String, Object> paramMap = transQueryParam(queryParam);
        List<Long> orgIdSet = (List<Long>) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        DataSet fundDataSet = CashConcentrationDataHelper.getFundDataSet(this.getClass().getName(),
                orgIdSet, queryDate, paramMap, false).select(
                "company orgid, collectamount collamt, collectableamount collableamt, countryname, cityname, isoffset");
        fundDataSet = fundDataSet.filter(COLLECTABLE_AMOUNT.concat(" > 0"));
        return fundDataSet;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        String areaType = (String) paramMap.get(AREA_TYPE);
        // The input is copied into two datasets: one is consumed to compute the area ranking and
        // the other is joined back to that ranking.
        DataSet[] dataSets = DataSetHelper.copy(dataSet);
        // An areatype of "1" groups by city; any other value groups by country. Rows with no city
        // fall under a localized "other cities" area, and rows with no country fall under a
        // localized country label, so every row gets a non-null area.
        if ("1".equals(areaType)) {
            DataSet rankRow = createRankRow(CITYNAME, dataSets[0]);
            // createRankRow only ranks non-null area names, so left-joined rows with a null city
            // or country keep a null rank.
            dataSet = dataSets[1].leftJoin(rankRow).on(CITYNAME, CITYNAME)
                    .select(new String[]{CITYNAME, "orgid", COLLECT_AMOUNT, COLLECTABLE_AMOUNT, ISOFFSET, RANK}).finish();
            String otherCity = ResManager.loadKDString("其他城市", "FundDistByAreaDataListPlugin_2",
                    "tmc-tda-report", new Object[0]);
            dataSet = dataSet.addField("case when cityname is null then '" + otherCity + "' else cityname end", AREA);
        } else {
            DataSet rankRow = createRankRow(COUNTRYNAME, dataSets[0]);
            dataSet = dataSets[1].leftJoin(rankRow).on(COUNTRYNAME, COUNTRYNAME)
                    .select(new String[]{COUNTRYNAME, "orgid", COLLECT_AMOUNT, COLLECTABLE_AMOUNT, ISOFFSET, RANK}).finish();
            String country = ResManager.loadKDString("中国", "FundDistByAreaDataListPlugin_3", "tmc-tda-report", new Object[0]);
            dataSet = dataSet.addField("case when countryname is null then '" + country + "' else countryname end", AREA);
        }
        // The result is one row per organization node, plus an offset row whose rowid is 0.
        DataSet collFundSet = processDataSet(dataSet, paramMap);
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) queryParam.getFilter().getFilterItem("filter_company").getValue();
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        // With no sub-organizations, only the first selected company's node is kept. Otherwise 0
        // is appended to the sub-organization list (which mutates the list held in paramMap) so
        // the offset row with rowid 0 survives the rowid filter. Either way, rows whose total
        // collectable amount is not positive are dropped unless they are the offset row (orgid 0).
        if (EmptyUtil.isEmpty(subOrgIds)) {
            collFundSet = collFundSet.filter("rowid=" + ((DynamicObject) parentOrgs.get(0)).getString("id"))
                    .filter(TOTAL_COLLECTABLE_AMOUNT + " > 0 or orgid = 0");
        } else {
            subOrgIds.add(0L);
            collFundSet = collFundSet.filter("rowid in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds))
                    .filter(TOTAL_COLLECTABLE_AMOUNT + " > 0 or orgid = 0");
        }
        // The grand-total row is summed over every pivoted collect and collectable column,
        // including the per-area ones.
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(collFundSet, sumFields, "mixorgname");
        DataSet resultSet = collFundSet.union(totalDataSet);

        // For each collect column two percentages are built. The share is the column divided by
        // totalcollamt; the concentration is the column divided by its matching collectable
        // column. Both give 0.00 when the value or the divisor is null or zero. For example,
        // area_7_collamt = 30 with totalcollamt = 120 gives "25.00%", and with area_7_collableamt
        // = 60 it gives "50.00%".
        List<String> sqlList = new ArrayList<>(amountFields.size() * 2);
        sqlList.addAll(amountFields.stream().map(s -> "case when " + s + " IS NULL or " + s + " = 0 then 0.00 else " + s + "/" + TOTAL_COLLECT_AMOUNT + "*100 end").collect(Collectors.toList()));
        sqlList.addAll(amountFields.stream().map(s -> "case when " + s + " IS NULL or " + s + " = 0 or " + s.replace(COLLECT_AMOUNT, COLLECTABLE_AMOUNT) +" = 0 then 0.00 else " + s + "/" + s.replace(COLLECT_AMOUNT, COLLECTABLE_AMOUNT) + "*100 end").collect(Collectors.toList()));
        sqlList = sqlList.stream().map(s -> "concat(round(" + s + ", 2), '%')").collect(Collectors.toList());

        List<String> ratioList = new ArrayList<>(amountFields.size() * 2);
        // Output names are derived by replacing "collamt" inside each collect field name, giving
        // area_<key>_colfundratio and area_<key>_colfundconratio, or totalcolfundratio and
        // totalcolfundconratio for the total. These are the keys addChildren and addTotalChildren
        // bind columns to.
        ratioList.addAll(amountFields.stream().map(s -> s.replace(COLLECT_AMOUNT, FUND_RATIO)).collect(Collectors.toList()));
        ratioList.addAll(amountFields.stream().map(s -> s.replace(COLLECT_AMOUNT, FUND_CON_RATIO)).collect(Collectors.toList()));
        resultSet = resultSet.addFields(sqlList.toArray(new String[0]), ratioList.toArray(new String[0]));
        return resultSet;
    }

    @Override
    protected Set<String> getAmountFields() {
        // Collect and collectable column names are both treated as amounts. These lists are only
        // populated once areaConvert has run.
        HashSet<String> hashSet = new HashSet<>(amountFields);
        hashSet.addAll(collectableAmountFields);
        return hashSet;
    }

    @Override
    protected Set<String> getRemoveAllZoreFields() {
        // Only the collect columns, in rank order, are checked for all-zero removal.
        return new HashSet<>(amountFields);
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // areaMap maps the numeric area key to the area's display name. An empty map means no area
        // had positive collected funds, so the columns are returned unchanged.
        Map<String, String> areaMap = (Map<String, String>) this.getQueryParam().getCustomParam().get("areaMap");
        if (areaMap.isEmpty()) {
            return columns;
        }
        areaMap.put(TOTAL, ResManager.loadKDString("合计", "InvestRateTrendDataListPlugin_0", "tmc-tda-report", new Object[0]));
        // One column group is added per collect field, in the rank order fixed by areaConvert,
        // with the total group last. The area key is the middle segment of "area_<key>_collamt",
        // which is also the key used in areaMap.
        for (String amountField : amountFields) {
            String groupKey = amountField.startsWith("total") ? TOTAL : amountField.split("_")[1];
            ReportColumnGroup group = new ReportColumnGroup();
            group.setHideSingleColumnRow(false);
            if (groupKey != null) {
                group.setFieldKey(groupKey);
                group.setCaption(new LocaleString(areaMap.get(groupKey)));
            } else {
                group.setFieldKey("");
                group.setCaption(new LocaleString(""));
            }
            // The total group gets only the amount and concentration columns; each area group also
            // gets a share column.
            if (TOTAL.equals(groupKey)) {
                addTotalChildren(group);
            } else {
                addChildren(group, groupKey);
            }
            columns.add(group);
        }
        return columns;
    }

    private DataSet processDataSet(DataSet dataSet, Map<String, Object> paramMap) {
        // splits[0] carries the rows whose isoffset is '0' or '1' into the pivot, and splits[1]
        // carries the isoffset = '1' rows used for the offset row.
        DataSet[] splits = dataSet.splitByFilter(new String[]{"isoffset IN ('0','1')", "isoffset = '1'"}, false);
        DataSet areaSet = splits[0].groupBy(new String[]{AREA, "orgid", RANK}).sum(COLLECT_AMOUNT).sum(COLLECTABLE_AMOUNT).finish();
        // This non-offset pivot must run before getOffsetRow, because it sets amountFields and
        // areaMap, and the offset pivot reuses that map's keys.
        areaSet = areaConvert(areaSet, false);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // sumFields is cached on the instance after its first non-empty computation, so later
        // calls return the first field list.
        List<String> sumFields = getSumField(areaSet);
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // Every organization of the chosen org view is left-joined to the pivot, so the tree rows
        // are present before the per-level rollup.
        DataSet orgJoinSet = orgDateSet.leftJoin(areaSet).on("orgid", "orgid").select(DecisionAnlsHelper.getSelectField(sumFields)).finish();
        DataSet sumDataSet = getSumDataSetByLevel(orgJoinSet, sumFields, "sortcode,orgid,mixorgname");
        // Nodes whose rollup yields no collectable total are removed.
        sumDataSet = sumDataSet.filter(TOTAL_COLLECTABLE_AMOUNT + " IS NOT NULL");
        DataSet offsetRow = getOffsetRow(paramMap, splits[1], sumFields);
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"});
        // The offset row is projected to the sorted set's field order so the union lines up column
        // by column.
        return sumDataSet.union(offsetRow.select(sumDataSet.getRowMeta().getFieldNames()));
    }

    /**
     * 行转列，一个区域作为一个字段
     */
    private DataSet areaConvert(DataSet dataSet, boolean isOffset) {
        DataSet[] areaGroupSet = dataSet.copy().splitByGroup(new String[]{AREA});
        DataSet baseSet = dataSet.groupBy(new String[]{"orgid"}).sum(COLLECT_AMOUNT, TOTAL_COLLECT_AMOUNT)
                .sum(COLLECTABLE_AMOUNT, TOTAL_COLLECTABLE_AMOUNT).finish();
        Set<Integer> hashCodes = new HashSet<>(16);
        if (!isOffset) {
            Map<String, String> fieldMap = new HashMap<>(16);
            String[] amountFieldRank = new String[areaGroupSet.length + 2];
            collectableAmountFields = new ArrayList<>(areaGroupSet.length + 1);
            for (DataSet areaSet : areaGroupSet) {
                // The area is kept only if its summed collected amount is positive; a copy is used
                // so areaSet can still be read afterwards.
                DataSet sumSet = areaSet.copy().groupBy().sum(COLLECT_AMOUNT).finish().filter(COLLECT_AMOUNT + " > 0");
                if (sumSet.isEmpty()) {
                    continue;
                }
                Row row = areaSet.copy().next();
                String areaName = row.getString(AREA);
                // The shared hashCodes set is passed to every getHashCode call within this
                // invocation, and the returned number forms the column key for this area.
                int hashCode = getHashCode(hashCodes, areaName);
                String collectFieldName = AREA_PREFIX + hashCode + "_" + COLLECT_AMOUNT;
                String collectableFieldName = AREA_PREFIX + hashCode + "_" + COLLECTABLE_AMOUNT;
                areaSet = areaSet.groupBy(new String[]{"orgid"}).sum(COLLECT_AMOUNT, collectFieldName).sum(COLLECTABLE_AMOUNT, collectableFieldName).finish();
                // Each area is left-joined onto the running base set, so organizations without
                // that area get null in its two new columns.
                baseSet = baseSet.leftJoin(areaSet).on("orgid", "orgid").select(baseSet.getRowMeta().getFieldNames(), new String[]{collectFieldName, collectableFieldName}).finish();
                collectableAmountFields.add(collectableFieldName);
                fieldMap.put(String.valueOf(hashCode), areaName);

                String otherCity = ResManager.loadKDString("其他城市", "FundDistByAreaDataListPlugin_2",
                        "tmc-tda-report", new Object[0]);
                String country = ResManager.loadKDString("中国", "FundDistByAreaDataListPlugin_3", "tmc-tda-report", new Object[0]);
                // The localized labels written by filterResultDataSet are recognized here by their
                // text, and they take fixed slots instead of a rank slot.
                if (otherCity.equals(areaName)) {
                    amountFieldRank[amountFieldRank.length - 2] = collectFieldName;
                } else if (country.equals(areaName)) {
                    amountFieldRank[0] = collectFieldName;
                } else {
                    // Other areas use the rank joined from createRankRow, which runs from 1
                    // upward, as their array index.
                    int rank = row.getInteger(RANK);
                    amountFieldRank[rank] = collectFieldName;
                }
            }
            // Published so that getColumns can caption each group and the offset pivot can reuse
            // the same keys.
            getQueryParam().getCustomParam().put("areaMap", fieldMap);
            amountFields = new ArrayList<>(areaGroupSet.length + 1);
            amountFieldRank[amountFieldRank.length - 1] = TOTAL_COLLECT_AMOUNT;
            collectableAmountFields.add(TOTAL_COLLECTABLE_AMOUNT);
            amountFields.addAll(Arrays.asList(amountFieldRank));
            amountFields.removeIf(Objects::isNull);
        } else {
            // In offset mode, empty groups are skipped instead of zero-sum ones, and the instance
            // field lists are left untouched.
            for (DataSet areaSet : areaGroupSet) {
                if (areaSet.isEmpty()) {
                    continue;
                }
                Row row = areaSet.copy().next();
                String areaName = row.getString(AREA);
                // If the area name already appears in areaMap, its existing key is used, so offset
                // amounts land in the same columns as the main pivot. An area absent from the main
                // pivot keeps a freshly computed key.
                Map<String, String> areaMap = (Map<String, String>) this.getQueryParam().getCustomParam().get("areaMap");
                int hashCode = getHashCode(hashCodes, areaName);
                if (!areaMap.isEmpty()) {
                    for (Map.Entry<String, String> stringEntry : areaMap.entrySet()) {
                        if (areaName.equals(stringEntry.getValue())) {
                            hashCode = Integer.parseInt(stringEntry.getKey());
                            break;
                        }
                    }
                }
                String collectFieldName = AREA_PREFIX + hashCode + "_" + COLLECT_AMOUNT;
                String collectableFieldName = AREA_PREFIX + hashCode + "_" + COLLECTABLE_AMOUNT;
                areaSet = areaSet.groupBy(new String[]{"orgid"}).sum(COLLECT_AMOUNT, collectFieldName).sum(COLLECTABLE_AMOUNT, collectableFieldName).finish();
                baseSet = baseSet.leftJoin(areaSet).on("orgid", "orgid").select(baseSet.getRowMeta().getFieldNames(), new String[]{collectFieldName, collectableFieldName}).finish();
            }
        }
        return baseSet;
    }

    private DataSet getOffsetRow(Map<String, Object> paramMap, DataSet dataSet, List<String> fieldNames) {
        // The offset rows are limited to the organizations in scope other than the queried one.
        // When that organization is the only one in scope, no restriction is applied.
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> allOrgIds = (List<Long>) paramMap.get("allorgids");
        List<Long> subOrgIds = new ArrayList<>(allOrgIds);
        subOrgIds.remove(orgId);
        if (EmptyUtil.isNoEmpty(subOrgIds)) {
            dataSet = dataSet.where("orgid in (" + TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
        }
        DataSet offsetRow = dataSet.groupBy(new String[]{AREA}).sum(COLLECT_AMOUNT).sum(COLLECTABLE_AMOUNT).finish();
        // Per area, the collected amount is zeroed and the collectable amount negated, so adding
        // the offset row to the rolled-up rows subtracts the offset collectable funds.
        offsetRow = offsetRow.updateFields(new String[]{COLLECT_AMOUNT, COLLECTABLE_AMOUNT}, new String[]{"0.0", "-collableamt"});
        offsetRow = offsetRow.addFields(new String[]{"0L", "0"}, new String[]{"orgid", "sumlevel"});
        offsetRow = areaConvert(offsetRow, true);
        String mergeName = ResManager.loadKDString("合并抵消", "FinDebtDistListPlugin_1", "tmc-tda-report", new Object[0]);
        // Fixed tree attributes make the pivoted offset row a root-level node with rowid 0, which
        // the rowid and orgid = 0 filters in filterResultDataSet keep.
        offsetRow = offsetRow.addFields(new String[]{"0L", "0L", "'0'", "'0'", "0", "0", "'" + mergeName + "'"},
                new String[]{"rowid", "pid", "isgroupnode", "sortcode", "level", "sumlevel", "mixorgname"});
        Set<String> offsetRowFields = Arrays.stream(offsetRow.getRowMeta().getFieldNames()).collect(Collectors.toSet());
        List<String> absentField = new ArrayList<>(fieldNames.size());
        List<String> absentValue = new ArrayList<>(fieldNames.size());
        // Any summed column missing from the offset pivot, such as an area with no offset rows, is
        // added as 0.0 so the later union has matching fields.
        for (String fieldName : fieldNames) {
            if (!offsetRowFields.contains(fieldName)) {
                absentField.add(fieldName);
                absentValue.add("0.0");
            }
        }
        offsetRow = offsetRow.addFields(absentValue.toArray(new String[0]), absentField.toArray(new String[0]));
        return offsetRow;
    }

    /**
     * The result keeps every pivoted field whose name ends in collamt or collableamt, which
     * includes the two totals.
     */
    private List<String> getSumField(DataSet ds) {
        if (sumFields == null || sumFields.isEmpty()) {
            sumFields = new ArrayList<>(64);
        } else {
            return sumFields;
        }
        String[] fieldNames = ds.getRowMeta().getFieldNames();
        for (String fieldName : fieldNames) {
            if (fieldName.endsWith(COLLECT_AMOUNT) || fieldName.endsWith(COLLECTABLE_AMOUNT)) {
                sumFields.add(fieldName);
            }
        }
        return sumFields;
    }

    public static void addChildren(ReportColumnGroup group, String fieldKeyPrefix) {
        // Field keys follow the same area_<key>_ pattern as the pivot and ratio columns, so the
        // captions bind to the computed data.
        buildReportColumn(group, AREA_PREFIX + fieldKeyPrefix + "_" + COLLECT_AMOUNT,
                ResManager.loadKDString("归集资金", "FundDistByAreaDataListPlugin_0", "tmc-tda-report", new Object[0]), "decimal");
        buildReportColumn(group, AREA_PREFIX + fieldKeyPrefix + "_" + FUND_RATIO,
                ResManager.loadKDString("归集资金占比", "FundDistByAreaDataListPlugin_1", "tmc-tda-report", new Object[0]), "text");
        buildReportColumn(group, AREA_PREFIX + fieldKeyPrefix + "_" + FUND_CON_RATIO,
                ResManager.loadKDString("可归集资金集中度", "FundDistByAreaQingDataPlugin_5", "tmc-tda-report", new Object[0]), "text");
    }

    public static void addTotalChildren(ReportColumnGroup group) {
        buildReportColumn(group, TOTAL_COLLECT_AMOUNT,
                ResManager.loadKDString("归集资金", "FundDistByAreaDataListPlugin_0", "tmc-tda-report", new Object[0]), "decimal");
        buildReportColumn(group, "totalcolfundconratio",
                ResManager.loadKDString("可归集资金集中度", "FundDistByAreaQingDataPlugin_5", "tmc-tda-report", new Object[0]), "text");
    }

    private static void buildReportColumn(ReportColumnGroup group, String fieldKey, String caption, String fieldType) {
        // Every column shows zero values, uses two decimals and is right-aligned, including the
        // text percentage columns.
        ReportColumn newCol = new ReportColumn();
        newCol.setHideSingleColumnRow(false);
        newCol.setFieldKey(fieldKey);
        newCol.setFieldType(fieldType);
        newCol.setScale(2);
        newCol.setZeroShow(true);
        ColumnStyle style = new ColumnStyle();
        style.setTextAlign("right");
        newCol.setStyle(style);
        newCol.setCaption(new LocaleString(caption));
        group.getChildren().add(newCol);
    }

    private DataSet createRankRow(String areaField, DataSet dataSet) {
        // Only non-null area names are ranked, by summed collected amount in descending order.
        // Rank 1 goes to the largest, so three cities summing 500, 300 and 100 get ranks 1, 2 and
        // 3.
        DataSet topDataSet = dataSet.filter(areaField + " IS NOT NULL").groupBy(new String[]{areaField}).sum(COLLECT_AMOUNT).finish()
                .orderBy(new String[]{"collamt desc"});
        LinkedHashMap<Integer, String> topMap = new LinkedHashMap<>(16);
        int i = 1;
        while (topDataSet.hasNext()) {
            Row row = topDataSet.next();
            topMap.put(i, row.getString(0));
            i++;
        }
        // Builds a two-column dataset of rank and area name that filterResultDataSet left-joins on
        // the area name.
        return DecisionAnlsHelper.createRow(this.getClass().getName(), new String[]{RANK, areaField},
                new DataType[]{DataType.IntegerType, DataType.StringType}, topMap.entrySet().stream()
                        .map(e -> new Object[]{e.getKey(), e.getValue()}).collect(Collectors.toList()));
    }
}
