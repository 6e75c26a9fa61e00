/*
 * Configures the shared single-indicator list for interest-bearing debt due within three months,
 * querying "duethreemonthamt". Unlike the other indicator lists here, it also reports its period
 * columns as amount fields.
 */
package kd.tmc.tda.report.liquidity.data;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 3个月内到期有息债务-列表插件类
 *
 */
public class LiquidityThreeDebtsDueDataListPlugin extends AbstractLiquidityDataListPlugin {


    @Override
    protected LocaleString getReportGroupCaption() {
        return new LocaleString(ResManager.loadKDString("3个月内到期有息债务", "LiquidityThreeDebtsDueDataListPlugin_1", TMC_TDA_REPORT));
    }

    @Override
    protected String getAnalysisIndexName() {
        return "duethreemonthamt";
    }

    /**
     * Lists all seven period columns, decimalfield through decimalfield6, whose captions the base
     * getColumns sets, so that every period of this indicator is reported as an amount.
     */
    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>();
        fields.add("decimalfield");
        fields.add("decimalfield1");
        fields.add("decimalfield2");
        fields.add("decimalfield3");
        fields.add("decimalfield4");
        fields.add("decimalfield5");
        fields.add("decimalfield6");
        return fields;
    }

}
