/*
 * Balance and available funds analysis as used on the home page, identical to the parent except
 * that `refreshFromHome` returns true.
 */
package kd.tmc.tda.report.cash.qing.data;

/**
 * 资金余额和可用资金（主页）
 * */
public class CashBalanceAvailableHomeQingAnlsPlugin extends CashBalanceAvailableQingAnlsPlugin {
    @Override
    protected boolean refreshFromHome() {
        return true;
    }
}
