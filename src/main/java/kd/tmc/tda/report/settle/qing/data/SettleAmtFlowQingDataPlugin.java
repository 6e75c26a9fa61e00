/*
 * Summarizes inflow, outflow and net inflow by region and period for today, the current month and
 * the current year. Today's amounts come from single-day transaction details, while month and year
 * amounts come from a transaction summary split by date filters. Each period is grouped by
 * company, region, currency and type; the three are unioned and then regrouped by region and type.
 * Zero rows are dropped and missing period types filled. The raw region code is copied into param,
 * which is the drill-through key for the flow summary report, before areaRange is rewritten into
 * display type labels.
 */
package kd.tmc.tda.report.settle.qing.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.settle.common.SettleConst;
import kd.tmc.tda.report.settle.common.SettleMgHelper;

/**
 * @Description : 交易流水汇总表 清单分析器
 */
public class SettleAmtFlowQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * All three period datasets are grouped on these keys, so after grouping they share one column
     * order, which the union relies on.
     */
    private static final String[] GROUP_PROPS = new String[]{"company", "areaRange", "currency","type"};


    protected List<Object[]> getColumnItems(){
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"intflow", ResManager.loadKDString("流入金额", "SettleAmtFlowQingDataPlugin_2", "tmc-tda-report",new Object[0]), QingFieldType.Number.toNumber(),Boolean.FALSE});
        field.add(new Object[]{"outflow", ResManager.loadKDString("流出金额", "SettleAmtFlowQingDataPlugin_3", "tmc-tda-report",new Object[0]), QingFieldType.Number.toNumber(),Boolean.FALSE});
        field.add(new Object[]{"netamt", ResManager.loadKDString("净流入金额", "SettleAmtFlowQingDataPlugin_4", "tmc-tda-report",new Object[0]), QingFieldType.Number.toNumber(),Boolean.FALSE});
        field.add(new Object[]{"areaRange", ResManager.loadKDString("区域", "SettleAmtFlowQingDataPlugin_5", "tmc-tda-report",new Object[0]), QingFieldType.String.toNumber(),Boolean.FALSE});
        field.add(new Object[]{"type", ResManager.loadKDString("汇总类型", "SettleAmtFlowQingDataPlugin_6", "tmc-tda-report",new Object[0]), QingFieldType.String.toNumber(),Boolean.FALSE});
        // 清单必须有一个字段用于与报表进行穿透
        field.add(new Object[]{"param", ResManager.loadKDString("参数", "SettleAmtFlowQingDataPlugin_7", "tmc-tda-report",new Object[0]), QingFieldType.String.toNumber(),Boolean.FALSE});
        return field;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap){
        // 参数取值
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long baseCurrencyId = (Long)paramMap.get("basecurrency");
        List<Long> allOrgIds = getOrgIds(paramMap);

        Map<String, Object> dateMap = new HashMap<>(2);
        // 本日
        String sic = "company, currency, 'currday' as type, creditamount as intflow, debitamount as outflow, creditamount-debitamount as netamt, areaRange";
        // Keeps rows where exactly one side is non-zero: credit 100 with debit 0 stays, while
        // credit 100 with debit 50, or both sides zero, are dropped.
        DataSet currDayDs = SettleDataHelper.queryTransDetail(getClass().getName(), orgViewId, baseCurrencyId, queryDate, allOrgIds, "queryCurrDayAmt")
                .filter("(creditamount <> 0 and debitamount = 0) or (debitamount <> 0 and creditamount = 0)")
                .select(sic);
        // type is the constant currday from the select, so it survives as a grouping key alongside
        // company, region and currency.
        DataSet currDayCountDs = currDayDs.groupBy(GROUP_PROPS).sum("intflow").sum("outflow").sum("netamt").finish();

        // 获取全量数据
        DataSet transDetails = SettleDataHelper.queryTransDetailsSummary(getClass().getName(), orgViewId, baseCurrencyId, allOrgIds, queryDate);
        // split
        DataSet[] detailDS = DataSetHelper.splitByFilter(transDetails,
                new String[]{SettleMgHelper.getDateFilterStr("currmonth", queryDate, dateMap), SettleMgHelper.getDateFilterStr("curryear", queryDate, dateMap)}, dateMap, false);

        // 本月
        String currMonthSic = "org as company,org_name,'currmonth' as type, currency, areaRange, creditamount as intflow, debitamount as outflow, creditamount-debitamount as netamt";
        // detailDS[0] is used as the month slice and detailDS[1] as the year slice; both filter
        // builders and the split share one dateMap for their date parameters.
        DataSet currMonthCountDs = detailDS[0].select(currMonthSic)
                .groupBy(GROUP_PROPS).sum("intflow").sum("outflow").sum("netamt").finish();
        // 本年
        currMonthSic = "org as company, org_name,'curryear' as type, currency, areaRange, creditamount as intflow, debitamount as outflow, creditamount-debitamount as netamt";
        // org is aliased to company so the year rows match the GROUP_PROPS columns, with curryear
        // as the constant type.
        DataSet currYearGroupDs = detailDS[1].select(currMonthSic)
                .groupBy(GROUP_PROPS).sum("intflow").sum("outflow").sum("netamt").finish();

        // The union lines up because each groupBy output has company, areaRange, currency and type
        // followed by the three sums.
        DataSet allSet = currDayCountDs.union(currMonthCountDs).union(currYearGroupDs);
        // Company and currency are summed away: two domestic currday rows with intflow 100 and 50
        // become one row with 150.
        DataSet groupDs = allSet.groupBy(new String[]{"areaRange", "type"}).sum("intflow").sum("outflow").sum("netamt").finish();
        // 先删掉所有值为0的行
        groupDs = DecisionAnlsHelper.removeNoDataTreeDs(groupDs, getSumFieldNames(), false);

        // 补缺省的区域
        groupDs = DecisionAnlsHelper.creatAbsentRow(groupDs, "type", Arrays.asList("currday", "currmonth", "curryear"), 1,
                () -> new Object[]{"domestic", "", 0.0, 0.0, 0.0});


        // 判断areaRange的值，如果为'domestic'则setType填充SettleConst.getDomesticType()，如果areaRange为'overseas',则setType填充SettleConst.getForeignType()
        groupDs = groupDs.addField( "areaRange", "param");
        return groupDs.updateField("areaRange", "case when areaRange = 'domestic' then '" + SettleConst.getDomesticType() +
                "' when " + "areaRange = 'overseas'"+ " then '" + SettleConst.getForeignType() + "' end");
    }

    @Override
    protected List<String> getLinkReport(){
        return Collections.singletonList("tda_settleamtflowrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId){
        // Rows are identified by param, so clicked ids are raw region codes rather than the labels
        // shown.
        return "param";
    }

    @Override
    public void fireLinkageInfo(List<String> ids,String pageId,String formId,String appId){
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter=new ReportShowParameter();
        parameter.setFormId("tda_settleamtflowrpt");
        Map<String, Object> customParams = new HashMap<>(4);
        // The whole ids list, not just its first element, is passed under areaRange, and no
        // caption is set here.
        customParams.put("areaRange", ids);
        parameter.setCustomParams(customParams);
        fireLinkageShowForm(view, parameter);
    }

    /**
     * Copies getAmountFields into a list whose order follows HashSet iteration, so callers must
     * not rely on position.
     */
    private List<String> getSumFieldNames(){
        List<String> fields = new ArrayList<>(4);
        fields.addAll(getAmountFields());
        return fields;
    }

    @Override
    protected Set<String> getAmountFields(){
        Set<String> fields = new HashSet<>(4);
        fields.add("intflow");
        fields.add("outflow");
        fields.add("netamt");
        return fields;
    }
}
