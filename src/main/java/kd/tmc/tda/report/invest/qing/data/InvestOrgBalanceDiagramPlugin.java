/*
 * Reuses the parent org balance data set for a diagram. It swaps the third column for amountrate,
 * turns that value into percentage text, and sorts rows by amount from highest to lowest.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

public class InvestOrgBalanceDiagramPlugin extends InvestOrgBalanceQingAnlsPlugin {
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = super.getColumnItems();
        // Index 2 of the parent's list is replaced, so the parent must return a list of at least
        // three entries that can be changed in place.
        field.set(2, new Object[]{"amountrate", ResManager.loadKDString("预计收益率", "InvestOrgBalanceQingAnlsPlugin_2", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet dataSet = super.getDataSet(paramMap);
        // The rate is rounded to two places and a percent sign is appended. Example: 3.456 becomes
        // 3.46%.
        dataSet = dataSet.updateField("amountrate", "concat(round(amountrate, 2), '%')");
        return dataSet.orderBy(new String[]{"amount desc"});
    }
}
