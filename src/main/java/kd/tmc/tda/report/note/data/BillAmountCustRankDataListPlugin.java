/*
 * Builds a per-organization ranking of draft bill amounts by drawer for bill types 5, 6 and 20,
 * using accrued bill data. queryDataSet loads the raw rows. filterResultDataSet then filters by
 * tab and term, ranks by receiver instead when rptype is paybill, converts currency and splits
 * drawers into a ranked part and a lumped remainder. It then pivots each drawer into its own
 * amount column per org, joins the org view, adds a stat column and a total row. The column list
 * it builds is stored in the query's custom params under "topDeliverMap", so getColumns depends on
 * filterResultDataSet having run first on the same query param.
 */
package kd.tmc.tda.report.note.data;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.note.helper.BillCustRankHelper;
import kd.tmc.tda.report.note.helper.DraftBillAmountHelper;

public class BillAmountCustRankDataListPlugin extends AbstractDecisionAnlsDataPlugin {
    private static final String RPTYPE = "rptype";//数据来源
    private static final String BILLTYPE = "billtype";
    private static final String DELIVERNAME = "delivername";

    private static final String DELIVERID = "deliver";

    private static final String RECEIVERNAME = "receivername";

    private static final String RECEIVER = "receiver";

    private static final String AMOUNT = "amount";
    private static final String DISPLAYTYPE = "displayType";

    /**
     * Split size passed to BillCustRankHelper.splitTopDeliver together with the amount field.
     */
    private static final int TOP = 10;

    private static final String ORGID = "orgid";
    /**
     * Drawer id given to every remainder row, so that after grouping each org has at most one
     * remainder row and the pivot gives it a single column.
     */
    private static final String OHTERDELIVER_ID = "0";
    private static final String PREFIX = "deliver_";
    private static final String ROWID = "rowid";

    /**
     * Column added to each result row holding the sum of all pivoted amount columns.
     */
    private static final String STAT = "bankcate_stat";

    private static final String PAYBILL = "paybill";

