/*
 * Builds a fund-concentration trend report for each organization over the twelve months before the
 * query date, with monthly rows turned into columns named prefix, yyyyMM and measure. queryDataSet
 * loads the source rows and pivots them per organization and offset flag. filterResultDataSet then
 * derives the month field lists, fills in missing columns, builds one merged-offset row, rolls
 * amounts up by level, keeps only the requested organizations, adds rate columns and appends a
 * total row. getColumns and getAmountFields read monthList and monthAvgAmtFields, which only
 * filterResultDataSet assigns, so it must run before them.
 */
package kd.tmc.tda.report.ccr.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.ccr.helper.FundConcentrateTrendHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 资金归集趋势分析-数据插件（行转列）
 */
public class FundCcrTrendDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Joined with a yyyyMM month and a measure name to form each pivoted column, for example "f" +
     * yyyyMM + "avgcollectamount".
     */
    private static final String PREFIX = "f";

    private static final String ORGID = "orgid";

    private static final String MONTH = "month";

    /**
     * Rows whose value is '1' here are the only ones used to build the merged-offset row.
     */
    private static final String IS_OFF_SET = "isoffset";

    private static final String AVG_COLLECT_AMOUNT = "avgcollectamount";

    private static final String AVG_COLLECT_ABLE_AMOUNT = "avgcollectableamount";

    private static final String COLLECT_ABLE_RATE = "collectablerate";



    /**
     * 需要查询的近12个月的月份
     */
    private List<String> monthList;

    /**
     * 月份下的日均归集和日均可归集金额
     */
    private List<String> monthAvgAmtFields;

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long)paramMap.get("basecurrency");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        List<Long> orgIds = (List)paramMap.get("allorgids");
        DataSet resourceDS = FundConcentrateTrendHelper
            .getFundDataSet(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId);
        List<String> amtFieldName = Arrays.asList(AVG_COLLECT_AMOUNT, AVG_COLLECT_ABLE_AMOUNT);
        // Each month value becomes a column segment, and rows are grouped on orgid and isoffset,
        // so offset and non-offset amounts stay on separate rows.
        return DecisionAnlsHelper
            .ChangeMultRowToColDataSet(resourceDS, MONTH, ORGID + "," + IS_OFF_SET, PREFIX, amtFieldName);
    }

    @Override
    protected DataSet filterResultDataSet(DataSet resultDs, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // 12个月的日均归集和日均可归集金额
        this.monthAvgAmtFields = new ArrayList<>(24);
        // 12个月的日均可归集资金集中度字段
        List<String> monthRateFields = new ArrayList<>(12);
        // 12个月的日均可归集资金集中度计算表达式
        List<String> monthRateExpr = new ArrayList<>(12);
        // 需要查询的月份
        this.monthList = this.getNeedMonth(queryDate, this.monthAvgAmtFields, monthRateFields, monthRateExpr);

        // Months with no source data have no pivoted column, so those columns are added as 0.0;
        // otherwise the later select and sum on all 24 fields would fail.
        DataSet dataSet = this.dealDsEmptyCol(resultDs);
        String[] selectFields = DecisionAnlsHelper.getSelectField(this.monthAvgAmtFields);
        // 所有组织id
        List<Long> orgIdSet = (List)paramMap.get("allorgids");
        // 从可抵消数据中获取合并抵消数据
        Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
        // The queried organization is dropped from the offset candidates only when other
        // organizations exist. The list is copied first so the list in the parameter map is not
        // changed; for example, [10, 11, 12] with org 10 becomes [11, 12].
        if(!EmptyUtil.isEmpty(orgIdSet) && orgIdSet.size() > 1) {
            orgIdSet = new ArrayList<>(orgIdSet);
            orgIdSet.remove(orgId);
        }
        // Offset rows of the sub-organizations are relabelled with the queried org id, so the
        // grouping below collapses them into a single row.
        DataSet offsetDs = dataSet.filter("isoffset='1'").filter("orgid in suborgids", Collections.singletonMap("suborgids", orgIdSet))
            .updateField("orgid", orgId.toString());
        offsetDs = this.groupToSum(offsetDs, new String[] {"orgid"});
        // The join supplies the organization columns that selectFields expects, such as
        // mixorgname, so the row can later be unioned with the level data.
        offsetDs = offsetDs.leftJoin(orgDateSet.copy()).on("orgid", "orgid").select(selectFields).finish();
        String offsetName = ResManager.loadKDString("合并抵消", "FundCcrTrendDataListPlugin_00", "tmc-tda-report", new Object[0]);
        // Gives the offset row a fixed caption, level 0, and marks it as not a group node.
        offsetDs = offsetDs.updateFields(new String[] {"mixorgname", "sumlevel", "isgroupnode"},
            new String[] {'\'' + offsetName + '\'', "0", "'0'"});
        // 日均归集：0.0填充；日均可归集：日均可归集金额*(-1)
        List<String> offsetAmtExpr = new ArrayList<>(monthAvgAmtFields.size());
        // The offset row contributes nothing to collected funds and subtracts its collectable
        // amount, so 500 becomes -500 and lowers the total row's collectable sum.
        for (String oaf : monthAvgAmtFields) {
            if(oaf.endsWith(AVG_COLLECT_AMOUNT)) {
                offsetAmtExpr.add("0.0");
            } else if(oaf.endsWith(AVG_COLLECT_ABLE_AMOUNT)) {
                offsetAmtExpr.add(oaf + " * (-1)");
            }
        }
        offsetDs = offsetDs.updateFields(monthAvgAmtFields.toArray(new String[0]), offsetAmtExpr.toArray(new String[0]));
        // 给日均可归集资金集中度字段赋值空值
        offsetDs = offsetDs.addNullField(monthRateFields.toArray(new String[0]));

        // 含有抵消分录的数据，生成包含层级的dataset
        DataSet allDs = this.groupToSum(dataSet, new String[] {"orgid"});
        // Org data is the left side, so every organization in the view appears even when it has no
        // amounts.
        DataSet allOrgDs = orgDateSet.leftJoin(allDs).on("orgid", "orgid").select(selectFields).finish();
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(allOrgDs, monthAvgAmtFields, "orgid,mixorgname,sortcode");
        List<Long> subOrgIds = (List)paramMap.get("suborgids");
        // With no sub-organizations chosen, the filter falls back to all organization ids.
        if(CollectionUtils.isEmpty(subOrgIds)) {
            subOrgIds = (List)paramMap.get("allorgids");
        }
        // 过滤抵消后，根据查询标准组织过滤
        sumDataSet = sumDataSet.filter("rowid in suborgids", Collections.singletonMap("suborgids", subOrgIds)).orderBy(new String[] {"sortcode"});

        // 计算日均可归集资金集中度
        sumDataSet = sumDataSet.addFields(monthRateExpr.toArray(new String[0]), monthRateFields.toArray(new String[0]));
        // Columns are selected in the offset row's order so the union lines up field by field.
        String[] fieldNames = offsetDs.getRowMeta().getFieldNames();
        sumDataSet = sumDataSet.select(fieldNames).union(offsetDs);
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(sumDataSet, monthAvgAmtFields, "mixorgname");
        // 合计行，计算日均可归集资金集中度
        totalDataSet = totalDataSet.updateFields(monthRateFields.toArray(new String[0]), monthRateExpr.toArray(new String[0]));
        // sumDataSet already holds the offset row, so only the total row is appended here.
        return sumDataSet.union(totalDataSet);
    }

    /**
     * One column group per month, in monthList order. The first group is the month nearest the
     * query date.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        for (String month : monthList) {
            ReportColumnGroup group = new ReportColumnGroup();
            // 列集单列不隐藏
            group.setHideSingleColumnRow(false);
            group.setFieldKey(month);
            group.setCaption(new LocaleString(month));
            this.addChildren(group, month);
            columns.add(group);
        }
        return columns;
    }

    /**
     * The child field keys must match the names built in getNeedMonth, or the columns bind to no
     * data.
     */
    private void addChildren(ReportColumnGroup group, String typeName) {
        FundConcentrateTrendHelper.buildReportColumn(group, PREFIX + typeName + AVG_COLLECT_AMOUNT,
            ResManager.loadKDString("日均归集资金", "FundCcrTrendQingAnlsPlugin_01", "tmc-tda-report", new Object[0]), "decimal");
        FundConcentrateTrendHelper.buildReportColumn(group, PREFIX + typeName + AVG_COLLECT_ABLE_AMOUNT,
            ResManager.loadKDString("日均可归集资金", "FundCcrTrendQingAnlsPlugin_02", "tmc-tda-report", new Object[0]), "decimal");
        FundConcentrateTrendHelper.buildReportColumn(group, PREFIX + typeName + COLLECT_ABLE_RATE,
            ResManager.loadKDString("可归集资金集中度", "FundCcrTrendQingAnlsPlugin_03", "tmc-tda-report", new Object[0]), "text");
    }

    @Override
    protected Set<String> getAmountFields() {
        // A new set is returned, so callers cannot change the field list.
        return new HashSet<>(this.monthAvgAmtFields);
    }

    /**
     * 基于查询月份，计算近12个月的日均归集金额字段名和日均可归集金额字段名
     * @param queryDate 查询点日期
     * @param monthAvgAmtFields 月份下的日均归集和日均可归集金额
     * @param monthRateFields 月份下的日均可归集资金集中度字段
     * @param monthRateExpr 月份下的日均可归集资金集中度计算表达式
     * @return 返回需要查询的月份
     */
    private List<String> getNeedMonth(Date queryDate, List<String> monthAvgAmtFields, List<String> monthRateFields, List<String> monthRateExpr){
        // Fills the three caller lists as a side effect: two amount fields, one rate field and one
        // rate expression per month, in the same month order as the returned list.
        List<String> result = new ArrayList<>(12);
        // Month offsets -1 through -12 from the query date are used, so the query date's own month
        // is not included.
        for(int i = 0; i < 12; i++) {
            // 获取查询点日期前i+1个月的最后一天
            Date date = DateUtils.getLastDateOfAnyMonth(queryDate, -(i + 1));
            String yyyyMMStr = DateUtils.formatString(date, "yyyyMM");
            result.add(yyyyMMStr);
            // 月份下日均归集资金字段
            String avgMonthAmt = PREFIX + yyyyMMStr + AVG_COLLECT_AMOUNT;
            // 月份下日均可归集资金字段
            String avgMonthAbleAmt = PREFIX + yyyyMMStr + AVG_COLLECT_ABLE_AMOUNT;
            // 月份下日均可归集资金集中度字段
            String avgMonthRate = PREFIX + yyyyMMStr + COLLECT_ABLE_RATE;
            monthAvgAmtFields.add(avgMonthAmt);
            monthAvgAmtFields.add(avgMonthAbleAmt);
            monthRateFields.add(avgMonthRate);
            // 月份下日均可归集资金集中度计算表达式： (日均归集资金 / 日均可归集资金 )*100 ; 合计行使用日均归集资金合计 / 日均可归集资金合计
            String rateStr = String.format("case when (%1$s is null or %1$s=0) then 0.00 else round((%2$s/%1$s)*100, 2) end",
                avgMonthAbleAmt, avgMonthAmt);
            String rateExpr = "concat(" + rateStr + ", '%')";
            monthRateExpr.add(rateExpr);
        }
        return result;
    }

    /**
     * 处理源记录中缺失的近12个月的日均归集、日均可归集资金列
     * @param sourceDs 源记录
     * @return 新添加空列的dataset
     */
    private DataSet dealDsEmptyCol(DataSet sourceDs) {
        // Starts from every expected amount field and removes those the source already has. What
        // is left is the set of missing columns.
        List<String> tempList = new ArrayList<>(24);
        tempList.addAll(this.monthAvgAmtFields);
        String[] fieldNameArr = sourceDs.getRowMeta().getFieldNames();
        for (String fieldName : fieldNameArr) {
            if (fieldName.endsWith(AVG_COLLECT_AMOUNT) || fieldName.endsWith(AVG_COLLECT_ABLE_AMOUNT)) {
                tempList.remove(fieldName);
            }
        }
        // Columns are added only when some are missing, and each missing column is filled with
        // 0.0.
        if (kd.bos.util.CollectionUtils.isNotEmpty(tempList)) {
            String[] exprArr = new String[tempList.size()];
            for (int i = 0; i < tempList.size(); i++) {
                exprArr[i] = "0.0";
            }
            sourceDs = sourceDs.addFields(exprArr, tempList.toArray(new String[0]));
        }
        return sourceDs;
    }

    /**
     * 对数据集进行分组并按月含有的日均归集和日均可归集金额分别求和
     */
    private DataSet groupToSum(DataSet ds, String[] groups) {
        // Sums both amount fields for every month in monthList, so monthList must be set before
        // this is called.
        GroupbyDataSet groupByDS = ds.groupBy(groups);
        for (String month : this.monthList) {
            groupByDS.sum(PREFIX + month + AVG_COLLECT_AMOUNT).sum(PREFIX + month + AVG_COLLECT_ABLE_AMOUNT);
        }
        return groupByDS.finish();
    }

}
