/*
 * Fixes the report type to "paybill" for the shared second-level sum list logic.
 */
package kd.tmc.tda.report.note.form;

public class PayBillSecondSumFromListPlugin extends AbstractDraftBillSecondSumFormListPlugin {
    @Override
    protected String getRptType(){
        return "paybill";
    }

}
