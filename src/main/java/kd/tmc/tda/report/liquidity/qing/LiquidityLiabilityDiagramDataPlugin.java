/*
 * Reuses LiquidityIndexQingDataPlugin unchanged, naming tda_liquidity_liability as its form.
 */
package kd.tmc.tda.report.liquidity.qing;

public class LiquidityLiabilityDiagramDataPlugin extends LiquidityIndexQingDataPlugin {
	
	@Override
	public String getShowFormId() {
		return "tda_liquidity_liability";
	}
	
}
