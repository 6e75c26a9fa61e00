/*
 * Copies the display type and statistics type from the form's custom parameters into the query
 * filter before the base validation runs.
 */
package kd.tmc.tda.report.finance.form;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class FinDebtDistListPlugin extends AbstractReportFormPlugin {
    private static final String DISPLAY_TYPE = "displayType";
    private static final String STATISTICS_TYPE = "statisticsType";

    /**
     * Missing custom parameters are passed on as they come; the result is whatever the base
     * verifyQuery returns.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter fsp = (ReportShowParameter) this.getView().getFormShowParameter();
        queryParam.getFilter().addFilterItem(DISPLAY_TYPE, fsp.getCustomParams().get(DISPLAY_TYPE));
        queryParam.getFilter().addFilterItem(STATISTICS_TYPE, fsp.getCustomParams().get(STATISTICS_TYPE));

        return super.verifyQuery(queryParam);
    }
}
