/*
 * Specialises the customer ranking of bill amounts to payable bills with "paybill" and names
 * tda_recbillamtcustrankrpt as the linked report form.
 */
package kd.tmc.tda.report.note.qing;

/**
 * 应付票据按客户分布
 *
 */
public class PayBillAmountCustRankQingAnlsPlugin extends AbstractBillAmountCustRankQingDataPlugin {

    @Override
    protected String getRpType() {
        return "paybill";
    }

    @Override
    protected String getLinkRptFormId() {
        return "tda_recbillamtcustrankrpt";
    }
}
