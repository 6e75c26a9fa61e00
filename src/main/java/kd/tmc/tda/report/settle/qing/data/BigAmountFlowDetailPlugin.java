/*
 * Supplies the columns, select list, row filter and drill-down for the large-amount inflow/outflow
 * detail table. The shared base pipeline builds rows for all four date windows. This plugin's
 * result filter keeps only the one-month window, and it fixes the direction of debit rows.
 * Clicking a linked chart element opens the tda_bigamtflowdetrpt report with dateRange set to
 * one_month.
 */
package kd.tmc.tda.report.settle.qing.data;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;

/**
 * @description 大额资金流入流出明细表
 */
public class BigAmountFlowDetailPlugin extends AbstractBigAmountFlowDetailPlugin {

    private static final String DATE_RANGE_ONE_MONTH = "one_month";

    private static final String DATE_RANGE = "dateRange";


    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry is {field key, localized caption, Qing field type number, false}; the list
        // order is the column order.
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"secondorg", ResManager.loadKDString("二级单位", "BigAmountFlowDetailPlugin_0", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"orgname", ResManager.loadKDString("所属企业", "BigAmountFlowDetailPlugin_1", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"oppname", ResManager.loadKDString("交易对手", "BigAmountFlowDetailPlugin_2", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"region", ResManager.loadKDString("区域", "BigAmountFlowDetailPlugin_3", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "BigAmountFlowDetailPlugin_4", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        // amount is not selected by getSelectInfo; filterResultDataSet adds it as a copy of
        // creditamount.
        fields.add(new Object[]{"amount", ResManager.loadKDString("交易金额", "BigAmountFlowDetailPlugin_5", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"reportamount", ResManager.loadKDString("折报告币", "BigAmountFlowDetailPlugin_6", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"bizdate", ResManager.loadKDString("交易日期", "BigAmountFlowDetailPlugin_7", "tmc-tda-report", new Object[0]),
                QingFieldType.Date.toNumber(), false});
        fields.add(new Object[]{"usage", ResManager.loadKDString("交易用途", "BigAmountFlowDetailPlugin_8", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{DATE_RANGE, ResManager.loadKDString("日期范围", "BigAmountFlowDetailPlugin_9", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"direction", ResManager.loadKDString("流向", "BigAmountFlowDetailPlugin_10", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        return fields;
    }

    @Override
    protected String getFilter() {
        // Rows with neither a positive debit nor a positive credit are dropped before any further
        // processing.
        return "debitamount>0 OR creditamount>0";
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        // Only one_month rows remain. The select list has already set creditamount to the debit
        // value for debit rows, so the base labels those rows inflow. Here any row with
        // debitamount>0 is relabelled outflow, and the rest keep the base label. For example, a
        // debit of 500 gives creditamount 500, the base label inflow, and the final label outflow.
        return ds.filter(DATE_RANGE + " = '" + DATE_RANGE_ONE_MONTH + "'")
                .addField("creditamount", "amount").updateField("direction", "case when debitamount>0 then '"
                        + ResManager.loadKDString("流出", "AbstractBigAmountFlowDetailDataListPlugin_3", "tmc-tda-report", new Object[0]) + "' else direction end");
    }


    @Override
    protected String getSelectInfo() {
        // secondorg is first a copy of orgname; the helper then overwrites it with the
        // second-level unit name. The empty dateRange is a placeholder that the base fills in for
        // each window. Both creditamount and reportamount take the debit amount when it is
        // positive, and the credit amount otherwise.
        return "orgname, orgname secondorg, orgid, oppname, region, '' as dateRange, currency, currencyname, bizdate, usage, entityname, debitamount," +
                "case when debitamount>0 then debitamount else creditamount end as creditamount," +
                "case when debitamount>0 then debitamount else creditamount end as reportamount";
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_bigamtflowdetrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // dateRange acts as the key for linkage, so the report is linked by date window rather
        // than by row id.
        return DATE_RANGE;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        // The view is taken from the current session by pageId, so the linkage must run inside
        // that page's session.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("tda_bigamtflowdetrpt");
        parameter.setCaption(ResManager.loadKDString("大额资金流入流出明细表", "BigAmountFlowDetailPlugin_13",
                "tmc-tda-report", new Object[0]));
        // The one_month value matches the window that filterResultDataSet keeps. It reaches the
        // form list plugins through their dateRange custom parameter.
        parameter.getCustomParams().put(DATE_RANGE, DATE_RANGE_ONE_MONTH);
        this.fireLinkageShowForm(view, parameter);
    }


}
