/*
 * Handles drill-through from a fund concentration report. An area number under "click" in this
 * view's parameters is copied to the linked report and picks its caption. customVerifyQueryParam
 * hands the base class a map holding "click".
 */
package kd.tmc.tda.report.bankacct.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.report.common.form.AbstractClickFormPlugin;

/**
 * 动态表单报表插件
 */
public class FundConcentrationFormPlugin extends AbstractClickFormPlugin {

    private static final String CLICK = "click";
    private static final String TMC_TDA_REPORT  = "tmc-tda-report";

    @Override
    public Map<String, String> customVerifyQueryParam() {
        Map<String, String> map = new HashMap<>(3);
        map.put(CLICK, CLICK);
        return map;
    }

    @Override
    public void customHyperLinkClick(ReportShowParameter param) {

        ReportShowParameter parameter = (ReportShowParameter)this.getView().getFormShowParameter();
        // "click" must be present and an Integer, or the unboxing cast fails.
        int areaNum = (int)parameter.getCustomParams().get(CLICK);
        param.getCustomParams().put(CLICK,areaNum);

        // Area 1 sets the domestic caption and 2 the overseas one; any other number leaves the
        // caption as it was.
        if(areaNum == 1){
            String caption = ResManager.loadKDString("资金集中度-境内","FundConcentrationQingPlugin_10", TMC_TDA_REPORT,new Object[0]);
            param.setCaption(caption);
        } else if (areaNum == 2){
            String caption = ResManager.loadKDString("资金集中度-境外","FundConcentrationQingPlugin_11", TMC_TDA_REPORT,new Object[0]);
            param.setCaption(caption);
        }
    }
}
