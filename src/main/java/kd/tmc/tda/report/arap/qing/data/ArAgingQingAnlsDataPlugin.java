/*
 * Supplies the receivable bill code and the receivable aging summary report as link target to the
 * shared aging chart plugin.
 */
package kd.tmc.tda.report.arap.qing.data;

/**
 * @Description: 应收台账 轻应用绑定插件，与账龄分析对应
 */
public class ArAgingQingAnlsDataPlugin extends AbstractArApAgingQingDataPlugin {
    private final static String AR_FINARBILL = "ar_finarbill";

    @Override
    protected String getLinkFormId() {
        return "tda_aragingsumrpt";
    }

    @Override
    protected String getBillType() {
        return AR_FINARBILL;
    }
}
