/*
 * Totals inter-company loan balances by business type for a Qing analysis. getDataSet queries loan
 * rows for the side chosen by lendType and keeps the lend-type, business and offset columns.
 * beforeDataSet can reshape those rows; they are then summed per businessField value, that value
 * is copied into businessType, and both offsets are added into the amount before afterDataSet
 * runs. Defaults return null or pass data through, so subclasses supply lendType, businessField
 * and getFormId. The same lendType and comloanrange are sent to the drill-through form.
 */
package kd.tmc.tda.report.interloan.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.helper.InterCompanyLoansDataHelper;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.interloan.helper.InterLoanParamHelper;

public  class AbstractInterLoanDataPlugin extends AbstractDecisionAnlsQingDataPlugin {
    
	protected static final String REPAY_AMOUNT = "repayamount";
	/**
	 * lendType value for the borrower side; only this value makes the query read debit data.
	 */
	protected static final String DEBT = "org";
    protected static final String CREDITOR = "creditor";
    protected static final String BUSINESS_TYPE = "businessType";
    protected static final String BUSINESS_TYPE_NAME = "businessTypeName";
    /**
     * Custom-parameter key under which lendType() is passed to the drill-through form.
     */
    protected static final String LEND_TYPE = "lendType";
	
    /**
     * The result is used both as a column name in the select and as the side flag. "org" gives
     * debit data, and any other value gives creditor data.
     */
    protected String lendType() {
    	return null;
    }
    
    /**
     * Grouping column whose value becomes businessType; the select and groupBy need it to be
     * non-null.
     */
    protected String businessField() {
    	return null;
    }
    
    /**
     * Runs on the five selected detail columns before grouping.
     */
    protected DataSet beforeDataSet(DataSet dataSet) {
    	return dataSet;
    }
    
    /**
     * Runs on grouped totals after the offsets have been merged into the amount.
     */
    protected DataSet afterDataSet(DataSet dataSet) {
    	return dataSet;
    }
    
    protected String getFormId() {
		return null;
    }
    
    /**
     * Called last in both fireLinkageInfo and updateShowParam, so it can overwrite the form id,
     * lendType or range.
     */
    protected void setLinkShowParameter(ReportShowParameter showParameter) {}
    
	@Override
	protected List<Object[]> getColumnItems() {
		List<Object[]> fields = new LinkedList<>();
		fields.add(new Object[]{BUSINESS_TYPE, ResManager.loadKDString("业务类型", "AbstractInterLoanDataPlugain_0", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
		fields.add(new Object[]{REPAY_AMOUNT, ResManager.loadKDString("还款余额", "AbstractInterLoanDataPlugain_1", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
		fields.add(new Object[]{BUSINESS_TYPE_NAME, ResManager.loadKDString("业务类型名称", "AbstractInterLoanDataPlugain_2", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
		return fields;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		List<Long> allorgids = getOrgIds(paramMap);
        // The query call below reads the list back from this key.
        paramMap.put("allorgids", allorgids);
        Long baseCurrency = (Long)paramMap.get("basecurrency");
		Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
		Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
		DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
		boolean isDebit = DEBT.equals(lendType());
		
		// 查询被查看单位相关企业借款余额
		String comloanRange = InterLoanParamHelper.getQingCustsupptype(getPageCache(), paramMap);
		// isDebit selects the borrower side only when lendType() equals DEBT.
		DataSet interCompanyLoanData = InterCompanyLoansDataHelper.getInterCompanyLoanData(createAlgoKey(""), (List<Long>) paramMap.get("allorgids"), 
					DecisionAnlsHelper.getQueryDate(paramMap), baseCurrency, orgViewId, orgId, orgDateSet, isDebit, comloanRange);
		
		// Every other column is dropped here, so beforeDataSet and the grouping see only these
		// five.
		interCompanyLoanData = interCompanyLoanData.select(new String[]{lendType(), businessField(), REPAY_AMOUNT, MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME});
		interCompanyLoanData = beforeDataSet(interCompanyLoanData);
		// Example: two rows of one type with amounts 100 and 50, row offsets -20 and 0, and column
		// offsets 0 and -10 sum to 150, -20 and -10. The merge then gives 150 - 20 - 10 = 120.
		DataSet result = interCompanyLoanData.groupBy(new String[]{businessField()})
						.sum(REPAY_AMOUNT).sum(MergeOffsetHandler.ROW_OFFSETFILENAME).sum(MergeOffsetHandler.COL_OFFSETFILENAME).finish()
						.addField(businessField(), BUSINESS_TYPE);
		// 合并对冲行次
		result = result.updateField(REPAY_AMOUNT, String.join("+", REPAY_AMOUNT, MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME));
		result = afterDataSet(result);
		return result;
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		// Linkage rows are keyed by business type.
		return BUSINESS_TYPE;
	}

	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList(getFormId());
	}
	
	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		// 设置穿透联查表单信息
		super.fireLinkageInfo(ids, pageId, formId, appId);
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter showParameter = new ReportShowParameter();
		// getFormId names both the target form here and the single linked report.
		showParameter.setFormId(getFormId());
		showParameter.getCustomParams().put(LEND_TYPE, lendType());
		String comloanRange = InterLoanParamHelper.getQingCustsupptype(getPageCache(), null);
		showParameter.getCustomParams().put("comloanrange", comloanRange);
		setLinkShowParameter(showParameter);
		fireLinkageShowForm(view, showParameter);
	}

	@Override
	public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache,
			Map<String, Object> paramMap) {
		param.setFormId(getFormId());
		param.getCustomParams().put(LEND_TYPE, lendType());
		String comloanRange = (String)paramMap.get("comloanrange");
		param.getCustomParams().put("comloanrange", comloanRange);
		setLinkShowParameter(param);
	}

	@Override
	protected Set<String> getAmountFields() {
		return Collections.singleton(REPAY_AMOUNT);
	}
    
}
