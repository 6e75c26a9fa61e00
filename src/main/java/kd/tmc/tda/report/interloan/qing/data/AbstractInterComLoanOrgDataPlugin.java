/*
 * Builds a Qing dataset of inter-company loan balances per organisation unit, laid out on the org
 * view tree. getDataSet loads loan rows and folds the row offset into the amount. It then totals
 * by the subclass's groupField, left-joins the totals onto the org tree, rolls them up by level,
 * and keeps only positive amounts for the viewed unit's second-level units or for the unit itself.
 * Subclasses choose the borrower or lender side through isDebt, which also picks the drill-through
 * report, and the comloanrange value travels to that report.
 */
package kd.tmc.tda.report.interloan.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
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
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.helper.InterCompanyLoansDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.interloan.helper.InterLoanParamHelper;

public abstract class AbstractInterComLoanOrgDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

	/**
	 * Combined organisation name column produced by the level roll-up; it is also the linkage
	 * primary key.
	 */
	private static final String MIXORGNAME = "mixorgname";
	/**
	 * The loan helper's balance column; after grouping it holds each unit's total.
	 */
	private static final String AMOUNT = "repayamount";

	@Override
	protected List<Object[]> getColumnItems() {
		// Each entry is {field key, localized caption, Qing field type code, flag}, and list order
		// gives column order.
		List<Object[]> field = new LinkedList<>();
		
		field.add(new Object[]{MIXORGNAME, ResManager.loadKDString("单位名称", "AbstractInterComLoanOrgDataPlugin_0", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
		field.add(new Object[]{AMOUNT, ResManager.loadKDString("金额", "AbstractInterComLoanOrgDataPlugin_1", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
		
		return field;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		List<Long> orgIds = getOrgIds(paramMap);
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		// orgview and org must be DynamicObjects in paramMap, because getLong on a missing entry
		// throws a NullPointerException.
		long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
		long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
		Long baseCurrency = (Long)paramMap.get("basecurrency");
		// The org tree is passed to the loan query and is reused below as the left side of the
		// join, so units without loans still appear until the final filters.
		DataSet orgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
		
		// 查询被查看单位相关企业借款余额
		String comloanRange = InterLoanParamHelper.getQingCustsupptype(getPageCache(), paramMap);
		// The class name serves as the algo key, and isDebt decides whether borrower or lender
		// balances are read.
		DataSet ds = InterCompanyLoansDataHelper.getInterCompanyLoanData(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId, orgId, orgDataSet, isDebt(), comloanRange);
		
		// 合并对冲行次
		ds = ds.updateField(AMOUNT, AMOUNT + " + rowoffset");

		// 分组汇总
		ds = ds.groupBy(new String[]{groupField()}).sum(AMOUNT).finish();

		// 左连接组织数据按结构体展示
		orgDataSet = orgDataSet.leftJoin(ds).on("rowid", groupField()).select(getSelectField().toArray(new String[0])).finish();

		// 拼装混合字段进行分层级汇总
		ds = DecisionAnlsHelper.getSumDataSetByLevel(orgDataSet, Collections.singletonList(AMOUNT), MIXORGNAME);
		
		// 过滤没有数据的单位以及非下属公司
		List<Long> secondOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, orgId, true);
		// Example: if the viewed org has children A and B, only rows A and B remain; if the list
		// is empty, only the viewed org's own row remains. Both filters run after the roll-up, so
		// parent rows already include their children.
		if(CollectionUtils.isNotEmpty(secondOrgIds)) {
			ds = ds.filter("rowid in secondOrgIds", Collections.singletonMap("secondOrgIds", secondOrgIds));
		} else {
			ds = ds.filter("rowid = id", Collections.singletonMap("id", orgId));
		}
		// Rows with zero, negative or fully offset totals are dropped.
		ds = ds.filter(AMOUNT + " > 0");
		
		return ds;
	}

	/**
	 * Columns kept after the join are the tree attributes the level roll-up needs plus the amount.
	 * "0 sumlevel" is a constant 0 column, and units without loans get a null amount from the left
	 * join.
	 */
	private static List<String> getSelectField() {
		List<String> selectField = new ArrayList<>(30);
		selectField.add("orgname");
		selectField.add(MIXORGNAME);
		selectField.add("rowid");
		selectField.add("orgid");
		selectField.add("pid");
		selectField.add("isgroupnode");
		selectField.add("level");
		selectField.add("0 sumlevel");
		selectField.add("sortcode");
		selectField.add(AMOUNT);
		return selectField;
	}

	@Override
	protected Set<String> getAmountFields() {
		return Collections.singleton(AMOUNT);
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		// 设置穿透联查表单信息
		super.fireLinkageInfo(ids, pageId, formId, appId);
		// isDebt chooses between the borrowing balance report and the lending balance report.
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter parameter = new ReportShowParameter();
		// Reads the range with no parameter map, unlike getDataSet.
		String comloanRange = InterLoanParamHelper.getQingCustsupptype(getPageCache(), null);
		parameter.getCustomParams().put("comloanrange", comloanRange);
		parameter.setFormId(isDebt() ? "tda_borrowbalancerpt" : "tda_loanbalancerpt");
		fireLinkageShowForm(view, parameter);
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		return MIXORGNAME;
	}

	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList("tda_borrowbalancerpt");
	}
	
	/**
	 * True for the borrower side; it drives both the loan query and the drill-through target.
	 */
	abstract boolean isDebt();
	
	/**
	 * Loan column whose values match the tree's rowid; it is used both for grouping and as the
	 * join key.
	 */
	abstract String groupField();

	@Override
	public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache,
			Map<String, Object> paramMap) {
		// Copies the range already stored in paramMap instead of reading the page cache.
		String comloanRange = (String)paramMap.get("comloanrange");
		param.getCustomParams().put("comloanrange", comloanRange);
		param.setFormId(isDebt() ? "tda_borrowbalancerpt" : "tda_loanbalancerpt");
	}

}
