/*
 * Builds a Qing data set with the investment balance and the amount-weighted expected rate for
 * each investment type. getDataSet loads investment rows for the selected orgs, query date, base
 * currency and org view, and keeps offset rows with zero amount and rate. It then groups by
 * investtype and divides the summed amount*rate by the summed balance. getColumnItems declares
 * balance, frate and investtype, and getAmountFields marks balance as the amount column.
 * fireLinkageInfo opens tda_investbybalancerpt, keyed by investtype.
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
import kd.tmc.tda.report.invest.helper.InvestReportDataHelper;

/**
 * 投资理财品种余额分布表
 */
public class InvestBalanceByTypeQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

	private static final String AMOUNT = "amount";

	private static final String BALANCE = "balance";

	private static final String EXP_RATE = "frate";

	private static final String INVEST_TYPE = "investtype";
	
	private static final String ISOFFSET = "isoffset";

	@Override
	protected List<Object[]> getColumnItems() {
		List<Object[]> fields = new LinkedList<>();
		// Each entry holds the field key, its localized caption, the Qing field type number and a
		// false flag, in the order the base class reads them.
		fields.add(new Object[] { BALANCE, ResManager.loadKDString("余额", "InvestByBalanceDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
		fields.add(new Object[] { EXP_RATE, ResManager.loadKDString("预计收益率", "InvestByBalanceDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
		fields.add(new Object[] { INVEST_TYPE, ResManager.loadKDString("投资类型", "InvestAmtSumQingDataPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
		return fields;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long currencyId = (Long) paramMap.get("basecurrency");
		List<Long> orgIdSet = getOrgIds(paramMap);
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		// frate is replaced by amount * frate so that the later sum is a rate weighted by amount.
		// paramMap must hold orgview as a DynamicObject and basecurrency as a Long, or the casts
		// fail.
		DataSet investBalanceDataSet = InvestDataHelper.getInvestDataSet(this.getClass().getName(), orgIdSet, queryDate, currencyId,
				orgViewId, null).select(new String[] { AMOUNT, "amount * frate as frate", INVEST_TYPE ,ISOFFSET});
		// With one filter and true, index 0 gets the rows where isoffset = '1' and index 1 gets
		// the rest; both are used below.
		DataSet[] splitSets = investBalanceDataSet.splitByFilter(new String[] { "isoffset = '1'" }, true);
		// Offset rows are kept at zero amount and zero rate, so their type still appears in the
		// result with a zero balance.
		DataSet offsetSet = splitSets[0].updateField(AMOUNT, "0").updateField(EXP_RATE, "0.0");
		investBalanceDataSet = splitSets[1].union(offsetSet);
		// The amount sum is named balance, and the frate sum is the total of amount * rate.
		investBalanceDataSet = investBalanceDataSet.groupBy(new String[] { INVEST_TYPE }).sum(AMOUNT, BALANCE).sum(EXP_RATE).finish();
		// Example: rows of 100 at 0.03 and 300 at 0.05 give frate 3 + 15 = 18 and balance 400, so
		// the rate is 0.045. A null or zero balance gives 0.00 instead of dividing by zero.
		investBalanceDataSet = investBalanceDataSet.updateField(EXP_RATE, "case when balance is null or balance = 0 then 0.00 else frate/balance end");
		investBalanceDataSet = InvestReportDataHelper.parseInvestType(investBalanceDataSet);
		return investBalanceDataSet;
	}

	@Override
	protected Set<String> getAmountFields() {
		return Collections.singleton(BALANCE);
	}

	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList("tda_investbybalancerpt");
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		// reportId is ignored, so each linked report is keyed by investtype.
		return INVEST_TYPE;
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		// 展现界面数据
		super.fireLinkageInfo(ids, pageId, formId, appId);
		// 联动其他报表，根据页面ID获取当前视图
		IFormView view = SessionManager.getCurrent().getView(pageId);
		// The form id matches the one returned by getLinkReport.
		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId("tda_investbybalancerpt");
		showParameter.setCaption(ResManager.loadKDString("投资理财品种余额分布表", "InvestBalanceByTypeQingDataPlugin_0", "tmc-tda-report", new Object[0]));
		fireLinkageShowForm(view, showParameter);

	}
}
