/*
 * Aggregates repayment amounts of non-equity rows per organisation into currency columns, split
 * into out-of-group and in-group debt, and shapes them into report rows. getFinanceQueryDataset
 * first drops equity rows. For each side it groups each currency split by org and left-joins the
 * result onto that side's distinct org list. It adds row offsets into the in-group amounts and
 * keeps column offsets per currency. filterResultDataSet joins those sums onto every org of the
 * chosen org view and passes them through the inherited getSumDataSetByLevel. It then derives
 * per-currency totals and subtotals, keeps only the requested orgs, and appends offsetMerge rows
 * and a grand total row. getAmountFields exposes the totalled columns.
 */
package kd.tmc.tda.report.finance.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description：有息负债分币种数据取数插件
 **/
public class FinDebtByCurrencyDataListPlugin extends AbstractFinDebtDistDataListPlugin {

    private static final String CURRENCY = "currency";
    private static final String OUT_DEBT_CNY = "outgroupdebtcny";
    private static final String OUT_DEBT_USD = "outgroupdebtusd";
    private static final String OUT_DEBT_HKD = "outgroupdebthkd";
    private static final String OUT_DEBT_OTHER = "outgroupdebtother";
    private static final String IN_DEBT_CNY = "ingroupdebtcny";
    private static final String IN_DEBT_USD = "ingroupdebtusd";
    private static final String IN_DEBT_HKD = "ingroupdebthkd";
    private static final String IN_DEBT_OTHER = "ingroupdebtother";
    private static final String TOTAL_DEBT_CNY = "totaldebtcny";
    private static final String TOTAL_DEBT_USD = "totaldebtusd";
    private static final String TOTAL_DEBT_HKD = "totaldebthkd";
    private static final String TOTAL_DEBT_OTHER = "totaldebtother";
    private static final String OUT_DEBT_SUBTOTAL = "outgroupsubtotal";
    private static final String IN_DEBT_SUBTOTAL = "ingroupsubtotal";
    /**
     * Joined with "+" in filterResultDataSet, these two lists become the expressions for the
     * out-group and in-group subtotals and, together, for totaldebt, so a column added here
     * changes all three.
     */
    private static final List<String> OUT_GROUP_SUM_FIELD = Arrays.asList(OUT_DEBT_CNY, OUT_DEBT_USD, OUT_DEBT_HKD, OUT_DEBT_OTHER);
    private static final List<String> IN_GROUP_SUM_FIELD = Arrays.asList(IN_DEBT_CNY, IN_DEBT_USD, IN_DEBT_HKD, IN_DEBT_OTHER);
    //被求和字段
    private static final List<String> SUM_FIELD = Arrays.asList(OUT_DEBT_CNY, OUT_DEBT_USD, OUT_DEBT_HKD, OUT_DEBT_OTHER,
            IN_DEBT_CNY, IN_DEBT_USD, IN_DEBT_HKD, IN_DEBT_OTHER,
            "coloffsetcny", "coloffsethkd", "coloffsetusd", "coloffsetother", "coloffset");

    //抵消字段
    private static final List<String> MERGE_FIELD = Arrays.asList(IN_DEBT_CNY, IN_DEBT_HKD, IN_DEBT_USD, IN_DEBT_OTHER,
            IN_DEBT_SUBTOTAL, TOTAL_DEBT_CNY, TOTAL_DEBT_HKD, TOTAL_DEBT_USD, TOTAL_DEBT_OTHER, "totaldebt");
    //源字段
    private static final List<String> SOURCE_MERGE_FIELD = Arrays.asList("coloffsetcny", "coloffsethkd",
            "coloffsetusd", "coloffsetother", "coloffset");


    /**
     * Columns summed into the grand total row and returned by getAmountFields; the coloffset
     * columns carried in SUM_FIELD are not listed, so the total row sums no column offsets.
     */
    private static final List<String> TOTAL_SUM_FIELD = Arrays.asList(OUT_DEBT_CNY, OUT_DEBT_USD, OUT_DEBT_HKD, OUT_DEBT_OTHER,
            IN_DEBT_CNY, IN_DEBT_USD, IN_DEBT_HKD, IN_DEBT_OTHER,
            TOTAL_DEBT_CNY, TOTAL_DEBT_USD, TOTAL_DEBT_HKD, TOTAL_DEBT_OTHER,
            OUT_DEBT_SUBTOTAL, IN_DEBT_SUBTOTAL, "totaldebt");


