/*
 * Lists bank account open, close and change events as one dataset, each row carrying its event
 * date in opDate and an acctcount of 1. Events are drawn from the current account set and kept
 * only from the start of the selected date range. Organization and bank-interface columns are
 * added before updateFields finishes the rows.
 */
package kd.tmc.tda.report.bankacct.data;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.BankAcctDateRangeEnum;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 银行账户变动明细数据插件
 *
 */
public class AcctChangeDetailDataListPlugin extends AcctDetailDataListPlugin {
	private static final String ACCTCOUNT = "acctcount";
	private static final String CHANGEDATE = "changedate";
	private static final String CHANGETYPE = "changetype";
	private static final String OP_DATE = "opDate";
	
	@Override
	protected List<Object[]> getColumnItems() {
		// Appends two columns to the parent's list; the changetype combo values open, close and
		// change match the literals written into CHANGETYPE below.
		List<Object[]> columnItems = super.getColumnItems();
		columnItems.add(new Object[] {CHANGEDATE, ResManager.loadKDString("变更日期", "AcctDetailDataListPlugin_30", "tmc-tda-report"), "date", false});
		columnItems.add(new Object[] {CHANGETYPE, ResManager.loadKDString("变动类型", "AcctDetailDataListPlugin_31", "tmc-tda-report"), "combofield", false,
				getValueMapItemList(
						"open", ResManager.loadKDString("开户", "AcctDetailDataListPlugin_32", "tmc-tda-report"), 
						"close", ResManager.loadKDString("销户", "AcctDetailDataListPlugin_33", "tmc-tda-report"),
						"change", ResManager.loadKDString("变更", "AcctDetailDataListPlugin_34", "tmc-tda-report"))});
		return columnItems;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {

		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		// The filters below bind querydate and minDate from this map, and the range filter later
		// looks up the chosen dateRange key in it.
		Map<String,Object> dateRangeMap = BankAcctHelper.getDateRangeMap(queryDate);
		//当期账户集合（考虑财务组织的银行账户设置类型）
		DataSet bankAcctSet = BankAcctHelper.queryUncloseacct(this.getClass().getName(), paramMap);
		DataSet[] configDataSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(bankAcctSet);
		// Accounts are split by finance-organization setting type; the first part is merged with
		// the accounts from getUnBankAcctSet to form the current set.
		bankAcctSet = configDataSets[0].union(BankAcctHelper.getUnBankAcctSet(configDataSets));
		//当期开户的银行账户
		DataSet openAcctSet = bankAcctSet.copy().filter("opendate != NULL AND opendate < querydate AND opendate >= minDate", dateRangeMap);
		//开户集合
		DataSet acctOpenSet = openAcctSet.addNullField(CHANGEDATE)
				.addFields(new String[] {"'open'", "opendate", "1"}, new String[] {CHANGETYPE, OP_DATE, ACCTCOUNT});

		//销户集合
		DataSet acctCloseSet = bankAcctSet.copy().filter("closedate != NULL AND closedate < querydate AND closedate >= minDate", dateRangeMap)
				.addNullField(CHANGEDATE)
				.addFields(new String[] {"'close'", "closedate", "1"}, new String[] {CHANGETYPE, OP_DATE, ACCTCOUNT});

		// The left join followed by "id is not null" drops change records whose account is not in
		// the current set, and auditdate becomes both changedate and opDate.
		DataSet acctChangeSet = BankAcctHelper.getAcctChangeSet(paramMap);
		//变更集合
		acctChangeSet = acctChangeSet
				.leftJoin(bankAcctSet)
				.on("accountid", "id")
				.select(new String[] {"auditdate as changedate"}, bankAcctSet.getRowMeta().getFieldNames())
				.finish()
				.filter("id is not null")
				.addFields(new String[] {"'change'", CHANGEDATE, "1"}, new String[] {CHANGETYPE, OP_DATE, ACCTCOUNT});
		//开户、变更、销户集合
		DataSet union = acctOpenSet.union(new DataSet[] {acctChangeSet.select(acctOpenSet.getRowMeta().getFieldNames()), acctCloseSet});
		String dateRange = (String) paramMap.get("dateRange");
		// A missing or empty dateRange falls back to the current month.
		if(EmptyUtil.isEmpty(dateRange)){
			dateRange = BankAcctDateRangeEnum.CURRENT_MONTH.getValue();
		}

		// Event dates are compared as yyyyMMdd digits, so the range start is formatted the same
		// way in the filter.
		union = union.addField("TO_CHAR(opDate,'yyyyMMdd')", "dateSub");
		DataSet[] dataSets = union.splitByFilter(new String[] {"dateSub >= " + DateUtils.formatString((Date)dateRangeMap.get(dateRange),"yyyyMMdd")}, false);
		// Only the first split goes forward. A bankinterface of 'bi_true' becomes 'true', and any
		// other value, null included, becomes 'false'.
		union = dataSets[0].addFields(new String[] {"org", "org_name", "case when bankinterface = 'bi_true' then 'true' else 'false' end"}
		,new String[]{"company","orgname","isbankinterface"});
		//更新字段
		DataSet resultSet = updateFields(union, paramMap);
		return resultSet;
	}
}
