/*
 * Adds two filter items before the big-amount detail report query runs, then returns whatever the
 * base class's verifyQuery decides. The dateRange custom parameter of the report's show parameter
 * is one. The orgViewNumber value from the page cache is the other.
 */
package kd.tmc.tda.report.settle.form;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * @description 大额资金流入流出明细表
 */
public class BigAmountFlowDetailFormListPlugin extends AbstractReportFormPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // The cast assumes the caller stored dateRange as a String. Its value becomes a filter
        // item the report's data side can read.
        String dateRange = (String) customParams.get("dateRange");
        queryParam.getFilter().addFilterItem("dateRange", dateRange);
        // orgViewNumber is only read from the page cache here, so something else must put it there
        // before a query.
        queryParam.getFilter().addFilterItem("orgViewNumber", this.getPageCache().get("orgViewNumber"));
        return super.verifyQuery(queryParam);
    }
}
