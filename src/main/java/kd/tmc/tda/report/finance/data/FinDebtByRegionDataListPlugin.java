/*
 * Aggregates repayment amounts per organisation into domestic and foreign debt columns by finance
 * type, plus equity amounts in a column of their own, and shapes them into report rows.
 * getFinanceQueryDataset splits rows into equity and non-equity, the non-equity rows by region,
 * and each region by finance type. Domestic rows whose creditor type is fincom are taken into a
 * separate column. Enterprise, other and fincom categories fold row offsets into the amount and
 * keep column offsets. filterResultDataSet joins these sums onto the chosen org view and adds
 * subtotals and totals with and without equity. It then filters to the requested orgs and appends
 * offsetMerge rows and a grand total row.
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
 * @Description：有息负债分境内外数据取数插件
 **/
public class FinDebtByRegionDataListPlugin extends AbstractFinDebtDistDataListPlugin {

    private static final String FOREIGN_BANK_DEBT = "foreignbankdebt";
    private static final String FOREIGN_BOND_DEBT = "foreignbonddebt";
    private static final String FOREIGN_ENTER_DEBT = "foreignenterdebt";
    private static final String FOREIGN_OTHER_DEBT = "foreignotherdebt";
    private static final String DOMESTIC_SUBTOTAL = "domesticsubtotal";
    private static final String FOREIGN_SUBTOTAL = "foreignsubtotal";
    //被求和字段
    private static final List<String> DOMESTIC_SUM_FIELD = Arrays.asList("bankdebt", "bonddebt", "finorgdebt", "enterdebt",
            "otherdebt");
    private static final List<String> FOREIGN_SUM_FIELD = Arrays.asList(FOREIGN_BANK_DEBT,
            FOREIGN_BOND_DEBT, FOREIGN_ENTER_DEBT, FOREIGN_OTHER_DEBT);
    /**
     * Serves both as the right-hand select of the org join and as the field list for
     * getSumDataSetByLevel, so a column produced by getFinanceQueryDataset reaches the report only
     * if it is listed here.
     */
    private static final List<String> SUM_FIELD = Arrays.asList("bankdebt", "bonddebt", "finorgdebt", "enterdebt",
            "otherdebt", FOREIGN_BANK_DEBT, FOREIGN_BOND_DEBT, FOREIGN_ENTER_DEBT,
            FOREIGN_OTHER_DEBT, "totalequity",
            "coloffsetfinorg", "coloffsetenter", "coloffsetother", "coloffsetforeignenter", "coloffset");
    //抵消字段
    private static final List<String> MERGE_FIELD = Arrays.asList("finorgdebt", "enterdebt", "otherdebt", DOMESTIC_SUBTOTAL,
            FOREIGN_ENTER_DEBT, FOREIGN_SUBTOTAL, "totaldebt", "totaldebtwithequity");
    //源字段
    private static final List<String> SOURCE_MERGE_FIELD = Arrays.asList("coloffsetfinorg", "coloffsetenter",
            "coloffsetother", "coloffsetforeignenter", "coloffset");

    /**
     * Columns summed into the grand total row and returned by getAmountFields; the coloffset
     * columns are left out, so the total row carries no column offset sums.
     */
    private static final List<String> TOTAL_SUM_FIELD = Arrays.asList("bankdebt", "bonddebt", "finorgdebt", "enterdebt", FOREIGN_BANK_DEBT,
            FOREIGN_BOND_DEBT, FOREIGN_ENTER_DEBT, FOREIGN_OTHER_DEBT,
            "otherdebt", DOMESTIC_SUBTOTAL, FOREIGN_SUBTOTAL, "totaldebt", "totalequity", "totaldebtwithequity");

