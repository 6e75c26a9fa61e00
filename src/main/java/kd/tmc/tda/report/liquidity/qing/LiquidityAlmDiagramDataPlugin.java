/*
 * Reuses the shared liquidity index data logic and overrides only the form id it reports,
 * tda_liquidity_alm.
 */
package kd.tmc.tda.report.liquidity.qing;

/**
 * 资产负债率预警图界面扩展插件，主要用于提供聚合数据和明细数据的取数逻辑
 */
public class LiquidityAlmDiagramDataPlugin extends LiquidityIndexQingDataPlugin {
    @Override
    public String getShowFormId() {
        return "tda_liquidity_alm";
    }
}
