/*
 * Gives the inherited accepter-bank analysis the receivable-bill type key "receivebill".
 */
package kd.tmc.tda.report.note.qing;

/**
 * 应收商票承兑人开户行插件实现类
 *
 */
public class ReceiveBillAccepterBankPlugin extends AbstractDraftBillAccepterBankPlugin {

    @Override
    protected String getRpType() {
        return "receivebill";
    }

}
