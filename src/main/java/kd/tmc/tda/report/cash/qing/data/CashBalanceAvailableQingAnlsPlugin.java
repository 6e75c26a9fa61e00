/*
 * Supplies the balance and available funds analysis, one row per currency group: CNY, USD, HKD and
 * other. The rows hold total, available and restricted funds, plus a portfolio-wide average yield.
 * `getDataSet` loads fund data and drops offset rows. It then totals by fund type and currency
 * group, adds filler rows for absent groups, and stamps the same yield on every row.
 * `fireLinkageInfo` opens the linked detail report.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.tda.common.enums.CurrencyTypeEnum;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 资金余额和可用资金
 *
 * */
public class CashBalanceAvailableQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {
    private static final String CURRENCY_NAME = "currencyname";
    private static final String CURRENCY_TYPE = "currencytype";
    private static final String AMOUNT = "amount";
    private static final String VALIBALANCE = "valibalance";
    private static final String REALRESTRICTEDAMT = "realrestrictedamt";
    private static final String RATE = "frate";
    private static final String TOTAL_PROFIT = "totalprofit";

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        // Each entry gives the field key, its localized caption, the Qing field type and a false
        // flag; `getDataSet` must output the same field names.
        field.add(new Object[]{CURRENCY_NAME, ResManager.loadKDString("币种", "CashTotalAmountQingAnlsPlugin_0", "tmc-tda-report"),
            Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false)});
        field.add(new Object[]{AMOUNT, ResManager.loadKDString("资金总额", "CashTotalAmountQingAnlsPlugin_1", "tmc-tda-report"),
            Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});
        field.add(new Object[]{VALIBALANCE, ResManager.loadKDString("可用资金", "CashTotalAmountQingAnlsPlugin_2", "tmc-tda-report"),
            Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});
        field.add(new Object[]{REALRESTRICTEDAMT, ResManager.loadKDString("受限资金", "CashTotalAmountQingAnlsPlugin_3", "tmc-tda-report"),
            Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});
        field.add(new Object[]{CURRENCY_TYPE, ResManager.loadKDString("币种种类", "CashTotalAmountQingAnlsPlugin_7", "tmc-tda-report"),
            Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});
        field.add(new Object[]{TOTAL_PROFIT, ResManager.loadKDString("平均收益率", "CashTotalAmountQingAnlsPlugin_8", "tmc-tda-report"),
            Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});
        field.add(new Object[]{"validcolumn", ResManager.loadKDString("可用资金列", "CashTotalAmountQingAnlsPlugin_9", "tmc-tda-report"),
            Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false)});
        field.add(new Object[]{"realrestrictedcolumn", ResManager.loadKDString("受限资金列", "CashTotalAmountQingAnlsPlugin_10", "tmc-tda-report"),
            Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false)});
        field.add(new Object[]{"totalprofitcolumn", ResManager.loadKDString("平均收益率列", "CashTotalAmountQingAnlsPlugin_11", "tmc-tda-report"),
            Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false)});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        List<Long> orgIds = getOrgIds(paramMap);
        DataSet ds = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, false, true);
        // Rows flagged as offsets are excluded before any totals are taken.
        ds = ds.filter("isoffset = '0' ");
        // `amount` is available plus restricted balance. `fundtype` becomes 0 or 1. Currency codes
        // map to groups 0 for CNY, 1 for USD, 2 for HKD and 3 for everything else.
        String sic = "frate,realvalibalance as valibalance,realrestrictedamt,realvalibalance+realrestrictedamt amount,"
            +"case when fundtype=0 then fundtype else 1 end as fundtype,"
            +"case when currencynumber = 'CNY' then 0 when currencynumber = 'USD' then 1 when currencynumber = 'HKD' then 2 else 3 end as currencytype";
        ds = ds.select(sic);
        // `balancerate` sums `amount*frate` so the yield can later be weighted by amount.
        ds = ds.groupBy(new String[]{"fundtype", "currencytype"}).sum(AMOUNT).sum(VALIBALANCE).sum(REALRESTRICTEDAMT).sum("amount*frate", "balancerate").finish();
        // Adds a filler row for any of the currency groups 0 to 3 that has no data, using the
        // supplier's values, so the chart always shows all four groups.
        ds = DecisionAnlsHelper.creatAbsentRow(ds, CURRENCY_TYPE, Arrays.asList("0", "1", "2", "3"), 1, () -> {
            return new Object[]{"0", "", Double.valueOf(0.0D), Double.valueOf(0.0D), Double.valueOf(0.0D), Double.valueOf(0.0D)};});
        ds = addTotalProfit(ds);
        // Regrouping by currency merges the two fund types; `totalprofit` is the same on every
        // row, so adding it as a key does not split any group.
        ds = ds.groupBy(new String[]{CURRENCY_TYPE, TOTAL_PROFIT}).sum(AMOUNT).sum(VALIBALANCE).sum(REALRESTRICTEDAMT).finish().orderBy(new String[]{CURRENCY_TYPE});
        // Turns the currency group number into its localized name, matching the mapping made in
        // the select above.
        String currencyNameStr = String.format("case when currencytype=0 then '%1$s' when currencytype=1 then '%2$s' when currencytype=2 then '%3$s' else '%4$s' end"
            , CurrencyTypeEnum.CNY.getName(), CurrencyTypeEnum.USD.getName(), CurrencyTypeEnum.HKD.getName(), CurrencyTypeEnum.OTHER.getName());
        // The three caption columns hold constant localized labels, one per measure.
        return ds.addFields(new String[]{currencyNameStr, DecisionCommonHelper.stringFormat(ResManager.loadKDString("可用资金", "CashTotalAmountQingAnlsPlugin_2", "tmc-tda-report")),
            DecisionCommonHelper.stringFormat(ResManager.loadKDString("受限资金", "CashTotalAmountQingAnlsPlugin_3", "tmc-tda-report")),
            DecisionCommonHelper.stringFormat(ResManager.loadKDString("平均收益率", "CashTotalAmountQingAnlsPlugin_8", "tmc-tda-report"))}
            , new String[]{CURRENCY_NAME, "validcolumn", "realrestrictedcolumn", "totalprofitcolumn"});
    }

    private DataSet addTotalProfit(DataSet ds) {
        // The data set is copied because `getTotalProfit` consumes and closes the one it receives.
        DataSet[] dataSets = DataSetHelper.copy(ds);
        ds = dataSets[0];
        // The yield becomes a plain numeric literal and is added as a constant expression on every
        // row.
        String profit = DecisionCommonHelper.toPlainString(getTotalProfit(dataSets[1]));
        return ds.addField(profit, TOTAL_PROFIT);
    }

    /**
     * Returns the amount-weighted rate over rows with `fundtype` 1: sum of `amount*frate` divided
     * by sum of `amount`. For example, 100 at rate 2 and 300 at rate 4 give (200+1200)/400 = 3.5.
     * A zero total gives 0.0, and "0.0" is kept if no row comes back.
     */
    private String getTotalProfit(DataSet ds) {
        String profit = "0.0";
        try {
            ds = ds.filter("fundtype=1").groupBy().sum(AMOUNT).sum("balancerate").finish();
            ds = ds.select("case when amount=0 then 0.0 else balancerate/amount end as profit");
            Iterator<Row> iterator = ds.iterator();
            if (iterator.hasNext()) {
                profit = iterator.next().getString("profit");
            }
        } finally {
            // Closed in `finally` so the copy is released even when the query fails.
            ds.close();
        }
        return profit;
    }

    @Override
    protected Set<String> getAmountFields() {
        // These are the three money columns among the column items.
        Set<String> amountFields = new HashSet(8);
        amountFields.add(AMOUNT);
        amountFields.add(VALIBALANCE);
        amountFields.add(REALRESTRICTEDAMT);
        return amountFields;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_cashbalanceavailrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Rows are identified by currency name whichever report is linked.
        return CURRENCY_NAME;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // After the parent's handling, opens `tda_cashbalanceavailrpt` from the current page's
        // view.
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId("tda_cashbalanceavailrpt");
        fireLinkageShowForm(view, param);
    }
}
