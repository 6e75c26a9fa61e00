/*
 * Duplicates the parent plugin's rows, relabelling isfinance on one copy as the localized "all"
 * text, so the chart shows an all category beside each finance class. On click, updateShowParam
 * maps the clicked isfinance label back to finance codes for the guarantee-way report.
 */
package kd.tmc.tda.report.gm.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;

/**
 * @description 担保方式筛选参数为全部:按照影响担保责任范围
 */
public class GuaranteeContractDistByResDiagramPlugin extends GuaranteeContractGuaranteedPlugin {
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);

        // 全部标记筛选 -> 融资类 + 非融资类
        DataSet[] dataSets = originDs.splitByFilter(new String[]{"true", "true"}, false);
        DataSet allDs = dataSets[0];
        originDs = dataSets[1];

        String allStr = ResManager.loadKDString("全部", "FinanceDebtByYearQingAnlsPlugin_4", "tmc-tda-report");
        // The label is quoted so updateField treats it as a string literal expression.
        allDs = allDs.updateField("isfinance", "'" + allStr + "'");
        return allDs.union(originDs);
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // super.updateShowParam is not called, so only the caption, this custom param and the form
        // id are set.
        param.setCaption(ResManager.loadKDString("担保方式责任分布表", "GuaranteeContractDistByResDiagramPlugin_0", "tmc-tda-report"));

        // 获取是否融资类参数
        JSONObject jsonObject = (JSONObject) clickArgs.get("selectFilter");
        String selectValue = ResManager.loadKDString("全部", "FinanceDebtByYearQingAnlsPlugin_4", "tmc-tda-report");
        String selectKey = ResManager.loadKDString("是否融资类", "GuaranteeContractAnalysisQingDataPlugin_5", "tmc-tda-report");
        // With no selectFilter, "all" is kept and both codes are linked; if the caption key is
        // absent, selectValue becomes null and the list stays empty.
        if (jsonObject != null) {
            selectValue = (String) jsonObject.get(selectKey);
        }

        List<String> linkParams = new ArrayList<>();
        String allStr = ResManager.loadKDString("全部", "FinanceDebtByYearQingAnlsPlugin_4", "tmc-tda-report");
        String financeStr = ResManager.loadKDString("融资性", "GuaranteeReportHelper_0", "tmc-tda-report");
        String noFinanceStr = ResManager.loadKDString("非融资性", "GuaranteeReportHelper_1", "tmc-tda-report");
        // The clicked label is compared with the helper's "融资性" and "非融资性" texts, not with the
        // column caption "融资类", so the chart labels must use the helper's texts.
        if (allStr.equals(selectValue)) {
            linkParams.add("finance");
            linkParams.add("nofinance");
        }

        if (financeStr.equals(selectValue)) {
            linkParams.add("finance");
        }

        if (noFinanceStr.equals(selectValue)) {
            linkParams.add("nofinance");
        }
        // The finance codes are passed under exceedstocktype to the guarantee-way report.
        param.setCustomParam("exceedstocktype", linkParams);
        param.setFormId("tda_guaranteedwayrpt");
    }
}
