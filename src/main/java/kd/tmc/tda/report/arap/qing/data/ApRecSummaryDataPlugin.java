/*
 * Points the shared summary chart at payable and receipt bills, returning both codes already
 * quoted and comma-separated, unlike the bare codes used by the ranking plugins.
 */
package kd.tmc.tda.report.arap.qing.data;

/**
 * @Description: 应付台账 轻应用绑定插件，与应付汇总表对应
 */
public class ApRecSummaryDataPlugin extends AbstractArApQingDataPlugin {
    private final static String BILL_TYPE = "'ap_finapbill','cas_recbill'";

    @Override
    protected String getLinkFormId() {
        return "tda_ap_sumrpt";
    }

    @Override
    protected String getBillType() {
        return BILL_TYPE;
    }


}
