/*
 * Borrower-side setup of the shared org plugin: isDebt true, grouped by org.
 */
package kd.tmc.tda.report.interloan.qing.data;

/**
 * 汇总维度：按借款人
 */
public class InterComLoanDebtOrgDataPlugin extends AbstractInterComLoanOrgDataPlugin {

    @Override
     boolean isDebt(){
        return true;
    }

    @Override
     String groupField(){
        return "org";
    }
}
