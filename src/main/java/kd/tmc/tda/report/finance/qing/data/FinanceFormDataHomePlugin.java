/*
 * Uses the parent's dataset and linkage unchanged, answering refreshFromHome with true.
 */
package kd.tmc.tda.report.finance.qing.data;

/**
 * 轻分析-融资行为主页直接穿透
 */
public class FinanceFormDataHomePlugin extends FinanceFormDataPlugin {

    @Override
    protected boolean refreshFromHome(){
        return true;
    }
}
