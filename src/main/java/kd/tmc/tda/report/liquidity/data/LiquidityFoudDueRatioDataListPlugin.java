/*
 * Configures the shared single-indicator list for the coverage of three-month-due debt by monetary
 * funds, querying "fundduethreemthratio" and titling the first column group with the localized
 * caption.
 */
package kd.tmc.tda.report.liquidity.data;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 货币资金对3个月内到期债务覆盖倍数-列表插件类
 *
 */
public class LiquidityFoudDueRatioDataListPlugin extends AbstractLiquidityDataListPlugin {


    @Override
    protected LocaleString getReportGroupCaption() {
        return new LocaleString(ResManager.loadKDString("货币资金对3个月内到期债务覆盖倍数",
                "LiquidityFoudDueRatioDataListPlugin_1", TMC_TDA_REPORT));
    }

    @Override
    protected String getAnalysisIndexName() {
        return "fundduethreemthratio";
    }

}
