/*
 * Gives the aging report the payable bill type and the caption of its overall total column.
 */
package kd.tmc.tda.report.arap.data;

import kd.bos.dataentity.resource.ResManager;

/**
 * 应付账款合计数据查询插件
 */
public class ApAgingDataListPlugin extends AbstractArApAgingDataListPlugin {
    /**
     * Matched against the billtype field when handleDataSet filters the summary rows.
     */
    private static final String ARAP_BILLTYPE = "ap_finapbill";

    @Override
    protected String getBillType() {
        return ARAP_BILLTYPE;
    }

    @Override
    protected String getName() {
        return ResManager.loadKDString("应付账款合计", "ApAgingDataListPlugin_0", "tmc-tda-report", new Object[0]);
    }
}
