/*
 * Specialises the customer ranking of bill balances to "paybill" and names tda_recbillbalcustrpt
 * as the linked report form.
 */
package kd.tmc.tda.report.note.qing;

/**
 * 应付票据按余额统计分析——按客户统计
 *
 */
public class PayBillBalanceCustRankQingAnlsPlugin extends AbstractBillBalanceCustRankQingDataPlugin {

    @Override
    protected String getRpType() {
        return "paybill";
    }

    @Override
    protected String getLinkRptFormId() {
        return "tda_recbillbalcustrpt";
    }
}
