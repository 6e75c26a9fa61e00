/*
 * Inherits all of the liquidity index data logic and only answers true to refreshFromHome.
 */
package kd.tmc.tda.report.liquidity.qing;

/**
 * 流动性指标 - 明细数据桌面插件
 */
public class LiquidityIndexQingDataHomePlugin extends LiquidityIndexQingDataPlugin {
    @Override
    protected boolean refreshFromHome() {
        return true;
    }
}
