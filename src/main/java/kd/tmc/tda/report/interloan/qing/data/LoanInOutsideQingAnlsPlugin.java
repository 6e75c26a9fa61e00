/*
 * Creditor-side variant of the inherited plugin, overriding isDebit to return false.
 */
package kd.tmc.tda.report.interloan.qing.data;

public class LoanInOutsideQingAnlsPlugin extends BorrowInOutsideQingAnlsPlugin {
    @Override
    protected boolean isDebit() {//债权
        return false;
    }
}
