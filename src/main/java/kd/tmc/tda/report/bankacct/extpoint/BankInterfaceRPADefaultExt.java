/*
 * Builds the dataset of bank accounts covered by bank-interface RPA. It reads the account
 * references in bcr_bankudset entries, keeps only the given acctIds, and returns one row per
 * account with a flag column.
 */
package kd.tmc.tda.report.bankacct.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.tda.extpoint.bankacct.IBankAcctByBankInterfaceRPA;

/**
 * @Description 银行账户分布报表获取账户-银企互联RPA DataSet；服务端插件实现
 */
public class BankInterfaceRPADefaultExt implements IBankAcctByBankInterfaceRPA {

	@Override
	public DataSet queryRPADataSet(Map<String, Object> param){
		List<Long> acctIds = (List<Long>) param.get("acctIds");
		DataSet rpaDataSet = QueryServiceHelper.queryDataSet("BankAcctByBankInterfaceSum",
				"bcr_bankudset", "entry.acctbank acct_id",
				new QFilter[]{ new QFilter("entry.acctbank", "in", acctIds) },
				null);
		// Grouping by acct_id with no aggregates merges repeated entries, so each account appears
		// once. The constant expression then sets rpa_count to 1 on every row.
		DataSet rpaCountSet = rpaDataSet.groupBy(new String[]{"acct_id"}).finish()
				.addField("1", "rpa_count");
		return rpaCountSet;
	}
}
