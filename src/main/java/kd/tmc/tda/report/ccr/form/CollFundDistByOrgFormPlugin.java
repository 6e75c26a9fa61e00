/*
 * Before each report query is checked, copies the custom parameter dateRange from the form's show
 * parameter into the query filter, then returns the superclass's verdict.
 */
package kd.tmc.tda.report.ccr.form;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 将页面自定义参数 dateRange 传入报表查询过滤条件
 */
public class CollFundDistByOrgFormPlugin extends AbstractReportFormPlugin {

    private static final String DATE_RANGE = "dateRange";

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // The filter item keeps the custom parameter's name, so the query side reads it back as
        // dateRange.
        queryParam.getFilter().addFilterItem(DATE_RANGE, customParams.get(DATE_RANGE));
        return super.verifyQuery(queryParam);
    }
}
