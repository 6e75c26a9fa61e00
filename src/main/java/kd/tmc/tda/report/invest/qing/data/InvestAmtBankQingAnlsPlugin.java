/*
 * Builds the data for a report of amounts held and yield per financial institution. getDataSet
 * loads investment rows for the selected organizations, org view, base currency and query date. It
 * totals average principal, expected profit and principal times rate per institution and period.
 * filterResultDataSet applies the linked period filter and keeps the ten largest banks by name. It
 * folds the remaining banks, finance companies, clearing houses and other institutions into one
 * row each per period, then derives a weighted yield and a click key, which fireLinkageInfo passes
 * to the linked report.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.InvestCostDateHelper;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.invest.helper.InvestReportDataHelper;

/**
 * 机构持有金额及收益
 */
public class InvestAmtBankQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {


    private static final String BANKNAME = "bankname";
    private static final String AMOUNT = "amount";
    private static final String PROFIT = "profit";
    private static final String RATEAMT = "rateamt";
    private static final String PROFIT_RATE = "profitrate";

    private static final String CUSTOM_TYPE = "customtype";
    private static final String DATE = "date";
    private static final String DATE_TYPE = "datetype";
    private static final String CLICK = "click";

    /**
     * Number of banks shown by name before the remaining banks are merged into one other-banks
     * row.
     */
    private static final int TOP = 10;


