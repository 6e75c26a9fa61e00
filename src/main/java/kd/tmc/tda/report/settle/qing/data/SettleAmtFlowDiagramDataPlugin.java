/*
 * Doubles the settlement flow summary dataset. A copy has every areaRange set to the localized
 * "all" caption and is unioned before the original, so each amount appears under its region and
 * under the all bucket.
 */
package kd.tmc.tda.report.settle.qing.data;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;

public class SettleAmtFlowDiagramDataPlugin extends SettleAmtFlowQingDataPlugin {

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap){
        DataSet originDs = super.getDataSet(paramMap);
        String allStr = ResManager.loadKDString("全部", "CollFundDistByOrgQingAnlsPlugin_7", "tmc-tda-report",new Object[0]);
        DataSet allDs = originDs.copy().updateField("areaRange", "'" + allStr + "'");
        return allDs.union(originDs);
    }
}
