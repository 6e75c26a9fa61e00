/*
 * Narrows the period fund concentration data to the selected area for a chart. The linked report
 * opens with the date and area selection taken from the filter parameters.
 */
package kd.tmc.tda.report.ccr.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.TdaCommonHelper;

public class FundCcrAnlsByPeriodDiagramPlugin extends FundCcrAnlsByPeriodQingPlugin {

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> paramMap) {
        DataSet originDs = super.filterResultDataSet(ds, paramMap);
        //区域过滤
        String areaType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "ccrareatype");
        if(EmptyUtil.isNoEmpty(areaType)){
            // The area code is compared as quoted text against areanumber. An empty selection
            // returns the parent's result unchanged.
            return originDs.filter("areanumber ='" + areaType + "'");
        }
        return originDs;
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache,
                                Map<String, Object> paramMap) {
        // Both values are copied from the filter parameters; clickArgs is not read.
        param.getCustomParams().put("ccrdate", paramMap.get("ccrdate"));
        param.getCustomParams().put("isdomestic", paramMap.get("ccrareatype"));
    }

}
