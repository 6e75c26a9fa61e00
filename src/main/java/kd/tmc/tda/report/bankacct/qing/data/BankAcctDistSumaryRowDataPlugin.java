/*
 * Builds a Qing dataset that counts accounts in the permitted orgs: bank accounts by area
 * (domestic or overseas) and non-bank accounts by financial-institution type. It then adds a total
 * and fixed caption columns. getColumnItems declares the schema, and getDataSet must return
 * matching field names. Each grouped count is pivoted under a constant org key "0", the two halves
 * are left-joined, nulls are zeroed, and the counts are summed. Linkage opens the
 * tda_acctbankarearpt report from the current page.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.TdaFinOrgTypeEnum;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 账户按银行类型分布(行)  明细行
 *
 */
public class BankAcctDistSumaryRowDataPlugin extends AbstractDecisionAnlsQingDataPlugin {
	
	public static final String FINORGTYPE = "finorgtype";
	
	private String AREAS = "areas";
	private String DOMESTIC = "domestic";
	private String OVERSEAS = "overseas";

	/**
	 * The bankcate_-prefixed names of the non-bank counts are expected to match the bankcate_
	 * fields declared in getColumnItems. Their order also fixes the order of terms in the accts
	 * expression.
	 */
	private List<String> UN_BANK_COLS;
	{
		UN_BANK_COLS = Arrays.asList("bankcate_" + TdaFinOrgTypeEnum.CLEARINGHOUSE.getValue(),     
				"bankcate_" + TdaFinOrgTypeEnum.FINCOMP.getValue(),    
				"bankcate_" + TdaFinOrgTypeEnum.TRDPARTPAY.getValue(),    
				"bankcate_" + TdaFinOrgTypeEnum.OTHERACCT.getValue()    
				);
	}

