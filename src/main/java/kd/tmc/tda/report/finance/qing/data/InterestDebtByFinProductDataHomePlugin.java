/*
 * Behaves as InterestDebtByFinProductDataPlugin except that refreshFromHome always returns true.
 */
package kd.tmc.tda.report.finance.qing.data;

public class InterestDebtByFinProductDataHomePlugin extends InterestDebtByFinProductDataPlugin {

    /**
     * 首页取数的特殊处理
     */
    @Override
    protected boolean refreshFromHome() {
        return true;
    }

}
