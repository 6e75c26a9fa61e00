/*
 * Specialises the balance statistics of draft bills to "paybill" and names tda_paybillsumrpt as
 * the linked report form.
 */
package kd.tmc.tda.report.note.qing;

/**
 * 应付票据按余额统计
 *
 */
public class PayableBillBalanceDataPlugin extends AbstractDraftBillBalanceDataPlugin {

    @Override
    protected String getRpType() {
        return "paybill";
    }

    @Override
    protected String getLinkRptFormId() {
        return "tda_paybillsumrpt";
    }
}
