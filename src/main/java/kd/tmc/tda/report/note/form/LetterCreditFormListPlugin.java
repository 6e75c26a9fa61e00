/*
 * Report plugin that adds the "dateRange" custom parameter and the page-cached "orgViewNumber" to
 * each query's filter, then rewrites the spot and forward ratio columns of every loaded row as
 * percentage text.
 */
package kd.tmc.tda.report.note.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LetterCreditFormListPlugin extends AbstractReportFormPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String dataRange = (String) customParams.get("dateRange");
        queryParam.getFilter().addFilterItem("dateRange",dataRange);
        queryParam.getFilter().addFilterItem("orgViewNumber", this.getPageCache().get("orgViewNumber"));
        return super.verifyQuery(queryParam);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // 处理汇率
        for(DynamicObject row : rowData){
            // 即期汇率
            String spotRatio = row.getString("spotratio");
            // Empty values count as zero; the value is rounded half-up to two decimals and "%"
            // appended, e.g. "3.456" becomes "3.46%" and an empty value "0.00%".
            BigDecimal bigSpotRatio = EmptyUtil.isEmpty(spotRatio)? BigDecimal.ZERO :new BigDecimal(spotRatio);
            row.set("spotratio",bigSpotRatio.setScale(2,RoundingMode.HALF_UP) +"%");
            // 远期汇率
            String farRatio = row.getString("farratio");
            // Same rule as the spot ratio, e.g. "1.2" becomes "1.20%".
            BigDecimal farSpotRatio = EmptyUtil.isEmpty(farRatio)? BigDecimal.ZERO :new BigDecimal(farRatio);
            row.set("farratio",farSpotRatio.setScale(2,RoundingMode.HALF_UP) +"%");
        }
    }
}
