/*
 * Specialises the amount distribution of draft bills to "paybill" and links it to the
 * tda_paybillamountsumrpt report form.
 */
package kd.tmc.tda.report.note.qing;

/**
 * 应付票据按金额分布
 *
 */
public class PayBillAmountDataPlugin extends AbstractDraftBillAmountDataPlugin{

    @Override
    protected String getRpType() {
        return "paybill";
    }

    @Override
    protected String getLinkRptFormId() {
        return "tda_paybillamountsumrpt";
    }
}
