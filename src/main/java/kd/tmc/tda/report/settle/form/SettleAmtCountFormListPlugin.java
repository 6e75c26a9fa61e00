/*
 * Before the settlement-by-area report query runs, adds the caller's areaRange custom parameter
 * and the cached orgViewNumber to the query filter. It then returns the base verifyQuery result.
 */
package kd.tmc.tda.report.settle.form;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * @description 按区域结算量
 */
public class SettleAmtCountFormListPlugin extends AbstractReportFormPlugin {
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // The local named dateRange actually carries the areaRange value. The cast requires the
        // caller to have passed a fastjson JSONArray, not a String.
        JSONArray dateRange = (JSONArray) customParams.get("areaRange");
        queryParam.getFilter().addFilterItem("areaRange", dateRange);
        queryParam.getFilter().addFilterItem("orgViewNumber", this.getPageCache().get("orgViewNumber"));
        return super.verifyQuery(queryParam);
    }
}
