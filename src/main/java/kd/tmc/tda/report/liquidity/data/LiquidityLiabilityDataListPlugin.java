/*
 * Configures the shared single-indicator list for the interest-bearing debt ratio, querying
 * "intdebtrate" and titling the first column group with the localized caption.
 */
package kd.tmc.tda.report.liquidity.data;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 有息负债率指标-列表插件类
 *
 */
public class LiquidityLiabilityDataListPlugin extends AbstractLiquidityDataListPlugin {


    @Override
    protected LocaleString getReportGroupCaption() {
        return new LocaleString(ResManager.loadKDString("有息负债率指标", "LiquidityLiabilityDataListPlugin_1", TMC_TDA_REPORT));
    }

    @Override
    protected String getAnalysisIndexName() {
        return "intdebtrate";
    }

}
