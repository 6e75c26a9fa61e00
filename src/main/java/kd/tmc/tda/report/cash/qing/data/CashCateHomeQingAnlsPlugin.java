/*
 * Reuses the cash category analysis unchanged, only reporting refresh-from-home as true.
 */
package kd.tmc.tda.report.cash.qing.data;

/**
 * @Description：分析看板-资金头寸是否稳健合理(主页维护)
 */
public class CashCateHomeQingAnlsPlugin extends CashCateQingAnlsPlugin{

    @Override
    protected boolean refreshFromHome() {
        return true;
    }
}
