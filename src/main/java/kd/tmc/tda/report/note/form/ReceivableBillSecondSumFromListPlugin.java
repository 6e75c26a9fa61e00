/*
 * Fixes the report type to "receivebill" for the shared second-level sum list logic.
 */
package kd.tmc.tda.report.note.form;

public class ReceivableBillSecondSumFromListPlugin extends AbstractDraftBillSecondSumFormListPlugin {
    @Override
    protected String getRptType(){
        return "receivebill";
    }

}
