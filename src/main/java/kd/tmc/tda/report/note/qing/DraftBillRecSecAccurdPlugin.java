/*
 * Receivable-bill variant of the accrued amount report, which drills into the receivable amount
 * summary report.
 */
package kd.tmc.tda.report.note.qing;

public class DraftBillRecSecAccurdPlugin extends AbstractDraftBillSecAccurdPlugin {

    @Override
    protected String getRpType() {
        return "receivebill";
    }

    @Override
    protected String getLinkRptFormId() {
        return "tda_receivebillamountsumr";
    }

}
