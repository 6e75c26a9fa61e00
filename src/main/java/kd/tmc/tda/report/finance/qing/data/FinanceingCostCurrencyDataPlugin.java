/*
 * Builds the data for a Qing chart of financing cost by currency and opens the detail report when
 * the chart is clicked. getColumnItems declares the chart columns, and getDataSet fills them.
 * getDataSet takes monthly repay totals per currency, adds one weighted-average row per month and
 * computes each row's rate. fireLinkageInfo and updateShowParam both open tda_financingcostrpt
 * with displayType financeingcurrency and the selected param, or "ALL" when nothing is selected.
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

/**
 * 按币种分析
 **/
public class FinanceingCostCurrencyDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String CURRENCYSORT = "currencysort";
    private static final String CURRENCYTYPENAME = "currencytypename";
    private static final String RATE = "rate";


    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        // Each entry holds the field key, its localized caption, the Qing field type code and a
        // false flag; the keys must match the field names produced by getDataSet.
        field.add(new Object[]{"month", ResManager.loadKDString("月份数", "FinanceingCostCurrencyDataPlugin_1", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"dateStr", ResManager.loadKDString("月份", "FinanceingCostCurrencyDataPlugin_2", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"bizdate", ResManager.loadKDString("日期", "FinanceingCostCurrencyDataPlugin_3", "tmc-tda-report"), QingFieldType.Date.toNumber(), false});
        field.add(new Object[]{"qingsort", ResManager.loadKDString("排序", "FinanceingCostCurrencyDataPlugin_14", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"param", ResManager.loadKDString("参数", "FinanceingCostCurrencyDataPlugin_15", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"paramname", ResManager.loadKDString("参数名称", "FinanceingCostCurrencyDataPlugin_16", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{CURRENCYSORT, ResManager.loadKDString("币种排序", "FinanceingCostCurrencyDataPlugin_18", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{CURRENCYTYPENAME, ResManager.loadKDString("币种名称", "FinanceingCostCurrencyDataPlugin_19", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{RATE, ResManager.loadKDString("成本", "FinanceingCostCurrencyDataPlugin_20", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {

        // Fetches one row per month and currency sort, with summed repayamount and
        // repayrateamount.
        DataSet financeDataSet = FinanceingCostAnalsDataHelper.getMonthData(paramMap, "financeingcurrency",
                new String[]{"bizdate", "month", "dateStr", CURRENCYSORT}, "");

        // A copy is grouped so that the original set can still be used in the union below;
        // grouping drops the currency fields, which leaves one row per month and param.
        DataSet averageDataSet = financeDataSet.copy()
                .groupBy(new String[]{"bizdate", "month", "dateStr", "param", "paramname"})
                .sum("repayamount")
                .sum("repayrateamount").finish();
        // The average rows are tagged with currencysort "99" and the localized weighted-average
        // name, so that they have the same fields as the per-currency rows.
        averageDataSet = averageDataSet.addFields(new String[]{
                String.format("'%s'", ResManager.loadKDString("加权平均成本", "FinanceingCostCurrencyDataPlugin_7", "tmc-tda-report")), "99"}, new String[]{CURRENCYTYPENAME, CURRENCYSORT});

        // Selecting by the original field names puts the columns in the same order, so the union
        // lines them up.
        financeDataSet = financeDataSet.union(averageDataSet.select(financeDataSet.getRowMeta().getFieldNames()));
        // The rate is repayrateamount divided by repayamount, or 0 when repayamount is zero or
        // null. For the average rows this gives a weighted rate: 45/1000 and 90/3000 give 135/4000
        // = 0.03375.
        financeDataSet = financeDataSet.addField("case when (repayamount = 0 or repayamount is null)  then 0  else repayrateamount/repayamount end", RATE).orderBy(new String[]{"bizdate"});
        // The filter runs after the union, so rows with currencysort 3 are hidden but still count
        // in the monthly average.
        financeDataSet = financeDataSet.filter(CURRENCYSORT + " != 3");
        return financeDataSet;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        Map<String, Object> customParams = param.getCustomParams();
        customParams.put("displayType", "financeingcurrency");
        // Only the first selected id is passed on; an empty selection sends "ALL".
        customParams.put("param", CollectionUtils.isEmpty(ids) ? "ALL" : ids.get(0));
        param.setFormId("tda_financingcostrpt");
        param.setCaption(ResManager.loadKDString("融资时点成本分析表-按币种", "FinanceingCostCurrencyDataPlugin_17", "tmc-tda-report"));
        fireLinkageShowForm(view, param);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // The same key is returned for every reportId.
        return "param";
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_financingcostrpt");
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs,
                                IPageCache pageCache, Map<String, Object> paramMap) {
        param.getCustomParams().put("displayType", "financeingcurrency");
        // The fifth element of the clicked point's data becomes the param; empty data sends "ALL".
        param.getCustomParams().put("param",
                CollectionUtils.isEmpty((JSONArray) clickArgs.get("data")) ? "ALL" : ((JSONArray) clickArgs.get("data")).get(4));
        param.setFormId("tda_financingcostrpt");
        param.setCaption(ResManager.loadKDString("融资时点成本分析表-按币种", "FinanceingCostCurrencyDataPlugin_17", "tmc-tda-report"));
    }
}
