/*
 * Builds the per-organization summary of interest-bearing debt and equity for a finance report.
 * getFinanceQueryDataset splits the raw finance rows into equity, out-of-group and in-group debt,
 * sums each category per org, and joins the sums into one row per org. Before they are summed, an
 * extension plugin may replace the in-group finance-company and lease slices. filterResultDataSet
 * then attaches those rows to the org view's tree and adds subtotal and total columns. It also
 * filters to the requested orgs and appends offset-merge rows and a grand-total row.
 */
package kd.tmc.tda.report.finance.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.tmc.tda.extpoint.finance.IFinanceSourceReBuildInterface;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.FinanceStatisticTypeEnum;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinanceInterestBearLiaDisHelper;

import org.apache.commons.lang.StringUtils;

public class FinDebtSumDataListPlugin extends AbstractFinDebtDistDataListPlugin {
    private static final Log logger = LogFactory.getLog(FinDebtSumDataListPlugin.class);
    private static final String IN_ENTER_DEBT = "ingroupenterdebt";
    private static final String OUT_SUBTOTAL = "outgroupsubtotal";
    private static final String IN_SUBTOTAL = "ingroupsubtotal";
    /**
     * Key in the query parameter map for the statistics type; when it is missing or empty, the ALL
     * type is used.
     */
    private static final String STATISTICS_TYPE = "statisticsType";

    /**
     * Out-of-group debt columns, joined with "+" to build the outgroupsubtotal expression;
     * together with IN_GROUP_SUM_FIELD they also build totaldebt and totaldebtwithequity.
     */
    private static final List<String> OUT_GROUP_SUM_FIELD = Arrays.asList("bankdebt",
            "bonddebt", "enterdebt", "otherdebt");

    private static final List<String> IN_GROUP_SUM_FIELD = Arrays.asList("finorgdebt", "settledebt",
            "leasedebt", "ingroupenterdebt");

    /**
     * Columns copied from the finance data onto the org tree and passed to getSumDataSetByLevel;
     * each name must match a column that getFinanceQueryDataset outputs.
     */
    private static final List<String> SUM_FIELD = Arrays.asList("bankdebt", "bonddebt", "enterdebt",
            "otherdebt", "finorgdebt", "settledebt", "leasedebt", "ingroupenterdebt", "totalequity",
            "coloffsetfinorg", "coloffsetsettle", "coloffsetlease", "coloffsetenter", "coloffset");

    /**
     * MERGE_FIELD and SOURCE_MERGE_FIELD are the two column lists handed to offsetMerge in
     * filterResultDataSet.
     */
    private static final List<String> MERGE_FIELD = Arrays.asList("finorgdebt", "settledebt",
            "leasedebt", "ingroupenterdebt", "ingroupsubtotal", "totaldebt", "totaldebtwithequity");

    private static final List<String> SOURCE_MERGE_FIELD = Arrays.asList("coloffsetfinorg",
            "coloffsetsettle", "coloffsetlease", "coloffsetenter", "coloffset");

    /**
     * Columns summed into the grand-total row; getAmountFields also returns them as the amount
     * columns.
     */
    private static final List<String> TOTAL_SUM_FIELD = Arrays.asList("bankdebt", "bonddebt", "enterdebt",
            "finorgdebt", "settledebt", "leasedebt", "ingroupenterdebt", "otherdebt", "outgroupsubtotal", "ingroupsubtotal",
            "totaldebt", "totalequity", "totaldebtwithequity");

