/*
 * Narrows the point-in-time rows to one area: when the page's ccrareatype selection is non-empty,
 * only rows whose areanumber equals it are kept; otherwise every row is returned.
 */
package kd.tmc.tda.report.ccr.qing.data;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.TdaCommonHelper;

public class FundCcrAnlsByPointDiagramPlugin extends FundCcrAnlsByPointQingPlugin{
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // 原始数据
        DataSet originDs = super.getDataSet(paramMap);
        String areaType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "ccrareatype");
        if(EmptyUtil.isNoEmpty(areaType)){
            // 区域类型: 0境外 1境内 2全部
            return originDs.filter("areanumber ='" + areaType + "'");
        }
        return originDs ;
    }
}
