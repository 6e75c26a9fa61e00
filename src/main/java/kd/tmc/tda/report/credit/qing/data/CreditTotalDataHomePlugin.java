/*
 * Behaves like its parent plugin, except that refreshFromHome always returns true.
 */
package kd.tmc.tda.report.credit.qing.data;

public class CreditTotalDataHomePlugin extends CreditTotalDataPlugin {
	@Override
	protected boolean refreshFromHome() {
		return true;
	}
}
