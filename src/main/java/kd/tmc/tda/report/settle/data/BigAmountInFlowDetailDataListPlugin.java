/*
 * Lists only large receipts: rows with a positive creditamount, copied to reportamount, with
 * InFlow as the report type.
 */
package kd.tmc.tda.report.settle.data;

/**
 * @description: 大额收付款变动明细清单-大额收款变动明细数据插件
 */
public class BigAmountInFlowDetailDataListPlugin extends AbstractBigAmountFlowDetailDataListPlugin {
    @Override
    protected String getFilter() {
        return "creditamount>0";
    }

    @Override
    protected String getSelectInfo() {
        return "orgname, orgname as secondorg, orgid, accountbank, entityname, bankname, oppname, region," +
                "currency.id currency, currencyname,creditamount, creditamount reportamount, moneyflow, bizdate, usage, 0 as sumlevel";
    }

    @Override
    protected String getRptType() {
        // Makes the base class scale creditamount for the amount unit.
        return InFlow;
    }
}
