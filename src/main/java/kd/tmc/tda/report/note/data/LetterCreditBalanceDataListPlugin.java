/*
 * Supplies the balance form of the letter of credit list: rows carry the outstanding balance as
 * amount, split into forward and spot amounts.
 */
package kd.tmc.tda.report.note.data;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.tmc.tda.common.helper.DraftBillLetterCreditDataHelper;

/**
 * 信用证-存量
 */

public class LetterCreditBalanceDataListPlugin extends LetterCreditDataListPlugin {

    @Override
    protected String getAmountType() {
        return "balance";
    }

    @Override
    protected DataSet getLetterCreditDataSet(Long orgViewId, Long baseCurrency, Date queryDate, List<Long> orgIds) {
        //查询存量数据，金额取余额
        DataSet letterCreditDataSet = DraftBillLetterCreditDataHelper.getBillBalanceDataSet(
                createAlgoKey(""), orgIds, queryDate, baseCurrency, orgViewId);
        // amount is set to the balance value, and only the fields used further on are kept.
        letterCreditDataSet = letterCreditDataSet.updateField("amount", "balance")
                .select(new String[]{"orgid", "isforward", "bizdate", "amount", "farcount", "spotcount"});
        //新增远期、即期金额，日期字段
        letterCreditDataSet = letterCreditDataSet.addFields(new String[]{"case when isforward = true then amount else 0.0" +
                " end", "case when isforward = false then amount else 0.0 end", "'one_month'"},
                new String[]{"faramount", "spotamount", "dateRange"});
        // A row with isforward true and amount 500 gets faramount 500 and spotamount 0. Every row
        // gets dateRange one_month, so all balance rows fall into one bucket.
        return letterCreditDataSet;
    }

}
