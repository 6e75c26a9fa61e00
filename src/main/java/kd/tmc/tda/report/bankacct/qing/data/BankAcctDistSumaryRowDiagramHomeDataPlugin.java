/*
 * Extends the row summary for a home-page chart. It declares the parent's columns plus sumaccts
 * and otheraccts, and derives those two from the parent's finished dataset. The parent has already
 * folded bankcate_1 into bankcate_999, so otheraccts carries settlement-center accounts together
 * with other institutions. refreshFromHome returns true.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

/**
 * 账户按银行类型分布(行) 首页展示帐套
 *
 */
public class BankAcctDistSumaryRowDiagramHomeDataPlugin extends BankAcctDistSumaryRowDataPlugin {

	/**
	 * The schema repeats the parent's fields and adds two integer totals. Every name here must be
	 * produced by getDataSet, or the Qing schema and the data disagree.
	 */
	@Override
	protected List<Object[]> getColumnItems() {
		List<Object[]> field = new LinkedList<Object[]>();
		field.add(new Object[] { "org", ResManager.loadKDString("账户类型","BankAcctDistSumaryRowDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		
		field.add(new Object[] { "domestic", ResManager.loadKDString("境内账户","BankAcctDistSumaryRowDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
		field.add(new Object[] { "overseas", ResManager.loadKDString("境外账户","BankAcctDistSumaryRowDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
		field.add(new Object[] { "bankcate_1", ResManager.loadKDString("结算中心","AcctDisplayByBankDataListPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
		field.add(new Object[] { "bankcate_3", ResManager.loadKDString("财务公司","BankAcctDistSumaryRowDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
		field.add(new Object[] { "bankcate_4", ResManager.loadKDString("第三方账户","AcctDisplayByBankDataListPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
		field.add(new Object[] { "bankcate_999", ResManager.loadKDString("其他金融机构","AcctDisplayByBankDataListPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
		
		field.add(new Object[] { "accts", ResManager.loadKDString("账户总数","BankAcctDistSumaryRowDataPlugin_11", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
		
		// sumaccts and otheraccts are not in the parent's data; they are filled by the addFields
		// call in getDataSet.
		field.add(new Object[] { "sumaccts", ResManager.loadKDString("银行账户","BankAcctDistSumaryRowDataPlugin_12", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
		field.add(new Object[] { "otheraccts", ResManager.loadKDString("其他账户","BankAcctDistSumaryRowDataPlugin_13", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
		
		field.add(new Object[] { "domesticcolumn", ResManager.loadKDString("境内银行账户列","BankAcctDistSumaryRowDataPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "overseascolumn", ResManager.loadKDString("境外银行账户列","BankAcctDistSumaryRowDataPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "fincomcolumn", ResManager.loadKDString("财务公司列","BankAcctDistSumaryRowDataPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "settlecolumn", ResManager.loadKDString("结算中心列","BankAcctDistSumaryRowDataPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "trdacctcolumn", ResManager.loadKDString("第三方账户列","BankAcctDistSumaryRowDataPlugin_8", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "othacctcolumn", ResManager.loadKDString("其他金融机构列","BankAcctDistSumaryRowDataPlugin_9", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "acctscolumn", ResManager.loadKDString("账户总数列","BankAcctDistSumaryRowDataPlugin_10", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		return field;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		// The parent result carries domestic, overseas and the bankcate_ fields on both its empty
		// and non-empty paths, so the expressions below always resolve.
		DataSet parentDs = super.getDataSet(paramMap);
		// For example, domestic 5, overseas 2 and a parent bankcate_999 of 7 (4 other plus 3
		// settlement) give sumaccts 7 and otheraccts 7.
		return  parentDs.addFields(new String[] { "domestic + overseas", 
				"bankcate_999"}, 
				new String[] { "sumaccts", "otheraccts"});
	}
	
	@Override
	protected boolean refreshFromHome() {
		// Overrides the base hook to return true, as the sibling home plugin does.
		return true;
	}

}
