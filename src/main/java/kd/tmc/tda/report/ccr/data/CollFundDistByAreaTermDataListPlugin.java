/*
 * Builds a drill-down report of collected and collectable funds for one clicked term, with one
 * column group per city or per country. queryDataSet loads the term's fund rows.
 * filterResultDataSet ranks the areas and pivots them into per-organization columns. It then rolls
 * the amounts up the organization view, adds an offset row and a total row, and derives the
 * percentage columns. The detail pass of areaConvert fills amountFields, collectableAmountFields
 * and the "areaMap" custom parameter, and getSumField caches sumFields. getColumns and the
 * amount-field hooks read that state, so filterResultDataSet must run first on the same instance.
 */
package kd.tmc.tda.report.ccr.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.ccr.helper.CashConcentrationDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 集团资金归集分析-归集资金按地域及期限分布明细
 **/
public class CollFundDistByAreaTermDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String COLLECT_AMOUNT = "collamt";
    private static final String COLLECTABLE_AMOUNT = "collableamt";
    private static final String TOTAL_COLLECT_AMOUNT = "totalcollamt";
    private static final String TOTAL_COLLECTABLE_AMOUNT = "totalcollableamt";
    private static final String TOTAL = "total";
    private static final String AREA = "area";
    private static final String CITYNAME = "cityname";
    private static final String COUNTRYNAME = "countryname";
    private static final String RANK = "rank";
    private static final String FUND_RATIO = "colfundratio";
    private static final String FUND_CON_RATIO = "colfundconratio";
    private static final String AREA_PREFIX = "area_";
    private static final String ISOFFSET = "isoffset";

    /**汇总字段*/
    private List<String> sumFields;
    /**金额字段*/
    private List<String> amountFields;
    /**可归集字段*/
    private List<String> collectableAmountFields;

    /**
     * Returns one row per fund record. It renames company to orgid and shortens the two amounts to
     * collamt and collableamt, which are the names the rest of the class works with.
     */
    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {

        // 1.查询参数
        Map<String, Object> paramMap = transQueryParam(queryParam);
        List<Long> orgIdSet = (List<Long>) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        // 2.数据源
        DataSet fundDataSet = CashConcentrationDataHelper.getFundDataSet(this.getClass().getName(), orgIdSet,
                queryDate, paramMap, true)
                .select("company orgid, collectamount collamt, collectableamount collableamt, countryname, cityname, isoffset, term");

        // 只保留可归集金额大于0且期限为点击期限的数据
        // 取出点击穿透传递的字段
        String[] params = getClickParams(paramMap);
        // The click value splits on '_' into area type and term. When no click is passed,
        // getClickParams supplies the current month as the term.
        String term = params[1];
        fundDataSet = fundDataSet.filter("collableamt > 0 and term = clickTerm", Collections.singletonMap("clickTerm", term));
        return fundDataSet;
    }

    /**
     * Turns the term's fund rows into one row per organization, with a column pair per area, and
     * appends the offset row, the total row and the text percentage columns.
     */
    @Override
    protected DataSet filterResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);

        // 取出点击穿透传递的字段
        String[] params = getClickParams(paramMap);
        // Area type "1" pivots by city. Any other value pivots by country.
        String areaType = params[0];

        // Two copies are needed because one feeds the ranking sums and the other is joined back to
        // the ranks.
        DataSet[] dataSets = DataSetHelper.copy(dataSet);
        // 按城市或国家的归集资金排名，城市为空的归为其他城市，国家为空的归为中国
        // 处理排名数据
        if ("1".equals(areaType)) {
            DataSet rankRow = createRankRow(CITYNAME, dataSets[0]);
            // The left join keeps rows whose city has no rank, such as null cities, with a null
            // rank. areaConvert places those areas by name instead of by rank.
            dataSet = dataSets[1].leftJoin(rankRow).on(CITYNAME, CITYNAME).select(new String[]{CITYNAME, "orgid", COLLECT_AMOUNT, COLLECTABLE_AMOUNT, ISOFFSET, RANK}).finish();
            String otherCity = ResManager.loadKDString("其他城市", "CollFundDistByAreaPeriodDataListPlugin_4", "tmc-tda-report");
            // Null cities are relabelled here, after ranking, so they all fall into one 'other
            // city' area. areaConvert puts that area just before the total.
            dataSet = dataSet.addField("case when cityname is null then '" + otherCity + "' else cityname end", AREA);
        } else {
            DataSet rankRow = createRankRow(COUNTRYNAME, dataSets[0]);
            dataSet = dataSets[1].leftJoin(rankRow).on(COUNTRYNAME, COUNTRYNAME).select(new String[]{COUNTRYNAME, "orgid", COLLECT_AMOUNT, COLLECTABLE_AMOUNT, ISOFFSET, RANK}).finish();
            String otherCountry = ResManager.loadKDString("中国", "CollFundDistByAreaPeriodDataListPlugin_5", "tmc-tda-report");
            // Null countries fold into the China area, which areaConvert always puts first.
            dataSet = dataSet.addField("case when countryname is null then '" + otherCountry + "' else countryname end", AREA);
        }

        // 3.处理基础数据
        // 转行列并新增汇总字段
        DataSet collFundSet = processDataSet(dataSet, paramMap);


        // This is the company filter value. Only its first entry's id is used, and only when there
        // are no sub-organizations.
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) queryParam.getFilter().getFilterItem("filter_company").getValue();
        // 只保留查询的公司或其下级组织，以及合并抵消行
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        // With no sub-organizations only the queried company's own row survives the rowid filter.
        // The second filter then drops it if it has no collectable funds, unless its orgid is 0.
        if (EmptyUtil.isEmpty(subOrgIds)) {
            collFundSet = collFundSet.filter("rowid=" + ((DynamicObject) parentOrgs.get(0)).getString("id"))
                    .filter("totalcollableamt > 0 or orgid = 0");
        } else {
            // 0 is added so the offset row, whose rowid is 0, passes the filter. The list being
            // changed is the one held in paramMap.
            subOrgIds.add(0L);//保留合并抵消行
            collFundSet = collFundSet.filter("rowid in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds))
                    .filter("totalcollableamt > 0 or orgid = 0");
        }

        // 4.获取合计行数据
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(collFundSet, sumFields, "mixorgname");

        // 将合计行添加进结果集
        DataSet resultSet = collFundSet.union(totalDataSet);
        // 计算归集资金占比及可归集资金集中度
        List<String> sqlList = new ArrayList<>(amountFields.size() * 2);
        // The share is each amount divided by totalcollamt, times 100, or 0 when the amount is
        // null or 0. For example, 30 against a total of 120 gives 25. For totalcollamt itself the
        // result is 100 whenever it is non-zero.
        sqlList.addAll(amountFields.stream()
                .map(s -> "case when " + s + " IS NULL or " + s + " = 0 then 0.00 " + "else " + s + "/" + TOTAL_COLLECT_AMOUNT + "*100 end")
                .collect(Collectors.toList()));
        // Concentration divides a collected amount by its own collectable column, found by
        // swapping collamt for collableamt in the name. For example, area_<code>_collamt 30
        // against area_<code>_collableamt 60 gives 50. A zero collectable amount gives 0.
        sqlList.addAll(amountFields.stream()
                .map(s -> "case when " + s + " IS NULL or " + s + " = 0 or " + s.replace(COLLECT_AMOUNT, COLLECTABLE_AMOUNT) + " = 0 then 0.00 else " + s + "/" + s.replace(COLLECT_AMOUNT, COLLECTABLE_AMOUNT) + "*100 end")
                .collect(Collectors.toList()));
        // Rounding to two places and appending '%' makes these columns text, which is why
        // getColumns declares them as text.
        sqlList = sqlList.stream().map(s -> "concat(round(" + s + ", 2), '%')").collect(Collectors.toList());
        List<String> ratioList = new ArrayList<>(amountFields.size() * 2);
        // Names line up one to one with sqlList: first all share columns, then all concentration
        // columns. For example, totalcollamt yields totalcolfundratio and totalcolfundconratio.
        ratioList.addAll(amountFields.stream().map(s -> s.replace(COLLECT_AMOUNT, FUND_RATIO)).collect(Collectors.toList()));
        ratioList.addAll(amountFields.stream().map(s -> s.replace(COLLECT_AMOUNT, FUND_CON_RATIO)).collect(Collectors.toList()));
        resultSet = resultSet.addFields(sqlList.toArray(new String[0]), ratioList.toArray(new String[0]));

        return resultSet;
    }

    @Override
    protected Set<String> getAmountFields() {
        // Both collected and collectable columns count as amounts here, including the two totals.
        HashSet<String> hashSet = new HashSet<>(amountFields);
        hashSet.addAll(collectableAmountFields);

        return hashSet;
    }

    @Override
    protected Set<String> getRemoveAllZoreFields() {
        // Only the collected-amount columns are passed to the all-zero hook. The collectable
        // columns are left out.
        return new HashSet<>(amountFields);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // areaMap maps an area code to its name. It is put by areaConvert during
        // filterResultDataSet, so columns can only be built after data has been queried on this
        // instance.
        Map<String, String> areaMap = (Map<String, String>) getQueryParam().getCustomParam().get("areaMap");

        // With no areas, no pivot groups are added and the incoming columns are returned
        // unchanged.
        if (areaMap.isEmpty()) {
            return columns;
        } else {
            // The total group is keyed "total" so that the last entry of amountFields,
            // totalcollamt, finds its caption.
            areaMap.put(TOTAL, ResManager.loadKDString("合计", "CollFundDistByAreaPeriodDataListPlugin_3", "tmc-tda-report"));
        }

        // Groups follow the order of amountFields: China, the ranked areas, other city, then the
        // total.
        for (String amountField : amountFields) {
            // For area_<code>_collamt the second '_' part is the code, which is the key under
            // which areaMap holds the area name.
            String groupKey = amountField.startsWith(TOTAL) ? TOTAL : amountField.split("_")[1];
            ReportColumnGroup group = new ReportColumnGroup();
            group.setHideSingleColumnRow(false);
            if (groupKey != null) {
                group.setFieldKey(groupKey);
                group.setCaption(new LocaleString(areaMap.get(groupKey)));
            } else {
                group.setFieldKey("");
                group.setCaption(new LocaleString(""));
            }
            // The total group gets no share column, since its share would be 100 or 0 on every
            // row.
            if (TOTAL.equals(groupKey)) {
                addTotalChildren(group);
            } else {
                addChildren(group, groupKey);
            }
            columns.add(group);
        }

        return columns;
    }

    /**
     * Pivots the area rows per organization, joins them onto the organization view, rolls them up
     * by level and orders them by sortcode. The offset row is appended last. Through areaConvert
     * and getSumField it also sets the per-area field state.
     */
    private DataSet processDataSet(DataSet dataSet, Map<String, Object> paramMap) {
        // The first split takes rows flagged '0' or '1' for the detail sums. The second takes rows
        // flagged '1', which become the offset row.
        DataSet[] splits = dataSet.splitByFilter(new String[]{"isoffset IN ('0','1')", "isoffset = '1'"}, false);
        // 按地点+公司分组，汇总归集资金及可归集资金字段
        DataSet areaSet = splits[0].groupBy(new String[]{AREA, "orgid", RANK}).sum(COLLECT_AMOUNT).sum(COLLECTABLE_AMOUNT).finish();
        // 转行列
        areaSet = areaConvert(areaSet, false);

        // 取出组织视图
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");

        // 汇总字段
        List<String> sumFields = getSumField(areaSet);
        // 组织视图下的组织关联地域数据
        DataSet orgJoinSet = TmcOrgDataHelper.getOrgDateSet(orgViewId)
                .leftJoin(areaSet).on("orgid", "orgid")
                .select(DecisionAnlsHelper.getSelectField(sumFields))
                .finish();

        // 按组织级次汇总
        DataSet sumDataSet = getSumDataSetByLevel(orgJoinSet, sumFields, "sortcode,orgid,mixorgname");
        // 过滤掉日均可归集资金为空的数据（多出来的组织数据）
        sumDataSet = sumDataSet.filter("totalcollableamt IS NOT NULL");

        // 合并抵消行：归集资金为0，可归集资金取负数
        DataSet offsetRow = getOffsetRow(paramMap, splits[1], sumFields);

        // 按排序码排序后追加合并抵消行
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"});
        // Selecting by sumDataSet's field names puts the offset row's columns in the same order
        // for the union. Any area column that exists only in the offset data is left out.
        return sumDataSet.union(offsetRow.select(sumDataSet.getRowMeta().getFieldNames()));
    }

    /**
     * Pivots rows keyed by area and orgid into one row per orgid, holding totals plus an
     * area_<code>_collamt / area_<code>_collableamt pair per area. The detail pass decides which
     * areas appear and in what order. The offset pass reuses the codes already chosen.
     */
    private DataSet areaConvert(DataSet dataSet, boolean isOffset) {
        // A copy is split so the original can still be grouped into the per-organization totals
        // that every area pair is joined onto.
        DataSet[] areaGroupSet = dataSet.copy().splitByGroup(new String[]{AREA});
        // 按组织汇总合计金额，作为各地域列关联的基础
        DataSet baseSet = dataSet.groupBy(new String[]{"orgid"}).sum(COLLECT_AMOUNT, TOTAL_COLLECT_AMOUNT).
                sum(COLLECTABLE_AMOUNT, TOTAL_COLLECTABLE_AMOUNT).finish();
        // Shared across all areas of this call, so each call to getHashCode sees the codes handed
        // out before it.
        Set<Integer> hashCodes = new HashSet<>(16);
        // 跳过归集资金合计不大于0的地域
        if (!isOffset) {
            Map<String, String> fieldMap = new HashMap<>(16);
            // There is one slot per area group plus the other-city and total slots. For example,
            // cities A (rank 1) and B (rank 2) plus other city give 5 slots [-, A, B, other,
            // total]. Empty slots are dropped later.
            String[] amountFieldRank = new String[areaGroupSet.length + 2];
            // This is rebuilt on every detail pass, so it always reflects the latest query.
            collectableAmountFields = new ArrayList<>(areaGroupSet.length + 1);
            for (DataSet areaSet : areaGroupSet) {
                // An area whose summed collected amount is not positive gets no columns, no
                // areaMap entry and no slot.
                DataSet sumSet = areaSet.copy().groupBy().sum(COLLECT_AMOUNT).finish().filter("collamt > 0");
                if (!sumSet.isEmpty()) {
                    // The first row supplies the area name, shared by the whole group, and the
                    // rank.
                    Row row = areaSet.copy().next();
                    String areaName = row.getString(AREA);
                    int hashCode = getHashCode(hashCodes, areaName);
                    String collectFieldName = AREA_PREFIX + hashCode + "_" + COLLECT_AMOUNT;
                    String collectableFieldName = AREA_PREFIX + hashCode + "_" + COLLECTABLE_AMOUNT;
                    areaSet = areaSet.groupBy(new String[]{"orgid"}).sum(COLLECT_AMOUNT, collectFieldName)
                            .sum(COLLECTABLE_AMOUNT, collectableFieldName).finish();
                    // The left join keeps every organization. Those with no rows in this area get
                    // nulls in this pair.
                    baseSet = baseSet.leftJoin(areaSet).on("orgid", "orgid")
                            .select(baseSet.getRowMeta().getFieldNames(), new String[]{collectFieldName, collectableFieldName}).finish();
                    collectableAmountFields.add(collectableFieldName);
                    // The key is the code as text, which getColumns recovers by splitting the
                    // field name on '_'.
                    fieldMap.put(String.valueOf(hashCode), areaName);

                    String otherCity = ResManager.loadKDString("其他城市", "CollFundDistByAreaPeriodDataListPlugin_4", "tmc-tda-report");
                    String country = ResManager.loadKDString("中国", "CollFundDistByAreaPeriodDataListPlugin_5", "tmc-tda-report");
                    // 中国放在第一位，其他城市放在倒数第二位(amountFieldRank.length - 2)，其余按排名放置，
                    // 合计总是放在最后一位
                    if (otherCity.equals(areaName)) {
                        amountFieldRank[amountFieldRank.length - 2] = collectFieldName;
                    } else if (country.equals(areaName)) {
                        // China bypasses the rank because its rows may carry none, since null
                        // countries were renamed China only after ranking.
                        amountFieldRank[0] = collectFieldName;
                    } else {
                        int rank = row.getInteger(RANK);
                        // Ranks run from 1 to the number of named areas, so they stay below the
                        // other-city slot.
                        amountFieldRank[rank] = collectFieldName;
                    }
                }
            }
            // 地点对应的字段名的map，用于在report head键值对的添加
            getQueryParam().getCustomParam().put("areaMap", fieldMap);
            amountFields = new ArrayList<>(areaGroupSet.length + 1);
            amountFieldRank[amountFieldRank.length - 1] = TOTAL_COLLECT_AMOUNT;
            // The total collectable field is appended after the per-area ones.
            collectableAmountFields.add(TOTAL_COLLECTABLE_AMOUNT);

            amountFields.addAll(Arrays.asList(amountFieldRank));
            // Dropping the empty slots leaves the column order: China, ranked areas, other city,
            // total.
            amountFields.removeIf(Objects::isNull);
        } else {
            for (DataSet areaSet : areaGroupSet) {
                if (!areaSet.isEmpty()) {
                    Row row = areaSet.copy().next();
                    String areaName = row.getString(AREA);
                    // This is the map put by the detail pass for the same query.
                    Map<String, String> areaMap = (Map<String, String>) getQueryParam().getCustomParam().get("areaMap");
                    int hashCode = getHashCode(hashCodes, areaName);
                    // 沿用明细数据中同一地点的字段编号
                    if (!areaMap.isEmpty()) {
                        // Looks up the area by name, so an offset area reuses the detail column
                        // code and its columns line up with the detail rows.
                        Iterator<Map.Entry<String, String>> iterator = areaMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> stringEntry = iterator.next();
                            if (areaName.equals(stringEntry.getValue())) {
                                hashCode = Integer.parseInt(stringEntry.getKey());
                                break;
                            }
                        }
                    }
                    String collectFieldName = AREA_PREFIX + hashCode + "_" + COLLECT_AMOUNT;
                    String collectableFieldName = AREA_PREFIX + hashCode + "_" + COLLECTABLE_AMOUNT;
                    areaSet = areaSet.groupBy(new String[]{"orgid"}).sum(COLLECT_AMOUNT, collectFieldName)
                            .sum(COLLECTABLE_AMOUNT, collectableFieldName).finish();
                    baseSet = baseSet.leftJoin(areaSet).on("orgid", "orgid")
                            .select(baseSet.getRowMeta().getFieldNames(), new String[]{collectFieldName, collectableFieldName}).finish();
                }
            }
        }

        return baseSet;
    }

    /**
     * Builds the single offset row labelled with the merge name. Its collected amounts are 0 and
     * its collectable amounts are the negated sums of the offset-flagged rows, one pair per area.
     * Every sum field the detail rows have is present.
     */
    private DataSet getOffsetRow(Map<String, Object> paramMap, DataSet dataSet, List<String> fieldNames) {
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> allOrgIds = (List<Long>) paramMap.get("allorgids");
        // The copy keeps paramMap's list intact. remove is given a Long, so it removes the queried
        // organization by value, not by index.
        List<Long> subOrgIds = new ArrayList<>(allOrgIds);
        // 去除查询组织本身，只留下其下级组织
        subOrgIds.remove(orgId);
        // If the queried organization is the only one in scope, all offset-flagged rows are kept.
        if (EmptyUtil.isNoEmpty(subOrgIds)) {
            dataSet = dataSet.where("orgid in (" + TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
        }
        // One row per area. For example, area A with offset collectable 40 ends up as
        // area_<code>_collableamt -40 and area_<code>_collamt 0.
        DataSet offsetRow = dataSet.groupBy(new String[]{AREA}).sum(COLLECT_AMOUNT).sum(COLLECTABLE_AMOUNT).finish();
        // 归集资金置0，可归集资金取反
        offsetRow = offsetRow.updateFields(new String[]{COLLECT_AMOUNT, COLLECTABLE_AMOUNT}
                , new String[]{"0.0", "-" + COLLECTABLE_AMOUNT});
        // 新增业务单元字段，可以union
        offsetRow = offsetRow.addFields(new String[]{"0L", "0"}, new String[]{"orgid", "sumlevel"});
        // 将抵消数据的地域转行
        offsetRow = areaConvert(offsetRow, true);
        String mergeName = ResManager.loadKDString("合并抵消", "FinDebtDistListPlugin_1", "tmc-tda-report");
        // areaConvert returns only orgid, the totals and the area pairs, so the tree fields are
        // added here. Its rowid of 0 is what lets it pass the sub-organization filter.
        offsetRow = offsetRow.addFields(new String[]{"0L", "0L", "'0'", "'0'", "0", "0", "'" + mergeName + "'"},
                new String[]{"rowid", "pid", "isgroupnode", "sortcode", "level", "sumlevel", "mixorgname"});
        // 补齐抵消行缺少的汇总字段
        Set<String> offsetRowFields = Arrays.stream(offsetRow.getRowMeta().getFieldNames()).collect(Collectors.toSet());
        List<String> absentField = new ArrayList<>(fieldNames.size());
        List<String> absentValue = new ArrayList<>(fieldNames.size());
        // Areas with no offset rows have no columns here, so they are filled with 0.0 to match the
        // detail rows for the union.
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
     * The first non-empty result is cached in the sumFields field and returned on later calls.
     */
    private List<String> getSumField(DataSet ds) {
        if (sumFields != null && !sumFields.isEmpty()) {
            return sumFields;
        }
        sumFields = new ArrayList<>(64);
        for (String fieldName : ds.getRowMeta().getFieldNames()) {
            // This suffix test picks up both the per-area pairs and the two totals.
            if (fieldName.endsWith(COLLECT_AMOUNT) || fieldName.endsWith(COLLECTABLE_AMOUNT)) {
                sumFields.add(fieldName);
            }
        }
        return sumFields;
    }

    /**
     * Adds the three columns of one area group. The keys must match the names built in areaConvert
     * and filterResultDataSet.
     */
    public static void addChildren(ReportColumnGroup group, String fieldKeyPrefix) {
        buildReportColumn(group, AREA_PREFIX + fieldKeyPrefix + "_" + COLLECT_AMOUNT, ResManager.loadKDString("日均归集资金", "CollFundDistByAreaPeriodDataListPlugin_0", "tmc-tda-report"), "decimal");
        buildReportColumn(group, AREA_PREFIX + fieldKeyPrefix + "_" + FUND_RATIO, ResManager.loadKDString("日均归集资金占比", "CollFundDistByAreaPeriodDataListPlugin_1", "tmc-tda-report"), "text");
        buildReportColumn(group, AREA_PREFIX + fieldKeyPrefix + "_" + FUND_CON_RATIO, ResManager.loadKDString("可归集资金集中度", "CollFundDistByAreaPeriodDataListPlugin_2", "tmc-tda-report"), "text");
    }

    public static void addTotalChildren(ReportColumnGroup group) {
        buildReportColumn(group, TOTAL_COLLECT_AMOUNT, ResManager.loadKDString("日均归集资金", "CollFundDistByAreaPeriodDataListPlugin_0", "tmc-tda-report"), "decimal");
        // TOTAL + FUND_CON_RATIO gives totalcolfundconratio, the name filterResultDataSet derives
        // from totalcollamt.
        buildReportColumn(group, TOTAL + FUND_CON_RATIO, ResManager.loadKDString("可归集资金集中度", "CollFundDistByAreaPeriodDataListPlugin_2", "tmc-tda-report"), "text");
    }

    /**
     * Every column shows two decimals and zeros, and is right-aligned.
     */
    private static void buildReportColumn(ReportColumnGroup group, String fieldKey, String caption, String fieldType) {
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

    /**
     * Ranks the named areas by summed collected amount, largest first, starting at 1. For example,
     * A 500 and B 300 give A rank 1 and B rank 2. Null areas get no rank.
     */
    private DataSet createRankRow(String areaField, DataSet dataSet) {
        DataSet topDataSet = dataSet.filter(areaField + " IS NOT NULL").groupBy(new String[]{areaField}).sum(COLLECT_AMOUNT).finish().orderBy(new String[]{"collamt desc"});
        LinkedHashMap<Integer, String> topMap = new LinkedHashMap<>(16);
        int i = 1;
        while (topDataSet.hasNext()) {
            Row row = topDataSet.next();
            // Column 0 is the area, since the group field comes before the sum.
            topMap.put(i, row.getString(0));
            i++;
        }

        return DecisionAnlsHelper.createRow(this.getClass().getName(), new String[]{RANK, areaField}, new DataType[]{DataType.IntegerType, DataType.StringType},
                topMap.entrySet().stream().map(e -> new Object[]{e.getKey(), e.getValue()}).collect(Collectors.toList()));
    }

    /**
     * The click value has the form <areaType>_<term>.
     */
    private String[] getClickParams(Map<String, Object> paramMap) {
        Object obj = paramMap.get("click");
        if (obj != null) {
            return obj.toString().split("_");
        }
        // With no click, the report uses city mode and the current month in yyyyMM form as the
        // term.
        return new String[]{"1", DateUtils.formatString(new Date(), "yyyyMM")};
    }

}
