/*
 * Configures the shared single-indicator list for the interest coverage multiple, querying
 * "intcoverratio" and titling the first column group with the localized caption.
 */
package kd.tmc.tda.report.liquidity.data;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 利息保障倍数-列表插件类
 *
 */
public class LiquidityIntConvertRatioDataListPlugin extends AbstractLiquidityDataListPlugin {


    @Override
    protected LocaleString getReportGroupCaption() {
        return new LocaleString(ResManager.loadKDString("利息保障倍数", "LiquidityIntConvertRatioDataListPlugin_1", TMC_TDA_REPORT));
    }

    @Override
    protected String getAnalysisIndexName() {
        return "intcoverratio";
    }

}
