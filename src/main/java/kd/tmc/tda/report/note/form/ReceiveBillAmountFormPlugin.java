/*
 * Fixes the report type to "receivebill" for the shared draft-bill amount form logic.
 */
package kd.tmc.tda.report.note.form;

public class ReceiveBillAmountFormPlugin extends AbstractDraftBillAmountFormPlugin {
    @Override
    protected String getRptType(){
        return "receivebill";
    }

}
