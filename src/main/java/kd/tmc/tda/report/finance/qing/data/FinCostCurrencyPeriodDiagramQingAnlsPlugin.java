/*
 * Chart variant of the currency and period finance cost plugin. It reuses the parent's dataset and
 * scales financeCost by 100. It adds a display name and an index for each period type derived from
 * customtype, and sorts the rows by date. On a chart click it passes the clicked point's period
 * range on to the report that opens.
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
 * <p>描述<br>
 * <pre>
 * Module : 司库--决策分析--图表
 *
 * </pre></p>
 *
 */


public class FinCostCurrencyPeriodDiagramQingAnlsPlugin extends FinCostCurrencyPeriodQingAnlsPlugin {

    /**
     * Overrides the parent's column list and adds customtypename and customtypenum after the
     * parent's four columns.
     */
    protected List<Object[]> getColumnItems() {

        List<Object[]> fields = new LinkedList<Object[]>();
        fields.add(new Object[]{"currencynumber", ResManager.loadKDString("币种", "FinCostCurrencyPeriodQingAnlsPlugin_0",
                "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"date", ResManager.loadKDString("日期范围", "FinCostCurrencyPeriodQingAnlsPlugin_1",
                "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"dateRange", ResManager.loadKDString("下拉框范围", "FinCostCurrencyPeriodQingAnlsPlugin_2",
                "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"financeCost", ResManager.loadKDString("融资成本", "FinCostCurrencyPeriodQingAnlsPlugin_3",
                "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"customtypename", ResManager.loadKDString("区间类型名称", "FinanceCostTypeSectionDataPlugin_12",
                "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"customtypenum", ResManager.loadKDString("区间类型编号", "FinanceCostTypeSectionDataPlugin_13",
                "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false});


        return fields;
    }
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // The parent computes rateamount/(amount*100); multiplying by 100 here undoes that
        // divisor, so a parent value of 0.035 is shown as 3.5.
        DataSet qingDs = super.getDataSet(paramMap).updateField("financeCost", "financeCost * 100");

        // Positional placeholders let the same case expression be filled once with the enum texts
        // and once with the enum indexes; a customtype other than the four listed yields a single
        // space.
        String customTypeTemplate = "case when customtype='year' then '%1$s'" +
                " when customtype='half' then '%2$s'" +
                " when customtype='season' then '%3$s'" +
                " when customtype='month' then '%4$s'"
                + " else ' ' end";
        String customTypeName = String.format(customTypeTemplate, DateRangeEnum.YEAR.getText(), DateRangeEnum.HALF_YEAR.getText(),
                DateRangeEnum.SEASON.getText(), DateRangeEnum.MONTH.getText());
        String customTypeNum = String.format(customTypeTemplate, DateRangeEnum.YEAR.getIndex(), DateRangeEnum.HALF_YEAR.getIndex(),
                DateRangeEnum.SEASON.getIndex(), DateRangeEnum.MONTH.getIndex());
        // Expressions and target names are paired by position, so the text expression feeds
        // customtypename and the index expression feeds customtypenum.
        DataSet result = qingDs.addFields(new String[]{customTypeName, customTypeNum},
                new String[]{"customtypename", "customtypenum"});

        return result.orderBy(new String[]{"date"});
    }


    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // The click data must be a JSONArray with at least three elements; the third is stored as
        // dateRange, and the form id is not set here.
        param.getCustomParams().put("dateRange", ((JSONArray) clickArgs.get("data")).get(2));
    }
}
