/*
 * Overrides both bill-type hooks of ArDistributionRptListPlugin with payable-side values.
 */
package kd.tmc.tda.report.arap.data;

/**
 * @description 应付分布
 */
public class ApDistributionRptListPlugin extends ArDistributionRptListPlugin {

    @Override
    protected String getArApBillType() {
        return "ap_finapbill";
    }

    @Override
    protected String getDrDpBillType() {
        return "cas_recbill";
    }

}
