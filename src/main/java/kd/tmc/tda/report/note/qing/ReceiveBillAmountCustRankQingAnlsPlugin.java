/*
 * Supplies "receivebill" and the drill-through form tda_recbillamtcustrankrpt to the inherited
 * bill-amount customer ranking analysis.
 */
package kd.tmc.tda.report.note.qing;

/**
 * 应收商业汇票出票客户排名分析插件
 **/

public class ReceiveBillAmountCustRankQingAnlsPlugin extends AbstractBillAmountCustRankQingDataPlugin{

    @Override
    protected String getRpType() {
        return "receivebill";
    }

    @Override
    protected String getLinkRptFormId() {
        return "tda_recbillamtcustrankrpt";
    }
}
