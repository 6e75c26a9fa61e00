/*
 * Chart variant of the per-institution holdings report: it keeps the parent's columns and figures
 * and only turns the average yield into display text after filtering.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

/**
 * 机构持有金额及收益 -- 图形
 */
public class InvestAmtBankDiagramPlugin extends InvestAmtBankQingAnlsPlugin {

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = super.getColumnItems();
        field.set(3, new Object[]{"profitrate", ResManager.loadKDString("平均收益率", "InvestBankAmtQingAnlsPlugin_5", "tmc-tda-report"),
                QingFieldType.Number.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        DataSet dataSet = super.filterResultDataSet(ds, filterParam);
        // This runs after the parent has computed profitrate as a weighted rate, so the text is
        // built from the final value; for example 4.567 becomes "4.57%".
        dataSet = dataSet.updateField("profitrate", "concat(round(profitrate, 2), '%')");
        return dataSet;
    }
}
