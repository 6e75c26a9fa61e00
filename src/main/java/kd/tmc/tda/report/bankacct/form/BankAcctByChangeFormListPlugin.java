/*
 * Before a query runs, copies the date range passed in by the opening report into the query's
 * custom parameters and adds an org view number filter taken from the page cache.
 */
package kd.tmc.tda.report.bankacct.form;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class BankAcctByChangeFormListPlugin extends AbstractReportFormPlugin {
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        //点击跳转传参，如果是跳转报表的情况下传递参数
        ReportShowParameter parameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        //获取筛选信息-时间范围
        String dateRange = (String) customParams.get("dateRange");
        // If the caller passed no dateRange, null is stored under that key.
        queryParam.getCustomParam().put("dateRange", dateRange);
        queryParam.getFilter().addFilterItem("orgViewNumber", this.getPageCache().get("orgViewNumber"));
        return super.verifyQuery(queryParam);
    }
}
