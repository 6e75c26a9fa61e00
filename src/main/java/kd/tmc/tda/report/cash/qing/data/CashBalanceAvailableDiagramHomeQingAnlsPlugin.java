/*
 * Home page chart variant of the balance and available funds analysis that shows only the average
 * yield. It runs the parent query and collapses the result to a single row averaging
 * `totalprofit`. It reports no amount fields.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

/**
 * 资金余额和可用资金平均收益率（主页）
 * */
public class CashBalanceAvailableDiagramHomeQingAnlsPlugin extends CashBalanceAvailableQingAnlsPlugin {
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"totalprofit", ResManager.loadKDString("平均收益率", "CashTotalAmountQingAnlsPlugin_8", "tmc-tda-report"),
            Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false)});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet result = super.getDataSet(paramMap);
        // Grouping with no keys gives one row; every parent row has the same constant
        // `totalprofit`, so the average equals that value.
        return result.groupBy().avg("totalprofit").finish();
    }

    @Override
    protected Set<String> getAmountFields() {
        // No amount columns remain after the collapse, so none are listed.
        return new HashSet<>();
    }

    @Override
    protected boolean refreshFromHome() {
        return true;
    }
}
