/*
 * Before the term-based guarantee report runs its query, copies the mortgage type list and term
 * type from the form's custom parameters into the query filter. The data side can then read them
 * as filter items.
 */
package kd.tmc.tda.report.gm.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class GuaranteeByTermFormListPlugin extends AbstractReportFormPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 是否物权担保（抵押、质押）
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // A null value is passed on as is; a non-List value fails the cast.
        List<String> ismortgagetype = (List<String>) customParams.get("ismortgagetype");
        // 期限类型
        String termType = (String) customParams.get("termType");
        // Both items are added before super.verifyQuery, so the base check sees the full filter.
        queryParam.getFilter().addFilterItem("termType", termType);
        queryParam.getFilter().addFilterItem("ismortgagetype", ismortgagetype);
        // Returns the base class's result unchanged.
        return super.verifyQuery(queryParam);
    }
}