    /**
     * Each entry is {field, label, Qing field type, flag}, and list order is column order. The
     * chart subclass replaces the entry at index 3 by position, so inserting a column before it
     * shifts what gets overridden.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{BANKNAME, ResManager.loadKDString("机构名称", "InvestBankAmtQingAnlsPlugin_2", "tmc-tda-report"),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[]{AMOUNT, ResManager.loadKDString("累计金额", "InvestBankAmtQingAnlsPlugin_3", "tmc-tda-report"),
                QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{PROFIT, ResManager.loadKDString("收益", "InvestBankAmtQingAnlsPlugin_4", "tmc-tda-report"),
                QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{PROFIT_RATE, ResManager.loadKDString("平均收益率", "InvestBankAmtQingAnlsPlugin_5", "tmc-tda-report"),
                QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"qingsort", ResManager.loadKDString("排序", "InvestBankAmtQingAnlsPlugin_6", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{CUSTOM_TYPE, ResManager.loadKDString("期间类型", "InvestBankAmtQingAnlsPlugin_7", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{DATE, ResManager.loadKDString("期间", "InvestBankAmtQingAnlsPlugin_8", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{DATE_TYPE, ResManager.loadKDString("期间排序", "InvestBankAmtQingAnlsPlugin_9", "tmc-tda-report"), QingFieldType.Int.toNumber(), false});
        field.add(new Object[]{CLICK, ResManager.loadKDString("穿透字段", "InvestBankAmtQingAnlsPlugin_10", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        return field;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        DataSet ds = InvestDataHelper.getInvestDataSet(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId, DateRangeEnum.ALL);

        // rateamt is each row's principal times its expected rate. Summing it alongside amount
        // lets the later rate be a principal-weighted mean: 100 at 3 and 300 at 5 give 1800/400 =
        // 4.5, not the plain mean 4.
        ds = ds.select("finorgtype,customtype,datetype,bankcatename bankname,bankcateid bankcate," +
                "avgprinciple amount,expectprofit profit,avgprinciple*expectrate rateamt")
                .groupBy(new String[]{"finorgtype", CUSTOM_TYPE, DATE_TYPE, BANKNAME, "bankcate"})
                .sum(AMOUNT)
                .sum(PROFIT)
                .sum(RATEAMT)
                .finish();//自定义区间内平均持有+收益
        ds = InvestReportDataHelper.parseDateType(ds, queryDate);//日期类型排序
        return ds;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        Pair<String, String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(getPageCache(), filterParam, CUSTOM_TYPE, DATE);
        String customType = typeLinkValue.getValue0();
        String date = typeLinkValue.getValue1();
        // The period type and period come from the linked selection through the page cache and
        // filter parameters. The split below ends with true, so rows matching none of the three
        // conditions land in a fourth set. Indices 0 to 3 then hold code 0, code 3, code 1 and
        // everything else.
        DataSet filterDs = InvestCostDateHelper.getAfterFilterDataSet(ds, customType, true, date, filterParam);
        // 按金融机构类型拆分，最后一个为其余数据
        DataSet[] splitDataSets = filterDs.splitByFilter(
                new String[]{"finorgtype = '0'", "finorgtype = '3'", "finorgtype = '1'"}, true);
        // 银行前10汇总，其他银行汇总
        Pair<DataSet, DataSet> topBankDsPair = DecisionAnlsHelper.splitTopBank(splitDataSets[0], AMOUNT, TOP);
        // 银行汇总
        DataSet topBankDs = groupBy(topBankDsPair.getValue0()).orderBy(new String[]{AMOUNT + " desc"});
        // The second part of the pair can be null. Only when it is present are the remaining banks
        // relabelled and merged into one row per period under the other-banks label.
        if (topBankDsPair.getValue1() != null) {
            // 其他银行汇总
            DataSet otherBankDs = groupBy(topBankDsPair.getValue1()
                    .updateField(BANKNAME, ResManager.loadKDString("'其他银行'", "InvestBankAmtQingAnlsPlugin_0", "tmc-tda-report")));
            topBankDs = topBankDs.union(otherBankDs);
        }
        // Finance company and clearing-house rows take the enum's display name, wrapped in single
        // quotes because updateField takes an expression and the name must be a string literal.
        // The localized labels carry their own quotes for the same reason.
        DataSet financeDataSet = groupBy(splitDataSets[1].updateField(BANKNAME, "'" + FinOrgTypeEnum.FINCOMP.getName() + "'"));//财务公司
        DataSet clearingHouseSet = groupBy(splitDataSets[2].updateField(BANKNAME, "'" + FinOrgTypeEnum.CLEARINGHOUSE.getName() + "'"));//结算机构
        DataSet otherFinorgDataSet = groupBy(splitDataSets[3].updateField(BANKNAME,
                ResManager.loadKDString("'其他金融机构'", "InvestBankAmtQingAnlsPlugin_1", "tmc-tda-report")));//其他机构
        // groupBy drops finorgtype and bankcate, so all parts share one field layout and can be
        // unioned into a single result.
        topBankDs = topBankDs.union(new DataSet[]{financeDataSet, clearingHouseSet, otherFinorgDataSet});
        // profitrate is rateamt/amount over the merged rows, falling back to 0.0 when amount is
        // zero or null so there is no division by zero. click joins period type and datetype, e.g.
        // type X with datetype 3 gives "X_3". rateamt is removed once the rate is derived.
        topBankDs = topBankDs.addFields(new String[]{
                "case when (amount=0 or amount is null) then 0.0 else rateamt/amount end",
                "concat(customtype,'_',datetype)"
        }, new String[]{PROFIT_RATE, CLICK}).removeFields(new String[]{RATEAMT});
        return topBankDs;
    }

    @Override
    protected Set<String> getAmountFields() {
        // Only amount and profit are declared as amount fields; profitrate is a ratio and is not
        // among them.
        return Stream.of(AMOUNT, PROFIT).collect(Collectors.toSet());
    }

    @Override
    protected List<String> getLinkReport() {
        // Drill-through target report for this data.
        return Collections.singletonList("tda_investamtbankrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Every linked report is keyed by the click field, whatever reportId is passed.
        return CLICK;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        // Only the first selected id is forwarded, so ids must hold at least one element. The
        // linked form receives it as the click parameter, i.e. the customtype_datetype key built
        // in filterResultDataSet.
        param.getCustomParams().put("click", ids.get(0));
        param.setFormId(formId);
        fireLinkageShowForm(view, param);
    }

    /**
     * Merges rows by period and display name, summing amount, profit and rateamt. Keeping rateamt
     * as a sum is what lets profitrate stay principal-weighted after several banks or institutions
     * collapse into one row.
     */
    private DataSet groupBy(DataSet ds) {
        return ds.groupBy(new String[]{CUSTOM_TYPE, DATE_TYPE, BANKNAME, DATE})
                .sum(AMOUNT)
                .sum(PROFIT)
                .sum(RATEAMT)
                .finish();
    }

}
