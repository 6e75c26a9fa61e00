/*
 * Adds a totalcount column to the balance term-distribution data for charting. getColumnItems
 * appends its declaration to the inherited list, and getDataSet computes it on each row the parent
 * returns.
 */
package kd.tmc.tda.report.note.qing;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

/**
 * 信用证期限分布
 *
 */
public class LetterCreditSumaryBalanceDiagramDataPlugin extends LetterCreditSumaryBalanceDataPlugin {

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> columnItems = super.getColumnItems();
        columnItems.add(new Object[]{"totalcount", ResManager.loadKDString("开证数量", "LetterCreditOrgBalanceDiagramDataPlugin_0",
                "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        return columnItems;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);
        // Example: a row with 4 spot and 1 far letters gets totalcount 5.
        return originDs.addField("spotcount + farcount", "totalcount");
    }
}
