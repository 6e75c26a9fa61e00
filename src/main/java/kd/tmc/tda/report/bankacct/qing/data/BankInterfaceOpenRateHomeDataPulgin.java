/*
 * Same opening-rate data as its parent, with refreshFromHome returning true.
 */
package kd.tmc.tda.report.bankacct.qing.data;

public class BankInterfaceOpenRateHomeDataPulgin extends BankInterfaceOpenRateDataPulgin {
    @Override
    protected boolean refreshFromHome(){
        return true;
    }
}
