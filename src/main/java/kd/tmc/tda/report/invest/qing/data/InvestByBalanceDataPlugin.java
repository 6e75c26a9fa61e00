/*
 * Produces a one-row Qing data set with the total investment balance of the selected orgs. Offset
 * rows add zero to the total. Linkage opens tda_investbybalancerpt with its own caption.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 投资理财余额分析
 */
public class InvestByBalanceDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

	private static final String AMOUNT = "amount";
	
	/**
	 * This value serves as the column key, the sum alias and the linkage primary key, so all three
	 * change together.
	 */
	private static final String BALANCE = "banalce";
	
	private static final String ISOFFSET = "isoffset";
	
	@Override
	protected List<Object[]> getColumnItems(){
		List<Object[]> fields = new LinkedList<>();
		fields.add(new Object[] {BALANCE, ResManager.loadKDString("余额", "InvestByBalanceDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
		return fields;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		List allorgids = getOrgIds(paramMap);
        // The org id list is written back into the caller's paramMap under allorgids.
        paramMap.put("allorgids", allorgids);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long)paramMap.get("basecurrency");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // Only amount and isoffset are kept, since the result is a single total.
        DataSet investBalanceDataSet = InvestDataHelper.getInvestBalanceDataSet(createAlgoKey(""), allorgids, queryDate, baseCurrency, orgViewId).select(new String[] {"amount","isoffset"});
        // Offset rows are zeroed rather than removed. Example: rows of 500 (isoffset '0') and 200
        // (isoffset '1') total 500.
        investBalanceDataSet = investBalanceDataSet.updateField("amount","case when isoffset = '1' then 0.00 else amount end");
        // groupBy with no fields folds all rows into one, and the amount sum becomes the BALANCE
        // column.
        investBalanceDataSet = investBalanceDataSet.groupBy().sum(AMOUNT,BALANCE).finish();
        return investBalanceDataSet;
	}

	@Override
	protected Set<String> getAmountFields() {
		return Collections.singleton(BALANCE);
	}

	@Override
	protected List<String> getLinkReport() {
		List<String> objects = Collections.singletonList("tda_investbybalancerpt");
		return objects;
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		 // The linkage key is the balance column itself, since there is no dimension field.
		 return BALANCE;
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		// 展现界面数据
		super.fireLinkageInfo(ids, pageId, formId, appId);
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId("tda_investbybalancerpt");
		showParameter.setCaption(ResManager.loadKDString("投资理财余额表", "InvestByBalanceDataPlugin_1", "tmc-tda-report", new Object[0]));
		fireLinkageShowForm(view, showParameter);
	}

}
