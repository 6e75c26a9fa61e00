/*
 * Same fund concentration data as its parent, with refreshFromHome returning true.
 */
package kd.tmc.tda.report.bankacct.qing.data;

public class FundConcentrationHomeQingPlugin extends FundConcentrationQingPlugin {
    @Override
    protected boolean refreshFromHome(){
        return true;
    }
}
