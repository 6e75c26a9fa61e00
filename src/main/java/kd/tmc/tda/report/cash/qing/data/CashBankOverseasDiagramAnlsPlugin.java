/*
 * Overseas bank chart for the cash position. Clicking it opens the bank summary report with
 * display type set to overseas and an overseas caption.
 */
package kd.tmc.tda.report.cash.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;

/**
 * 资金头寸境外银行分布表
 * */
public class CashBankOverseasDiagramAnlsPlugin extends CashBankQingAnlsPlugin {
    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // The `displayType` custom parameter selects the overseas bank view in the report opened.
        param.getCustomParams().put("displayType", AcctDisplayByBankTypeEnum.OVERSEAS.getValue());
        param.setFormId("tda_cashbanksumrpt");
        param.setCaption(ResManager.loadKDString("资金头寸境外银行分布表", "CashBankQingAnlsPlugin_7", "tmc-tda-report"));
    }
}