    @Override
    protected DataSet getFinanceQueryDataset(DataSet allDs, Map<String, Object> paramMap) {
        String statisticsType = (String) paramMap.get(STATISTICS_TYPE);
        if (StringUtils.isEmpty(statisticsType)) {
            statisticsType = FinanceStatisticTypeEnum.ALL.getValue();
        }
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // The result replaces allDs, so every split and sum below works on the rows as adjusted
        // for the query date and statistics type.
        allDs = FinanceInterestBearLiaDisHelper.dealStartintdateByType(allDs, queryDate, statisticsType);
        // 冲销金额
        DataSet dataUnion = allDs.copy().select(new String[]{"org", "coloffset"})
                .groupBy(new String[]{"org"})
                .sum("coloffset").finish();
        // 大方向分组
        DataSet[] splitEquityDataSet = allDs.splitByFilter(new String[]{
                "isequity = false"},true);
        // With one filter and the flag set, the code reads index 0 as the matching rows and index
        // 1 as the rest, so equity rows are at [1] of the first split and in-group debt is at [1]
        // here.
        DataSet[] splitGroupDataSet = splitEquityDataSet[0].splitByFilter(new String[]{
                "isoutgroup = 1"},true);
        // 外部分组
        DataSet outGroupSet = splitGroupDataSet[0].select(new String[]{
                "org", "repayamount", "financetype"
        });
        // The distinct out-of-group orgs form the base that each category sum is left-joined onto,
        // so an org with bank rows but no bond rows keeps its bankdebt value.
        DataSet outGroupResSet = outGroupSet.copy().select("org").groupBy(new String[]{"org"}).finish();
        // No remainder slice is requested, so rows with a financetype outside 0 to 3 feed no
        // out-of-group column; for example, financetype 0 goes to bankdebt and 3 goes to
        // otherdebt.
        DataSet[] splitOutGroupSet = outGroupSet.splitByFilter(new String[]{
                "financetype = 0", "financetype = 1", "financetype = 2", "financetype = 3"
        }, false);
        DataSet bankDebtSet = splitOutGroupSet[0].groupBy(new String[]{"org"})
                .sum("repayamount", "bankdebt").finish();
        outGroupResSet = outGroupResSet.leftJoin(bankDebtSet).on("org", "org")
                .select(new String[]{"org", "bankdebt"}).finish();
        DataSet bondDebtSet = splitOutGroupSet[1].groupBy(new String[]{"org"})
                .sum("repayamount", "bonddebt").finish();
        outGroupResSet = outGroupResSet.leftJoin(bondDebtSet).on("org", "org")
                .select(new String[]{"org", "bankdebt", "bonddebt"}).finish();
        DataSet enterDebtSet = splitOutGroupSet[2].groupBy(new String[]{"org"})
                .sum("repayamount", "enterdebt").finish();
        outGroupResSet = outGroupResSet.leftJoin(enterDebtSet).on("org", "org")
                .select(new String[]{"org", "bankdebt", "bonddebt", "enterdebt"}).finish();
        DataSet otherDebtSet = splitOutGroupSet[3].groupBy(new String[]{"org"})
                .sum("repayamount", "otherdebt").finish();
        outGroupResSet = outGroupResSet.leftJoin(otherDebtSet).on("org", "org")
                .select(new String[]{"org", "bankdebt", "bonddebt", "enterdebt", "otherdebt"}).finish();
        // dataUnion's org list comes from every row of allDs, equity included, so an org with only
        // equity or only in-group rows still gets a row, with its other categories left empty by
        // the left join.
        dataUnion = dataUnion.leftJoin(outGroupResSet).on("org", "org")
                .select(new String[]{"org", "bankdebt", "bonddebt", "enterdebt", "otherdebt", "coloffset"}).finish();
        // 集团内分组
        DataSet inGroupSet = splitGroupDataSet[1];
        DataSet inGroupResSet = inGroupSet.copy().select("org").groupBy(new String[]{"org"}).finish();
        // 来源类型分组
        DataSet[] splitInGroupSet = inGroupSet.splitByFilter(new String[]{
                "sourcetype = 0 and creditortype = 'settlecenter'", "sourcetype = 2",
                "sourcetype = 3", "creditortype = 'fincom'"
        }, false);
        // Slices follow the filter order: [0] is settlement-center loans, [1] is sourcetype 2
        // (in-group enterprise loans), [2] is sourcetype 3 (lease), and [3] is finance-company
        // creditors.
        DataSet settleSplitInGroupSet = splitInGroupSet[0];
        DataSet finSplitInGroupSet = splitInGroupSet[3];
        DataSet leaseSplitInGroupSet = splitInGroupSet[2];
        // 集团内公司贷款分组
        DataSet inEnterSplitInGroupSet = splitInGroupSet[1];
        // The finance-company slice goes first and the lease slice second, and the returned array
        // is read in the same order.
        DataSet[] rebuildDataSet = rebuildFinAndLeaseDataSet(new DataSet[]{finSplitInGroupSet, leaseSplitInGroupSet});
        finSplitInGroupSet = rebuildDataSet[0];
        leaseSplitInGroupSet = rebuildDataSet[1];
        // All four slices are narrowed to the same five columns, so the groupings below read the
        // same inputs whether or not the rebuild replaced them.
        settleSplitInGroupSet = settleSplitInGroupSet.select(new String[]{
                "org", "repayamount", "sourcetype", "rowoffset", "coloffset"
        });
        finSplitInGroupSet = finSplitInGroupSet.select(new String[]{
                "org", "repayamount", "sourcetype", "rowoffset", "coloffset"
        });
        leaseSplitInGroupSet = leaseSplitInGroupSet.select(new String[]{
                "org", "repayamount", "sourcetype", "rowoffset", "coloffset"
        });
        inEnterSplitInGroupSet = inEnterSplitInGroupSet.select(new String[]{
                "org", "repayamount", "sourcetype", "rowoffset", "coloffset"
        });
        // Debt per org is the summed repayamount plus the summed rowoffset; for example,
        // repayments of 500 and 500 with rowoffsets of 0 and -200 give finorgdebt 800. coloffset
        // is summed separately into a column for this category.
        DataSet finOrgSet = finSplitInGroupSet.groupBy(new String[]{"org"})
                .sum("repayamount", "finorgdebt").sum("rowoffset")
                .sum("coloffset", "coloffsetfinorg").finish()
                .updateField("finorgdebt", "finorgdebt+rowoffset");
        inGroupResSet = inGroupResSet.leftJoin(finOrgSet).on("org", "org")
                .select(new String[]{"org", "finorgdebt", "coloffsetfinorg"}).finish();
        DataSet settleOrgSet = settleSplitInGroupSet.groupBy(new String[]{"org"})
                .sum("repayamount", "settledebt").sum("rowoffset")
                .sum("coloffset", "coloffsetsettle").finish()
                .updateField("settledebt", "settledebt+rowoffset");
        inGroupResSet = inGroupResSet.leftJoin(settleOrgSet).on("org", "org")
                .select(new String[]{"org", "finorgdebt", "coloffsetfinorg",
                        "settledebt", "coloffsetsettle"}).finish();
        DataSet leaseDebtSet = leaseSplitInGroupSet.groupBy(new String[]{"org"})
                .sum("repayamount", "leasedebt").sum("rowoffset")
                .sum("coloffset", "coloffsetlease").finish()
                .updateField("leasedebt", "leasedebt+rowoffset");
        inGroupResSet = inGroupResSet.leftJoin(leaseDebtSet).on("org", "org")
                .select(new String[]{"org", "finorgdebt", "coloffsetfinorg", "settledebt", "coloffsetsettle", "leasedebt", "coloffsetlease"}).finish();
        DataSet inEnterDebtSet = inEnterSplitInGroupSet.groupBy(new String[]{"org"})
                .sum("repayamount", "ingroupenterdebt").sum("rowoffset")
                .sum("coloffset", "coloffsetenter").finish()
                .updateField("ingroupenterdebt", "ingroupenterdebt+rowoffset");
        inGroupResSet = inGroupResSet.leftJoin(inEnterDebtSet).on("org", "org")
                .select(new String[]{"org", "finorgdebt", "coloffsetfinorg", "settledebt", "coloffsetsettle", "leasedebt", "coloffsetlease", "ingroupenterdebt", "coloffsetenter"}).finish();
        // 合并外部和集团内
        dataUnion = dataUnion.leftJoin(inGroupResSet).on("org", "org")
                .select(new String[]{"org", "bankdebt", "bonddebt", "enterdebt", "otherdebt", "finorgdebt", "settledebt", "leasedebt", "ingroupenterdebt", "coloffsetfinorg", "coloffsetsettle", "coloffsetlease", "coloffsetenter", "coloffset"}).finish();
        // 所有者权益
        DataSet equitySumSet = splitEquityDataSet[1].groupBy(new String[]{"org"})
                .sum("repayamount",  "totalequity").finish();
        // Equity rows are summed per org into totalequity, which is kept apart from the debt
        // columns.
        dataUnion = dataUnion.leftJoin(equitySumSet).on("org", "org")
                .select(new String[]{"org", "bankdebt", "bonddebt", "enterdebt", "otherdebt", "finorgdebt", "settledebt", "leasedebt", "ingroupenterdebt", "totalequity", "coloffsetfinorg", "coloffsetsettle", "coloffsetlease", "coloffsetenter", "coloffset"}).finish();
        return dataUnion;
    }
    /**
     * Passes the finance-company and lease slices to the registered rebuild extensions and returns
     * either their replacement or the input array unchanged.
     */
    private DataSet[] rebuildFinAndLeaseDataSet(DataSet[] dataSets) {
        PluginProxy<IFinanceSourceReBuildInterface> pluginProxy = PluginProxy.create(IFinanceSourceReBuildInterface.class, "kd.sdk.tmc.tda.extpoint.finance.IFinanceSourceReBuildInterface");
        // Only the first entry of the returned list is used.
        List<DataSet[]> result = pluginProxy.callReplace(plugin -> plugin.rebuildDataSet(dataSets));
        // Falls back to the input array when no result came back or the first returned array is
        // empty.
        if (EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get(0))) {
            logger.info("财务公司和融资租赁数据重组接口返回数据不为空");
            return result.get(0);
        }
        logger.info("财务公司和融资租赁数据重组接口返回数据为空");
        return dataSets;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet financeDataset, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        // orgview is cast to DynamicObject and read for its id, and basecurrency must already be a
        // Long.
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long currencyId = (Long) paramMap.get("basecurrency");
        DataSet orgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // The left join starts from the org view, so every org in the view has a row even without
        // finance data; only the org columns and SUM_FIELD are kept.
        DataSet resultSet = orgDataSet.leftJoin(financeDataset).on("org", "org")
                .select(ORG_SELECTFIELD.toArray(new String[0]), SUM_FIELD.toArray(new String[0]))
                .finish();
        DataSet sumDataSet = getSumDataSetByLevel(resultSet, SUM_FIELD, "mixorgname,sortcode");
        // listcurrency is the currency id written as a constant expression. The subtotals are
        // column sums: bankdebt 100, bonddebt 50 and finorgdebt 30 give outgroupsubtotal 150,
        // ingroupsubtotal 30 and totaldebt 180, and with totalequity 20, totaldebtwithequity is
        // 200.
        sumDataSet = sumDataSet.addFields(new String[]{String.valueOf(currencyId),
                        String.join("+", OUT_GROUP_SUM_FIELD), String.join("+", IN_GROUP_SUM_FIELD)},
                new String[]{"listcurrency", OUT_SUBTOTAL, IN_SUBTOTAL})
                .addFields(new String[]{String.join("+", OUT_GROUP_SUM_FIELD) + "+"
                        + String.join("+", IN_GROUP_SUM_FIELD),String.join("+", OUT_GROUP_SUM_FIELD) + "+"
                        + String.join("+", IN_GROUP_SUM_FIELD) + "+" + "totalequity"},new String[]{"totaldebt","totaldebtwithequity"});

