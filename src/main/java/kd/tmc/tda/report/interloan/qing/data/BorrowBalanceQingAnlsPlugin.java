/*
 * Supplies the borrowing balance and weighted average rate analysis by passing all inputs to
 * InterLoanBalanceHelper through paramMap. getDataSet adds the org ids, a fixed debit flag and
 * comloanrange before calling the helper. Drill-through always opens tda_borrowbalancerpt with the
 * same range.
 */
package kd.tmc.tda.report.interloan.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.interloan.helper.InterLoanBalanceHelper;
import kd.tmc.tda.report.interloan.helper.InterLoanParamHelper;

/**
 * 企业借款余额查询
 *
 */
public class BorrowBalanceQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {
	
    private static final String REPAY_AMOUNT = "repayamount";
    /**
     * This column is filled by the helper's dataset; this class only declares it.
     */
    private static final String AVG_RATE = "avgrate";

	@Override
	protected List<Object[]> getColumnItems() {
		List<Object[]> fields = new LinkedList<>();
		fields.add(new Object[]{REPAY_AMOUNT, ResManager.loadKDString("企业借款余额", "BorrowBalanceQingAnlsPlugin_1", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
		fields.add(new Object[]{AVG_RATE, ResManager.loadKDString("借款加权平均利率", "BorrowBalanceQingAnlsPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
		return fields;
	}
	
	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		List<Long> orgIds = getOrgIds(paramMap);
		// The helper receives only paramMap, so the org list, the side and the range reach it
		// through these keys. isDebit is fixed to true, so only the borrower side is read.
		paramMap.put("orgIdsKey", orgIds);
		paramMap.put("isDebit", true);
		String comloanRange = InterLoanParamHelper.getQingCustsupptype(getPageCache(), paramMap);
        paramMap.put("comloanrange", comloanRange);
		return InterLoanBalanceHelper.getAnlsDataSet(paramMap);
	}

	@Override
	protected Set<String> getAmountFields() {
		return Collections.singleton(REPAY_AMOUNT);
	}

	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList("tda_borrowbalancerpt");
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		// With no dimension column, the balance column itself serves as the linkage key.
		return REPAY_AMOUNT;
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		// 设置穿透联查表单信息
		super.fireLinkageInfo(ids, pageId, formId, appId);
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter param = new ReportShowParameter();
		// Reads the range with no parameter map, unlike getDataSet.
		String comloanRange = InterLoanParamHelper.getQingCustsupptype(getPageCache(), null);
		param.getCustomParams().put("comloanrange", comloanRange);
		param.setFormId("tda_borrowbalancerpt");
		fireLinkageShowForm(view, param);
	}

	@Override
	public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache,
			Map<String, Object> paramMap) {
		String comloanRange = (String)paramMap.get("comloanrange");
		param.getCustomParams().put("comloanrange", comloanRange);
		param.setFormId("tda_borrowbalancerpt");
	}
}
