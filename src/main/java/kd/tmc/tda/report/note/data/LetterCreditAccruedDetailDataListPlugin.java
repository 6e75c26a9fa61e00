/*
 * Specializes the letter of credit detail list for accrued amounts. It inserts an opening-amount
 * column before the amount column and limits the data to one date range bucket.
 */
package kd.tmc.tda.report.note.data;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.DraftBillLetterCreditDataHelper;

/**
 * 信用证-发生额
 */

public class LetterCreditAccruedDetailDataListPlugin extends LetterCreditDetailDataListPlugin {

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> columnItems = super.getColumnItems();
        // Finds the first column item whose key, element 0, is amount. If there is none, the list
        // is returned unchanged. Otherwise originalamount is inserted at that index, so keys
        // orgname, amount become orgname, originalamount, amount.
        int amountIndex = IntStream.range(0, columnItems.size())
                .filter(i -> Objects.equals(columnItems.get(i)[0], "amount"))
                .findFirst().orElse(-1);
        if (amountIndex != -1) {
            columnItems.add(amountIndex, new Object[]{"originalamount", ResManager.loadKDString("开证发生额",
                    "LetterCreditDetailDataListPlugin_11", "tmc-tda-report", new Object[]{}), "decimal", false});
        }
        return columnItems;
    }

    @Override
    protected DataSet getLetterCreditDataSet(List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId, String dateRange) {
        DataSet billAccruedDataSet = DraftBillLetterCreditDataHelper.getBillAccruedDataSet(this.getClass().getSimpleName(), orgIds, queryDate, baseCurrency, orgViewId);
        // Each row is tagged with a dateRange bucket derived from its bizdate and the query date,
        // and only rows in the requested bucket are kept.
        Map<String, Object> dateMap = DecisionCommonHelper.getDateRangeMap(queryDate);
        billAccruedDataSet = DecisionCommonHelper.getDateRangeDataSets(billAccruedDataSet, dateMap, "bizdate");
        billAccruedDataSet = billAccruedDataSet.filter("dateRange ='" + dateRange + "'");
        return billAccruedDataSet;
    }

    @Override
    protected String getAmountType() {
        return "accrued";
    }
}
