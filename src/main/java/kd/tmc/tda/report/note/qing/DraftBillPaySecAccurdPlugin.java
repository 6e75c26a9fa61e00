/*
 * Payable-bill variant of the accrued amount report, which drills into the payable amount summary
 * report.
 */
package kd.tmc.tda.report.note.qing;

public class DraftBillPaySecAccurdPlugin extends AbstractDraftBillSecAccurdPlugin {

    @Override
    protected String getRpType() {
        return "paybill";
    }

    @Override
    protected String getLinkRptFormId() {
        return "tda_paybillamountsumrpt";
    }
}
