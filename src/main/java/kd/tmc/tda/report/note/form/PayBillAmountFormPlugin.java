/*
 * Fixes the report type to "paybill" for the shared draft-bill amount form logic.
 */
package kd.tmc.tda.report.note.form;

public class PayBillAmountFormPlugin extends AbstractDraftBillAmountFormPlugin {
    @Override
    protected String getRptType(){
        return "paybill";
    }
}
