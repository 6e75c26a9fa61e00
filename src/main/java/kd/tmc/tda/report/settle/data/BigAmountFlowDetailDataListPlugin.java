/*
 * Lists both large receipts and large payments, keeping rows with a positive debit or credit
 * amount.
 */
package kd.tmc.tda.report.settle.data;

/**
 * @description: 查询大额收付款变动明细清单数据
 */
public class BigAmountFlowDetailDataListPlugin extends AbstractBigAmountFlowDetailDataListPlugin {

    @Override
    protected String getFilter() {
        return "debitamount>0 OR creditamount>0";
    }

    @Override
    protected String getSelectInfo() {
        // creditamount and reportamount both take the nonzero side: debit 500 and credit 0 gives
        // 500, while debit 0 and credit 300 gives 300.
        return "orgname, orgname as secondorg, orgid, accountbank, entityname, bankname, oppname, region," +
                "currency.id currency, currencyname,debitamount, moneyflow, bizdate, usage, 0 as sumlevel" +
                ",case when debitamount>0 then debitamount else creditamount end as creditamount" +
                ",case when debitamount>0 then debitamount else creditamount end as reportamount";
    }
}
