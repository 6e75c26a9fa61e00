/*
 * Switches the inherited letter-of-credit org report from issued amounts to balances.
 */
package kd.tmc.tda.report.note.qing;

public class LetterCreditOrgBalanceDataPlugin extends LetterCreditOrgDataPlugin {

    @Override
    protected String getAmountType() {
        return "balance";
    }
}
