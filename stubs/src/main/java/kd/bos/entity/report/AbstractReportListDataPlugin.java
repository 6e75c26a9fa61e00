// Stand-in for the platform's kd.bos.entity.report.AbstractReportListDataPlugin: base of a report's data plugin, written from this project's calls.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    // set by reflection in the project (TdaRptDataServiceHelper): keep the name
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The report's columns; receives the designed columns, returns them unchanged unless overridden. */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