        // When sub-org ids are given, only those rows are kept; otherwise the filter uses the full
        // org id list.
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            sumDataSet = sumDataSet.filter("rowid in orgFilter", Collections.singletonMap("orgFilter", paramMap.get("suborgids")));
        } else {
            sumDataSet = sumDataSet.filter("rowid in orgFilter", Collections.singletonMap("orgFilter", paramMap.get("allorgids")));
        }
        // The merge rows are built from the filtered rows and placed after the rows sorted by
        // sortcode.
        DataSet mergeSet = offsetMerge(sumDataSet, SOURCE_MERGE_FIELD, MERGE_FIELD);
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"}).union(mergeSet);
        // Totals are taken after the union, so the grand total includes the merge rows and is
        // grouped by listcurrency.
        DataSet totalSet = DecisionAnlsHelper.addAllTotalDataSet(sumDataSet, TOTAL_SUM_FIELD, Collections.singletonList("listcurrency"), "mixorgname");
        // orgname and orgid copy mixorgname and rowid on every row, the total rows included.
        return sumDataSet.union(totalSet)
                .addFields(new String[]{"mixorgname", "rowid"}, new String[]{"orgname", "orgid"});
    }

    @Override
    protected Set<String> getAmountFields() {
        // Returns a new set on each call, so callers can change it without touching
        // TOTAL_SUM_FIELD.
        return new HashSet<>(TOTAL_SUM_FIELD);
    }

}
