/*
 * Before each query, copies the paymentDay and custsupptype values from the form's custom
 * parameters into the report filter, then returns the base class check result.
 */
package kd.tmc.tda.report.arap.form;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * @Description: 应付账龄分析
 */

public class ApAgingRptFormPlugin extends AbstractReportFormPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String paymentDay = (String) customParams.get("paymentDay");
        // A key absent from the custom parameters is passed on as null, because Map.get returns
        // null for it.
        queryParam.getFilter().addFilterItem("paymentDay", paymentDay);
        String custsupptype = (String) customParams.get("custsupptype");
        queryParam.getFilter().addFilterItem("custsupptype", custsupptype);
        return super.verifyQuery(queryParam);
    }
}
