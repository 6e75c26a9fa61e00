/*
 * Supplies "receivebill" and the drill-through form tda_draftbillamtbankrpt to the inherited
 * draft-bill amount-by-bank analysis.
 */
package kd.tmc.tda.report.note.qing;

/**
 * 应收商票承兑人开户行插件实现类
 **/
public class ReceiveBillAmtAccepterBankPlugin extends AbstractDraftBillAmtBankDataPlugin {

    @Override
    protected String getRpType() {
        return "receivebill";
    }

    @Override
    protected String getLinkRptFormId() {
        return "tda_draftbillamtbankrpt";
    }
}