    /**
     * Returns one row per org that has any non-equity row, with four out-group currency sums, four
     * in-group currency sums with row offset added, four per-currency in-group column offsets and
     * the org's overall coloffset.
     */
    @Override
    protected DataSet getFinanceQueryDataset(DataSet allDs, Map<String, Object> paramMap) {

        //先过滤掉权益性投资
        allDs = allDs.filter("isequity = false");
        //记录组织层面的本行抵消结果集
        DataSet dataUnion = allDs.copy()
                .select(new String[]{"org", "coloffset"})
                .groupBy(new String[]{"org"})
                .sum("coloffset")
                .finish();

        //按集团外/集团内拆分
        DataSet[] splitDataSet = allDs.splitByFilter(new String[]{"isoutgroup = 1"}, true);

        //集团外借款金额
        DataSet outGroupSet = splitDataSet[0].select(new String[]{"org", "repayamount", CURRENCY});
        // Distinct out-group orgs form the join spine, so each currency join keeps every out-group
        // org even when it has no rows in that currency, leaving that column unmatched.
        DataSet outGroupResSet = outGroupSet.copy().select("org").groupBy(new String[]{"org"}).finish();


        //按币别拆分，最后一组为其它币种
        DataSet[] splitOutGroupSet = outGroupSet.splitByFilter(new String[]{"currency = 1", "currency = 2", "currency = 6"}, true);

        //----------------3.1 人民币------------------
        //集团外借款金额-人民币
        DataSet outDebtCNYSet = splitOutGroupSet[0].groupBy(new String[]{"org"})
                .sum("repayamount", OUT_DEBT_CNY)
                .finish();
        // The trailing true on the currency split yields an extra last set of rows matching none
        // of the three filters, which is why index 3 exists and feeds the other-currency column.
        outGroupResSet = outGroupResSet.leftJoin(outDebtCNYSet).on("org", "org")
                .select(new String[]{"org", OUT_DEBT_CNY}).finish();

        //----------------3.3 港币------------------
        //集团外借款金额-港币
        DataSet outDebtHKDSet = splitOutGroupSet[1].groupBy(new String[]{"org"})
                .sum("repayamount", OUT_DEBT_HKD)
                .finish();
        // Rows matching the second filter, currency = 2, are summed into the hkd column and the
        // third, currency = 6, into usd, so set order here is cny, hkd, usd, unlike the constant
        // order.
        outGroupResSet = outGroupResSet.leftJoin(outDebtHKDSet).on("org", "org")
                .select(new String[]{"org", OUT_DEBT_CNY, OUT_DEBT_HKD}).finish();

        //----------------3.2 美元------------------
        //集团外借款金额-美元
        DataSet outDebtUSDSet = splitOutGroupSet[2].groupBy(new String[]{"org"})
                .sum("repayamount", OUT_DEBT_USD)
                .finish();
        outGroupResSet = outGroupResSet.leftJoin(outDebtUSDSet).on("org", "org")
                .select(new String[]{"org", OUT_DEBT_CNY, OUT_DEBT_HKD, OUT_DEBT_USD}).finish();
        //----------------3.4 其它币种------------------
        //集团外借款金额-其它币种
        DataSet outDebtOtherSet = splitOutGroupSet[3].groupBy(new String[]{"org"})
                .sum("repayamount", OUT_DEBT_OTHER)
                .finish();
        // Index 3 is the remainder of the split, so every out-group row whose currency matches
        // none of 1, 2 and 6 lands in the other column.
        outGroupResSet = outGroupResSet.leftJoin(outDebtOtherSet).on("org", "org")
                .select(new String[]{"org", OUT_DEBT_CNY, OUT_DEBT_HKD, OUT_DEBT_USD, OUT_DEBT_OTHER}).finish();
        // dataUnion was grouped from all non-equity rows, so this join keeps orgs that only have
        // in-group rows; its coloffset sums both sides, while the per-currency column offsets come
        // from in-group rows only.
        dataUnion = dataUnion.leftJoin(outGroupResSet).on("org", "org")
                .select(new String[]{"org", OUT_DEBT_CNY, OUT_DEBT_HKD, OUT_DEBT_USD, OUT_DEBT_OTHER, "coloffset"}).finish();


        //集团内借款金额、抵消
        DataSet inGroupSet = splitDataSet[1].select(new String[]{"org", "repayamount", CURRENCY, "rowoffset", "coloffset"});
        // splitDataSet[1] is the remainder of the isoutgroup split, so every row whose isoutgroup
        // is not 1 is treated as in-group here.
        DataSet inGroupResSet = inGroupSet.copy().select("org").groupBy(new String[]{"org"}).finish();

        // Same currency split as the out-group side: sets 0, 1 and 2 go to cny, hkd and usd, and
        // the remainder set 3 goes to other.
        DataSet[] splitInGroupSet = inGroupSet.splitByFilter(new String[]{"currency = 1", "currency = 2", "currency = 6"}, true);

        //----------------2.1 人民币------------------
        //集团内借款金额、抵消-人民币
        DataSet inDebtCNYSet = splitInGroupSet[0].groupBy(new String[]{"org"})
                .sum("repayamount", IN_DEBT_CNY)
                .sum("rowoffset")
                .sum("coloffset", "coloffsetcny")
                .finish();
        //借款金额并入行抵消
        inDebtCNYSet = inDebtCNYSet.updateField(IN_DEBT_CNY, IN_DEBT_CNY + " + " + "rowoffset");

        // The amount joined here already includes the row offset: in-group CNY repayamount summing
        // to 50 with rowoffset summing to -10 gives ingroupdebtcny 40, while coloffsetcny keeps
        // the column offset apart for offsetMerge.
        inGroupResSet = inGroupResSet.leftJoin(inDebtCNYSet).on("org", "org")
                .select(new String[]{"org", IN_DEBT_CNY, "coloffsetcny"}).finish();

        //----------------2.3 港币------------------
        //集团内借款金额、抵消-港币
        DataSet inDebtHKDSet = splitInGroupSet[1].groupBy(new String[]{"org"})
                .sum("repayamount", IN_DEBT_HKD)
                .sum("rowoffset")
                .sum("coloffset", "coloffsethkd")
                .finish();
        //借款金额并入行抵消
        inDebtHKDSet = inDebtHKDSet.updateField(IN_DEBT_HKD, IN_DEBT_HKD + " + " + "rowoffset");

        inGroupResSet = inGroupResSet.leftJoin(inDebtHKDSet).on("org", "org")
                .select(new String[]{"org", IN_DEBT_CNY, "coloffsetcny", IN_DEBT_HKD, "coloffsethkd"}).finish();

        //----------------2.2 美元------------------
        //集团内借款金额、抵消-美元
        DataSet inDebtUSDSet = splitInGroupSet[2].groupBy(new String[]{"org"})
                .sum("repayamount", IN_DEBT_USD)
                .sum("rowoffset")
                .sum("coloffset", "coloffsetusd")
                .finish();
        //借款金额并入行抵消
        inDebtUSDSet = inDebtUSDSet.updateField(IN_DEBT_USD, IN_DEBT_USD + " + " + "rowoffset");

        inGroupResSet = inGroupResSet.leftJoin(inDebtUSDSet).on("org", "org")
                .select(new String[]{"org", IN_DEBT_CNY, "coloffsetcny",
                        IN_DEBT_HKD, "coloffsethkd", IN_DEBT_USD, "coloffsetusd"}).finish();
        //----------------2.4 其它------------------
        //集团内借款金额、抵消-其它
        DataSet inDebtOtherSet = splitInGroupSet[3].groupBy(new String[]{"org"})
                .sum("repayamount", IN_DEBT_OTHER)
                .sum("rowoffset")
                .sum("coloffset", "coloffsetother")
                .finish();
        //借款金额并入行抵消
        inDebtOtherSet = inDebtOtherSet.updateField(IN_DEBT_OTHER, IN_DEBT_OTHER + " + " + "rowoffset");

        inGroupResSet = inGroupResSet.leftJoin(inDebtOtherSet).on("org", "org")
                .select(new String[]{"org", IN_DEBT_CNY, "coloffsetcny",
                        IN_DEBT_USD, "coloffsetusd",
                        IN_DEBT_HKD, "coloffsethkd",
                        IN_DEBT_OTHER, "coloffsetother"}).finish();
        // Orgs with only out-group rows keep their row but get unmatched in-group and per-currency
        // offset columns; the select order of usd and hkd is irrelevant since later steps pick
        // columns by name.
        dataUnion = dataUnion.leftJoin(inGroupResSet).on("org", "org")
                .select(new String[]{"org",
                                OUT_DEBT_CNY, OUT_DEBT_HKD, OUT_DEBT_USD, OUT_DEBT_OTHER,
                                IN_DEBT_CNY, "coloffsetcny",
                                IN_DEBT_USD, "coloffsetusd",
                                IN_DEBT_HKD, "coloffsethkd",
                                IN_DEBT_OTHER, "coloffsetother",
                                "coloffset"
                        }).finish();

        return dataUnion;
    }

