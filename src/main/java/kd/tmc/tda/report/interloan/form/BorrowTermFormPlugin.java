/*
 * Before a report query runs, copies isDebit and comloanrange from the form's custom show
 * parameters into the query filter, so the query side can read them as filter items, then runs the
 * default verification.
 */
package kd.tmc.tda.report.interloan.form;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class BorrowTermFormPlugin extends AbstractReportFormPlugin {

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
		Map<String, Object> customParams = parameter.getCustomParams();
		// Values are passed as they are, so a key missing from the custom parameters becomes a
		// null filter item.
		queryParam.getFilter().addFilterItem("isDebit", customParams.get("isDebit"));
		queryParam.getFilter().addFilterItem("comloanrange", customParams.get("comloanrange"));
		return super.verifyQuery(queryParam);
	}
	
}
