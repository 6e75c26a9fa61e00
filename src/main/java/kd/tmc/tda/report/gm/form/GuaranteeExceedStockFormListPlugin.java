/*
 * Before the excess guarantee list queries, passes the exceedstocktype array from the form's
 * custom parameters and the cached org view number into the query filter. It returns the base
 * class's verdict.
 */
package kd.tmc.tda.report.gm.form;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 合同超额担保(列表动态表单插件)
 */
public class GuaranteeExceedStockFormListPlugin extends AbstractReportFormPlugin {


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        //超额担保类型
        JSONArray exceedStockType = (JSONArray) customParams.get("exceedstocktype");
        queryParam.getFilter().addFilterItem("exceedstocktype", exceedStockType);
        // Uses the page cache's orgViewNumber value as is.
        queryParam.getFilter().addFilterItem("orgViewNumber", getPageCache().get("orgViewNumber"));
        return super.verifyQuery(queryParam);
    }
}
