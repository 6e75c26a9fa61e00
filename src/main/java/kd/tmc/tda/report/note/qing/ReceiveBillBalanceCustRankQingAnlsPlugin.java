/*
 * Supplies "receivebill" and the drill-through form tda_recbillbalcustrpt to the inherited
 * bill-balance customer ranking analysis.
 */
package kd.tmc.tda.report.note.qing;

/**
 * 应收汇票已贴未到客户排名插件
 * */
public class ReceiveBillBalanceCustRankQingAnlsPlugin extends AbstractBillBalanceCustRankQingDataPlugin{

    @Override
    protected String getRpType() {
        return "receivebill";
    }

    @Override
    protected String getLinkRptFormId() {
        return "tda_recbillbalcustrpt";
    }
}
