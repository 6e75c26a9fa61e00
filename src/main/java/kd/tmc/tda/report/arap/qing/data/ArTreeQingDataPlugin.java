/*
 * Limits the shared dashboard tree to receivable bills, given as a quoted code.
 */
package kd.tmc.tda.report.arap.qing.data;

/**
 * @Description: 应收管理看板轻应用绑定插件
 */
public class ArTreeQingDataPlugin extends AbstractArApTreeQingDataPlugin {

    @Override
    protected String getBillType() {
        return "'ar_finarbill'";
    }
}
