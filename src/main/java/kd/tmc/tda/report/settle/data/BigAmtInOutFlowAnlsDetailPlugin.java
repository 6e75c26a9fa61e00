/*
 * Builds the detail list of large-amount inflow and outflow transactions for a set of
 * organizations. getDataSet reads the query parameters, loads large-amount settlement rows, keeps
 * those inside the chosen date window and from the configured source kind, and derives each row's
 * amounts and count from its credit or debit side by flow direction. It then converts the report
 * amount to the base currency and replaces region and flow codes with localized labels.
 * beforeReturn swaps in the organization view's mixed name, reading the orgViewId that getDataSet
 * stored. The remaining overrides name the fields that the base class counts, sums and converts.
 */
package kd.tmc.tda.report.settle.data;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.settle.helper.BigAmountFlowDetailHelper;

public class BigAmtInOutFlowAnlsDetailPlugin extends AbstractDetailDataPlugin {

    private static final String LONG_NUMBER = "longnumber";
    /**
     * Set by getDataSet and read again in beforeReturn, so getDataSet has to run on this instance
     * first.
     */
    private Long orgViewId;

    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry is {field key, localized caption, field type, false}, and the list order is
        // the column order. Every key must exist in the dataset that getDataSet returns, including
        // tradecnt, tradeamt and reportamount, which are added there.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"orgname", ResManager.loadKDString("单位名称", "BigAmtInOutFlowAnlsDetailPlugin_0", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"secondorg", ResManager.loadKDString("所属企业", "BigAmtInOutFlowAnlsDetailPlugin_1", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"oppname", ResManager.loadKDString("交易对手", "BigAmtInOutFlowAnlsDetailPlugin_2", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"region", ResManager.loadKDString("区域", "BigAmtInOutFlowAnlsDetailPlugin_3", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "BigAmtInOutFlowAnlsDetailPlugin_4", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"tradecnt", ResManager.loadKDString("交易笔数", "BigAmtInOutFlowAnlsDetailPlugin_5", "tmc-tda-report", new Object[0]), "integer", false});
        field.add(new Object[]{"tradeamt", ResManager.loadKDString("交易金额", "BigAmtInOutFlowAnlsDetailPlugin_6", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"reportamount", ResManager.loadKDString("折本位币", "BigAmtInOutFlowAnlsDetailPlugin_7", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"bizdate", ResManager.loadKDString("交易日期", "BigAmtInOutFlowAnlsDetailPlugin_8", "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"usage", ResManager.loadKDString("交易用途", "BigAmtInOutFlowAnlsDetailPlugin_9", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"moneyflow", ResManager.loadKDString("流入流出标识", "BigAmtInOutFlowAnlsDetailPlugin_10", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"billno", ResManager.loadKDString("单据编号", "BigAmtInOutFlowAnlsDetailPlugin_11", "tmc-tda-report", new Object[0]), "text", false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = (List<Long>)paramMap.get("allorgids");
        this.orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long baseCurrencyId = (Long)paramMap.get("basecurrency");
        Long currentOrgId = ((DynamicObject)paramMap.get("org")).getLong("id");
        // The same normalized query date drives both the date window and the currency rate lookup
        // further down.
        Date queryDate = DateUtils.getDataFormat(DecisionAnlsHelper.getQueryDate(paramMap), false);
        String dateRange = (String)paramMap.get("dateRange");
        // When no range is passed, the window falls back to six_month.
        if (EmptyUtil.isEmpty(dateRange)) {
            dateRange = "six_month";
        }
        Map<String, Object> dateParamsMap = new HashMap<>(2);
        // getFilterDateStr returns a filter expression and fills dateParamsMap with the named
        // values it refers to, so the two must be passed to filter together.
        String filterDateStr = SettleDataHelper.getFilterDateStr(queryDate, dateRange, dateParamsMap);

        // orgname and orgid are each selected twice, so secondorg and company start as separate
        // columns equal to the unit's own name and id. dateRange is an empty string constant
        // column.
        String selectField = "billno,orgname, orgname as secondorg,orgid,orgid as company,oppname,region,currency,currencyname,creditamount,debitamount,moneyflow,bizdate,usage,'' as dateRange,entityname";
        DataSet allDs = SettleDataHelper.queryBigAmtSet(this.getClass().getName(), this.orgViewId, orgIds, queryDate)
                .filter(filterDateStr, dateParamsMap).select(selectField);

        // bigamountgetterway in the tda_bigamountset record decides which source the rows must
        // come from.
        DynamicObject bigAmountSet = BusinessDataServiceHelper.loadSingle("tda_bigamountset", "bigamountgetterway", new QFilter[0]);
        String sourceType = bigAmountSet.getString("bigamountgetterway");

        // Payment and receipt bills map to '0' and bank transaction details map to '1'. Any other
        // entityname gets null and cannot equal the configured source. For example, a cas_recbill
        // row survives the next filter only when bigamountgetterway is '0'.
        allDs = allDs.addField("case entityname when 'cas_paybill' then '0' when 'cas_recbill' then '0' when 'bei_transdetail' then '1' end", "sourcetype");
        allDs = allDs.filter("sourcetype = source", Collections.singletonMap("source", sourceType));

        // The result array follows the filter order: index 0 holds the in_flow rows and index 1
        // holds the out_flow rows.
        DataSet[] flowNumSets = allDs.splitByFilter(new String[] {"moneyflow = 'in_flow'", "moneyflow = 'out_flow'"}, false);
        // For an inflow, the credit amount becomes both reportamount (converted later) and
        // tradeamt (left in its own currency), and the row counts as one trade.
        flowNumSets[0] = flowNumSets[0].addFields(new String[] {"creditamount", "creditamount", "1"}, new String[] {"reportamount", "tradeamt", "tradecnt"});
        // Outflows take the debit amount in the same way, so the union below has one column layout
        // for both directions.
        flowNumSets[1] = flowNumSets[1].addFields(new String[] {"debitamount", "debitamount", "1"}, new String[] {"reportamount", "tradeamt", "tradecnt"});
        DataSet resultSet = flowNumSets[0].union(flowNumSets[1]);

        resultSet = BigAmountFlowDetailHelper.getSecondOrgDs(this.orgViewId, currentOrgId, resultSet);
        Set<String> amountFields = Collections.singleton("reportamount");
        // Only reportamount is converted, from each row's currency field to baseCurrencyId at the
        // query date. tradeamt stays in the transaction currency.
        resultSet = AmountTransHelper.tranDataSetRate(resultSet, this.orgViewId, baseCurrencyId, "currency", amountFields, queryDate);

        // domestic and overseas become localized labels. Any other region code becomes null.
        String regionExpr = String.format("case region when 'domestic' then '%1$s' when 'overseas' then '%2$s' end",
                new Object[] {ResManager.loadKDString("境内", "AbstractBigAmountFlowDetailDataListPlugin_0", "tmc-tda-report", new Object[0]),
                        ResManager.loadKDString("境外", "AbstractBigAmountFlowDetailDataListPlugin_1", "tmc-tda-report", new Object[0])});
        String fundFlowExpr = String.format("case moneyflow when 'in_flow' then '%1$s' when 'out_flow' then '%2$s' end",
                new Object[] {ResManager.loadKDString("流入", "AbstractBigAmountFlowDetailDataListPlugin_2", "tmc-tda-report", new Object[0]),
                        ResManager.loadKDString("流出", "AbstractBigAmountFlowDetailDataListPlugin_3", "tmc-tda-report", new Object[0])});
        // This runs last because the splitting above compares moneyflow with the raw codes. After
        // this step moneyflow holds display text.
        resultSet = resultSet.updateFields(new String[] {"region", "moneyflow"}, new String[] {regionExpr, fundFlowExpr});
        return resultSet;
    }


    @Override
    protected DataSet beforeReturn(DataSet result) {
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // Any existing mixorgname is dropped first so that the join below can add it again without
        // a name clash.
        result = result.removeFields(new String[] {"mixorgname"});
        String[] rf = result.getRowMeta().getFieldNames();
        // The left join keeps every result row. A row whose orgid has no matching rowid in the
        // view gets a null mixorgname.
        result = result.leftJoin(orgDateSet).on("rowid", "orgid").select(rf, new String[] {"mixorgname"}).finish();
        List<String> rfList = (List<String>)Stream.of(result.getRowMeta().getFieldNames()).collect(Collectors.toList());
        // replaceAll keeps orgname in the same column position but turns it into an expression
        // that prefers the view's mixed name and falls back to the stored name.
        Collections.replaceAll(rfList, "orgname", "case when mixorgname != null then mixorgname else orgname end as orgname");
        result = result.select(rfList.<String>toArray(new String[0]));
        return result;
    }

    @Override
    protected String getCountField() {
        // getDataSet gives every row a tradecnt of 1, so this field counts transactions.
        return "tradecnt";
    }

    @Override
    protected List<String> getSumLists() {
        // Only reportamount is totalled. tradeamt is left out because it holds amounts in each
        // row's own currency.
        return Collections.singletonList("reportamount");
    }

    @Override
    protected Set<String> getCovertList() {
        return new HashSet<>(Collections.singletonList("reportamount"));
    }
}
