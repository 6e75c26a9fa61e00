/*
 * Produces the Qing chart data for financing cost by financing type from
 * FinanceingCostAnalsDataHelper.getMonthData in financeingtype mode, keyed by bizdate, month,
 * dateStr and financetype. For each date and parameter it adds a pooled row with financetype 99
 * and the weighted-average label. It then sets every row's rate to repayrateamount divided by
 * repayamount. fireLinkageInfo and updateShowParam both point at the tda_financingcostrpt report
 * in financeingtype mode. The first takes the parameter from the clicked ids, the second from the
 * clicked chart data.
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
 * 融资时点成本分析表-按品种
 */
public class FinanceingCostTypeDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private final static String FINANCETYPE = "financetype";
    private final static String RATE = "rate";
    private final static String FINANCETYPENAME = "financetypename";
    private final static String PARAMNAME = "paramname";

    @Override
    protected List<Object[]> getColumnItems() {

        List<Object[]> field = new LinkedList<>();
        // Unlike the Qing variant, the month number column is typed as a Number and there is a
        // separate bizdate Date column; these keys must match the fields named in getDataSet.
        field.add(new Object[]{"month", ResManager.loadKDString("月份数", "FinanceingCostTypeDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"dateStr", ResManager.loadKDString("月份", "FinanceingCostTypeDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"bizdate", ResManager.loadKDString("日期", "FinanceingCostTypeDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Date.toNumber(), false});
        field.add(new Object[]{"qingsort", ResManager.loadKDString("排序", "FinanceingCostTypeDataPlugin_17", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"param", ResManager.loadKDString("参数", "FinanceingCostCurrencyDataPlugin_15", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{PARAMNAME, ResManager.loadKDString("参数名称", "FinanceingCostTypeDataPlugin_19", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{FINANCETYPE, ResManager.loadKDString("融资结构类型", "FinanceingCostTypeDataPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{FINANCETYPENAME, ResManager.loadKDString("融资结构类型名称", "FinanceingCostTypeDataPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{RATE, ResManager.loadKDString("成本", "FinanceingCostTypeDataPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {

        // The later steps read param, paramname, repayamount and repayrateamount from this set, so
        // getMonthData must supply them next to the four fields named here.
        DataSet financeDataSet = FinanceingCostAnalsDataHelper.getMonthData(paramMap, "financeingtype", new String[]{"bizdate", "month", "dateStr", FINANCETYPE}, "");
        // copy lets the same month rows feed both the per-type lines and this pooled group.
        DataSet averageDataSet = financeDataSet.copy().groupBy(new String[]{"bizdate", "month", "dateStr", "param", PARAMNAME}).sum("repayamount").sum("repayrateamount").finish();
        // The pooled rows get the expression 99 as financetype and the quoted localized label as
        // financetypename.
        averageDataSet = averageDataSet.addFields(new String[]{"99", String.format("'%s'", ResManager.loadKDString("加权平均成本", "FinanceingCostTypeDataPlugin_7", "tmc-tda-report", new Object[0]))}, new String[]{FINANCETYPE, FINANCETYPENAME});
        // select puts the average set's columns in financeDataSet's order, so every field of
        // financeDataSet must exist in the average set for the union to work.
        financeDataSet = financeDataSet.union(averageDataSet.select(financeDataSet.getRowMeta().getFieldNames()));
        // Example: types with 100 at 2 and 100 at 6 give 200 and 600, so the pooled rate is 800 /
        // 200 = 4. A zero or null repayamount gives 0 instead of dividing.
        financeDataSet = financeDataSet.addField("case when (repayamount = 0 or repayamount is null)  then 0  else repayrateamount/repayamount end", RATE).orderBy(new String[]{"bizdate"});
        return financeDataSet;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {

        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        Map<String, Object> customParams = param.getCustomParams();
        customParams.put("displayType", "financeingtype");
        // Only the first clicked id is forwarded; no ids means ALL.
        customParams.put("param", CollectionUtils.isEmpty(ids) ? "ALL" : ids.get(0));
        param.setFormId("tda_financingcostrpt");
        param.setCaption(ResManager.loadKDString("融资时点成本分析表-按品种", "FinanceingCostTypeDataPlugin_20", "tmc-tda-report", new Object[0]));
        fireLinkageShowForm(view, param);

    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Returns the same key for every reportId.
        return "param";
    }

    @Override
    protected List<String> getLinkReport() {
        // The single linked report is the same form id set in fireLinkageInfo and updateShowParam.
        return Collections.singletonList("tda_financingcostrpt");
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {

        // Unlike fireLinkageInfo, this fills a ReportShowParameter supplied by the caller and
        // opens nothing itself.
        param.getCustomParams().put("displayType", "financeingtype");
        // 重新赋值参数
        param.getCustomParams().put("param", CollectionUtils.isEmpty(((JSONArray) clickArgs.get("data"))) ? "ALL" : ((JSONArray) clickArgs.get("data")).get(4));
        // These form id and caption values duplicate fireLinkageInfo, so both paths open the same
        // report.
        param.setFormId("tda_financingcostrpt");
        param.setCaption(ResManager.loadKDString("融资时点成本分析表-按品种", "FinanceingCostTypeDataPlugin_20", "tmc-tda-report", new Object[0]));
    }
}
