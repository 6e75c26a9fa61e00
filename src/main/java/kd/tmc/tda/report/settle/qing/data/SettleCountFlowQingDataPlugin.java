/*
 * Counts settlement inflows and outflows for the current day, month and year, grouped by area, for
 * a Qing analysis chart. Day counts come from transaction details, one flag per row. Month and
 * year counts come from one summary query that is filtered twice. The three sets are unioned and
 * regrouped by area and summary type, and the raw area code is kept in param before areaRange is
 * relabelled. That param field is the form key, and fireLinkageInfo opens the linked detail report
 * with the selected ids as areaRange.
 */
package kd.tmc.tda.report.settle.qing.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.settle.common.SettleConst;
import kd.tmc.tda.report.settle.common.SettleMgHelper;

/**
 * @description: 资金结算流入流出笔数分析（轻分析）
 */
public class SettleCountFlowQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {
    /**
     * Grouping keys for each period branch; all three selects must produce these columns, and the
     * final regroup keeps only areaRange and sumtype.
     */
    private static final String[] GROUP_PROPS = new String[]{"company", "areaRange", "currency", "sumtype"};

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<Object[]>();
        field.add(new Object[]{"intflow", ResManager.loadKDString("流入笔数", "SettleCountFlowQingDataPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"outflow", ResManager.loadKDString("流出笔数", "SettleCountFlowQingDataPlugin_3", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"areaRange", ResManager.loadKDString("区域", "SettleCountFlowQingDataPlugin_4", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"sumtype", ResManager.loadKDString("汇总类型", "SettleCountFlowQingDataPlugin_5", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"param", ResManager.loadKDString("参数", "SettleCountFlowQingDataPlugin_6", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        final Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        final Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        final Long baseCurrencyId = (Long) paramMap.get("basecurrency");
        Map<String, Object> dateMap = new HashMap<>(2);

        // Each qualifying transaction row becomes one flag: credit only counts as an inflow and
        // debit only as an outflow, e.g. credit 500 and debit 0 gives intflow 1 and outflow 0; the
        // filter below drops rows where both or neither amount is non-zero.
        String sic = "company, currency, case when creditamount <> 0 and debitamount = 0 then 1 else 0 end as intflow, case when creditamount = 0 and debitamount <> 0 then 1 else 0 end as outflow,'currday' as sumtype, areaRange";
        //1.本日
        DataSet currDayDs = SettleDataHelper.queryTransDetail(this.getClass().getName(), orgViewId, baseCurrencyId, queryDate, getOrgIds(paramMap), "queryCurrDayAmt")
                .filter("(creditamount <> 0 and debitamount = 0) or (debitamount <> 0 and creditamount = 0)")
                .select(sic);
        DataSet currDayCountDs = currDayDs.groupBy(GROUP_PROPS).sum("intflow").sum("outflow").finish();

        //2.本月
        String currMonthSic = "org as company, org_name, 'currmonth' as sumtype, currency, areaRange, creditcount as intflow, debitcount as outflow";
        // Fetched once and used twice: the month branch filters a copy, and the year branch
        // filters this set itself.
        DataSet transDetails = SettleDataHelper.queryTransDetailsSummary(this.getClass().getName(),orgViewId,baseCurrencyId,getOrgIds(paramMap),queryDate);
        DataSet currMonthDs = transDetails.copy()
                .filter(SettleMgHelper.getDateFilterStr("currmonth", queryDate, dateMap), dateMap)
                .select(currMonthSic);
        DataSet currMonthCountDs = currMonthDs.groupBy(GROUP_PROPS).sum("intflow").sum("outflow").finish();

        //3.本年
        String currYearSic = "org as company, org_name, 'curryear' as sumtype, currency, areaRange, creditcount as intflow, debitcount as outflow";
        DataSet currYearDs = transDetails
                .filter(SettleMgHelper.getDateFilterStr("curryear", queryDate, dateMap), dateMap)
                .select(currYearSic);
        DataSet currYearGroupDs = currYearDs.groupBy(GROUP_PROPS).sum("intflow").sum("outflow").finish();

        //4.汇总
        DataSet allSet = currDayCountDs.union(currMonthCountDs).union(currYearGroupDs);
        // Regrouping on areaRange and sumtype sums across companies and currencies, leaving at
        // most one row per area and period.
        DataSet groupDs = allSet
                .groupBy(new String[]{"areaRange", "sumtype"}).sum("intflow").sum("outflow").finish();
        groupDs = DecisionAnlsHelper.removeNoDataTreeDs(groupDs,getSumFieldNames(),false);
        // param is copied from areaRange before the relabelling below, so it keeps the raw
        // domestic or overseas code that serves as the form key.
        groupDs = groupDs.addField("areaRange","param");
        // Area codes other than domestic and overseas match no branch in the case expression and
        // end up null.
        return groupDs.updateField("areaRange", "case when areaRange = 'domestic' then '" + SettleConst.getDomesticType() + "' when areaRange = 'overseas' then '" + SettleConst.getForeignType() + "' end");
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_settlecountflowrpt");
    }

    private List<String> getSumFieldNames(){
        List<String> fields = new ArrayList<String>(2);
        fields.add("intflow");
        fields.add("outflow");
        return fields;
    }

    /**
     * Every report id maps to the param field, whatever the id.
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "param";
    }

    /**
     * After the base linkage handling, opens the count flow report from the current page and
     * passes the selected param values as the areaRange custom parameter.
     */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("tda_settlecountflowrpt");
        Map<String,Object> customParams = new HashMap<String,Object>(4);
        customParams.put("areaRange", ids);
        parameter.setCustomParams(customParams);
        fireLinkageShowForm(view,parameter);
    }
}
