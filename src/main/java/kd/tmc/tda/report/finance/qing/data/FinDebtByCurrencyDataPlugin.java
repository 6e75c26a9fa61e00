/*
 * Configures the shared debt distribution chart to group finance debt by currency and to open
 * tda_findebtbycurrencyrpt when the chart is clicked.
 */
package kd.tmc.tda.report.finance.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;

public class FinDebtByCurrencyDataPlugin extends AbstractFinDebtDistDataPlugin {
    @Override
    protected String getPenetrateEntityName() {
        return "tda_findebtbycurrencyrpt";
    }

    @Override
    protected String getGroupFields() {
        return "currency";
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // Sets only the target form id on click; no values from the clicked point are copied.
        param.setFormId(getPenetrateEntityName());
    }
}
