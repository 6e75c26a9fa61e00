/*
 * Builds the bank credit-limit distribution data for a Qing analysis chart and sets up
 * drill-through to the detailed credit-limit report. getDataSet loads the credit limits for the
 * chosen organizations and date in the base currency. It splits them into domestic banks, the
 * finance company and overseas banks, and sums each per bank name and domestic flag, with the
 * remaining banks folded into an other-banks row. getColumnItems declares the columns the chart
 * reads and getAmountFields marks which of them are amounts. fireLinkageInfo and updateShowParam
 * both point tda_creditlimitrpt at the domestic or overseas view through the displayType custom
 * parameter.
 */
package kd.tmc.tda.report.creditlimit.qing.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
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
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.helper.CreditDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description:授信额度分布表分析插件(分析插件)-> 银行额度分布表(分析插件)
 */
public class CreditLimitTopBankQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * These keys serve as both column keys and DataSet field names, so the column definitions and
     * the DataSet fields must stay in step.
     */
    private static final String ISDOMESTIC = "isdomestic";
    private static final String BANKNAME = "bankname";
    private static final String TOTALAMT = "totalamt";
    private static final String USEAMT = "useamt";
    private static final String BALANCE = "balance";

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{BANKNAME, ResManager.loadKDString("银行类别", "CreditLimitTopBankQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{ISDOMESTIC, ResManager.loadKDString("境内外", "CreditLimitTopBankQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{TOTALAMT, ResManager.loadKDString("授信总额度", "CreditLimitTopBankQingAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{USEAMT, ResManager.loadKDString("已用额度", "CreditLimitTopBankQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{BALANCE, ResManager.loadKDString("剩余额度", "CreditLimitTopBankQingAnlsPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"qingsort", ResManager.loadKDString("排序列", "CreditLimitTopBankQingAnlsPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false});
        return field;
    }

    @Override
    protected List<String> getLinkReport() {
        return Arrays.asList("tda_creditlmtdomeqingrpt", "tda_creditlmtoverqingrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return  BANKNAME;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        AcctDisplayByBankTypeEnum type = "tda_creditlmtdomeqingrpt".equals(formId) ? AcctDisplayByBankTypeEnum.DOMESTIC : AcctDisplayByBankTypeEnum.OVERSEAS;
        String caption = "tda_creditlmtdomeqingrpt".equals(formId) ? ResManager.loadKDString("境内银行授信分布表", "CreditLimitTopBankQingAnlsPlugin_7", "tmc-tda-report", new Object[0]) : ResManager.loadKDString("境外银行授信分布表", "CreditLimitTopBankQingAnlsPlugin_8", "tmc-tda-report", new Object[0]);
        param.getCustomParams().put("displayType", type.getValue());
        param.setFormId("tda_creditlimitrpt");
        param.setCaption(caption);
        fireLinkageShowForm(view,param);
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // The casts require orgview to hold a DynamicObject and basecurrency a Long.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long)paramMap.get("basecurrency");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // All limits are narrowed by the shared credit filter before any branch reads them.
        DataSet allCreditLimitSet = CreditDataHelper.getAllCreditLimit(this.getClass().getName(),orgViewId, getOrgIds(paramMap),queryDate,baseCurrency)
                .filter(DecisionAnlsHelper.getCreditFilter().toString());

        // Each branch takes a copy of allCreditLimitSet so the source can be read again; the
        // overseas branch is the last reader and uses the set itself. Finance-company limits get
        // one bank name and isdomestic '1' before grouping.
        DataSet finCompCreditLimitSet = DecisionAnlsHelper.getfinCompCreditLimit(allCreditLimitSet.copy())
                .updateField(ISDOMESTIC, "'1'").updateField(BANKNAME, ResManager.loadKDString("'财务公司'", "CreditLimitTopBankQingAnlsPlugin_9", "tmc-tda-report", new Object[0]));

        DataSet bankDomesticCreditLimitSet = DecisionAnlsHelper.getAcctByType(allCreditLimitSet.copy(), AcctDisplayByBankTypeEnum.DOMESTIC);

        // value0 holds the top banks and value1 the rest, or null when there are none; top banks
        // keep their own names and are ordered by total limit, largest first.
        Pair<DataSet, DataSet> splitDomesticDataSet = DecisionAnlsHelper.splitCreditLimitTopBank(bankDomesticCreditLimitSet);
        DataSet topDomesticBankAcctSet = splitDomesticDataSet.getValue0().select(new String[]{BANKNAME,ISDOMESTIC,TOTALAMT,USEAMT})
                .groupBy(new String[]{BANKNAME,ISDOMESTIC})
                .sum(TOTALAMT).sum(USEAMT)
                .finish().orderBy(new String[]{"totalamt desc"});
        DataSet domesticUnionSet;
        // The remaining banks are renamed to one label before grouping, so they collapse into one
        // row per domestic flag; for example, leftovers of 100 and 50 give one other-banks row
        // with totalamt 150.
        if(splitDomesticDataSet.getValue1() != null){
            DataSet nonTopDomesticBankAcctSet = splitDomesticDataSet.getValue1().updateField(BANKNAME, ResManager.loadKDString("'其他银行'", "CreditLimitTopBankQingAnlsPlugin_10", "tmc-tda-report", new Object[0])).select(new String[]{BANKNAME,ISDOMESTIC,TOTALAMT,USEAMT})
                    .groupBy(new String[]{BANKNAME,ISDOMESTIC}).sum(TOTALAMT)
                    .sum(USEAMT).finish();
             domesticUnionSet = topDomesticBankAcctSet.union(nonTopDomesticBankAcctSet);
        }else {
            domesticUnionSet = topDomesticBankAcctSet;
        }

        // Summing per bank name and flag turns all finance-company limits into a single row.
        finCompCreditLimitSet = finCompCreditLimitSet.select(new String[]{BANKNAME,ISDOMESTIC,TOTALAMT,USEAMT})
                .groupBy(new String[]{BANKNAME,ISDOMESTIC}).sum(TOTALAMT)
                .sum(USEAMT).finish();

        DataSet bankOverseasAcctSet = DecisionAnlsHelper.getAcctByType(allCreditLimitSet, AcctDisplayByBankTypeEnum.OVERSEAS);
        // Overseas banks are split by splitTopBank with 15 rather than by the domestic helper, and
        // the top part is grouped and sorted the same way.
        Pair<DataSet, DataSet> splitOverseasDataSet = DecisionAnlsHelper.splitTopBank(bankOverseasAcctSet, 15);
        DataSet topBankOverseasAcctSet = splitOverseasDataSet.getValue0().select(new String[]{BANKNAME,ISDOMESTIC,TOTALAMT,USEAMT})
                .groupBy(new String[]{BANKNAME,ISDOMESTIC}).sum(TOTALAMT).sum(USEAMT)
                .finish().orderBy(new String[]{"totalamt desc"});
        DataSet overseasUnionSet;
        // This uses the same folding as the domestic branch, with the same other-banks caption.
        if(splitOverseasDataSet.getValue1()!= null){
            DataSet nonTopOverseasBankAcctSet = splitOverseasDataSet.getValue1().updateField(BANKNAME, ResManager.loadKDString("'其他银行'", "CreditLimitTopBankQingAnlsPlugin_10", "tmc-tda-report", new Object[0])).select(new String[]{BANKNAME,ISDOMESTIC,TOTALAMT,USEAMT})
                    .groupBy(new String[]{BANKNAME,ISDOMESTIC}).sum(TOTALAMT)
                    .sum(USEAMT)
                    .finish();
            overseasUnionSet = topBankOverseasAcctSet.union(nonTopOverseasBankAcctSet);
        }else {
            overseasUnionSet = topBankOverseasAcctSet;
        }
        // The union order is domestic, finance company, overseas. Balance is derived from the
        // summed rows, so totalamt 1000 and useamt 400 give 600.
        return domesticUnionSet.union(finCompCreditLimitSet).union(overseasUnionSet).addField(TOTALAMT.concat(" - ").concat(USEAMT),BALANCE);
    }

    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(3);
        fields.add(TOTALAMT);
        fields.add(USEAMT);
        fields.add(BALANCE);
        return fields;
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        JSONArray data = (JSONArray)clickArgs.get("data");
        AcctDisplayByBankTypeEnum type = AcctDisplayByBankTypeEnum.DOMESTIC;
        if (data != null && data.size() > 1 && "0".equals(data.get(1))){
            type = AcctDisplayByBankTypeEnum.OVERSEAS;
        }
        String caption = type == AcctDisplayByBankTypeEnum.DOMESTIC ? ResManager.loadKDString("境内银行授信分布表", "CreditLimitTopBankQingAnlsPlugin_7", "tmc-tda-report", new Object[0]) : ResManager.loadKDString("境外银行授信分布表", "CreditLimitTopBankQingAnlsPlugin_8", "tmc-tda-report", new Object[0]);
        param.getCustomParams().put("displayType", type.getValue());
        param.setFormId("tda_creditlimitrpt");
        param.setCaption(caption);
    }
}
