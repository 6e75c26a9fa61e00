/*
 * Supplies "receivebill" and the drill-through form tda_receivebillamountsumr to the inherited
 * draft-bill amount analysis.
 */
package kd.tmc.tda.report.note.qing;

/**
 * 应收商票到期日分布情况表插件类
 **/
public class ReceiveBillAmountDataPlugin extends AbstractDraftBillAmountDataPlugin {

    @Override
    protected String getRpType() {
        return "receivebill";
    }

    @Override
    protected String getLinkRptFormId() {
        return "tda_receivebillamountsumr";
    }
}
