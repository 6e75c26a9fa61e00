/*
 * Builds the large-amount inflow/outflow dataset that the detail report plugins share. It queries
 * big-amount settlement rows for the query date and applies the subclass filter and select list.
 * Rows are kept only when their source entity matches the configured retrieval way. Region codes
 * are relabelled, each row is tagged with its second-level unit, and amounts are converted to the
 * base currency. The rows are split into four date windows, each tagged with a dateRange code, and
 * the windows are unioned. A direction label is added, and the result goes through currency and
 * amount-unit conversion. Subclasses supply the filter, the select list and optionally a report
 * type.
 */
package kd.tmc.tda.report.settle.qing.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.settle.helper.BigAmountFlowDetailHelper;

/**
 * @description 大额资金流入流出明细表抽象类
 */
public abstract class AbstractBigAmountFlowDetailPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String DATE_RANGE = "dateRange";

    /**
     * These constants are available to subclasses; getRptType compares against the literal
     * "OutFlow" directly.
     */
    protected static final String IN_FLOW = "InFlow";
    protected static final String OUT_FLOW = "OutFlow";

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        //查询数据
        Date queryDate = DateUtils.getDataFormat(DecisionAnlsHelper.getQueryDate(paramMap), false);
        DataSet dataSet = SettleDataHelper.queryBigAmtSet(this.getClass().getName(), orgViewId, this.getOrgIds(paramMap),
                queryDate).filter(getFilter()).select(getSelectInfo());
        // A tda_bigamountset record must exist; its bigamountgetterway decides which source rows
        // survive.
        DynamicObject bigAmountSet = BusinessDataServiceHelper.loadSingle("tda_bigamountset",
                "bigamountgetterway",
                new QFilter[0]);
        String sourceType = bigAmountSet.getString("bigamountgetterway");
        // Payment and receipt bills map to '0' and bank transaction details map to '1'. Only rows
        // whose code equals the configured way are kept below.
        dataSet = dataSet.addField("case entityname when 'cas_paybill' then '0' " +
                "when 'cas_recbill' then '0' " +
                "when 'bei_transdetail' then '1' " +
                "end", "sourcetype");
        dataSet = dataSet.filter("sourcetype = source", Collections.singletonMap("source", sourceType));
        //区域修正为境内、境外
        String regionStr = "case region when 'domestic' then '%1$s' when 'overseas' then '%2$s' end";
        String regionExpr = String.format(regionStr,
                ResManager.loadKDString("境内", "AbstractBigAmountFlowDetailPlugin_0",
                        "tmc-tda-report", new Object[0]),
                ResManager.loadKDString("境外", "AbstractBigAmountFlowDetailPlugin_1",
                        "tmc-tda-report", new Object[0]));
        dataSet = dataSet.updateField("region", regionExpr);
        //构建二级组织
        Long currentOrgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // This call requires the dataset to carry orgid and orgname columns. It adds longnumber,
        // sortcode, mixorgname and secondorg.
        dataSet = BigAmountFlowDetailHelper.getSecondOrgDs(orgViewId, currentOrgId, dataSet);
        //转换汇率
        Set<String> amountFields = Collections.singleton("reportamount");
        // The rate date is the raw query date from paramMap, not the formatted queryDate.
        dataSet = AmountTransHelper.tranDataSetRate(dataSet, orgViewId, (Long) paramMap.get("basecurrency"), "currency",
                amountFields, DecisionAnlsHelper.getQueryDate(paramMap));
        //划分近期七日、近一个月、两个月、六个月时间段
        Date last7Day = DateUtils.getLastDay(queryDate, 7);
        // Month offset 0 gives the first day of the query month, -1 the first day of the previous
        // month, and -5 the first day of the month five back. For a query in month M, the
        // six-month window therefore starts on the first of month M-5.
        Date lastMonth = DateUtils.getFirstDateOfAnyMonth(queryDate, 0);
        Date last2Month = DateUtils.getFirstDateOfAnyMonth(queryDate, -1);
        Date last6Month = DateUtils.getFirstDateOfAnyMonth(queryDate, -5);
        HashMap<String, Object> dateParamsMap = new HashMap<>(16);
        dateParamsMap.put("queryDate", queryDate);
        dateParamsMap.put("last7Day", last7Day);
        dateParamsMap.put("lastMonth", lastMonth);
        dateParamsMap.put("last2Month", last2Month);
        dateParamsMap.put("last6Month", last6Month);
        // The split results are read by position, so the order of SettleDataHelper.FILTER_EXPRS
        // must be seven days, one month, two months, then six months.
        DataSet[] dataSets = DataSetHelper.splitByFilter(dataSet, SettleDataHelper.FILTER_EXPRS,
                dateParamsMap, false);
        DataSet sevenDayDataSet = dataSets[0].updateField(DATE_RANGE, "'seven_day' as dateRange");
        DataSet lastMonthDataSet = dataSets[1].updateField(DATE_RANGE, "'one_month' as dateRange");
        DataSet last2MonthDataSet = dataSets[2].updateField(DATE_RANGE, "'two_month' as dateRange");
        DataSet last6MonthDataSet = dataSets[3].updateField(DATE_RANGE, "'six_month' as dateRange");
        DataSet unionDs = sevenDayDataSet.union(new DataSet[]{lastMonthDataSet,last2MonthDataSet,last6MonthDataSet});
        //增加流入、流出字段
        DataSet resultSet = unionDs.addField(String.format("case when creditamount>0 then '%1$s' else '%2$s' end",
                ResManager.loadKDString("流入", "AbstractBigAmountFlowDetailDataListPlugin_2",
                        "tmc-tda-report", new Object[0]),
                ResManager.loadKDString("流出", "AbstractBigAmountFlowDetailDataListPlugin_3",
                        "tmc-tda-report", new Object[0])),"direction");
        //转换币种
        resultSet =  AmountTransHelper.dealAmountConvert(resultSet, paramMap, amountFields);
        //转换金额单位
        HashSet<String> amountUnitSet = new HashSet<>(Arrays.asList("OutFlow".equals(this.getRptType()) ? "debitamount" : "creditamount", "reportamount"));
        resultSet = AmountTransHelper.dealAmountUnit(resultSet, paramMap, amountUnitSet);
        return resultSet;
    }

    /**
     * Filter expression applied right after the settlement query, before any source or region
     * handling.
     */
    protected abstract String getFilter();

    /**
     * Select list applied to the queried rows. It must produce orgid, orgname, region, entityname,
     * currency, creditamount, reportamount, debitamount and dateRange.
     */
    protected abstract String getSelectInfo();

    /**
     * The empty default makes unit conversion use creditamount.
     */
    protected String getRptType() {
        return "";
    }

}
