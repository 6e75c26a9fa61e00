/*
 * Reuses the shared liquidity index data logic and overrides only the form id it reports,
 * tda_liquidity_dtmr.
 */
package kd.tmc.tda.report.liquidity.qing;

/**
 * 3个月内到期债务占比表插件
 */
public class LiquidityDueThreeMonthRatioDiagramDataPlugin extends LiquidityIndexQingDataPlugin {
    @Override
    public String getShowFormId() {
        return "tda_liquidity_dtmr";
    }
}
