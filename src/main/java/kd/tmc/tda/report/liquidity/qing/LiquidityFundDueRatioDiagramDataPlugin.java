/*
 * Reuses the shared liquidity index data logic and overrides only the form id it reports, which is
 * tda_liquidity_fdtr.
 */
package kd.tmc.tda.report.liquidity.qing;

/**
 * 货币资金对3个月内到期债务覆盖倍数预警图 界面扩展插件，主要用于提供聚合数据和明细数据的取数逻辑
 */
public class LiquidityFundDueRatioDiagramDataPlugin extends LiquidityIndexQingDataPlugin {
    @Override
    public String getShowFormId() {
        return "tda_liquidity_fdtr";
    }
}
