/*
 * Reuses LiquidityIndexQingDataPlugin unchanged, naming tda_liquidity_icr as its form.
 */
package kd.tmc.tda.report.liquidity.qing;

public class LiquidityIntConvertRatioDiagramDataPlugin extends LiquidityIndexQingDataPlugin {
	
	@Override
	public String getShowFormId() {
		return "tda_liquidity_icr";
	}
	
}
