/*
 * Limits the shared dashboard tree to payable bills, given as a quoted code.
 */
package kd.tmc.tda.report.arap.qing.data;

/**
 * @Description: 应付管理看板轻应用绑定插件
 */
public class ApTreeQingDataPlugin extends AbstractArApTreeQingDataPlugin {

    @Override
    protected String getBillType() {
        return "'ap_finapbill'";
    }
}