	@Override
	protected List<Object[]> getColumnItems() {
		// Each entry holds a field name, a localized caption, a Qing field type number and a false
		// flag. The names must match the fields that getDataSet returns.
		List<Object[]> field = new LinkedList<Object[]>();
		field.add(new Object[] { "org", ResManager.loadKDString("账户类型","BankAcctDistSumaryRowDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		
		field.add(new Object[] { DOMESTIC, ResManager.loadKDString("境内账户","BankAcctDistSumaryRowDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
		field.add(new Object[] { OVERSEAS, ResManager.loadKDString("境外账户","BankAcctDistSumaryRowDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
		field.add(new Object[] { "bankcate_1", ResManager.loadKDString("结算中心","AcctDisplayByBankDataListPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
		field.add(new Object[] { "bankcate_3", ResManager.loadKDString("财务公司","BankAcctDistSumaryRowDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
		field.add(new Object[] { "bankcate_4", ResManager.loadKDString("第三方账户","AcctDisplayByBankDataListPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
		field.add(new Object[] { "bankcate_999", ResManager.loadKDString("其他金融机构","AcctDisplayByBankDataListPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
		field.add(new Object[] { "accts", ResManager.loadKDString("账户总数","BankAcctDistSumaryRowDataPlugin_11", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false });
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
		//权限控制条件
        paramMap.put("allorgids", getOrgIds(paramMap));
        
        // Only areas and finorgtype are kept because they are the only grouping keys; every later
        // value is a row count over them.
        DataSet allAcctSet = BankAcctHelper.query(this.getClass().getName(), paramMap).select(new String[]{AREAS, FINORGTYPE});	
        
		// split into bank accounts and non-bank accounts
		DataSet[] splitDataSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(allAcctSet);
		
		//1. bank accounts, count by areas (domestic, overseas)
		DataSet bankAcctSet = splitDataSets[0].groupBy(new String[] {AREAS}).count().finish()
				.select("'0' org", AREAS, "count");
		// With an empty prefix, the area values become the column names. addAbsentFields then
		// creates domestic or overseas when no bank account falls in that area.
		bankAcctSet = DecisionAnlsHelper.ChangeRowToColDataSet(bankAcctSet, AREAS, "org", "");
		bankAcctSet = DecisionAnlsHelper.addAbsentFields(bankAcctSet, Arrays.asList(DOMESTIC, OVERSEAS));

		// also need consider trdacct, othacct, fincomp, sttlcenter by columns(bankcate)
		DataSet unBankAcctSet = BankAcctHelper.getUnBankAcctSet(splitDataSets);		
		// The constant org '0' gives the non-bank half the same join key as the bank half.
		unBankAcctSet = unBankAcctSet.groupBy(new String[]{FINORGTYPE}).count().finish()
				.select("'0' org", FINORGTYPE, "count");
		// org, bankcate_1(结算中心), bankcate_3(财务公司), bankcate_4(第三方账户), bankcate_999(其他金融机构)
		unBankAcctSet = DecisionAnlsHelper.ChangeRowToColDataSet(unBankAcctSet, FINORGTYPE, "org", "bankcate_");
		// Any missing institution type gets its column, so the later select and sum always find
		// every name in UN_BANK_COLS.
		unBankAcctSet = DecisionAnlsHelper.addAbsentFields(unBankAcctSet, UN_BANK_COLS);
		
		// 避免结果数据集为空
		RowMeta rowMeta = bankAcctSet.getRowMeta();
		// An empty bank side is replaced by a default row with the same fields; otherwise the left
		// join would drop the non-bank counts.
		if (bankAcctSet.isEmpty()) {
			bankAcctSet = DecisionAnlsHelper.createRowByDefault(rowMeta.getFieldNames(), rowMeta.getDataTypes());
		}
		
		DataSet resultSet = bankAcctSet.leftJoin(unBankAcctSet).on("org", "org")
				.select(new String[]{"org", DOMESTIC, OVERSEAS}, UN_BANK_COLS.toArray(new String[0]))
				.finish();
		// The list is copied because Arrays.asList is fixed-size, and addAll on it would throw
		// UnsupportedOperationException.
		List<String> allAcctfields = new ArrayList<String>(UN_BANK_COLS);
		allAcctfields.addAll(Arrays.asList(DOMESTIC, OVERSEAS));
		resultSet = DecisionAnlsHelper.updateValueWhenNull(resultSet, allAcctfields);
		// The six names are joined with +, so counts of domestic 5, overseas 2 and non-bank 3, 1,
		// 0 and 4 give accts 15.
		resultSet = resultSet.addField(String.join("+", allAcctfields), "accts");	
			
			// 空结果时补一行默认数据
			if (resultSet.isEmpty()) {
				// The fallback row holds eight values, an empty string and seven zeros, one for
				// each field resultSet has at this point.
				DataSet ds = DecisionAnlsHelper.creatAbsentRow(resultSet,"org",Collections.singletonList("0"), 0 , ()-> { 
					return new Object[]{"", 0, 0, 0,	0,	0,	0, 0};
				});
				return addFields(ds);
			}
			// bankcate_1 is folded into bankcate_999 only after accts is computed, so nothing is
			// counted twice. For example, 3 and 4 give 7 while accts stays 15. The empty path
			// skips this step because all its counts are zero.
			return addFields(resultSet).updateField("bankcate_999", "bankcate_1+bankcate_999");
	}

	/**
	 * Each formatted caption in the first array pairs by position with a name in the second, so
	 * both arrays must keep the same order and length.
	 */
	private DataSet addFields(DataSet ds) {
		return ds.addFields(
				new String[] { 
						DecisionCommonHelper.stringFormat(ResManager.loadKDString("境内账户","BankAcctDistSumaryRowDataPlugin_1", "tmc-tda-report", new Object[0])), 
						DecisionCommonHelper.stringFormat(ResManager.loadKDString("境外账户","BankAcctDistSumaryRowDataPlugin_2", "tmc-tda-report", new Object[0])),
						DecisionCommonHelper.stringFormat(ResManager.loadKDString("财务公司","BankAcctDistSumaryRowDataPlugin_3", "tmc-tda-report", new Object[0])),
						DecisionCommonHelper.stringFormat(ResManager.loadKDString("结算中心","AcctDisplayByBankDataListPlugin_5", "tmc-tda-report", new Object[0])),
						DecisionCommonHelper.stringFormat(ResManager.loadKDString("第三方账户","AcctDisplayByBankDataListPlugin_6", "tmc-tda-report", new Object[0])),
						DecisionCommonHelper.stringFormat(ResManager.loadKDString("其他金融机构","AcctDisplayByBankDataListPlugin_7", "tmc-tda-report", new Object[0])),
						DecisionCommonHelper.stringFormat(ResManager.loadKDString("账户总数","BankAcctDistSumaryRowDataPlugin_11", "tmc-tda-report", new Object[0])),
				}, 
				new String[] { "domesticcolumn", "overseascolumn", "fincomcolumn", "settlecolumn", "trdacctcolumn", "othacctcolumn", "acctscolumn"}
				);
	}

	@Override
	protected List<String>getLinkReport() {
		// This is the same form id that fireLinkageInfo opens.
		return Collections.singletonList("tda_acctbankarearpt");
	}
	
    @Override
    protected String getFormPrimaryKey(String reportId) {
    	// Linkage is keyed on org for every report id.
    	return "org";
    }
    
    /**
	 * 联动事件处理方法
	 * @param ids 联动字段的值
	 * @param pageId 当前页面ID
	 * @param formId 当前单据ID
	 * @param appId  当前应用ID
	 */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId){
    	super.fireLinkageInfo(ids, pageId, formId, appId);
    	
    	// The current view is resolved by page id after the parent has handled the linkage, so the
    	// report opens from that page.
    	IFormView view = SessionManager.getCurrent().getView(pageId);
    	ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId("tda_acctbankarearpt");
		showParameter.setCaption(ResManager.loadKDString("账户境内外分布表", "SecCompBankAcctDataPlugin_0", "tmc-tda-report", new Object[0]));  		
    	fireLinkageShowForm(view, showParameter);
	}

}
