/*
 * Adapts the average fund distribution analysis for a chart. It adds a totalamt column equal to
 * collected plus uncollected funds and can narrow rows to the selected area. It then rolls rows up
 * per organisation, area and display type. The linked report opens with the date and area taken
 * from the filter parameters.
 */
package kd.tmc.tda.report.ccr.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.TdaCommonHelper;

public class AvgFundDistByOrgDiagramAnlsPlugin extends AvgFundDistByOrgQingAnlsPlugin{
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> columnItems = super.getColumnItems();
        // The caption key is shared with CollFundDistByOrgDiagramAnlsPlugin; the column matches
        // the totalamt field added in filterResultDataSet.
        columnItems.add(new Object[]{"totalamt", ResManager.loadKDString("总金额", "AvgFundDistByOrgDiagramAnlsPlugin_1", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        return columnItems;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> paramMap) {

        DataSet originDs = super.filterResultDataSet(ds,paramMap);
        // The field is added after the parent's term filter, so a row with collectamount 300 and
        // nocollectamount 200 gets totalamt 500.
        originDs = originDs.addField("collectamount + nocollectamount", "totalamt");
        //区域过滤
        String areaType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "ccrareatype");
        if(EmptyUtil.isNoEmpty(areaType)){
            // The area code is compared as text with isdomestic, and the parent tags its combined
            // rows with '2', so choosing that code keeps only the all-area rows.
            originDs = originDs.filter("isdomestic ='" + areaType + "'");
        }
        // term is not a group key, but displaytype still carries flag and term, so rows of
        // different terms stay apart.
        return originDs.groupBy(new String[]{"mixorgname", "isdomestic","area","displaytype"}).sum("collectamount").sum("nocollectamount")
                .sum("totalamt")
                .finish();
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // Both values come from the filter parameters, not from the clicked point in clickArgs.
        param.getCustomParams().put("ccrdate", paramMap.get("ccrdate"));
        param.getCustomParams().put("isdomestic", paramMap.get("ccrareatype"));
    }
}
