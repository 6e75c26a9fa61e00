/*
 * Builds the Qing chart data for financing cost by financing type. It covers the selected
 * organization's subordinates in the chosen org view. It sums repaid amount and amount times loan
 * rate per month, parameter and financing type, adds a pooled row under type 99 per month and
 * parameter, and derives each rate as the weighted ratio of the two sums. Unlike the term chart,
 * no type value is filtered out before summing. The linkage methods open tda_financingcostrpt in
 * financeingtype mode for the clicked parameter.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.helper.FinanceBatchDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinanceingCostAnalsDataHelper;

/**
 * 融资时点成本分析表-按品种
 */
public class FinanceingCostTypeQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

	private final static String FINANCETYPE = "financetype";
	private final static String RATE = "rate";
	private final static String FINANCETYPENAME = "financetypename";
	private final static String PARAMNAME = "paramname";

	@Override
	protected List<Object[]> getColumnItems() {

		List<Object[]> field = new LinkedList<>();
		// The datestr, date, param, paramname, financetype, financetypename and rate keys here
		// must match the column names getDataSet returns.
		field.add(new Object[] { "datestr",ResManager.loadKDString("月份数", "FinanceingCostTypeDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(),false });
		field.add(new Object[] { "date", ResManager.loadKDString("月份", "FinanceingCostTypeDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "qingsort", ResManager.loadKDString("排序", "FinanceingCostTypeDataPlugin_17", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "param", ResManager.loadKDString("参数", "FinanceingCostCurrencyDataPlugin_15", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { PARAMNAME, ResManager.loadKDString("参数名称", "FinanceingCostTypeDataPlugin_19", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { FINANCETYPE, ResManager.loadKDString("融资结构类型", "FinanceingCostTypeDataPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { FINANCETYPENAME, ResManager.loadKDString("融资结构类型名称", "FinanceingCostTypeDataPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { RATE, ResManager.loadKDString("成本", "FinanceingCostTypeDataPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });

		return field;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {

		// paramMap must carry DynamicObjects under orgview and org, or getLong fails with a
		// NullPointerException.
		Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
		// The resulting org id list scopes the finance query that follows.
		List<Long> orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId, Collections.singletonList(orgId), true);
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		// The cast needs basecurrency stored as a Long.
		Long baseCurrency = (Long) paramMap.get("basecurrency");

		// repayrateamount = repayamount * loanrate, e.g. 150 repaid at 4 gives 600; summing these
		// products before dividing is what weights the rate by amount.
		DataSet financeDataSet = FinanceBatchDataHelper.getFinanceDataSet(FinanceingCostAnalsDataHelper.class.getName(), orgIds, queryDate, baseCurrency, orgviewId)
				.select("datestr,date,param,paramname,financetype,financetypename,repayamount,loanrate")
				.addField("repayamount * loanrate", "repayrateamount");

		// One row remains per month, parameter and type, with both sums carried forward for the
		// rate.
		financeDataSet = financeDataSet.groupBy("datestr,date,param,paramname,financetype,financetypename".split(",")).sum("repayamount").sum("repayrateamount").finish();
		// 加权平均成本
		DataSet averageDataSet = financeDataSet.copy().groupBy("datestr,date,param,paramname".split(",")).sum("repayamount").sum("repayrateamount").finish();
		// The pooled rows receive the expression 99 as financetype and the quoted localized label
		// as financetypename.
		averageDataSet = averageDataSet.addFields(new String[] { "99", String.format("'%s'",ResManager.loadKDString("加权平均成本", "FinanceingCostTypeDataPlugin_7", "tmc-tda-report", new Object[0])) }, new String[] { FINANCETYPE, FINANCETYPENAME });
		// The grouped average set lists its sums before the two added columns, so select reorders
		// it to financeDataSet's field order before the union.
		financeDataSet = financeDataSet.union(averageDataSet.select(financeDataSet.getRowMeta().getFieldNames()));
		// 成本计算
		financeDataSet = financeDataSet.addField("case when (repayamount = 0 or repayamount is null)  then 0  else repayrateamount/repayamount end", RATE).orderBy(new String[]{"date"});
		// Example: types with 100 at 3 and 300 at 5 give 300 and 1500, so the type 99 rate is 1800
		// / 400 = 4.5. A zero or null repayamount yields 0 instead of a division.
		return financeDataSet;
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {

		super.fireLinkageInfo(ids, pageId, formId, appId);
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter reportShowParameter = new ReportShowParameter();
		Map<String, Object> customParams = reportShowParameter.getCustomParams();
		customParams.put("displayType", "financeingtype");
		// Only the first clicked id is passed on; an empty list becomes ALL.
		customParams.put("param", CollectionUtils.isEmpty(ids) ? "ALL" : ids.get(0));
		reportShowParameter.setFormId("tda_financingcostrpt");
		reportShowParameter.setCaption(ResManager.loadKDString("融资时点成本分析表-按品种", "FinanceingCostTypeDataPlugin_20", "tmc-tda-report", new Object[0]));
		fireLinkageShowForm(view, reportShowParameter);

	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		// The key does not depend on reportId.
		return "param" ;
	}

	@Override
	protected List<String> getLinkReport() {
		// tda_financingcostrpt is the only linked report, matching the form id set in
		// fireLinkageInfo.
		return Collections.singletonList("tda_financingcostrpt");
	}
}
