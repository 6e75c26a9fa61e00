/*
 * Chart variant of the investment summary by type: the parent builds and filters the rows, and
 * this class formats the average yield as percent text and orders rows by period.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

/**
 * 投资汇总 - 图形
 */
public class InvestAmtByTypeDiagramPlugin extends InvestAmtByTypeQingDataPlugin {

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = super.getColumnItems();
        fields.set(3, new Object[]{"avgrate", ResManager.loadKDString("平均收益率", "InvestAmtSumQingDataPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        DataSet dataSet = super.filterResultDataSet(ds, filterParam);
        // Formatting happens after the parent's filter, so the text comes from the final weighted
        // rate; for example 3.456 becomes "3.46%".
        dataSet = dataSet.updateField("avgrate", "concat(round(avgrate, 2), '%')");
        // Sorting by datetype lists the periods in their numeric order.
        return dataSet.orderBy(new String[]{"datetype"});
    }
}
