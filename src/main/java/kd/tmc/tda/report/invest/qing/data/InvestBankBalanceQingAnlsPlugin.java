/*
 * Builds a Qing data set of investment balance for each financial institution. Rows are split by
 * finorgtype. Banks (type '0') keep their top 10 category names as separate rows, and the
 * remaining banks merge into one localized "other banks" row. Type '3' becomes one row named after
 * FinOrgTypeEnum.FINCOMP, type '1' one row named after CLEARINGHOUSE, and all other types one
 * "other financial institutions" row. The rows carry bankname and amount, amount is the amount
 * column, and linkage opens tda_investbankbalancerpt keyed by bankname.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 金融机构投资理财余额分布表数据集插件
 *
 */
public class InvestBankBalanceQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

	private static final String BANKNAME = "bankname";
	private static final String AMOUNT = "amount"; 
	/**
	 * This is the number of banks kept as separate rows before the rest are merged.
	 */
	private static final int TOP = 10;

	@Override
	protected List<Object[]> getColumnItems() {
		List<Object[]> field = new LinkedList<>();
		field.add(new Object[] { BANKNAME, ResManager.loadKDString("机构名称", "InvestBankAmountQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { AMOUNT, ResManager.loadKDString("金额", "InvestBankAmountQingAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "qingsort", ResManager.loadKDString("排序", "InvestBankAmountQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
		return field;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		List<Long> orgIds = getOrgIds(paramMap);
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long baseCurrency = (Long) paramMap.get("basecurrency");
		String className = this.getClass().getName();
		DataSet ds = InvestDataHelper.getInvestBalanceDataSet(className, orgIds, queryDate, baseCurrency, orgViewId);
		// bankcatename is renamed to bankname, so banks are grouped and shown by bank category
		// name.
		String selectStr = "finorgtype,bankcatename bankname,bankcateid bankcate,amount";
		ds = ds.select(selectStr);
		// Three filters plus true give four sets. Index 3 holds rows that match none of '0', '3'
		// or '1'.
		DataSet[] splitDataSets = ds.splitByFilter(new String[] { "finorgtype = '0'", "finorgtype = '3'", 
				"finorgtype = '1'" }, true);
		// 提取前10
		DataSet bankDataSte = splitDataSets[0];
		// getValue0 holds the top banks and getValue1 the rest. getValue1 may be null, as the
		// check below shows.
		Pair<DataSet, DataSet> splitDomesticDataSet = DecisionAnlsHelper.splitTopBank(bankDataSte, AMOUNT, TOP);
		// The top set is regrouped by name so each bank gives one row, then ordered by amount from
		// highest to lowest.
		DataSet topDomesticBankAcctSet = splitDomesticDataSet.getValue0().groupBy(new String[] {"bankname"}).sum(AMOUNT).finish().orderBy(new String[] {"amount desc"});
		DataSet domesticUnionSet;
		if (splitDomesticDataSet.getValue1() != null) {
			// The localized caption carries its own single quotes so that updateField reads it as
			// a string constant and not as a field.
			DataSet otherDomesticBankAcctSet = splitDomesticDataSet.getValue1().updateField("bankname", ResManager.loadKDString("'其他银行'", "InvestBankAmountQingAnlsPlugin_0", "tmc-tda-report", new Object[0])).groupBy(new String[] {"bankname"})
					.sum(AMOUNT).finish();
			// The other-banks row is appended only when there is a remainder, which avoids a union
			// with null.
			domesticUnionSet = topDomesticBankAcctSet.union(otherDomesticBankAcctSet);
		} else {
			domesticUnionSet = topDomesticBankAcctSet;
		}
		// 非银机构余额
		DataSet financeDataSet = splitDataSets[1].updateField("bankname", "'" + FinOrgTypeEnum.FINCOMP.getName() + "'").groupBy(new String[] {"bankname"}).sum("amount").finish();
		
		DataSet clearingHouseSet = splitDataSets[2].updateField("bankname", "'" + FinOrgTypeEnum.CLEARINGHOUSE.getName() + "'").groupBy(new String[] {"bankname"}).sum("amount").finish();
		
		DataSet otherFinorgDataSet = splitDataSets[3].updateField("bankname", ResManager.loadKDString("'其他金融机构'", "InvestBankAmountQingAnlsPlugin_1", "tmc-tda-report", new Object[0])).groupBy(new String[] {"bankname"}).sum("amount").finish(); 
				
		// Rows come in this order: top banks, other banks if any, then the three non-bank rows.
		return domesticUnionSet.union(new DataSet[]{financeDataSet, clearingHouseSet, otherFinorgDataSet}); 
	}

	@Override
	protected Set<String> getAmountFields() {
		return Collections.singleton(AMOUNT);
	}

	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList("tda_investbankbalancerpt");
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		return BANKNAME;
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		super.fireLinkageInfo(ids, pageId, formId, appId);
		// 联动其他报表，根据页面ID获取当前视图
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter param = new ReportShowParameter();
		// The form id matches the one returned by getLinkReport.
		param.setFormId("tda_investbankbalancerpt");
		fireLinkageShowForm(view, param);
	}

}
