/*
 * Supplies the payable bill code and the payable aging summary report as link target to the shared
 * aging chart plugin.
 */
package kd.tmc.tda.report.arap.qing.data;

/**
 * @Description: 应付台账 轻应用绑定插件，与账龄分析对应
 */
public class ApAgingQingAnlsDataPlugin extends AbstractArApAgingQingDataPlugin {
    private final static String AP_FINAPBILL = "ap_finapbill";

    @Override
    protected String getLinkFormId() {
        return "tda_apagingsumrpt";
    }

    @Override
    protected String getBillType() {
        return AP_FINAPBILL;
    }
}
