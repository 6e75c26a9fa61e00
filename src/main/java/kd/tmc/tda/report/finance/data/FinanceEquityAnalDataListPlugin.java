/*
 * Builds an equity investment analysis report per organization. queryDataSet loads equity
 * financing, and FinanceEquityAnalDataHelper.dealRow spreads amounts and percentages into columns
 * for the query date and up to three comparison dates. It then derives balance, change and ratio
 * fields, and joins an amount-weighted average time to first redemption rolled up the org tree.
 * filterResultDataSet keeps the chosen sub-organizations and appends a total row whose average and
 * percentages come from the selected organization's own row instead of a plain sum.
 */
package kd.tmc.tda.report.finance.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.FinanceEquityDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinanceEquityAnalDataHelper;

/**
 * 股权投资分析-数据加载
 */
public class FinanceEquityAnalDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String BEGINYEAR = "beginyear";
    private static final String GROUPCOL = "groupcol";
    private static final String LASTMONTH = "lastmonth";
    private static final String PERCENTAGE = "percentage";
    private static final String LYPERCENTAGE = "lypercentage";

    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        // Compares the query date with three yyyyMMdd dates: the last day of the previous month,
        // the last day of the same month a year earlier, and the date getLastYearDate derives from
        // that. When the third of these equals either of the other two, it is left out, so dealRow
        // receives distinct dates.
        boolean haveSameDate = false;
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        String queryDateString = DateUtils.formatString(queryDate, "yyyyMMdd");
        Date lastMonthDate = DateUtils.getLastDateOfAnyMonth(queryDate, -1);
        String lastMonthDateString = DateUtils.formatString(lastMonthDate, "yyyyMMdd");
        Date lastYearSameDate = DateUtils.getLastDateOfAnyMonth(queryDate, -12);
        String lastYearSameDateString = DateUtils.formatString(lastYearSameDate, "yyyyMMdd");
        Date lastYearDate = DateUtils.getLastYearDate(lastYearSameDate);
        String lastYearDateString = DateUtils.formatString(lastYearDate, "yyyyMMdd");

        if (lastYearSameDateString.equals(lastYearDateString) || lastMonthDateString.equals(lastYearDateString)) {
            haveSameDate = true;
        }

        List<String> dateStringFields = new ArrayList<>(4);
        if (haveSameDate) {
            Collections.addAll(dateStringFields, new String[]{queryDateString, lastMonthDateString, lastYearSameDateString});
        } else {
            Collections.addAll(dateStringFields, new String[]{queryDateString, lastMonthDateString, lastYearSameDateString, lastYearDateString});
        }

        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        DataSet queryDateResult = FinanceEquityDataHelper.getFinanceDataSet(this.getClass().getName() + "queryDate", orgIds, queryDate, baseCurrency, orgViewId);

        // The first filter keeps only query-date rows, used for the redemption average; the second
        // is true, so every loaded row goes to dealRow.
        DataSet[] splitDataSet = queryDateResult.splitByFilter(new String[]{"datestring = '" + queryDateString + "'", "true"}, false);
        DataSet averageDataSet = splitDataSet[0];
        // Only rows with a first redemption date count. difyears is the days from bizdate to that
        // date over 365, and redeem weights it by amount: 100 due in 730 days and 300 due in 365
        // days give redeem 200+300=500 over 400, so the average is 1.25.
        averageDataSet = averageDataSet.filter("firstredeemdate is not null").addField("DATEDIF(bizdate,firstredeemdate,'D')*1.0/365", "difyears").addField("repayamount*difyears", "redeem");
        averageDataSet = averageDataSet.select("org,repayamount,redeem");
        averageDataSet = averageDataSet.groupBy(new String[]{"org"}).sum("repayamount").sum("redeem").finish();
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // The org tree is joined first so getSumDataSetByLevel can roll redeem and repayamount up
        // to parent nodes before the division, which weights each parent by its children's
        // amounts.
        DataSet averageJoinDataSet = orgDateSet.leftJoin(averageDataSet).on("rowid", "org").select("rowid,orgid,pid,isgroupnode,level,0 sumlevel,repayamount,redeem".split(",")).finish();
        DataSet averageResult = DecisionAnlsHelper.getSumDataSetByLevel(averageJoinDataSet, Arrays.asList(new String[]{"redeem", "repayamount"}), "orgid");
        averageResult = averageResult.addField("redeem/repayamount", "avgredeem");
        DataSet result = FinanceEquityAnalDataHelper.dealRow(dateStringFields, orgViewId, splitDataSet[1]);

        // repayamount is the query-date balance. beginyear and lastmonth are its changes against
        // the derived last-year date and the previous-month date. percentage and lypercentage are
        // the ratios on the query date and on the same month a year earlier.
        result = result.addFields(new String[]{"datestring_" + queryDateString + "repayamount",
                        "datestring_" + queryDateString + "repayamount" + " - " + "datestring_" + lastYearDateString + "repayamount",
                        "datestring_" + queryDateString + "repayamount" + " - " + "datestring_" + lastMonthDateString + "repayamount",
                        "datestring_" + queryDateString + "percent",
                        "datestring_" + lastYearSameDateString + "percent"},
                new String[]{"repayamount", "beginyear", "lastmonth", "percentage", "lypercentage"});

        String[] leftFieldNames = result.getRowMeta().getFieldNames();
        String[] rightFieldName = new String[]{"avgredeem"};
        // avgredeem is joined by org id, so organizations without redemption data get null.
        result = result.leftJoin(averageResult).on("rowid", "orgid").select(leftFieldNames, rightFieldName).finish();
        return result;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        // When no sub-organizations are chosen, every organization in scope is kept.
        Map<String, Object> paramMap = transQueryParam(queryParam);
        List<Long> filterOrg = (List<Long>) paramMap.get("suborgids");
        if (EmptyUtil.isEmpty(filterOrg)) {
            filterOrg = (List<Long>) paramMap.get("allorgids");
        }

        // The selected organization's row is set apart. Its avgredeem and ratios become the total
        // row's values, because averages and percentages cannot be summed from children. If that
        // row is missing the totals become zero, while a null value leaves the summed figure in
        // place.
        DataSet[] splitDataSets = ds.splitByFilter(new String[]{"rowid =" + ((DynamicObject) paramMap.get("org")).getLong("id")}, true);

        DataSet totalAvgRedeem = splitDataSets[0];
        BigDecimal totalAbgRedeemSum = BigDecimal.ZERO;
        BigDecimal totalPercenage = BigDecimal.ZERO;
        BigDecimal totalLyPercenage = BigDecimal.ZERO;

        if (!totalAvgRedeem.isEmpty() && totalAvgRedeem.hasNext()) {
            Row totalAvgRedeemRow = totalAvgRedeem.next();
            totalAbgRedeemSum = totalAvgRedeemRow.getBigDecimal("avgredeem");
            totalPercenage = totalAvgRedeemRow.getBigDecimal("percentage");
            totalLyPercenage = totalAvgRedeemRow.getBigDecimal("lypercentage");
        }

        ds = splitDataSets[1];
        if (CollectionUtils.isNotEmpty(filterOrg)) {
            ds = ds.filter("rowid in secondOrgIds", Collections.singletonMap("secondOrgIds", filterOrg));
        }
        ds = ds.addField("'groupcol'", GROUPCOL);

        // One constant groupcol yields a single subtotal row over the kept rows, renamed to 合计.
        DataSet totalSet = addSubTotalDataSet(ds, Collections.singletonList(GROUPCOL), Arrays.asList(new String[]{"repayamount", "beginyear", "lastmonth", "percentage", "lypercentage"}), "mixorgname")
                .updateField("mixorgname", ResManager.loadKDString("'合计'", "FinanceEquityAnalDataListPlugin_1", "tmc-tda-report"));
        if (totalAbgRedeemSum != null) {
            totalSet = totalSet.updateField("avgredeem", totalAbgRedeemSum.toPlainString());
        }
        if (totalPercenage != null) {
            totalSet = totalSet.updateField("percentage", totalPercenage.toPlainString());
        }
        if (totalLyPercenage != null) {
            totalSet = totalSet.updateField("lypercentage", totalLyPercenage.toPlainString());
        }

        // Detail rows are ordered by sortcode, with the total row last.
        return ds.orderBy(new String[]{"sortcode"}).union(totalSet);
    }

    /**
     * Lists only absolute amounts; percentage, lypercentage and avgredeem are left out.
     */
    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(4);
        fields.add("repayamount");
        fields.add("beginyear");
        fields.add("lastmonth");
        return fields;
    }
}
