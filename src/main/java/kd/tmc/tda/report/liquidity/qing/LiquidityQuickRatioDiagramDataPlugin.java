/*
 * Reuses LiquidityIndexQingDataPlugin unchanged, naming tda_liquidity_qucikratio as its form.
 */
package kd.tmc.tda.report.liquidity.qing;

public class LiquidityQuickRatioDiagramDataPlugin extends LiquidityIndexQingDataPlugin {
	
	@Override
	public String getShowFormId() {
		return "tda_liquidity_qucikratio";
	}
	
}
