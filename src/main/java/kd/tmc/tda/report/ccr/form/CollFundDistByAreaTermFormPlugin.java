/*
 * Before each report query is checked, copies the custom parameter click from the form's show
 * parameter into the query filter, then returns the superclass's verdict.
 */
package kd.tmc.tda.report.ccr.form;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 将页面自定义参数 click 传入报表查询过滤条件
 */
public class CollFundDistByAreaTermFormPlugin extends AbstractReportFormPlugin {

    private static final String CLICK = "click";

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // The filter item uses the same name as the custom parameter, so the query side reads it
        // as click.
        queryParam.getFilter().addFilterItem(CLICK, customParams.get(CLICK));
        return super.verifyQuery(queryParam);
    }
}
