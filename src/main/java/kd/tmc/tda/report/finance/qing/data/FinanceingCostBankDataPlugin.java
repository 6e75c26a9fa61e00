/*
 * Supplies monthly financing-cost rates per bank category for a Qing chart. It also drives the
 * drill-down into the bank cost report. getDataSet takes the month rows from
 * FinanceingCostAnalsDataHelper for the "financeingbank" display type and splits them by param
 * into ALL, CurrentYear and CurrentMonth. For the year and month scopes, it adds zero-rate rows
 * wherever an ALL row has no match, so all three series cover the same month and bank-category
 * points. fireLinkageInfo and updateShowParam both open tda_fincostbankrpt with displayType
 * financeingbank. They pass the clicked param, or ALL when nothing was clicked.
 */
package kd.tmc.tda.report.finance.qing.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.finance.helper.FinanceingCostAnalsDataHelper;

public class FinanceingCostBankDataPlugin extends AbstractDecisionAnlsQingDataPlugin {
    private static final String BANKCATE = "bankcate";
    private static final String RATE = "rate";
    private static final String BANKCATENAME = "bankcatename";
    private static final String PARAMNAME = "paramname";

    /**
     * Each entry holds a field key, a localized caption, a Qing field type number and a boolean
     * flag.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"month", ResManager.loadKDString("月份数", "FinanceingCostBankDataPlugin_0", "tmc-tda-report"), (int) QingFieldType.Number.toNumber(), (boolean) false});
        field.add(new Object[]{"dateStr", ResManager.loadKDString("月份", "FinanceingCostBankDataPlugin_1", "tmc-tda-report"), (int) QingFieldType.String.toNumber(), (boolean) false});
        field.add(new Object[]{"bizdate", ResManager.loadKDString("日期", "FinanceingCostBankDataPlugin_2", "tmc-tda-report"), (int) QingFieldType.Date.toNumber(), (boolean) false});
        field.add(new Object[]{"qingsort", ResManager.loadKDString("排序", "FinanceingCostBankDataPlugin_3", "tmc-tda-report"), (int) QingFieldType.Number.toNumber(), (boolean) false});
        field.add(new Object[]{"param", ResManager.loadKDString("参数", "FinanceingCostBankDataPlugin_4", "tmc-tda-report"), (int) QingFieldType.String.toNumber(), (boolean) false});
        field.add(new Object[]{"paramname", ResManager.loadKDString("参数名称", "FinanceingCostBankDataPlugin_5", "tmc-tda-report"), (int) QingFieldType.String.toNumber(), (boolean) false});
        field.add(new Object[]{"bankcate", ResManager.loadKDString("银行类别", "FinanceingCostBankDataPlugin_6", "tmc-tda-report"), (int) QingFieldType.String.toNumber(), (boolean) false});
        field.add(new Object[]{"bankcatename", ResManager.loadKDString("银行类别名称", "FinanceingCostBankDataPlugin_7", "tmc-tda-report"), (int) QingFieldType.String.toNumber(), (boolean) false});
        field.add(new Object[]{"rate", ResManager.loadKDString("成本", "FinanceingCostBankDataPlugin_8", "tmc-tda-report"), (int) QingFieldType.Number.toNumber(), (boolean) false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // The returned rows carry a param column with ALL, CurrentYear or CurrentMonth, and the
        // split below depends on it.
        DataSet financeDataSet = FinanceingCostAnalsDataHelper.getMonthData(paramMap, "financeingbank", new String[]{"bizdate","month","dateStr","bankcate","bankcatename"},"");

        // Result positions follow the order of the filter array: index 0 is ALL, 1 is CurrentYear
        // and 2 is CurrentMonth.
        DataSet[] splitDataSet = financeDataSet.splitByFilter(
                new String[]{"param = 'ALL'", "param = 'CurrentYear'", "param = 'CurrentMonth'"},
                false
        );
        DataSet allDataSet = splitDataSet[0];
        DataSet currentYearDataSet = splitDataSet[1];
        DataSet currentMonthDataSet = splitDataSet[2];

        // The join works on copies so the originals stay available for the final union. A null
        // newrate means the current year has no row for that month and bank category. Such an ALL
        // row is then copied as a CurrentYear row with rate and amounts set to 0.00. For example,
        // a category with data in month 3 overall but none this year gets one zero CurrentYear row
        // for month 3.
        DataSet currentYearAdd = allDataSet.copy().leftJoin(currentYearDataSet.copy())
                .on("month", "month")
                .on("dateStr", "dateStr")
                .on("bankcate","bankcate")
                .on("bankcatename","bankcatename")
                .select(allDataSet.getRowMeta().getFieldNames(),new String[]{"rate as newrate"})
                .finish()
                .filter("newrate is null")
                .updateFields(
                        new String[]{"param","paramname","rate","repayrateamount","repayamount"},
                        new String[]{"'CurrentYear'", ResManager.loadKDString("'本年新增'", "FinanceingCostAnalsDataHelper_22", "tmc-tda-report"), "0.00","0.00","0.00"}
                ).removeFields("newrate");

        // Same gap filling as for the current year, but matched against the CurrentMonth rows.
        DataSet currentMonthAdd = allDataSet.copy().leftJoin(currentMonthDataSet.copy())
                .on("month", "month")
                .on("dateStr", "dateStr")
                .on("bankcate","bankcate")
                .on("bankcatename","bankcatename")
                .select(allDataSet.getRowMeta().getFieldNames(),new String[]{"rate as newrate"})
                .finish()
                .filter("newrate is null")
                .updateFields(
                        new String[]{"param","paramname","rate","repayrateamount","repayamount"},
                        new String[]{"'CurrentMonth'", ResManager.loadKDString("'本月新增'", "FinanceingCostAnalsDataHelper_23", "tmc-tda-report"), "0.00","0.00","0.00"}
                ).removeFields("newrate");

        // The five parts keep identical columns, because each added set is selected from the field
        // names of allDataSet and its newrate column is removed.
        return allDataSet.union(currentYearDataSet,currentMonthDataSet,currentYearAdd,currentMonthAdd);
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        Map<String, Object> customParams = param.getCustomParams();
        customParams.put("displayType","financeingbank");
        // With no selected ids, the full ALL scope opens.
        customParams.put("param", CollectionUtils.isEmpty(ids) ? "ALL" : ids.get(0));
        param.setFormId("tda_fincostbankrpt");
        fireLinkageShowForm(view, param);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "param";
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_financingcostrpt");
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        param.getCustomParams().put("displayType","financeingbank");
        // When data is not empty, it must hold at least five entries. Entry 4 is the position of
        // param in the column order of getColumnItems.
        param.getCustomParams().put("param", CollectionUtils.isEmpty((JSONArray) clickArgs.get("data")) ? "ALL" : ((JSONArray) clickArgs.get("data")).get(4));
        param.setFormId("tda_fincostbankrpt");
    }
}
