/*
 * Puts, ahead of the parent's count rows, a copy of each row with its area replaced by the
 * localized "all" label, so charts get a combined total per summary type.
 */
package kd.tmc.tda.report.settle.qing.data;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;

public class SettleCountFlowDiagramDataPlugin extends SettleCountFlowQingDataPlugin {

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);
        //增加全部类型行
        String allStr = ResManager.loadKDString("全部", "CollFundDistByOrgQingAnlsPlugin_7", "tmc-tda-report");
        DataSet allDs = originDs.copy().updateField("areaRange", "'" + allStr + "'");
        return allDs.union(originDs);
    }
}
