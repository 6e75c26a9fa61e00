/*
 * Builds the large receipt and payment detail list. Big-amount rows for the selected organisations
 * are filtered by date range, by an amount condition and column list that each subclass supplies,
 * and by the configured source type. Region and flow codes become localized labels, and rows are
 * mapped to second-level organisations. reportamount is converted to the base currency, and a
 * currency total row is appended before precision and unit settings are applied. Subclasses choose
 * inflow, outflow or both through getFilter, getSelectInfo and getRptType.
 */
package kd.tmc.tda.report.settle.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.settle.helper.BigAmountFlowDetailHelper;

/**
 * @description: 大额收付款变动明细一般数据插件
 */
public abstract class AbstractBigAmountFlowDetailDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Values returned by getRptType; only OutFlow changes behaviour here, by selecting debitamount
     * for unit scaling.
     */
    protected static final String InFlow = "InFlow";
    protected static final String OutFlow = "OutFlow";

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        //获取查询过滤条件
        Map<String, Object> paramMap = transQueryParam(queryParam);

        // currency, orgview and org arrive as DynamicObjects, while basecurrency arrives as a Long
        // id.
        Long currencyId = ((DynamicObject) paramMap.get("currency")).getLong("id");
        Long baseCurrencyId = (Long) paramMap.get("basecurrency");
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long currentOrgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // The same normalized date drives the date filter, the big-amount query and the rate
        // conversion.
        Date queryDate = DateUtils.getDataFormat(DecisionAnlsHelper.getQueryDate(paramMap), false);

        Map<String, Object> dateParamsMap = new HashMap<>(2);
        String dateRange = (String) paramMap.get("dateRange");
        // Fills dateParamsMap with the values named in the returned filter string, which is why
        // the map is passed to filter() next.
        String filterDateStr = SettleDataHelper.getFilterDateStr(queryDate, dateRange, dateParamsMap);

        DataSet dataSet = SettleDataHelper.queryBigAmtSet(this.getClass().getName(), orgViewId,
                (List<Long>) paramMap.get("allorgids"), queryDate) // 获取大额收付款变动明细数据
                .filter(filterDateStr, dateParamsMap) // 按日期维度过滤
                .filter(getFilter()) //按金额过滤
                .select(getSelectInfo());
        // region and moneyflow arrive as codes (domestic/overseas, in_flow/out_flow) and are
        // replaced in place by localized text.
        String regionExpr = String.format("case region when 'domestic' then '%1$s' when 'overseas' then '%2$s' end", ResManager.loadKDString("境内", "AbstractBigAmountFlowDetailDataListPlugin_0", "tmc-tda-report", new Object[0]), ResManager.loadKDString("境外", "AbstractBigAmountFlowDetailDataListPlugin_1", "tmc-tda-report", new Object[0]));
        String fundFlowExpr = String.format("case moneyflow when 'in_flow' then '%1$s' when 'out_flow' then '%2$s' end", ResManager.loadKDString("流入", "AbstractBigAmountFlowDetailDataListPlugin_2", "tmc-tda-report", new Object[0]), ResManager.loadKDString("流出", "AbstractBigAmountFlowDetailDataListPlugin_3", "tmc-tda-report", new Object[0]));
        dataSet = dataSet.updateFields(new String[]{"region", "moneyflow"}, new String[]{regionExpr, fundFlowExpr});

        //根据来源单据进行过滤
        DynamicObject bigAmountSet = BusinessDataServiceHelper.loadSingle("tda_bigamountset", "bigamountgetterway", new QFilter[0]);
        String sourceType = bigAmountSet.getString("bigamountgetterway");
        // Pay and receipt bills map to '0' and bank transaction detail to '1'; only rows whose
        // mapping equals the bigamountgetterway setting remain, so the list shows one source at a
        // time.
        dataSet = dataSet.addField("case entityname when 'cas_paybill' then '0' when 'cas_recbill' then '0' when 'bei_transdetail' then '1' end", "sourcetype");
        dataSet = dataSet.filter("sourcetype = source", Collections.singletonMap("source",sourceType));

        //获取二级组织
        dataSet = BigAmountFlowDetailHelper.getSecondOrgDs(orgViewId, currentOrgId, dataSet);

        //统一金额币种
        Set<String> amountFields = Collections.singleton("reportamount");
        // Only reportamount is named for conversion to the base currency, at rates for the query
        // date.
        dataSet = AmountTransHelper.tranDataSetRate(dataSet, orgViewId, baseCurrencyId, "currency", amountFields, queryDate);

        //增加查询币种、原币币种
        dataSet = dataSet.addFields(
                new String[]{String.valueOf(currencyId), "currency"},
                new String[]{"listcurrency", "initcurrency"});

        //增加币种合计行
        DataSet totalSet = addAllTotalDataSet(dataSet, Collections.singletonList("reportamount"), Collections.singletonList("listcurrency"), "orgname");
        // The total row is grouped by listcurrency, carries its label on orgname, and is appended
        // to the detail rows.
        DataSet resultSet = dataSet.union(totalSet);

        //处理金额精度
        resultSet = AmountTransHelper.dealAmountConvert(resultSet, paramMap, amountFields);

        //处理用户设置的金额单位
        HashSet<String> amountUnitSet = new HashSet<>(Arrays.asList(new String[]{OutFlow.equals(getRptType()) ? "debitamount" : "creditamount", "reportamount"}));
        // Unit scaling covers reportamount plus either debitamount for the outflow report or
        // creditamount otherwise. In the combined list, creditamount holds each row's nonzero
        // side.
        resultSet = AmountTransHelper.dealAmountUnit(resultSet, paramMap, amountUnitSet);

        return resultSet;
    }

    /**
     * Filter expression applied after the date filter, for example creditamount>0.
     */
    protected abstract String getFilter();

    protected abstract String getSelectInfo();

    /**
     * Empty by default, which selects creditamount for unit scaling.
     */
    protected String getRptType() {
        return "";
    }

}
