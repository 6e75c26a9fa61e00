/*
 * Before the guarantee balance list queries, copies the exceedstocktype array from the form's
 * custom parameters into the query filter. It also adds the org view number from the page cache
 * under the same filter names, then defers to the base check.
 */
package kd.tmc.tda.report.gm.form;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 合同担保余额(列表)
 */
public class GuaranteeContractGuananteedListPlugin extends AbstractReportFormPlugin {

    /**
     * Despite the constant's name, this key holds the excess guarantee type.
     */
    private static final String GUARANTEED_FINANCE_TYPE = "exceedstocktype";

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        // Both filter items are added before super.verifyQuery, so the base check sees them.
        queryParam.getFilter().addFilterItem(GUARANTEED_FINANCE_TYPE, getExceedStockType());
        queryParam.getFilter().addFilterItem("orgViewNumber", getPageCache().get("orgViewNumber"));
        return super.verifyQuery(queryParam);
    }

    private JSONArray getExceedStockType() {
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        //超额担保类型
        return (JSONArray) customParams.get(GUARANTEED_FINANCE_TYPE);
    }
}
