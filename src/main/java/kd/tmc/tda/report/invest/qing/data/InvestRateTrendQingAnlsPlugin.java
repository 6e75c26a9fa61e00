/*
 * Builds an average-return trend for investments. It has one row per period type (year, half-year,
 * season, month) and per date slot within that type. getDataSet groups the full investment set by
 * customtype and datetype. It fills any missing type/slot pair with a zero row, then resolves each
 * slot into a concrete period with parseDateType. Last, it derives a localized type name, a type
 * index and a balance-weighted average rate. filterResultDataSet narrows the result to the period
 * type taken from the page cache and filter parameters. fireLinkageInfo opens the linked report
 * for the clicked type.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.InvestCostDateHelper;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.invest.helper.InvestReportDataHelper;

public class InvestRateTrendQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String DATE = "date";

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        // datetype is exposed as an Int so the chart can order periods by it; date holds the
        // resolved period label.
        field.add(new Object[]{DATE, ResManager.loadKDString("期间", "InvestRateTrendQingAnlsPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"datetype", ResManager.loadKDString("日期排序", "InvestRateTrendQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false});
        field.add(new Object[]{"avgrate", ResManager.loadKDString("平均收益率", "InvestRateTrendQingAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"amount", ResManager.loadKDString("投资总额", "InvestRateTrendQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"profit", ResManager.loadKDString("投资收益", "InvestRateTrendQingAnlsPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"customtype", ResManager.loadKDString("区间类型", "InvestRateTrendQingAnlsPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"customtypename", ResManager.loadKDString("区间类型名称", "InvestRateTrendQingAnlsPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"customtypenum", ResManager.loadKDString("区间类型编号", "InvestRateTrendQingAnlsPlugin_8", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = getOrgIds(paramMap);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long)paramMap.get("basecurrency");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // 先取全量数据
        DataSet allDs = InvestDataHelper.getInvestDataSet(createAlgoKey(""), orgIds, queryDate, baseCurrency, orgViewId, DateRangeEnum.ALL);
        // Columns are renamed so the grouping that follows can sum amount, profit and amount ×
        // rate (as rateamount). The per-row product is what makes the later average weighted by
        // amount.
        allDs = allDs.select("customtype,datetype,avgprinciple amount,expectprofit profit,expectrate rate");
        // 按customType、dateType分组，外加 sum(amount)、sum(profit)、sum(amount*rate)
        DataSet groupDs = allDs.groupBy(new String[]{"customtype", "datetype"})
                .sum("amount").sum("profit").sum("amount*rate", "rateamount").finish();
        // 对groupDs补0
        groupDs = dealEmptyRow(groupDs);
        // 为groupDs解析出具体的年/季度/月信息
        DataSet ds = InvestReportDataHelper.parseDateType(groupDs, queryDate);
        // 基于结果，为数据集添加customtypename/customtypenum/avgrate字段
        String customTypeTemplate = "case when customtype='year' then '%1$s' when customtype='half' then '%2$s' when customtype='season' then '%3$s' when customtype='month' then '%4$s' else ' ' end";
        // One template serves both derived columns: the year, half-year, season and month branches
        // receive either the enum text or the enum index. Any other customtype falls to the ' '
        // branch.
        String customTypeName = String.format(customTypeTemplate, DateRangeEnum.YEAR.getText(), DateRangeEnum.HALF_YEAR.getText(), DateRangeEnum.SEASON.getText(), DateRangeEnum.MONTH.getText());
        String customTypeNum = String.format(customTypeTemplate, DateRangeEnum.YEAR.getIndex(), DateRangeEnum.HALF_YEAR.getIndex(), DateRangeEnum.SEASON.getIndex(), DateRangeEnum.MONTH.getIndex());
        // avgrate is rateamount divided by amount. For example, 200 at 0.04 and 300 at 0.06 give
        // 26 / 500 = 0.052. Zero-filled rows and null amounts yield 0.00 instead of dividing by
        // zero.
        return ds.addFields(new String[]{
                "case when amount is null or amount=0 then 0.00 else rateamount/amount end",
                customTypeName, customTypeNum
        }, new String[]{"avgrate", "customtypename", "customtypenum"});
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam){
        // Only the first value of the pair (the period type) is used; it is passed on with false
        // and null to the shared date filter.
        Pair<String, String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(this.getPageCache(), filterParam, "customtype", DATE);
        String customType = typeLinkValue.getValue0();
        return InvestCostDateHelper.getAfterFilterDataSet(ds, customType, false, null, filterParam);
    }

    protected List<String> getLinkReport(){
        return Collections.singletonList("tda_investraterpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "customtype";
    }

    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // The clicked id is passed on as customtype, so ids must hold at least one element. Unlike
        // the balance plugin, the target is the formId argument.
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        param.getCustomParams().put("customtype", ids.get(0));
        param.setFormId(formId);
        this.fireLinkageShowForm(view, param);
    }

    @Override
    protected Set<String> getAmountFields() {
        // amount and profit are declared as amount fields; avgrate and the type columns are not.
        Set<String> fields = new HashSet<>(4);
        fields.add("amount");
        fields.add("profit");
        return fields;
    }

    /**
     * 对结果集补0行，每种区间类型的每个日期排序都需有一行
     * @param ds 原始结果集
     * @return 补齐0行后的结果集
     */
    private DataSet dealEmptyRow(DataSet ds){
        // Only these four range types are filled; a customtype outside them gets no zero rows.
        List<DateRangeEnum> customTypes = Arrays.asList(DateRangeEnum.YEAR, DateRangeEnum.HALF_YEAR, DateRangeEnum.SEASON, DateRangeEnum.MONTH);
        RowMeta rowMeta = ds.getRowMeta();
        for(int i = 0; i < customTypes.size(); i++){
            DateRangeEnum dateRangeEnum = customTypes.get(i);
            int start = dateRangeEnum.getStart();
            int end = dateRangeEnum.getEnd();
            // The bounds are inclusive, so a type covering start..end is checked end − start + 1
            // times, once per slot.
            for(int k = start; k <= end; k++){
                String filterConditions = String.format("customtype='%1$s' and datetype=%2$s", dateRangeEnum.getValue(), k);
                // The test filters a copy, so ds itself stays usable for the union and for later
                // checks.
                if(DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))){
                    // The row values follow the grouped column order: customtype, datetype, then
                    // the three summed fields amount, profit and rateamount, all set to 0. This
                    // relies on groupDs having exactly that layout.
                    DataSet bizDs = DecisionAnlsHelper.createRow(this.getClass().getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(),
                            Collections.singletonList(new Object[]{dateRangeEnum.getValue(), k, 0D, 0D, 0D}));
                    // Each union adds to ds, so later checks also see the rows already added here.
                    ds = ds.union(bizDs);
                }
            }

        }
        return ds;
    }

}
