/*
 * Reuses the settlement flow summary dataset unchanged, reporting refreshFromHome as true.
 */
package kd.tmc.tda.report.settle.qing.data;

public class SettleAmtFlowQingDataHomePlugin extends SettleAmtFlowQingDataPlugin {

    @Override
    protected boolean refreshFromHome() {
        return true;
    }
}
