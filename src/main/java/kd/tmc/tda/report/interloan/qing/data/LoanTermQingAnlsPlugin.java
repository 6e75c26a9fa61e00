/*
 * Creditor-side term distribution: isDebit false changes the query and the captions.
 */
package kd.tmc.tda.report.interloan.qing.data;

public class LoanTermQingAnlsPlugin extends BorrowTermQingAnlsPlugin {

    @Override
    protected boolean isDebit() {
        return false;
    } //债权
}
