/*
 * Detail list for liquidity monitoring that carries each of the eight indicators in a plain, a
 * year and a month variant. queryDataSet loads rows through LiquidityIndicatorDetailHelper after
 * replacing "querydate" with the real query date, and orgField names orgid as the organization
 * column. filterResultDataSet narrows the result to the selected organizations by rowid.
 * removeAllZeroRow then drops rows whose 24 indicator values are all zero or null.
 */
package kd.tmc.tda.report.liquidity.data;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.LiquidityDataCheckHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.liquidity.helper.LiquidityIndicatorDetailHelper;

/**
 * 流动性监测明细表
 *
 */
public class LiquidityIndicatorDetailDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Date realQueryDate = LiquidityDataCheckHelper.getRealQueryDate(paramMap);
        paramMap.put("querydate", realQueryDate);
        return LiquidityIndicatorDetailHelper.getDataSet(paramMap);
    }

    @Override
    protected String orgField() {
        return "orgid";
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton("duethreemonthamt");
    }

    /**
     * Prefers "suborgids" when it is not empty and otherwise uses "allorgids". If the chosen list
     * is null or empty, no filter is applied. When it has ids, "org" must be present, because its
     * primary key is appended so the selected org's own row survives. For example, suborgids 11
     * and 12 with org 10 keep rows whose rowid is 11, 12 or 10.
     */
    @Override
    protected DataSet filterResultDataSet(DataSet sumDataSet, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        List<Long> filterOrg;
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            filterOrg = (List<Long>) paramMap.get("suborgids");
        } else {
            filterOrg = (List<Long>) paramMap.get("allorgids");
        }
        if (CollectionUtils.isNotEmpty(filterOrg)) {
            DynamicObject org = (DynamicObject) paramMap.get("org");
            filterOrg.add((Long) org.getPkValue());
            sumDataSet = sumDataSet.filter("rowid in (" + TmcBusinessBaseHelper.idListToString(filterOrg) + ")");
        }
        return sumDataSet;
    }

    /**
     * Ignores the fieldNames argument and tests the fixed set from getCountZeroFields. A row is
     * kept as soon as one field is non-null and not numerically zero. compareTo ignores scale, so
     * 0.00 counts as zero, and a row holding only nulls and zeros is dropped.
     */
    @Override
    protected DataSet removeAllZeroRow(DataSet dataSet, Set<String> fieldNames) {
        Set<String> finalFieldNames = getCountZeroFields();
        return dataSet.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                for (String fieldName : finalFieldNames) {
                    BigDecimal bigDecimal = row.getBigDecimal(fieldName);
                    if (bigDecimal != null && BigDecimal.ZERO.compareTo(bigDecimal) != 0) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Returns a new set on each call that holds 24 names: the eight indicators in plain, "year"
     * and "month" forms.
     */
    private Set<String> getCountZeroFields() {
        Set<String> fields = new HashSet<>(25);
        fields.add("assetsdebtrate");
        fields.add("intdebtrate");
        fields.add("assetsdebtrateyear");
        fields.add("intdebtrateyear");
        fields.add("quickratio");
        fields.add("quickratioyear");
        fields.add("flowratio");
        fields.add("flowratioyear");
        fields.add("intcoverratio");
        fields.add("intcoverratioyear");
        fields.add("duethreemonthamt");
        fields.add("duethreemonthamtyear");
        fields.add("fundduethreemthratio");
        fields.add("fundduethreemthratioyear");
        fields.add("duethreemonthratio");
        fields.add("duethreemonthratioyear");
        fields.add("assetsdebtratemonth");
        fields.add("intdebtratemonth");
        fields.add("quickratiomonth");
        fields.add("flowratiomonth");
        fields.add("intcoverratiomonth");
        fields.add("duethreemonthamtmonth");
        fields.add("fundduethreemthratiomonth");
        fields.add("duethreemonthratiomonth");
        return fields;
    }
}
