/*
 * Creditor-side setup of the shared org plugin: isDebt false, grouped by creditor.
 */
package kd.tmc.tda.report.interloan.qing.data;

public class InterComLoanCreditOrgDataPlugin extends AbstractInterComLoanOrgDataPlugin {

    @Override
     boolean isDebt(){
        return false;
    }

    @Override
     String groupField () {
        return "creditor";
    }
}
