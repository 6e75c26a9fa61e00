/*
 * Supplies the investment summary grouped by investment type and period. getDataSet loads
 * investment rows for the selected organizations, org view, base currency and query date. It
 * totals average principal, expected profit and principal times rate per period and type, then
 * adds a weighted average yield and a click key. filterResultDataSet only narrows the rows to the
 * period chosen through linkage, and fireLinkageInfo forwards the clicked key to the summary
 * report.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.InvestCostDateHelper;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.invest.helper.InvestReportDataHelper;

/**
 * 投资汇总 QingData 解析插件
 */
public class InvestAmtByTypeQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String AMOUNT = "amount";
    private static final String PROFIT = "profit";
    private static final String AVG_RATE = "avgrate";

    private static final String CLICK = "click";

    private static final String CUSTOM_TYPE = "customtype";
    private static final String DATE_TYPE = "datetype";
    private static final String INVEST_TYPE = "investtype";
    private static final String DATE = "date";


    /**
     * Each entry is {field, label, Qing field type, flag}. The chart subclass replaces index 3,
     * the avgrate column, by position, so the order here matters.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{INVEST_TYPE, ResManager.loadKDString("投资类型", "InvestAmtSumQingDataPlugin_7", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{AMOUNT, ResManager.loadKDString("累计金额", "InvestAmtSumQingDataPlugin_0", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{PROFIT, ResManager.loadKDString("收益", "InvestAmtSumQingDataPlugin_1", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{AVG_RATE, ResManager.loadKDString("平均收益率", "InvestAmtSumQingDataPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{CUSTOM_TYPE, ResManager.loadKDString("区间类型", "InvestAmtSumQingDataPlugin_3", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{DATE, ResManager.loadKDString("日期", "InvestAmtSumQingDataPlugin_4", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{DATE_TYPE, ResManager.loadKDString("日期排序", "InvestAmtSumQingDataPlugin_5", "tmc-tda-report"), QingFieldType.Int.toNumber(), false});
        fields.add(new Object[]{CLICK, ResManager.loadKDString("穿透字段", "InvestAmtSumQingDataPlugin_6", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        return fields;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long currencyId = (Long) paramMap.get("basecurrency");//原数据的基础币别

        List<Long> orgIdSet = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // Fields are renamed to amount, profit and rate here so the grouping and formulas below
        // can use the short names.
        DataSet allDs = InvestDataHelper.getInvestDataSet(this.getClass().getName(), orgIdSet, queryDate, currencyId, orgViewId, DateRangeEnum.ALL)
                .select("avgprinciple amount, expectprofit profit, expectrate rate, customtype, datetype, investtype");

        // Summing amount*rate into rateamount lets avgrate be a principal-weighted mean: 200 at 2
        // plus 200 at 4 give 1200/400 = 3.
        DataSet groupDs = allDs.groupBy(new String[]{CUSTOM_TYPE, DATE_TYPE, INVEST_TYPE}).sum(AMOUNT).sum(PROFIT)
                .sum("amount*rate", "rateamount").finish();

        // Period and type conversion run on the grouped rows, so each helper sees one row per
        // period and investment type.
        DataSet resultSet = InvestReportDataHelper.parseDateType(groupDs, queryDate);
        resultSet = InvestReportDataHelper.parseInvestType(resultSet);
        // avgrate falls back to 0.00 when amount is null or zero. click joins customtype and
        // datetype with an underscore and is the value linkage passes on; rateamount stays in the
        // result.
        return resultSet.addFields(new String[]{
                "case when amount is null or amount=0 then 0.00 else rateamount/amount end",
                "concat(customtype,'_',datetype)"
        }, new String[]{AVG_RATE, CLICK});
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        // 根据联动条件过滤
        Pair<String, String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(this.getPageCache(), filterParam, CUSTOM_TYPE, DATE);
        // No regrouping follows this filter, unlike the institution report, so rows keep their
        // per-type detail.
        String customType = typeLinkValue.getValue0();
        String date = typeLinkValue.getValue1();
        return InvestCostDateHelper.getAfterFilterDataSet(ds, customType, true, date, filterParam);
    }

    @Override
    protected Set<String> getAmountFields() {
        // Holds amount and profit only; avgrate is a ratio, not an amount.
        Set<String> fields = new HashSet<>(4);
        fields.add(AMOUNT);
        fields.add(PROFIT);
        return fields;
    }

    @Override
    protected List<String> getLinkReport() {
        // Drill-through target report for this data.
        return Collections.singletonList("tda_investamtsumrpt");
    }


    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        // Only the first id is sent, so ids must not be empty; it is the click value built in
        // getDataSet.
        param.getCustomParams().put(CLICK, ids.get(0));
        param.setFormId(formId);
        fireLinkageShowForm(view, param);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // The click field keys every linked report regardless of reportId.
        return CLICK;
    }
}
