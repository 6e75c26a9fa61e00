/*
 * Supplies the receivable-bill type key "receivebill" and the drill-through form id to the
 * inherited draft-bill balance analysis.
 */
package kd.tmc.tda.report.note.qing;

/**
 * 应收商票已贴未到汇总分析插件
 * */
public class RecableBillBalanceDataPlugin extends AbstractDraftBillBalanceDataPlugin{

    @Override
    protected String getRpType() {
        return "receivebill";
    }

    @Override
    protected String getLinkRptFormId() {
        return "tda_receivablebillsumrpt";
    }
}
