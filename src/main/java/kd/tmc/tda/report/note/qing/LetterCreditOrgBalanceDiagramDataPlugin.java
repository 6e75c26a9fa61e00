/*
 * Balance chart variant that adds an issue-count column summing the spot and forward counts, and
 * fixes the drill-through caption.
 */
package kd.tmc.tda.report.note.qing;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;

public class LetterCreditOrgBalanceDiagramDataPlugin extends  LetterCreditOrgBalanceDataPlugin{


    @Override
    protected List<Object[]> getColumnItems() {
        // super must return a mutable list, since the count column is appended to it.
        List<Object[]> columnItems = super.getColumnItems();
        columnItems.add(new Object[]{"totalcount", ResManager.loadKDString("开证数量", "LetterCreditOrgBalanceDiagramDataPlugin_0", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        return columnItems;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);
        // Relies on the parent's rows having spotcount and farcount; totalcount is their sum for
        // each row.
        return originDs.addField("spotcount + farcount", "totalcount");
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // Always sets the per-unit balance caption, reusing the resource key of that caption in
        // the abstract letter-of-credit plugin.
        param.setCaption(
                ResManager.loadKDString("信用证开证余额单位分布表",
                        "AbstractLetterCreditQingDataPlugin_3",
                        "tmc-tda-report"));
    }
}
