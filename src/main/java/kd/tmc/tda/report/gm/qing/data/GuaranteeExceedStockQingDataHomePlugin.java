/*
 * Same exceed-stock Qing data as its parent, with refreshFromHome returning true.
 */
package kd.tmc.tda.report.gm.qing.data;

/**
 * @project 已担保合约超股比例分析表Qing--首页
 */
public class GuaranteeExceedStockQingDataHomePlugin extends GuaranteeExceedStockQingDataPlugin {
	@Override
	protected boolean refreshFromHome() {
		return true;
	}
}
