/*
 * A home-page variant that reuses the row summary but undoes the parent's fold of
 * settlement-center counts into bankcate_999.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import java.util.Map;

import kd.bos.algo.DataSet;

/**
 * 账户按银行类型分布(行) 首页展示帐套
 *
 */
public class BankAcctDistSumaryRowHomeDataPlugin extends BankAcctDistSumaryRowDataPlugin {

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		DataSet parentDs = super.getDataSet(paramMap);
		// A parent bankcate_999 of 7 with bankcate_1 of 3 gives 4 again.
		return  parentDs.updateField("bankcate_999", "bankcate_999-bankcate_1");
	}
	
	@Override
	protected boolean refreshFromHome() {
		return true;
	}

}
