/*
 * Same detail dataset, but refreshFromHome returns true for home-page display.
 */
package kd.tmc.tda.report.settle.qing.data;

/**
 * @description 首页大额资金流入流出明细
 */
public class BigAmountFlowDetailHomePlugin extends BigAmountFlowDetailPlugin {

    @Override
    protected boolean refreshFromHome() {
        return true;
    }
}
