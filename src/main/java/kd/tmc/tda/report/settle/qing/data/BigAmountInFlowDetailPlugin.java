/*
 * Supplies the inflow-specific hooks for the shared big-amount detail base class. These are the
 * columns to show, a creditamount>0 filter, the select list, an "InFlow" type tag and the linked
 * report form. Drill-down runs through fireLinkageInfo, which passes the clicked dateRange value
 * into the tda_bigamtinflowdetrpt report.
 */
package kd.tmc.tda.report.settle.qing.data;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;

/**
 * 大额流入明细分析-分析报表-数据插件
 */
public class BigAmountInFlowDetailPlugin extends AbstractBigAmountFlowDetailPlugin {

    /**
     * One key shared by the column list, the form primary key and the custom parameter sent on
     * drill-down, which keeps those three in step.
     */
    private static final String DATE_RANGE = "dateRange";

    /**
     * Each entry holds the field key, its localized caption, the Qing field type number and
     * Boolean.FALSE. Here the amounts are typed Number and bizdate is typed Date, unlike in the
     * chart subclass.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"secondorg", ResManager.loadKDString("二级单位", "BigAmountFlowDetailPlugin_0", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"orgname", ResManager.loadKDString("所属企业", "BigAmountFlowDetailPlugin_1", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"oppname", ResManager.loadKDString("交易对手", "BigAmountFlowDetailPlugin_2", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"region", ResManager.loadKDString("区域", "BigAmountFlowDetailPlugin_3", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "BigAmountFlowDetailPlugin_4", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"creditamount", ResManager.loadKDString("交易金额", "BigAmountFlowDetailPlugin_5", "tmc-tda-report"), Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"reportamount", ResManager.loadKDString("折报告币", "BigAmountFlowDetailPlugin_6", "tmc-tda-report"), Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"bizdate", ResManager.loadKDString("交易日期", "BigAmountFlowDetailPlugin_7", "tmc-tda-report"), Integer.valueOf(QingFieldType.Date.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"usage", ResManager.loadKDString("交易用途", "BigAmountFlowDetailPlugin_8", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{DATE_RANGE, ResManager.loadKDString("日期范围", "BigAmountFlowDetailPlugin_9", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        return fields;
    }

    @Override
    protected String getFilter(){
        // Keeps only rows with a positive credit amount, so debit-only movements never reach this
        // report.
        return "creditamount>0";
    }

    @Override
    protected String getSelectInfo(){
        // orgname is selected twice, once under the alias secondorg. reportamount starts as a copy
        // of creditamount, and dateRange starts as an empty literal.
        return "orgname, orgname secondorg, orgid, oppname, region, currency, currencyname,creditamount,debitamount,bizdate, usage,'' as dateRange, creditamount as reportamount,"
                + " entityname";
    }

    @Override
    protected String getRptType(){
        return "InFlow";
    }

    @Override
    protected List<String> getLinkReport(){
        return Collections.singletonList("tda_bigamtinflowdetrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId){
        // The reportId argument is ignored, and dateRange is the key returned for every form.
        return DATE_RANGE;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // The base class's linkage handling runs first. Then the detail report opens on this
        // page's view with ids.get(0) as its dateRange, which requires ids to hold at least one
        // entry.
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView reportView = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_bigamtinflowdetrpt");
        showParameter.setCaption(ResManager.loadKDString("大额资金流入明细表", "BigAmountFlowDetailPlugin_11", "tmc-tda-report"));
        showParameter.getCustomParams().put(DATE_RANGE, ids.get(0));
        fireLinkageShowForm(reportView, showParameter);
    }


}
