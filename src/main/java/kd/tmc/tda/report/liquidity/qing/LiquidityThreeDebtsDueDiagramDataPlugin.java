/*
 * Reuses LiquidityIndexQingDataPlugin unchanged, naming tda_liquidity_dtma as its form.
 */
package kd.tmc.tda.report.liquidity.qing;

public class LiquidityThreeDebtsDueDiagramDataPlugin extends LiquidityIndexQingDataPlugin {
	
	@Override
	public String getShowFormId() {
		return "tda_liquidity_dtma";
	}
	
}
