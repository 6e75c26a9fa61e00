/*
 * Uses all of its parent's bank interface distribution logic and only reports true from
 * refreshFromHome.
 */
package kd.tmc.tda.report.bankacct.qing.data;

public class BankAcctDistSumaryHomeDataPlugin extends BankAcctDistSumaryDataPlugin {

    @Override
    protected boolean refreshFromHome() {
        return true;
    }
}
