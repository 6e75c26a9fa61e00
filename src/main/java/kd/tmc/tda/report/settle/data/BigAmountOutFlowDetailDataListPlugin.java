/*
 * Lists only large payments: rows with a positive debitamount, copied to reportamount.
 */
package kd.tmc.tda.report.settle.data;

/**
 * @description: 大额收付款变动明细清单-大额付款变动明细数据插件
 */
public class BigAmountOutFlowDetailDataListPlugin extends AbstractBigAmountFlowDetailDataListPlugin {

    @Override
    protected String getFilter() {
        return "debitamount>0";
    }

    @Override
    protected String getSelectInfo() {
        return "orgname, orgname secondorg, orgid, accountbank, bankname, CURRENCY, entityname, oppname, region, " +
                "currencyname, debitamount, debitamount reportamount, moneyflow, bizdate, usage, 0 as sumlevel";
    }

    @Override
    protected String getRptType() {
        // OutFlow makes the base class scale debitamount, not creditamount, for the amount unit.
        return OutFlow;
    }
}
