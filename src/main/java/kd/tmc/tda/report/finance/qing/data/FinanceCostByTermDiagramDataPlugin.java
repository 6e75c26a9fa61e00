/*
 * Feeds the line-chart version of the term-type analysis from the parent's data set. The cost is
 * multiplied by 100 so it reads as a percentage. Two columns derived from dateRange give each row
 * its range's name and index. A chart click passes the clicked row's date range on to the linked
 * report.
 */
package kd.tmc.tda.report.finance.qing.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.DateRangeEnum;

/**
 * 融资成本汇总分析明细表-按期限类型分析 折线图数据集插件
 */
public class FinanceCostByTermDiagramDataPlugin extends FinanceCostByTermDataPlugin {

    /**
     * The parent's column-name fields are private, so the names are declared again here.
     */
    private static final String AVGBALANCE = "avgbalance";
    private static final String INTEREST = "interest";
    private static final String CUSTOMTYPE = "customtype";
    private String TERM = "term";
    private String FINANCE_COST = "financeCost";
    private String DATE_RANGE = "dateRange";
    private String DATE = "date";


    @Override
    protected List<Object[]> getColumnItems() {
        // Adds termnum and the two range columns to the parent's list; dateRange stays at position
        // 3, the position updateShowParam reads.
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{TERM, ResManager.loadKDString("期限类型", "FinanceCostByTermDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"termnum", ResManager.loadKDString("期限序号", "FinanceCostByTermDataPlugin_14", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{DATE, ResManager.loadKDString("日期范围", "FinanceCostByTermDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{DATE_RANGE, ResManager.loadKDString("下拉框范围", "FinanceCostByTermDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{FINANCE_COST, ResManager.loadKDString("融资成本", "FinanceCostByTermDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"customtypename", ResManager.loadKDString("区间类型名称", "FinanceCostTypeSectionDataPlugin_12", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"customtypenum", ResManager.loadKDString("区间类型编号", "FinanceCostTypeSectionDataPlugin_13", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        //折线图中乘以100补上百分号显示
        DataSet qingDs = super.getDataSet(paramMap).updateField(FINANCE_COST, "financeCost * 100");
        //定位时间轴、自动钻取
        String customTypeTemplate = "case when dateRange='year' then '%1$s' when dateRange='half' then '%2$s' when dateRange='season' then '%3$s' when dateRange='month' then '%4$s' else ' ' end";
        // One case expression is filled twice, once with the range texts and once with their
        // indexes, both as quoted literals. A 'month' row gets MONTH's text and index, and a value
        // outside the four listed ranges gets a single space.
        String customTypeName = String.format(customTypeTemplate, DateRangeEnum.YEAR.getText(), DateRangeEnum.HALF_YEAR.getText(), DateRangeEnum.SEASON.getText(), DateRangeEnum.MONTH.getText());
        String customTypeNum = String.format(customTypeTemplate, DateRangeEnum.YEAR.getIndex(), DateRangeEnum.HALF_YEAR.getIndex(), DateRangeEnum.SEASON.getIndex(), DateRangeEnum.MONTH.getIndex());

        // The select fixes the order of the parent's columns before the two derived ones are
        // appended.
        DataSet result = qingDs.select(new String[]{TERM, "termnum", DATE, DATE_RANGE, FINANCE_COST}).addFields(new String[]{customTypeName, customTypeNum}, new String[]{"customtypename", "customtypenum"});
        return result;
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // Element 3 of the clicked data is taken as the date range, matching dateRange's position
        // in getColumnItems.
        param.getCustomParams().put(DATE_RANGE, ((JSONArray) clickArgs.get("data")).get(3));
    }
}
