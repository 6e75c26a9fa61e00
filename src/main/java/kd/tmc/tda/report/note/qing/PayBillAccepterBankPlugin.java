/*
 * Points the shared accepter-bank statistics at payable bills by returning "paybill".
 */
package kd.tmc.tda.report.note.qing;

/**
 * 应付票据按承兑行统计
 *
 */
public class PayBillAccepterBankPlugin extends AbstractDraftBillAccepterBankPlugin {

    @Override
    protected String getRpType() {
        return "paybill";
    }
}
