/*
 * Supplies a Qing chart with one row per month. Each row holds a financing cost ratio for each
 * term bucket, from under six months to over ten years, plus a weighted average. getDataSet reads
 * bucket amounts and rate amounts through FinanceingCostAnalsDataHelper.getMonthData and turns
 * each pair into a ratio column sorted by bizdate. The position of param in getColumnItems, index
 * 11, is what updateShowParam reads from a click. fireLinkageInfo and updateShowParam both target
 * tda_financingcostrpt with displayType financeingterm.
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
 * 按期限分析
 **/
public class FinanceingCostTermDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * Sort key getDataSet uses to order the monthly rows.
     */
    private static final String[] ORERBY_BIZDATE = {"bizdate"};

    /**
     * Each term bucket is its own numeric column on the monthly row rather than a row per bucket.
     * param is declared at index 11, counting from 0, which is the index updateShowParam uses.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"month", ResManager.loadKDString("月份数", "FinanceingCostTermDataPlugin_0", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"dateStr", ResManager.loadKDString("月份", "FinanceingCostTermDataPlugin_1", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"bizdate", ResManager.loadKDString("日期", "FinanceingCostTermDataPlugin_2", "tmc-tda-report"), QingFieldType.Date.toNumber(), false});
        field.add(new Object[]{"insixmonth", ResManager.loadKDString("6个月以内", "FinanceingCostTermDataPlugin_3", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"sixtotwelvemonth", ResManager.loadKDString("6个月-1年", "FinanceingCostTermDataPlugin_4", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"onetothreeyear", ResManager.loadKDString("1-3年", "FinanceingCostTermDataPlugin_13", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"threetofiveyear", ResManager.loadKDString("3-5年", "FinanceingCostTermDataPlugin_14", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"fivetotenyear", ResManager.loadKDString("5-10年", "FinanceingCostTermDataPlugin_6", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"overtenyear", ResManager.loadKDString("10年以上", "FinanceingCostTermDataPlugin_7", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"avasumrate", ResManager.loadKDString("加权平均成本", "FinanceingCostTermDataPlugin_8", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"qingsort", ResManager.loadKDString("排序", "FinanceingCostTermDataPlugin_9", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"param", ResManager.loadKDString("参数", "FinanceingCostTermDataPlugin_10", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"paramname", ResManager.loadKDString("参数名称", "FinanceingCostTermDataPlugin_11", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {

        // Each returned row must carry an amount and a rate amount for every bucket and for
        // avasum, such as insixmonthamount and insixmonthrateamount, because the expressions below
        // read them.
        DataSet financeDataSet = FinanceingCostAnalsDataHelper.getMonthData(paramMap, "financeingterm",
                new String[]{"bizdate", "month", "dateStr"}, "");

        // Each expression divides a bucket's rate amount by its amount and gives 0 when the amount
        // is 0 or null, so empty buckets never divide by zero. For example, insixmonthamount 500
        // with insixmonthrateamount 20 gives insixmonth 0.04. Result names follow the expression
        // order, so a new bucket needs an entry at the same position in both arrays and a column
        // in getColumnItems.
        financeDataSet = financeDataSet.addFields(new String[]{"case when (insixmonthamount = 0 or insixmonthamount is null) then 0 else insixmonthrateamount/insixmonthamount end",
                "case when (sixtotwelvemonthamount = 0 or sixtotwelvemonthamount is null) then 0 else sixtotwelvemonthrateamount/sixtotwelvemonthamount end",
                "case when (onetothreeyearamount = 0 or onetothreeyearamount is null) then 0 else onetothreeyearrateamount/onetothreeyearamount end",
                "case when (threetofiveyearamount = 0 or threetofiveyearamount is null) then 0 else threetofiveyearrateamount/threetofiveyearamount end",
                "case when (fivetotenyearamount = 0 or fivetotenyearamount is null) then 0 else fivetotenyearrateamount/fivetotenyearamount end",
                "case when (overtenyearamount = 0 or overtenyearamount is null) then 0 else overtenyearrateamount/overtenyearamount end",
                "case when (avasumamount = 0 or avasumamount is null) then 0 else avasumrateamount/avasumamount end"}, new String[]{"insixmonth", "sixtotwelvemonth",
                "onetothreeyear", "threetofiveyear", "fivetotenyear", "overtenyear", "avasumrate"}).orderBy(ORERBY_BIZDATE);
        // Rows are already ordered by bizdate here.
        return financeDataSet;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // Runs the base linkage, then opens the report in the current page's view. param is the
        // first selected id, or ALL when none is selected.
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        Map<String, Object> customParams = param.getCustomParams();
        customParams.put("displayType", "financeingterm");
        customParams.put("param", CollectionUtils.isEmpty(ids) ? "ALL" : ids.get(0));
        param.setFormId("tda_financingcostrpt");
        param.setCaption(ResManager.loadKDString("融资时点成本分析表-按期限", "FinanceingCostTermDataPlugin_12", "tmc-tda-report"));
        fireLinkageShowForm(view, param);
    }

    /**
     * param is the key field whatever reportId is given.
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "param";
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_financingcostrpt");
    }

    /**
     * Only fills the show parameter it is given. Empty click data gives ALL; otherwise element 11
     * of the data array is used, param's position among the columns in getColumnItems.
     */
    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs,
                                IPageCache pageCache, Map<String, Object> paramMap) {
        param.getCustomParams().put("displayType", "financeingterm");
        param.getCustomParams().put("param",
                CollectionUtils.isEmpty((JSONArray) clickArgs.get("data")) ? "ALL" : ((JSONArray) clickArgs.get("data")).get(11));
        param.setFormId("tda_financingcostrpt");
        param.setCaption(ResManager.loadKDString("融资时点成本分析表-按期限", "FinanceingCostTermDataPlugin_12", "tmc-tda-report"));
    }
}
