/*
 * Report page for the other-banks subreport opened from the bankcate_0 link. Before each query, it
 * turns the displayType and parentorg passed by the opener into filter items.
 */
package kd.tmc.tda.report.bankacct.form;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 账户分布分析表-国内开户行其他银行子报表
 */
public class AcctDisplayByOtherBankFormListPlugin extends AbstractReportFormPlugin {

	public static final String DISPLAY_TYPE = "displayType";
	public static final String PARENTORG = "parentorg";

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		String displayType = (String) customParams.get(DISPLAY_TYPE);
		String parentorg = (String) customParams.get(PARENTORG);
		// parentorg is cast to String because the opener stores it with Long.toString. A missing
		// parameter adds a filter item with a null value.
		queryParam.getFilter().addFilterItem(DISPLAY_TYPE, displayType);
		queryParam.getFilter().addFilterItem(PARENTORG, parentorg);
		return super.verifyQuery(queryParam);
	}
}
