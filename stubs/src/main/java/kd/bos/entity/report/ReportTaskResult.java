// Stand-in for the platform's kd.bos.entity.report.ReportTaskResult: the columns of a report's last query, written from this project's calls.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportTaskResult {

    private List<ReportColumn> reportColumnList = new ArrayList<>();

    public List<ReportColumn> getReportColumnList() {
        return reportColumnList;
    }

    public void setReportColumnList(List<ReportColumn> reportColumnList) {
        this.reportColumnList = reportColumnList == null ? new ArrayList<>() : reportColumnList;
    }
}
