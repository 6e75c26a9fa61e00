/*
 * Reuses the receivable distribution chart for payables by overriding the bill type, the linked
 * summary report and its caption; grouping, filtering and the organization roll-up stay in the
 * parent.
 */
package kd.tmc.tda.report.arap.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;

/**
 * @Description: 应付款项单位分布轻应用绑定插件
 */
public class ApDistributionQingAnlsPlugin extends ArDistributionQingAnlsPlugin {

    @Override
    protected String getLinkReportName() {
        return ResManager.loadKDString("应付账款单位分布表", "ArDistributionQingAnlsPlugin_7", "tmc-tda-report", new Object[0]);
    }

    @Override
    protected String getBillType() {
        return "ap_finapbill";
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_ap_sumrpt");
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // The form id is fixed here and matches getLinkReport; the caption comes from the
        // overridden getLinkReportName, so the payable title is shown.
        param.setFormId("tda_ap_sumrpt");
        param.setCaption(this.getLinkReportName());
        Map<String, Object> customParams = new HashMap<>(16);
        // As in the parent, the linked report reads the payment day under paymentDay.
        customParams.put("paymentDay", paramMap.get("paymentday"));
        customParams.put("custsupptype", paramMap.get("custsupptype"));
        param.setCustomParams(customParams);
    }
}
