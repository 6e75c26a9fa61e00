/*
 * Supplies the bill type "receivebill" and page id tda_receivablebillsumrpt to the inherited
 * draft-bill term analysis.
 */
package kd.tmc.tda.report.note.qing;

/**
 * 应收商票期限分析插件
 * */
public class ReceivableBillSecQingAnlsPlugin extends AbstractDraftbillQingAnlsPlugin {

    @Override
    protected String getBillType() {
        return "receivebill";
    }

    @Override
    protected String getPageId() {
        return "tda_receivablebillsumrpt";
    }
}