    /**
     * Builds the displayed rows: every org of the selected view joined with the per-org sums,
     * extended with display and total columns, restricted to the requested orgs, then followed by
     * offset rows and one total row.
     */
    @Override
    protected DataSet filterResultDataSet(DataSet financeDataset, ReportQueryParam queryParam) {

        Map<String, Object> paramMap = transQueryParam(queryParam);
        // transQueryParam must supply an orgview object and a Long basecurrency; a missing orgview
        // throws NullPointerException here and a non-Long basecurrency a ClassCastException.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // The id is written as a constant expression into listcurrency, so every row carries it
        // and the total row can group on it. Per-currency totals add out and in, e.g. 100 out plus
        // 40 in gives totaldebtcny 140; subtotals and totaldebt are recomputed from the eight raw
        // columns, not from those totals.
        Long currencyId = (Long)paramMap.get("basecurrency");
        //组织数据集
        DataSet orgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        //左连接
        DataSet resultSet = orgDataSet.leftJoin(financeDataset).on("org", "org")
                .select(ORG_SELECTFIELD.toArray(new String[]{}), SUM_FIELD.toArray(new String[]{})).finish();

        //1.追加列表显示字段
        DataSet sumDataSet = getSumDataSetByLevel(resultSet, SUM_FIELD, "mixorgname,sortcode")
                .addFields(new String[]{String.valueOf(currencyId),
                                OUT_DEBT_CNY+"+"+IN_DEBT_CNY,
                                OUT_DEBT_HKD+"+"+IN_DEBT_HKD,
                                OUT_DEBT_USD+"+"+IN_DEBT_USD,
                                OUT_DEBT_OTHER+"+"+IN_DEBT_OTHER},
                        new String[]{"listcurrency",
                                TOTAL_DEBT_CNY, TOTAL_DEBT_HKD,
                                TOTAL_DEBT_USD, TOTAL_DEBT_OTHER})
                .addFields(new String[]{String.join("+", OUT_GROUP_SUM_FIELD),
                                String.join("+", IN_GROUP_SUM_FIELD),
                                String.join("+", OUT_GROUP_SUM_FIELD) + "+" +String.join("+", IN_GROUP_SUM_FIELD)},
                        new String[]{OUT_DEBT_SUBTOTAL,
                                IN_DEBT_SUBTOTAL,
                                "totaldebt"});

        //2.根据组织范围过滤 若指定组织为空则计算全部组织
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            // A non-empty suborgids list narrows the rows to those org ids; otherwise allorgids is
            // applied, so rows absent from the chosen list never reach the report.
            sumDataSet = sumDataSet
                    .filter("rowid in orgFilter",
                            Collections.singletonMap("orgFilter", paramMap.get("suborgids")));
        }  else {
            sumDataSet = sumDataSet
                    .filter("rowid in orgFilter",
                            Collections.singletonMap("orgFilter", paramMap.get("allorgids")));
        }

        //抵消汇总区增加记录
        DataSet mergeSet = offsetMerge(sumDataSet, SOURCE_MERGE_FIELD, MERGE_FIELD);
        // Org rows are sorted by sortcode before offsetMerge rows, built from the filtered set,
        // are appended after them; the total row then sums TOTAL_SUM_FIELD over both kinds grouped
        // by listcurrency, and the result copies mixorgname and rowid into orgname and orgid.
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"}).union(mergeSet);

        //追加合计汇总行
        DataSet totalSet = DecisionAnlsHelper.addAllTotalDataSet(sumDataSet, TOTAL_SUM_FIELD,
                Collections.singletonList("listcurrency"), "mixorgname");
        //返回带总计的结果集
        return sumDataSet.union(totalSet).addFields(new String[]{"mixorgname", "rowid"},
                new String[]{"orgname", "orgid"});
    }

    @Override
    protected Set<String> getAmountFields() {
        // Copies the list into a new mutable set on each call, so a caller changing it leaves
        // TOTAL_SUM_FIELD untouched.
        return new HashSet<>(TOTAL_SUM_FIELD);
    }
}