    private static final String ALLTYPE = "all";

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        List<Long> allOrgIds = (List<Long>) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // Requires orgview in the params as a DynamicObject; the same id is read again when the
        // org tree is loaded.
        long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        String rptype = (String) paramMap.get("rptype");
        DataSet allDs = DraftBillDataHelper.getBillAccruedDataSet(this.getClass().getName(), allOrgIds, queryDate, baseCurrency, orgViewId, rptype);
        // registereddate and issuedate are kept only for the term step in filterResultDataSet,
        // which runs before the select that drops them.
        allDs = allDs.filter("billtype in ('5', '6', '20')").select(new String[]{"billtype",  "amount", "delivername", "orgid", "deliver", "receivername", "receiver", "rptype", "registereddate", "issuedate"});
        return allDs;
    }



    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        //查询-选项卡类型
        String displayType = (String) paramMap.get(DISPLAYTYPE);
        // A null or empty tab value is treated as "all", which skips the bill type filter.
        if(StringUtil.isEmpty(displayType)){
            displayType = ALLTYPE;
        }
        if(!ALLTYPE.equals(displayType)) {
            //过滤数据
            ds = ds.filter("billtype = displayType", Collections.singletonMap("displayType", displayType));
        }
        String termType = (String) paramMap.get("termtype");
        String term = (String) paramMap.get("term");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        String rptype = (String)paramMap.get("rptype");
        // getTermData runs even without term params; the filter below uses customtype and term,
        // which queryDataSet does not select, so that step must supply them.
        ds = DraftBillAmountHelper.getTermData(ds, queryDate, rptype, termType, term);
        //过滤期限
        if(EmptyUtil.isNoEmpty(termType) && EmptyUtil.isNoEmpty(term)){
            Map<String, Object> termParams = new HashMap<>(2);
            termParams.put("termtypeparam", termType);
            termParams.put("termparam", term);
            ds = ds.filter("customtype = termtypeparam and term = termparam", termParams);
        }
        //兑付 出票人是收款人
        if(PAYBILL.equals(rptype)){
            // For paybill the receiver overwrites the drawer fields, so the rest of the ranking
            // works on receivers without further branching.
            ds = ds.updateFields(
                    new String[]{DELIVERNAME, DELIVERID},
                    new String[]{RECEIVERNAME,RECEIVER}
            );
        }
        ds = ds.select(new String[]{"amount", "delivername", "orgid", "deliver"});
        //币种转换
        ds = AmountTransHelper.dealRowOtherValue(ds, paramMap, Collections.singleton(AMOUNT));

        // An unsplit copy is kept here and later passed with the totals to getCols to build the
        // dynamic columns.
        DataSet copy = ds.copy();
        Pair<DataSet, DataSet> splitDeliverDataSet = BillCustRankHelper.splitTopDeliver(ds, AMOUNT, TOP);
        DataSet topDeliverDataSet = splitDeliverDataSet.getValue0()
                .groupBy(new String[]{ORGID, DELIVERNAME, DELIVERID}).sum(AMOUNT).finish()
                .orderBy(new String[]{"amount desc", "delivername"});
        DataSet deliverUnionSet;
        // The remainder part of the split can be null, in which case only the ranked drawers are
        // pivoted.
        if (splitDeliverDataSet.getValue1() != null){
            // Remainder rows are relabelled with a localized resource label and id "0", then
            // summed per org; the resource key is shared with the balance plugin.
            DataSet otherDeliverSet = splitDeliverDataSet.getValue1().updateFields(new String[]{DELIVERNAME, DELIVERID}, new String[]{ResManager.loadKDString("'其他'", "BillBalanceCustRankDataListPlugin_0", "tmc-tda-report", new Object[0]), OHTERDELIVER_ID})
                    .groupBy(new String[]{ORGID, DELIVERNAME, DELIVERID}).sum(AMOUNT).finish();
            deliverUnionSet = topDeliverDataSet.union(otherDeliverSet);
        } else{
            deliverUnionSet = topDeliverDataSet;
        }
        // Pivots drawer rows into one row per org, with one amount column per drawer id named
        // using PREFIX.
        DataSet afterChangeRowToColSet = DecisionAnlsHelper.ChangeMultRowToColDataSet(deliverUnionSet, DELIVERID, ORGID, PREFIX, Collections.singletonList(AMOUNT));
        Long orgview = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgview);
        List<String> sumField = BillCustRankHelper.getSumField(afterChangeRowToColSet);
        List<String> selectField = BillCustRankHelper.getSelectField(sumField);
        selectField.add("sortcode");
        //将相同组织数据合在一起
        afterChangeRowToColSet = BillCustRankHelper.groupby(afterChangeRowToColSet, new String[]{"orgid"},sumField );
        // Left join from the org tree keeps orgs that have no bills, so the level summary can
        // include them.
        DataSet orgJoinSet = orgDateSet.leftJoin(afterChangeRowToColSet).on(ROWID, ORGID)
                .select(selectField.toArray(new String[0])).finish();
        //得到汇总的结果
        DataSet sumDataSet = getSumDataSetByLevel(orgJoinSet, sumField, "sortcode,orgname,mixorgname,rowid orgid");
        List<Long> subOrgids = (List<Long>) paramMap.get("suborgids");
        // Falls back to all orgs when no sub-orgs are selected.
        if(EmptyUtil.isEmpty(subOrgids)){
            subOrgids = (List<Long>) paramMap.get("allorgids");
        }
        //过滤组织
        sumDataSet = sumDataSet.filter("rowid in orgidparam", Collections.singletonMap("orgidparam", subOrgids));
        // Only amount columns go into the stat expression; columns a_amount and b_amount give
        // "a_amount+b_amount", and no such column gives the constant 0.
        Set<String> sumColSet = sumField.stream().filter(f -> f.endsWith("amount")).collect(Collectors.toSet());
        sumDataSet = sumDataSet.addField(CollectionUtils.isNotEmpty(sumColSet) ? String.join("+", sumColSet) : "0", STAT);
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"});
        //删除合计为0的行
        sumDataSet = removeAllZeroRow(sumDataSet, new HashSet<String>(sumField));

        // STAT is added here so the total row sums it as well.
        sumField.add(STAT);
        DataSet totalSet = addAllTotalDataSet(sumDataSet, sumField, "mixorgname");
        totalSet = DecisionAnlsHelper.updateValueWhenNull(totalSet, sumField);
        // The totals are copied so totalSet itself can still be unioned into the result below.
        List<AbstractReportColumn> cols = BillCustRankHelper.getCols(totalSet.copy(), copy);
        queryParam.getCustomParam().put("topDeliverMap", cols);
        // Detail rows sorted by sortcode come first, followed by the total row.
        return sumDataSet.union(totalSet);
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Reads the list stored by filterResultDataSet and merges it into the report's static
        // columns.
        List<AbstractReportColumn> cols = (List<AbstractReportColumn>) getQueryParam().getCustomParam().get("topDeliverMap");
        return BillCustRankHelper.getBillCustRankColumns(columns, cols);
    }
}
