/*
 * Configures the shared single-indicator list for the current ratio: the helper queries the
 * "flowratio" index, and the first column group shows the localized caption.
 */
package kd.tmc.tda.report.liquidity.data;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 流动比例指标-列表插件类
 *
 */
public class LiquidityCurrentRatioDataListPlugin extends AbstractLiquidityDataListPlugin {

    @Override
    protected LocaleString getReportGroupCaption() {
        return new LocaleString(ResManager.loadKDString("流动比例指标", "LiquidityCurrentRatioDataListPlugin_1", TMC_TDA_REPORT));
    }

    @Override
    protected String getAnalysisIndexName() {
        return "flowratio";
    }

}
