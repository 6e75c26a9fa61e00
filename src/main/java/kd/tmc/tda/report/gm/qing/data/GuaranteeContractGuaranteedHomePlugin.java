/*
 * Reuses the guaranteed-balance data unchanged and only returns true from refreshFromHome for the
 * home page.
 */
package kd.tmc.tda.report.gm.qing.data;

/**
 * @Description 首页
 * 
 *              已担保余额表
 */
public class GuaranteeContractGuaranteedHomePlugin extends GuaranteeContractGuaranteedPlugin {
	@Override
	protected boolean refreshFromHome() {
		return true;
	}
}
