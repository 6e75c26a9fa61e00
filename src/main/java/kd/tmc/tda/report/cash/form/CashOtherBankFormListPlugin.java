/*
 * Before each query, parent_id, current_org_id and displayType are copied from the form's custom
 * params into the filter, so the query side sees them as filter items.
 */
package kd.tmc.tda.report.cash.form;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class CashOtherBankFormListPlugin extends AbstractReportFormPlugin {

    private static final String DISPLAY_TYPE = "displayType";

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter fsp = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        // These keys match what the bank distribution report's bank category link puts on the
        // popup, where both org ids are stored as strings.
        queryParam.getFilter().addFilterItem("parent_id", customParams.get("parent_id"));
        queryParam.getFilter().addFilterItem("current_org_id", customParams.get("current_org_id"));
        queryParam.getFilter().addFilterItem(DISPLAY_TYPE, customParams.get(DISPLAY_TYPE));
        return super.verifyQuery(queryParam);
    }
}
