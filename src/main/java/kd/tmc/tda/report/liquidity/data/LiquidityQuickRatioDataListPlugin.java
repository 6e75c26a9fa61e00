/*
 * Configures the shared single-indicator list for the quick ratio, querying "quickratio" and
 * titling the first column group with the localized caption.
 */
package kd.tmc.tda.report.liquidity.data;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 速动比例指标-列表插件类
 *
 */
public class LiquidityQuickRatioDataListPlugin extends AbstractLiquidityDataListPlugin {


    @Override
    protected LocaleString getReportGroupCaption() {
        return new LocaleString(ResManager.loadKDString("速动比例指标", "LiquidityQuickRatioDataListPlugin_1", TMC_TDA_REPORT));
    }

    @Override
    protected String getAnalysisIndexName() {
        return "quickratio";
    }

}
