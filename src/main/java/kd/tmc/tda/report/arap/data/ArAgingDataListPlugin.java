/*
 * Gives the aging report the receivable bill type and the caption of its total column, so the
 * inherited logic filters receivable bills.
 */
package kd.tmc.tda.report.arap.data;

import kd.bos.dataentity.resource.ResManager;

public class ArAgingDataListPlugin extends AbstractArApAgingDataListPlugin {
    private static final String ARAP_BILLTYPE = "ar_finarbill";

    @Override
    protected String getBillType() {
        return ARAP_BILLTYPE;
    }

    @Override
    protected String getName() {
        return ResManager.loadKDString("应收账款合计", "ArAgingDataListPlugin_0", "tmc-tda-report", new Object[0]);
    }
}
