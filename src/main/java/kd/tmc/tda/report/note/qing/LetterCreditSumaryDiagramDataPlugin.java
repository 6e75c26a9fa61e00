/*
 * Adds totalcount and a period sort key to the term-distribution data and orders the rows by that
 * key. Drill-through is handed to LetterCreditOpenHelper with this class name.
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
 * 信用证期限分布
 *
 */
public class LetterCreditSumaryDiagramDataPlugin extends LetterCreditSumaryDataPlugin {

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
        // Sort maps one_month to 1, three_month to 2 and six_month to 3; every other value,
        // including year, maps to 4, so rows run from the shortest period to the longest, and
        // totalcount is spot plus far, e.g. 2 + 3 = 5.
        originDs = originDs.addFields(new String[]{"spotcount + farcount", "case when param = 'one_month' then 1 when param = 'three_month' then 2 when param = 'six_month' then 3 else 4 end"}, new String[]{"totalcount", "sort"}).orderBy(new String[]{"sort"});
        return originDs;
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // Passes this class's runtime name with the click data and page cache, so the helper can
        // set up the drill-through report.
        LetterCreditOpenHelper.updateShowParam(param, clickArgs, pageCache, paramMap, this.getClass().getName());
    }
}
