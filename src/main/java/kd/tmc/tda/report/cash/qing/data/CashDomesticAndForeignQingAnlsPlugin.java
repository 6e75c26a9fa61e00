/*
 * Splits fund totals by currency into domestic and foreign areas. Non-offset fund rows for the
 * permitted orgs get area code 0 (domestic) or 1 (foreign) and are summed per currency and area.
 * Each row gets an amount equal to available plus restricted funds. Rows for missing area codes
 * are requested from the helper, and the codes are then replaced with localized labels. Linkage
 * can target either of two reports.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class CashDomesticAndForeignQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String CURRENCY = "currency";
    private static final String AMOUNT = "amount";
    private static final String AREATYPE = "areatype";

    private static final String VALIBALANCE = "valibalance";
    private static final String REALRESTRICTEDAMT = "realrestrictedamt";

    /**
     * Label written into areatype for code 0; getForeignType gives the label for code 1.
     */
    public static String getDomesticType(){
        return ResManager.loadKDString("境内资金", "CashDomesticAndForeignQingAnlsPlugin_3", "tmc-tda-report", new Object[0]);
    }

    public static String getForeignType(){
        return ResManager.loadKDString("境外资金", "CashDomesticAndForeignQingAnlsPlugin_4", "tmc-tda-report", new Object[0]);
    }

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[] {CURRENCY,ResManager.loadKDString("币种", "CashDomesticAndForeignQingAnlsPlugin_0", "tmc-tda-report", new Object[0]),QingFieldType.String.toNumber(),false});
        field.add(new Object[] {AMOUNT, ResManager.loadKDString("资金总额", "CashDomesticAndForeignQingAnlsPlugin_1", "tmc-tda-report", new Object[0]),QingFieldType.Number.toNumber(),false});
        field.add(new Object[] {AREATYPE, ResManager.loadKDString("区域类型", "CashDomesticAndForeignQingAnlsPlugin_2", "tmc-tda-report", new Object[0]),QingFieldType.String.toNumber(),false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        List<Long> orgIds = this.getOrgIds(paramMap);
        //取数据源
        DataSet usageLimitDs = CashFundsDataHelper.getFundDataSet(this.getClass().getName(),orgIds,queryDate,paramMap, false,true).filter("isoffset = '0' ");
        // A null isdomestic_fund counts as domestic, so only an explicit value other than '1'
        // gives area 1.
        String props = "currency,realvalibalance as valibalance,realrestrictedamt,case when isdomestic_fund = '1' or isdomestic_fund is null then 0 else 1 end as areatype";
        // The result has one row per currency and area code, with both balances summed.
        usageLimitDs = usageLimitDs.select(props).groupBy(new String[]{CURRENCY,AREATYPE}).sum(VALIBALANCE).sum(REALRESTRICTEDAMT).finish();
        usageLimitDs = usageLimitDs.addField("valibalance + realrestrictedamt",AMOUNT);
        // The helper is asked to add rows for whichever of the codes "0" and "1" is absent from
        // areatype, using a five-value template with zero amounts, one value per column.
        usageLimitDs = DecisionAnlsHelper.creatAbsentRow(usageLimitDs, "areatype", Arrays.asList("0", "1"), 1,
                () -> (new Object[]{"0", "", 0.0, 0.0, 0.0}));
        // The case expression maps code 0 to the domestic label and any other code to the foreign
        // label, e.g. 1 becomes the foreign label.
        String nameStr = String.format("case when areatype=0 then '%1$s' else '%2$s' end", getDomesticType(), getForeignType());
        // Overwriting the code with its label makes areatype text, which matches its String column
        // type and the linkage key.
        return usageLimitDs.updateField("areatype", nameStr);
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(AMOUNT);
    }

    @Override
    protected List<String> getLinkReport() {
        List<String> list = new ArrayList<>(2);
        list.add("tda_cashdomandforrpt");
        list.add("tda_cashdomandforrpt2");
        return list;
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "areatype";
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        // Unlike the fixed ids in the sibling plugins, the caller's formId is used, so whichever
        // linked report was requested is opened.
        param.setFormId(formId);
        fireLinkageShowForm(view, param);
    }

    @Override
    public String getShowFormId() {
        // The second linked report is the one named as the form to show.
        return "tda_cashdomandforrpt2";
    }
}
