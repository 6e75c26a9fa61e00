/*
 * Builds a ranking of bill balances by accepter bank category for a Qing analysis, on top of a
 * rank-analysis base class. getDetailData gathers the chosen org and its subordinates under the
 * org view, loads bill balances as of the query date in the base currency for the subclass's
 * getRpType, keeps three columns and splits the rows by bill type through the inherited
 * getSplitDataSet. topNum, rankTypeField, rankSumField and otherRowName supply the base class's
 * ranking with ten entries, the category column, the amount sum and the localized "other banks"
 * label. The linkage methods point at the accepter distribution report, passing rptype and a
 * caption chosen by the receivable/payable flag.
 */
package kd.tmc.tda.report.note.qing;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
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
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.report.common.data.AbstractRankAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @description: 承兑银行 汇总排名逻辑
 */
public abstract class AbstractDraftBillAccepterBankPlugin extends AbstractRankAnlsQingDataPlugin{

	/**
	 * Compared with getRpType to choose the report caption; any other value, including null, gets
	 * the payable caption.
	 */
	private static final String RECEIVE_BILL = "receivebill";

	// 取前十
	private static final int TOP_NUMBER = 10;
	
	private static final String ACCEPTER_BANKCATE_NAME = "accepterbankcatename";
	
	private static final String AMOUNT = "amount";
	
	@Override
	protected int topNum() {
		return TOP_NUMBER;
	}

	@Override
	protected String rankTypeField() {
		return ACCEPTER_BANKCATE_NAME;
	}

	@Override
	protected String rankSumField() {
		return AMOUNT;
	}

	@Override
	protected Set<String> getAmountFields() {
		return Collections.singleton(AMOUNT);
	}
	
	@Override
	protected String otherRowName() {
		return ResManager.loadKDString("其他银行", "ReceiveBillDiscountBankQingAnlsPlugin_3", "tmc-tda-report");
	}
	
	// 封装需要拆分的业务数据集条件过滤
	private List<Pair<String, String>> getSplitFilter() {
		// Each pair holds a billtype filter expression and a localized value; the values carry
		// their own single quotes inside the resource string, so they read as string literals.
		// Rows whose billtype is not 6, 20 or 5 match none of these filters.
		return Arrays.asList(
				new Pair<String, String>("billtype = '6'", ""),
				new Pair<String, String>("billtype = '20'", ResManager.loadKDString("'财务公司'", "ReceiveBillDiscountBankQingAnlsPlugin_4", "tmc-tda-report")),
				new Pair<String, String>("billtype = '5'", ResManager.loadKDString("'商业票据'", "ReceiveBillDiscountBankQingAnlsPlugin_5", "tmc-tda-report")));
	}
	
	@Override
	protected DataSet[] getDetailData(Map<String, Object> paramMap) {
		// Both casts expect org and orgview to be DynamicObjects in the parameter map; a missing
		// entry fails with a NullPointerException.
		Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
		List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId,
				Collections.singletonList(orgId), true);
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		Long baseCurrency = (Long) paramMap.get("basecurrency");
		// Only the ranked category, the summed amount and billtype are kept; billtype is needed
		// only by the split filters.
		DataSet detaiData = DraftBillDataHelper
				.getBillBalanceDataSet(this.getClass().getName(), allorgids, queryDate,
						baseCurrency, orgviewId, getRpType())
				.select(ACCEPTER_BANKCATE_NAME + "," + AMOUNT + ",billtype");
		// 按票据类型拆分数据集
		return getSplitDataSet(detaiData, getSplitFilter());
	}

	protected List<Object[]> getColumnItems() {
		List<Object[]> field = new LinkedList<>();
		
		// Each column entry holds the field key, its localized title, the Qing field type code and
		// a false flag.
		field.add(new Object[] { ACCEPTER_BANKCATE_NAME, ResManager.loadKDString("承兑行", "AbstractDraftBillAccepterBankPlugin_0", "tmc-tda-report"), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { AMOUNT, ResManager.loadKDString("金额", "AbstractDraftBillAccepterBankPlugin_1", "tmc-tda-report"), QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "qingsort", ResManager.loadKDString("排序", "AbstractDraftBillAccepterBankPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false });

		return field;
	}
	
	/**
	 * @return 单据应收/应付标识
	 */
	protected abstract String getRpType();

	/**
	 * @return 联动报表标识
	 */
	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList("tda_draftbill_accprpt");
	}

	/**
	 * @param reportId 联动报表ID
	 * @return 联动报表发起联动的字段
	 */
	@Override
	protected String getFormPrimaryKey(String reportId) {
		return ACCEPTER_BANKCATE_NAME;
	}
	
	/**
	 * 联查穿透界面参数设置
	 * @param ids 联动选中的值
	 * @param pageId 当前报表PageId
	 * @param formId 表单标识
	 * @param appId 应用标识
	 */
	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		// The base linkage runs first; then the accepter report form is opened on the view found
		// for pageId in the current session.
		super.fireLinkageInfo(ids, pageId, formId, appId);
		ReportShowParameter param = new ReportShowParameter();
		param.getCustomParams().put("rptype", this.getRpType());
		param.setFormId("tda_draftbill_accprpt");
		if(RECEIVE_BILL.equals(this.getRpType())) {
			param.setCaption(ResManager.loadKDString("应收票据承兑机构余额分布表", "AbstractDraftBillAccepterBankPlugin_3", "tmc-tda-report"));
		}else {
			param.setCaption(ResManager.loadKDString("应付票据承兑机构余额分布表", "AbstractDraftBillAccepterBankPlugin_4", "tmc-tda-report"));
		}
		IFormView view = SessionManager.getCurrent().getView(pageId);
		this.fireLinkageShowForm(view, param);
	}
	

	@Override
	public void updateShowParam(ReportShowParameter param, JSONObject clickArgs,
			IPageCache pageCache, Map<String, Object> paramMap) {
		// Repeats the rptype, form id and caption set in fireLinkageInfo, so the two must be
		// changed together.
		param.getCustomParams().put("rptype", this.getRpType());
		param.setFormId("tda_draftbill_accprpt");
		if(RECEIVE_BILL.equals(this.getRpType())) {
			param.setCaption(ResManager.loadKDString("应收票据承兑机构余额分布表", "AbstractDraftBillAccepterBankPlugin_3", "tmc-tda-report"));
		}else {
			param.setCaption(ResManager.loadKDString("应付票据承兑机构余额分布表", "AbstractDraftBillAccepterBankPlugin_4", "tmc-tda-report"));
		}
	}
	

}
