// Stand-in for the platform's kd.bos.report.events.QueryEvent: carries a report query, written from this project's calls.
package kd.bos.report.events;

import kd.bos.entity.report.ReportQueryParam;

public class QueryEvent {

    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
