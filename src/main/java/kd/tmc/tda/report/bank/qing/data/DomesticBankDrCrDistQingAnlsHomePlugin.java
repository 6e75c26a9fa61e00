/*
 * Makes the domestic deposit and loan chart refresh from the home page.
 */
package kd.tmc.tda.report.bank.qing.data;

/**
 * 首页快照插件。
 *
 */
public class DomesticBankDrCrDistQingAnlsHomePlugin extends DomesticBankDrCrDistQingAnlsPlugin {
    @Override
    protected boolean refreshFromHome() {
        return true;
    }
}
