/*
 * Copies the statisticsType custom parameter the form was opened with into each query's filter
 * under the same key, or null when the opener passed none.
 */
package kd.tmc.tda.report.finance.form;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class FinanceInterestBearLiaDisListPlugin extends AbstractReportFormPlugin {
    private final static String STATISTICS_TYPE = "statisticsType";

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();

        queryParam.getFilter().addFilterItem(STATISTICS_TYPE, formShowParameter.getCustomParams().get(STATISTICS_TYPE));

        return super.verifyQuery(queryParam);
    }
}
