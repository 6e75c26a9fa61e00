/*
 * Splits inter-company loan balances into domestic and overseas totals for a Qing analysis.
 * getDataSet drops equity-method rows and maps region 1 to regionnum 1 and every other region to
 * 99. It merges row and column offsets into the amount, sums per regionnum, adds rows for a
 * missing 1 or 99, and labels each row with the domestic or overseas name. isDebit, true here,
 * picks the borrower side for the query and also sets the lendType and caption sent to the
 * drill-through report.
 */
package kd.tmc.tda.report.interloan.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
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
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.helper.InterCompanyLoansDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.interloan.helper.InterLoanParamHelper;

public class BorrowInOutsideQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

	private static final String AMOUNT = "repayamount";
	/**
	 * Numeric region code: 1 for domestic, 99 for everything else.
	 */
	private static final String REGION_NUM = "regionnum";
	private static final String REGION = "region";
	/**
	 * Custom-parameter key; it carries DEBT or CREDITOR depending on isDebit().
	 */
	protected static final String LEND_TYPE = "lendType";
	protected static final String DEBT = "org";
    protected static final String CREDITOR = "creditor";

	@Override
	protected List<Object[]> getColumnItems() {
		List<Object[]> field = new LinkedList<>();
		
		field.add(new Object[]{REGION_NUM, ResManager.loadKDString("境内外编码", "BorrowInOutSideQingAnlsPlugin_0", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
		field.add(new Object[]{REGION, ResManager.loadKDString("境内外", "BorrowInOutSideQingAnlsPlugin_1", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
		field.add(new Object[]{AMOUNT, ResManager.loadKDString("金额", "BorrowInOutSideQingAnlsPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
		
		return field;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		List<Long> orgIds = getOrgIds(paramMap);
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
		long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
		Long baseCurrency = (Long)paramMap.get("basecurrency");
		DataSet orgDs = TmcOrgDataHelper.getOrgDateSet(orgViewId);
		
		// 查询被查看单位相关企业借款余额
		String comloanRange = InterLoanParamHelper.getQingCustsupptype(getPageCache(), paramMap);
		// Example: region 1 with amount 100 and row offset -10 gives regionnum 1 with 90. Regions
		// 2 (50) and 3 (30) both map to 99 and sum to 80. The select keeps only repayamount,
		// rowoffset, coloffset and regionnum, so the original region column is gone.
		DataSet ds = InterCompanyLoansDataHelper.getInterCompanyLoanData(createAlgoKey(""), orgIds, queryDate, baseCurrency, 
										orgViewId, orgId, orgDs, isDebit(), comloanRange);
		// 去除权益法类型的行次,境内为1,其余归为99
		ds = ds.filter("isequity=false")
			   .select("repayamount,rowoffset,coloffset,case when region=1 then region else 99 end as regionnum");
		
		// 合并对冲行次
		ds = ds.updateField(AMOUNT, AMOUNT + " + rowoffset + coloffset");
		
		// 分组汇总
		ds = ds.groupBy(new String[] { REGION_NUM }).sum(AMOUNT).finish();
		
		// 补足缺失的类型
		ds = DecisionAnlsHelper.creatAbsentRow(ds, REGION_NUM, Arrays.asList("1", "99"), 0, () -> { return new Object[] { "0", 0.0 }; });
		
		// 增加显示境内外的字段
		String regionStr = String.format("case when regionnum=1 then '%1$s' else '%2$s' end", AcctDisplayByBankTypeEnum.DOMESTIC.getName(), AcctDisplayByBankTypeEnum.OVERSEAS.getName());
		// Rows with regionnum 1 get the domestic name, and any other code, including 99, gets the
		// overseas name in the new region column.
		return ds.addField(regionStr, REGION);
	}
	/**
	 * Returns the borrower side; overriding it switches the query, the lendType parameter and the
	 * caption together.
	 */
	protected boolean isDebit() {
		return true; 
	}
	@Override
	protected Set<String> getAmountFields() {
		return Collections.singleton(AMOUNT);
	}
	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		// 设置穿透联查表单信息
		super.fireLinkageInfo(ids, pageId, formId, appId);
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter parameter = new ReportShowParameter();
		// The target is the formId passed in, not the fixed id returned by getLinkReport.
		parameter.setFormId(formId);
		parameter.getCustomParams().put(LEND_TYPE, isDebit() ? DEBT : CREDITOR);
		String comloanRange = InterLoanParamHelper.getQingCustsupptype(getPageCache(), null);
		parameter.getCustomParams().put("comloanrange", comloanRange);
		parameter.setCaption(isDebit() ? 
				ResManager.loadKDString("企业借贷境内外分布表-借款人" , "BorrowInOutSideQingAnlsPlugin_3", "tmc-tda-report") : 
				ResManager.loadKDString("企业借贷境内外分布表-债权人", "BorrowInOutSideQingAnlsPlugin_4", "tmc-tda-report"));
		fireLinkageShowForm(view, parameter);
	}
	@Override
	protected String getFormPrimaryKey(String reportId) {
		// Linkage rows are keyed by the region code.
		return REGION_NUM;
	}
	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList("tda_interloanbycurrpt");
	}
	@Override
	public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache,
			Map<String, Object> paramMap) {
		// Unlike fireLinkageInfo, this sets no form id; it fills only lendType, the range from
		// paramMap and the caption.
		param.getCustomParams().put(LEND_TYPE, isDebit() ? DEBT : CREDITOR);
		String comloanRange = (String)paramMap.get("comloanrange");
		param.getCustomParams().put("comloanrange", comloanRange);
		param.setCaption(isDebit() ? 
				         ResManager.loadKDString("企业借贷境内外分布表-借款人" , "BorrowInOutSideQingAnlsPlugin_3", "tmc-tda-report") : 
				         ResManager.loadKDString("企业借贷境内外分布表-债权人", "BorrowInOutSideQingAnlsPlugin_4", "tmc-tda-report"));
	}
}
