/*
 * Configures the shared single-indicator list for the share of debt due within three months,
 * querying "duethreemonthratio" and titling the first column group with the localized caption.
 */
package kd.tmc.tda.report.liquidity.data;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 3个月内到期债务占比-列表插件类
 *
 */
public class LiquidityDueThreeMonthRatioDataListPlugin extends AbstractLiquidityDataListPlugin {


    @Override
    protected LocaleString getReportGroupCaption() {
        return new LocaleString(ResManager.loadKDString("3个月内到期债务占比", "LiquidityDueThreeMonthRatioDataListPlugin_1", TMC_TDA_REPORT));

    }

    @Override
    protected String getAnalysisIndexName() {
        return "duethreemonthratio";
    }

}
