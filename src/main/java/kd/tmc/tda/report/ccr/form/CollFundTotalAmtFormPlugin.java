/*
 * Before each report query is checked, copies the custom parameters isdomestic and ccrdate from
 * the form's show parameter into the query filter, then returns the superclass's verdict.
 */
package kd.tmc.tda.report.ccr.form;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 将页面自定义参数 isdomestic、ccrdate 传入报表查询过滤条件
 */
public class CollFundTotalAmtFormPlugin extends AbstractReportFormPlugin {

    public static final String FILTER = "filter";

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Each filter item is named after its custom parameter, so the query side reads the values
        // back as isdomestic and ccrdate.
        queryParam.getFilter().addFilterItem("isdomestic", customParams.get("isdomestic"));
        queryParam.getFilter().addFilterItem("ccrdate",customParams.get("ccrdate"));
        return super.verifyQuery(queryParam);
    }
}
