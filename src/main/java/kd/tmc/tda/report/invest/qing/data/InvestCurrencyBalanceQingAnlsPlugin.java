/*
 * Buckets investment balance into four currency kinds by currency code: CNY as 0, USD as 1, HKD as
 * 2 and any other as 3. Only rows with isoffset '0' are used. Balances are summed per kind and
 * ordered by kind. creatAbsentRow is then asked for rows for the kinds '0' to '3', and each row
 * gets a display name from CurrencyTypeEnum. Linkage opens tda_investcurrencybalrpt keyed by
 * currencyname.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.CurrencyTypeEnum;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 币种余额分布表数据集插件
 *
 */
public class InvestCurrencyBalanceQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    protected static final String BALANCE = "balance";
    private static final String CURRENCY_NAME = "currencyname";
    private static final String CURRENCY_TYPE = "currencytype";

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{BALANCE, ResManager.loadKDString("投资理财余额", "InvestCurrencyQingAnlsPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        fields.add(new Object[]{CURRENCY_NAME, ResManager.loadKDString("币种", "InvestCurrencyQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
        fields.add(new Object[]{CURRENCY_TYPE, ResManager.loadKDString("币种种类", "InvestCurrencyQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        List<Long> orgIds = getOrgIds(paramMap);
        // 投资理财余额
        DataSet resultDs = InvestDataHelper.getInvestBalanceDataSet(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId);
        // 通过币种编码区分币种种类
        String selectField = "amount as balance, frate, currency as currencyid, currencynumber,"
                + "case when currencynumber = 'CNY' then 0 when currencynumber = 'USD' then 1 when currencynumber = 'HKD' then 2 else 3 end as currencytype";
        // Unlike the zeroing done elsewhere, rows whose isoffset is anything other than '0' are
        // dropped here.
        resultDs = resultDs.filter("isoffset='0'").select(selectField);
        // Summing per kind merges every non-CNY/USD/HKD currency into kind 3. Ordering by the code
        // puts CNY first.
        resultDs = resultDs.groupBy(new String[]{CURRENCY_TYPE}).sum(BALANCE).finish().orderBy(new String[]{CURRENCY_TYPE});
        // The expected kinds are passed as the strings "0" to "3". The supplier gives the filler
        // values {"", 0.0d} for a kind with no row.
        resultDs = DecisionAnlsHelper.creatAbsentRow(resultDs, CURRENCY_TYPE, Arrays.asList("0","1","2","3"), 0, () ->new Object[]{"", 0.0d});
        // The code maps to a name. For example, a row with currencytype 2 gets
        // CurrencyTypeEnum.HKD's name, and any value outside 0 to 2 gets OTHER's name.
        String currencyStr = String.format("case when currencytype=0 then '%1$s' when currencytype=1 then '%2$s' when currencytype=2 then '%3$s' else '%4$s' end",
                CurrencyTypeEnum.CNY.getName(), CurrencyTypeEnum.USD.getName(), CurrencyTypeEnum.HKD.getName(), CurrencyTypeEnum.OTHER.getName());
        return resultDs.addField(currencyStr, CURRENCY_NAME);
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(BALANCE);
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_investcurrencybalrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Linked reports are keyed by the currency display name, not by the code.
        return CURRENCY_NAME;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId("tda_investcurrencybalrpt");
        fireLinkageShowForm(view, param);
    }
}
