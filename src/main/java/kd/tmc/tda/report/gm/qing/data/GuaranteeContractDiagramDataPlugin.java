/*
 * Chart variant of the contract analysis that follows the page's ensuretype selection. getDataSet
 * keeps only non-mortgage rows when "ensuretype" is selected. updateShowParam links to the
 * contract amount summary with the matching type list.
 */
package kd.tmc.tda.report.gm.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.TdaCommonHelper;

/**
 * @description 担保方式过滤参数（勾选含抵质押、勾选不含抵质押）
 */
public class GuaranteeContractDiagramDataPlugin extends GuaranteeContractAnalysisQingDataPlugin{
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);

        // 只显示不含抵质押
        String ensureType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "ensuretype");
        if ("ensuretype".equals(ensureType)) {
            originDs = originDs.filter("ismortgagetype = 'ensuretype'");
        }

        return originDs;
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        super.updateShowParam(param, clickArgs, pageCache, paramMap);
        String ensureType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "ensuretype");
        // Only the exact value "all" links both types; any other selection, including "ensuretype"
        // or none, links only ensuretype.
        List<String> linkParams = "all".equals(ensureType) ? Arrays.asList("ensuretype", "mortgagetype") : Collections.singletonList("ensuretype");
        param.setCustomParam("ismortgagetype", linkParams);
        // These values are set after the super call, so they override whatever the parent put on
        // param.
        param.setFormId("tda_gmcontractamtsumrpt");
    }
}
