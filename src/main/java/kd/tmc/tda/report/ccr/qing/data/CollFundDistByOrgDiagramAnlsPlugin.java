/*
 * Adds a totalamt column to the time-point collected fund distribution for a chart. It can narrow
 * rows to the selected area type and then rolls them up per organisation and area.
 */
package kd.tmc.tda.report.ccr.qing.data;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.TdaCommonHelper;

public class CollFundDistByOrgDiagramAnlsPlugin extends CollFundDistByOrgQingAnlsPlugin{

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> columnItems = super.getColumnItems();
        columnItems.add(new Object[]{"totalamt", ResManager.loadKDString("总金额", "AvgFundDistByOrgDiagramAnlsPlugin_1", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        return columnItems;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);
        // totalamt is computed per row before grouping, so its sum equals the summed collected
        // plus uncollected amounts.
        originDs = originDs.addField("collectamount + nocollectamount", "totalamt");
        //区域过滤
        String areaType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "ccrareatype");
        if(EmptyUtil.isNoEmpty(areaType)){
            // areatype is numeric here, so the selected value is compared without quotes. Choosing
            // 2 keeps only the all-area rows.
            originDs = originDs.filter("areatype =" + areaType + "");
        }
        // The grouping also merges the two all-area rows that the parent produces for a unit with
        // both domestic and overseas funds.
        return originDs.groupBy(new String[]{"orgname", "areatype","areatypename"}).sum("collectamount").sum("nocollectamount")
                .sum("totalamt")
                .finish();
    }

}
