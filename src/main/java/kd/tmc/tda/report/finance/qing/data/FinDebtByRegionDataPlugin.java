/*
 * Configures the shared debt distribution chart to group finance debt by region and to open
 * tda_findebtbyregionrpt when the chart is clicked.
 */
package kd.tmc.tda.report.finance.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;

public class FinDebtByRegionDataPlugin extends AbstractFinDebtDistDataPlugin {
    @Override
    protected String getPenetrateEntityName() {
        return "tda_findebtbyregionrpt";
    }

    @Override
    protected String getGroupFields() {
        return "region";
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // Sets only the target form id on click; no values from the clicked point are copied.
        param.setFormId(getPenetrateEntityName());
    }
}
