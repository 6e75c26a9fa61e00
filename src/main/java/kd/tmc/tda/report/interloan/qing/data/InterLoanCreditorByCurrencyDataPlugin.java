/*
 * Reuses the borrower currency-distribution plugin for the creditor side. lendType returns
 * "creditor" instead of "org", and linked reports get the creditor caption, while currency
 * bucketing and naming are inherited.
 */
package kd.tmc.tda.report.interloan.qing.data;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.report.ReportShowParameter;

public class InterLoanCreditorByCurrencyDataPlugin extends InterLoanDebtByCurrencyDataPlugin {

    @Override
    protected String lendType() {
        return "creditor";
    }

    @Override
    protected void setLinkShowParameter(ReportShowParameter showParameter) {
        showParameter.setCaption(ResManager.loadKDString("企业借贷币种分布表-债权人", "InterLoanCreditorByCurrencyDataPlugin_0", "tmc-tda-report", new Object[0]));
    }
}
