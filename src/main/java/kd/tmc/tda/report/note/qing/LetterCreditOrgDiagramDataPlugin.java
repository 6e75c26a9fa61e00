/*
 * Adds a totalcount column to the organisation-level letter-of-credit data for charting.
 * getColumnItems appends the column's declaration to the parent list, getDataSet computes the
 * value on each row the parent returns, and updateShowParam passes drill-through handling to
 * LetterCreditOpenHelper.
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
import kd.tmc.tda.report.note.helper.LetterCreditOpenHelper;

/**
 * 信用证按组织的开证情况
 *
 */
public class LetterCreditOrgDiagramDataPlugin extends LetterCreditOrgDataPlugin {


    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> columnItems = super.getColumnItems();
        columnItems.add(new Object[]{"totalcount", ResManager.loadKDString("开证数量", "LetterCreditOrgBalanceDiagramDataPlugin_0",
                "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        return columnItems;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);
        // Adds spot and far counts per row, e.g. 3 spot and 2 far give totalcount 5.
        return originDs.addField("spotcount + farcount", "totalcount");
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // Passes this class's runtime name to the helper along with the click data and page cache.
        LetterCreditOpenHelper.updateShowParam(param, clickArgs, pageCache, paramMap, this.getClass().getName());
    }
}
