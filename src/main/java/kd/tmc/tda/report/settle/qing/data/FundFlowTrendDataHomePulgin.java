/*
 * Extends the monthly fund flow trend dataset with a yyyyMM text month column, sorts rows by month
 * ascending, and reports refreshFromHome as true.
 */
package kd.tmc.tda.report.settle.qing.data;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

public class FundFlowTrendDataHomePulgin extends FundFlowTrendDataPulgin {

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> columnItems = super.getColumnItems();
        // The key monthstr must match the alias added in getDataSet.
        columnItems.add(new Object[]{"monthstr", ResManager.loadKDString("月份(年月)", "FundFlowTrendDataPulgin_10", "tmc-tda-report",new Object[0]), QingFieldType.String.toNumber(),Boolean.FALSE});
        return columnItems;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);
        // Sorting runs after the parent has appended zero rows for absent months, so those padding
        // rows also fall into month order.
        originDs = originDs.orderBy(new String[]{"monthdate asc"});
        return originDs.addField("TO_CHAR(" + "monthdate" + ", 'yyyyMM')", "monthstr");
    }

    @Override
    protected boolean refreshFromHome() {
        return true;
    }
}
