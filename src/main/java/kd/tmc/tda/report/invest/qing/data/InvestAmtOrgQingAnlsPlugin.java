/*
 * Gives a Qing analysis, per organisation and period type, the summed average holding amount,
 * expected profit and a principal-weighted average rate of investments. getDataSet reads the query
 * date, organisation view and base currency from the parameters, sums the investment rows per
 * company, custom type and date type, and replaces the company id with the organisation's mixed
 * name. filterResultDataSet then narrows those rows by the linked selection and only then turns
 * the carried rateamt sum into avgrate, so the ratio is taken over already summed rows.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.InvestCostDateHelper;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.invest.helper.InvestReportDataHelper;

/**
 * 平均持有及收益额（按单位）：所选期间内各单位的平均持有金额、收益及平均收益率
 */
public class InvestAmtOrgQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String ORG_NAME = "orgname";
    private static final String AVG_PRINCIPLE = "avgprinciple";
    private static final String PROFIT = "expectprofit";
    private static final String AVG_RATE = "avgrate";
    private static final String RATE_AMOUNT = "rateamt";
    private static final String CUSTOM_TYPE = "customtype";
    private static final String DATE = "date";
    private static final String DATE_TYPE = "datetype";

    /**
     * Each entry holds the field key, a localised caption with its default text, the Qing field
     * type number and a false flag; rateamt has no entry because it only carries the numerator for
     * avgrate.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{ORG_NAME, ResManager.loadKDString("单位", "InvestAmtOrgQingAnlsPlugin_0", "tmc-tda-report"),
            QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{AVG_PRINCIPLE, ResManager.loadKDString("平均持有金额", "InvestAmtOrgQingAnlsPlugin_1", "tmc-tda-report"),
            QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{PROFIT, ResManager.loadKDString("收益", "InvestAmtOrgQingAnlsPlugin_2", "tmc-tda-report"),
            QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{AVG_RATE, ResManager.loadKDString("平均收益率(%)", "InvestAmtOrgQingAnlsPlugin_3", "tmc-tda-report"),
            QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{CUSTOM_TYPE, ResManager.loadKDString("期间类型", "InvestAmtOrgQingAnlsPlugin_4", "tmc-tda-report"),
            QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{DATE, ResManager.loadKDString("期间", "InvestAmtOrgQingAnlsPlugin_5", "tmc-tda-report"),
            QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{DATE_TYPE, ResManager.loadKDString("期间排序", "InvestAmtOrgQingAnlsPlugin_6", "tmc-tda-report"),
            QingFieldType.Int.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // A missing orgview parameter fails here with a NullPointerException; its id serves both
        // the investment query and the organisation lookup in the join.
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // rateamt is principal times expected rate per row, so its group sum stays the weighted
        // numerator: 100 at 3 plus 300 at 5 gives 1800 against a principal of 400.
        DataSet ds = InvestDataHelper.getInvestDataSet(this.getClass().getName(), getOrgIds(paramMap), queryDate, (Long) paramMap.get("basecurrency"),
            orgViewId, DateRangeEnum.ALL)
            .select("company, customtype, datetype, avgprinciple, expectprofit, avgprinciple*expectrate rateamt")
            .groupBy(new String[]{"company", CUSTOM_TYPE, DATE_TYPE}).sum(AVG_PRINCIPLE).sum(PROFIT).sum(RATE_AMOUNT).finish();
        // join without a type is an inner join on company = rowid, so a company missing from the
        // organisation data set drops out; company itself is not kept.
        ds = ds.join(TmcOrgDataHelper.getOrgDateSet(orgViewId)).on("company", "rowid")
            .select(new String[]{CUSTOM_TYPE, DATE_TYPE, AVG_PRINCIPLE, PROFIT, RATE_AMOUNT}, new String[]{"mixorgname " + ORG_NAME}).finish();
        return InvestReportDataHelper.parseDateType(ds, queryDate);
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        Pair<String, String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(getPageCache(), filterParam, CUSTOM_TYPE, DATE);
        DataSet filterDs = InvestCostDateHelper.getAfterFilterDataSet(ds, typeLinkValue.getValue0(), true, typeLinkValue.getValue1(), filterParam);
        // avgrate divides the summed rateamt by the summed principal, giving 1800 / 400 = 4.5
        // above; a zero or null principal yields 0.0 instead of a division error.
        return filterDs.addField("case when (avgprinciple = 0 or avgprinciple is null) then 0.0 else rateamt/avgprinciple end", AVG_RATE)
            .removeFields(new String[]{RATE_AMOUNT});
    }

    @Override
    protected Set<String> getAmountFields() {
        // avgrate is left out because it is a ratio.
        return Stream.of(AVG_PRINCIPLE, PROFIT).collect(Collectors.toSet());
    }
}