    /**
     * dataUnion is grouped before the equity split, so its coloffset sums equity and non-equity
     * rows alike and its org list includes orgs that have only equity rows.
     */
    @Override
    protected DataSet getFinanceQueryDataset(DataSet allDs, Map<String, Object> paramMap) {
        //记录组织层面的本行抵消结果集
        DataSet dataUnion = allDs.copy()
                .select(new String[]{"org", "coloffset"})
                .groupBy(new String[]{"org"})
                .sum("coloffset")
                .finish();

        //先过滤出权益性投资
        DataSet[] splitEquityDataSet = allDs.splitByFilter(new String[]{"isequity = false"}, true);
        // splitEquityDataSet[0] holds the non-equity rows and the remainder set [1] the equity
        // rows used at the end; among non-equity rows, region = 1 is domestic and every other row,
        // remainder set [1], is foreign.
        DataSet[] splitRegionDataSet = splitEquityDataSet[0].splitByFilter(new String[]{"region = 1"}, true);

        //境内以下几种不同类型的债务
        DataSet domesticSet = splitRegionDataSet[0].select(new String[]{"org", "repayamount", "financetype",
                "rowoffset","coloffset", "creditortype"});
        // notInFincomStr on the four finance type filters keeps fincom rows out of them, so each
        // such row counts once, under finorgdebt, whatever its type; domestic rows matching none
        // of the five filters, such as a type outside 0 to 3 from a non-fincom creditor, feed no
        // column.
        DataSet domesticResSet = domesticSet.copy().select("org").groupBy(new String[]{"org"}).finish();
        //除了财务公司
        String notInFincomStr=" and creditortype <> 'fincom'";

        //     --银行债务（0）
        //     --债券（1）
        //     --企业（2）
        //     --其它（3）
        //     --财务公司债务（债权人类型等于财务公司）
        DataSet[] splitDomesticSet = domesticSet.splitByFilter(
                new String[]{"financetype = 0 " + notInFincomStr,
                        "financetype = 1 "+ notInFincomStr,
                        "financetype = 2"+ notInFincomStr,
                        "financetype = 3"+ notInFincomStr,
                        "creditortype = 'fincom'"}, false);

        //----------------3.1 境内银行债务------------------

        //境内银行债务
        DataSet bankDebtSet = splitDomesticSet[0].groupBy(new String[]{"org"})
                .sum("repayamount", "bankdebt")
                .finish();
        // Bank and bond debt sum only repayamount; they carry no row or column offsets.
        domesticResSet = domesticResSet.leftJoin(bankDebtSet).on("org", "org")
                .select(new String[]{"org", "bankdebt"}).finish();

        //----------------3.2 境内债券------------------
        //境内债券
        DataSet bondDebtSet = splitDomesticSet[1].groupBy(new String[]{"org"})
                .sum("repayamount", "bonddebt")
                .finish();
        domesticResSet = domesticResSet.leftJoin(bondDebtSet).on("org", "org")
                .select(new String[]{"org", "bankdebt","bonddebt"}).finish();

        //----------------3.3 境内企业------------------
        //境内企业
        DataSet enterDebtSet = splitDomesticSet[2].groupBy(new String[]{"org"})
                .sum("repayamount", "enterdebt")
                .sum("rowoffset")
                .sum("coloffset","coloffsetenter")
                .finish();
        // The row offset is added into the amount: repayamount 80 with rowoffset -20 gives
        // enterdebt 60, while the column offset stays apart in coloffsetenter for offsetMerge.
        enterDebtSet = enterDebtSet.updateField("enterdebt", "enterdebt" + " + " + "rowoffset");
        domesticResSet = domesticResSet.leftJoin(enterDebtSet).on("org", "org")
                .select(new String[]{"org", "bankdebt","bonddebt", "enterdebt","coloffsetenter"}).finish();

        //----------------3.4 境内其它------------------
        //境内其它
        DataSet otherDebtSet = splitDomesticSet[3].groupBy(new String[]{"org"})
                .sum("repayamount", "otherdebt")
                .sum("rowoffset")
                .sum("coloffset","coloffsetother")
                .finish();
        otherDebtSet = otherDebtSet.updateField("otherdebt", "otherdebt" + " + " + "rowoffset");
        domesticResSet = domesticResSet.leftJoin(otherDebtSet).on("org", "org")
                .select(new String[]{"org", "bankdebt","bonddebt", "enterdebt","coloffsetenter","otherdebt","coloffsetother"}).finish();

        //----------------3.5 财务公司------------------
        //财务公司
        DataSet finorgdebtSet = splitDomesticSet[4].groupBy(new String[]{"org"})
                .sum("repayamount", "finorgdebt")
                .sum("rowoffset")
                .sum("coloffset","coloffsetfinorg")
                .finish();
        // Fincom debt follows the same pattern, with its column offset kept as coloffsetfinorg.
        finorgdebtSet = finorgdebtSet.updateField("finorgdebt", "finorgdebt" + " + " + "rowoffset");
        domesticResSet = domesticResSet.leftJoin(finorgdebtSet).on("org", "org")
                .select(new String[]{"org", "bankdebt","bonddebt",
                        "enterdebt","coloffsetenter",
                        "otherdebt","coloffsetother",
                        "finorgdebt","coloffsetfinorg"}).finish();

        // Joining onto dataUnion keeps orgs with no domestic rows, whose domestic columns are then
        // unmatched.
        dataUnion = dataUnion.leftJoin(domesticResSet).on("org", "org")
                .select(new String[]{"org", "bankdebt","bonddebt", "finorgdebt","enterdebt","otherdebt",
                        "coloffsetfinorg","coloffsetenter","coloffsetother","coloffset"}).finish();


        // Foreign rows select no creditortype, so they have no fincom carve-out and are bucketed
        // by finance type alone.
        DataSet foreignSet = splitRegionDataSet[1].select(new String[]{"org", "repayamount", "financetype",
                "rowoffset", "coloffset"});
        DataSet foreignResSet = foreignSet.copy().select("org").groupBy(new String[]{"org"}).finish();

        //     --境外银行债务（0）
        //     --境外债券（1）
        //     --境外企业（2）
        //     --境外其它（3）
        DataSet[] splitForeignSet = foreignSet.splitByFilter(new String[]{"financetype = 0",
                "financetype = 1","financetype = 2","financetype = 3"}, false);
        //----------------3.1 境外银行债务------------------

        //境外银行债务
        DataSet foreignBankDebtSet = splitForeignSet[0].groupBy(new String[]{"org"})
                .sum("repayamount", FOREIGN_BANK_DEBT)
                .finish();
        foreignResSet = foreignResSet.leftJoin(foreignBankDebtSet).on("org", "org")
                .select(new String[]{"org", FOREIGN_BANK_DEBT}).finish();

        //----------------3.2 境外债券------------------
        //境外债券
        DataSet foreignBondDebtSet = splitForeignSet[1].groupBy(new String[]{"org"})
                .sum("repayamount", FOREIGN_BOND_DEBT)
                .finish();
        foreignResSet = foreignResSet.leftJoin(foreignBondDebtSet).on("org", "org")
                .select(new String[]{"org", FOREIGN_BANK_DEBT,FOREIGN_BOND_DEBT}).finish();

        //----------------3.3 境外企业------------------
        //境外企业
        DataSet foreignEnterDebtSet = splitForeignSet[2].groupBy(new String[]{"org"})
                .sum("repayamount", FOREIGN_ENTER_DEBT)
                .sum("rowoffset")
                .sum("coloffset", "coloffsetforeignenter")
                .finish();
        // Among foreign categories only enterprise debt takes row and column offsets; bank, bond
        // and other foreign debt stay as plain repayment sums.
        foreignEnterDebtSet = foreignEnterDebtSet.updateField(FOREIGN_ENTER_DEBT, FOREIGN_ENTER_DEBT + " + " + "rowoffset");
        foreignResSet = foreignResSet.leftJoin(foreignEnterDebtSet).on("org", "org")
                .select(new String[]{"org", FOREIGN_BANK_DEBT,FOREIGN_BOND_DEBT, FOREIGN_ENTER_DEBT,
                        "coloffsetforeignenter"}).finish();

        //----------------3.4 境外其它------------------
        //境外其它
        DataSet foreignOtherDebtSet = splitForeignSet[3].groupBy(new String[]{"org"})
                .sum("repayamount", FOREIGN_OTHER_DEBT)
                .finish();
        foreignResSet = foreignResSet.leftJoin(foreignOtherDebtSet).on("org", "org")
                .select(new String[]{"org", FOREIGN_BANK_DEBT,FOREIGN_BOND_DEBT,
                        FOREIGN_ENTER_DEBT,"coloffsetforeignenter",
                        FOREIGN_OTHER_DEBT}).finish();

        dataUnion = dataUnion.leftJoin(foreignResSet).on("org", "org")
                .select(new String[]{"org",
                        "bankdebt","bonddebt", "finorgdebt","enterdebt","otherdebt",
                        FOREIGN_BANK_DEBT,FOREIGN_BOND_DEBT, FOREIGN_ENTER_DEBT, FOREIGN_OTHER_DEBT,
                        "coloffsetfinorg","coloffsetenter","coloffsetother","coloffsetforeignenter","coloffset"}).finish();

        // Equity rows bypass the region and type splits and are summed whole into totalequity;
        // they get no offset columns of their own, though their coloffset is already inside
        // dataUnion's coloffset.
        DataSet equitySumSet = splitEquityDataSet[1].groupBy(new String[]{"org"})
                .sum("repayamount", "totalequity")
                .finish();
        //追加权益性投资
        dataUnion = dataUnion.leftJoin(equitySumSet).on("org", "org")
                .select(new String[]{"org",
                        "bankdebt","bonddebt", "finorgdebt","enterdebt","otherdebt",
                        FOREIGN_BANK_DEBT,FOREIGN_BOND_DEBT, FOREIGN_ENTER_DEBT, FOREIGN_OTHER_DEBT,
                        "totalequity","coloffsetfinorg","coloffsetenter","coloffsetother","coloffsetforeignenter","coloffset"}).finish();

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
        // Written later as a constant listcurrency on every row. Subtotals add raw columns:
        // bankdebt 100, bonddebt 50, finorgdebt 30, enterdebt 20, otherdebt 0 give
        // domesticsubtotal 200; with foreign debt of 40, totaldebt is 240, and totalequity 60
        // makes totaldebtwithequity 300, both recomputed from raw columns rather than from the
        // subtotals.
        Long currencyId = (Long)paramMap.get("basecurrency");
        //组织数据集
        DataSet orgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        //左连接
        DataSet resultSet = orgDataSet.leftJoin(financeDataset).on("org", "org")
                .select(ORG_SELECTFIELD.toArray(new String[]{}), SUM_FIELD.toArray(new String[]{})).finish();
        //追加列表显示字段
        DataSet sumDataSet = getSumDataSetByLevel(resultSet, SUM_FIELD, "mixorgname,sortcode")
                .addFields(new String[]{String.valueOf(currencyId),
                                String.join("+", DOMESTIC_SUM_FIELD),
                                String.join("+", FOREIGN_SUM_FIELD)},
                        new String[]{"listcurrency",DOMESTIC_SUBTOTAL, FOREIGN_SUBTOTAL})
                .addFields(new String[]{String.join("+", DOMESTIC_SUM_FIELD) + "+" +String.join("+", FOREIGN_SUM_FIELD),
                        String.join("+", DOMESTIC_SUM_FIELD) + "+" +String.join("+", FOREIGN_SUM_FIELD) + "+" + "totalequity"},
                        new String[]{"totaldebt", "totaldebtwithequity"});


        //根据组织范围过滤 若指定组织为空则计算全部组织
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
