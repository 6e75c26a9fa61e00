/*
 * Creditor-side version of the financing-product distribution plugin. It switches lendType to
 * "creditor", links to form tda_loanbalancerpt instead of tda_borrowbalancerpt and sets the
 * creditor caption, while the top-ten product logic is inherited.
 */
package kd.tmc.tda.report.interloan.qing.data;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.report.ReportShowParameter;

public class InterLoanCreditorByProductDataPlugin extends InterLoanDebtByProductDataPlugin {

    @Override
    protected String lendType() {
        return "creditor";
    }

    @Override
    protected String getFormId() {
        return "tda_loanbalancerpt";
    }

    @Override
    protected void setLinkShowParameter(ReportShowParameter showParameter) {
        showParameter.setCaption(ResManager.loadKDString("企业借贷融资品种分布表-债权人", "InterLoanCreditorByProductDataPlugin_0", "tmc-tda-report", new Object[0]));
    }
}
