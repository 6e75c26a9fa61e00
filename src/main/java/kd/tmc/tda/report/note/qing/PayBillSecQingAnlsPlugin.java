/*
 * Configures the shared draft-bill analysis for payable bills, with bill type "paybill" and page
 * id tda_paybillsumrpt.
 */
package kd.tmc.tda.report.note.qing;

/**
 * 应付票据分析
 *
 */

public class PayBillSecQingAnlsPlugin extends AbstractDraftbillQingAnlsPlugin {

    @Override
    protected String getBillType() {
        return "paybill";
    }

    @Override
    protected String getPageId() {
        return "tda_paybillsumrpt";
    }
}
