package kd.tmc.tda.report.finance.form;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * Copies the parent id, current org id and debt quantity region type from the form's custom
 * parameters into the query filter.
 */
public class FinanceDebtOtherBankFormListPlugin extends AbstractReportFormPlugin {

    private static final String DEBT_QUANTITY_REGION_TYPE = "debtquantityregiontype";

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter fsp = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        queryParam.getFilter().addFilterItem("parent_id", customParams.get("parent_id"));
        queryParam.getFilter().addFilterItem("current_org_id", customParams.get("current_org_id"));
        queryParam.getFilter().addFilterItem(DEBT_QUANTITY_REGION_TYPE, customParams.get(DEBT_QUANTITY_REGION_TYPE));
        return super.verifyQuery(queryParam);
    }
}
