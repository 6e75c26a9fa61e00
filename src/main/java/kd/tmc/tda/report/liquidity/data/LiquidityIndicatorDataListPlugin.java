/*
 * Builds the liquidity indicator summary list. Before loading rows through
 * LiquidityIndicatorHelper, the query replaces "querydate" with the real query date. It then hands
 * the base class one amount field and eight indicator fields for all-zero row removal.
 */
package kd.tmc.tda.report.liquidity.data;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.tda.common.helper.LiquidityDataCheckHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.liquidity.helper.LiquidityIndicatorHelper;

public class LiquidityIndicatorDataListPlugin extends AbstractDecisionAnlsDataPlugin {


    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Date realQueryDate = LiquidityDataCheckHelper.getRealQueryDate(paramMap);
        paramMap.put("querydate", realQueryDate);
        return LiquidityIndicatorHelper.getLiquidityBillDataSet(paramMap);
    }

    @Override
    protected Set<String> getAmountFields() {
        // Only duethreemonthamt is reported to the base class as an amount field; the other
        // indicator columns are not.
        return Collections.singleton("duethreemonthamt");
    }

    @Override
    protected Set<String> getRemoveAllZoreFields() {
        // The base class receives these eight indicator columns as the set used to remove rows
        // that are zero across all of them.
        Set<String> fields = new HashSet<>(16);
        fields.add("assetsdebtrate");
        fields.add("intdebtrate");
        fields.add("quickratio");
        fields.add("flowratio");
        fields.add("intcoverratio");
        fields.add("duethreemonthamt");
        fields.add("fundduethreemthratio");
        fields.add("duethreemonthratio");
        return fields;
    }
}
