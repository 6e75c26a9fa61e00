/*
 * Maps a clicked chart option to a date range for the letter-of-credit drill-down report and fills
 * in its show parameters. The four label getters return localized strings that already include
 * single quotes, and updateShowParam wraps the clicked key in quotes the same way before
 * comparing, so both sides match. The key comes from selectFilter when present, otherwise from the
 * first selectkey of the first default option.
 */
package kd.tmc.tda.report.note.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;

public class LetterCreditOpenHelper {

    public static String getOneMonthStr() {
        return ResManager.loadKDString("'本月'", "LetterCreditSumaryDataPlugin_12", "tmc-tda-report");
    }

    public static String getThreeMontStr() {
        return ResManager.loadKDString("'3个月内'", "LetterCreditSumaryDataPlugin_13", "tmc-tda-report");
    }

    public static String getSixMonthStr() {
        return ResManager.loadKDString("'6个月内'", "LetterCreditSumaryDataPlugin_14", "tmc-tda-report");
    }

    public static String getYearStr() {
        return ResManager.loadKDString("'本年'", "LetterCreditSumaryDataPlugin_15", "tmc-tda-report");
    }

    /**
     * @Description  点击 跳转
     * @Param [param, clickArgs, pageCache, paramMap, clazzName]
     * @return void
     */
    public static void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap,
        String clazzName){
        // The target form is fixed; only the custom params and the caption vary with the click.
        param.setFormId("tda_lettercredit_amtnum");
        JSONObject selectFilter = (JSONObject)clickArgs.get("selectFilter");
        String selectKeyStr;
        if(selectFilter != null){
            // The filter key is itself a localized label, so the lookup follows the current
            // language.
            String key = ResManager.loadKDString("参数名称", "LetterCreditOpenHelper_0", "tmc-tda-report");
            selectKeyStr = (String) selectFilter.get(key);
        }else{
            JSONArray defaultOption = (JSONArray)clickArgs.get("defaultOption");
            JSONObject defaultOptionValue = (JSONObject)defaultOption.get(0);
            JSONArray selectKey = (JSONArray) defaultOptionValue.get("selectkey");
            selectKeyStr = (String)selectKey.get(0);
        }
        selectKeyStr = "'" + selectKeyStr + "'";
        String dateRange;
        if (getOneMonthStr().equals(selectKeyStr)) {
            dateRange = "one_month";
        } else if (getThreeMontStr().equals(selectKeyStr)) {
            dateRange = "three_month";
        }else if (getSixMonthStr().equals(selectKeyStr)) {
            dateRange = "six_month";
        }else if (getYearStr().equals(selectKeyStr)) {
            dateRange = "year";
        }else {
            dateRange = "one_month";
        }
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("dateRange", dateRange);
        param.setCustomParams(customParams);
        // The caption depends only on whether the calling class name contains
        // LetterCreditOrgDiagramDataPlugin.
        String caption = clazzName.contains("LetterCreditOrgDiagramDataPlugin") ? ResManager.loadKDString("信用证开证发生额单位分布表", "AbstractLetterCreditQingDataPlugin_1", "tmc-tda-report") :
            ResManager.loadKDString("信用证开证发生额分布表", "AbstractLetterCreditQingDataPlugin_2", "tmc-tda-report");
        param.setCaption(caption);
    }


}
