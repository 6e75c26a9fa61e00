/*
 * Specialises the per-bank amount statistics of draft bills to "paybill" and names
 * tda_draftbillamtbankrpt as the linked report form.
 */
package kd.tmc.tda.report.note.qing;

/**
 * 应付票据按承兑行统计分析——按金额
 *
 */
public class PayBillAmtAccepterBankPlugin extends AbstractDraftBillAmtBankDataPlugin {

    @Override
    protected String getRpType() {
        return "paybill";
    }

    @Override
    protected String getLinkRptFormId() {
        return "tda_draftbillamtbankrpt";
    }
}
