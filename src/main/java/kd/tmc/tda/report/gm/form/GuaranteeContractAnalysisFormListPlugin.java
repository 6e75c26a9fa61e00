/*
 * Before the contract analysis report queries, adds to its filter the guarantee way category array
 * from the form's custom parameters. It also adds the org view number held in the page cache, so
 * the data side receives both as filter items.
 */
package kd.tmc.tda.report.gm.form;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 合同担保分析
 * */
public class GuaranteeContractAnalysisFormListPlugin extends AbstractReportFormPlugin {

    private static final String IS_MORTGAGE_TYPE = "ismortgagetype";

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        queryParam.getFilter().addFilterItem(IS_MORTGAGE_TYPE, getMortgageType());
        // Adds whatever value the page cache holds under orgViewNumber.
        queryParam.getFilter().addFilterItem("orgViewNumber", getPageCache().get("orgViewNumber"));
        // The result comes straight from the base check, after the items are added.
        return super.verifyQuery(queryParam);
    }

    private JSONArray getMortgageType() {
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // 担保方式类别（保证、物权）
        return (JSONArray) customParams.get(IS_MORTGAGE_TYPE);
    }

}
