/*
 * Points the shared summary chart at receivable and payment bills, returning both codes already
 * quoted and comma-separated, unlike the bare codes used by the ranking plugins.
 */
package kd.tmc.tda.report.arap.qing.data;

/**
 * @Description: 应收台账 轻应用绑定插件，与应收汇总表对应
 */
public class ArPaySummaryDataPlugin extends AbstractArApQingDataPlugin {
    private final static String BILL_TYPE = "'ar_finarbill','cas_paybill'";

    @Override
    protected String getLinkFormId() {
        return "tda_ar_sumrpt";
    }

    @Override
    protected String getBillType() {
        return BILL_TYPE;
    }
}
