/*
 * Checks the guarantee reports and analysis cards against the sample data reloaded before each
 * test. Each check runs a report or card through ReportLines with a form id, a space-separated
 * plugin list and extra arguments, picks a row by a column value, and compares chosen cells or the
 * forms a click or link opens. byTerm and guaranteed fix the plugin lists of two report families,
 * and qing fixes the card form and plugin package. The expected figures are the five liabilities
 * listed in the class comment, split by term, financing, guarantee way, group membership and
 * shareholding.
 */
package kd.tmc.tda.report.gm;

import static kd.tmc.tda.report.ReportLines.report;
import static kd.tmc.tda.report.ReportLines.row;
import static kd.tmc.tda.report.ReportLines.rows;
import static kd.tmc.tda.report.ReportLines.starting;
import static kd.tmc.tda.report.ReportLines.values;
import static kd.tmc.tda.report.ReportLines.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import host.ReportHost;
import kd.tmc.tda.report.ReportLines;

/**
 * The guarantee jobs of jobs.md on the guarantee contracts (gm_guaranteecontract) and their guaranteed debts
 * (gm_guaranteeuse) of stubs/data/sample.json at 2024-06-30 (USD 7.20, HKD 0.90). Liabilities: GC-9701 East → East
 * Trading, loan 1,500,000 less 300,000 repaid = 1,200,000; GC-9702 West → HK Co, above its shareholding, USD 400,000 loan =
 * 2,880,000, mortgage 60% and guarantee 40%; GC-9703 East → Harbour Ltd (out of the group), pledge, 50% of the letter of
 * credit's 800,000 less 300,000 arrived = 250,000; GC-9704 HK Co → East, HKD 3,000,000 registered less 1,000,000 released =
 * 1,800,000, non-financing; GC-9705 West → East Trading, lease 1,000,000 less 100,000 paid = 900,000.
 */
public class GuaranteeJobsTest {

    private static final String[] QUERY = {"org=G", "querydate=2024-06-30"};
    /**
     * The leading space keeps the click plugin a separate entry when it is appended to a
     * space-separated plugin list.
     */
    private static final String CLICK = " common.form.AbstractClickFormPlugin";

    @Before
    public void loadSample() {
        // Reloaded before every test so that each one starts from the same sample records.
        ReportHost.loadData("stubs/data/sample.json");
    }

    /**
     * Prefixes the plugin name with the guarantee card package and runs it on the tda_gmqing form.
     */
    private static List<String> qing(String plugin, String... more) {
        return ReportLines.qing("tda_gmqing", "gm.qing.data." + plugin, more);
    }

    /**
     * The original-term and residual-term reports share these two plugins, and the term type and
     * filters travel in the extra arguments.
     */
    private static List<String> byTerm(String formId, String... more) {
        return report(formId, "gm.data.GuaranteeByTermDataListPlugin gm.form.GuaranteeByTermFormListPlugin", more);
    }

    private static List<String> guaranteed(String formId, String... more) {
        // Appends the click plugin to the data and form plugins so that the report's cells can be
        // clicked.
        return report(formId, "gm.data.GuaranteeContractGuaranteedDataListPlugin gm.form.GuaranteeContractGuananteedListPlugin" + CLICK, more);
    }

    @Test
    public void liabilityByTerm_GM1() {
        // original terms: GC-9702 runs exactly three years and stays in 1-3 years, GC-9703 almost seven
        List<String> original = byTerm("tda_gmoriginaltermrpt");
        // In East's row, 1,200,000 from GC-9701 falls within one year and 250,000 from GC-9703
        // falls over five years; the blank cells are buckets with no liability.
        assertEquals(Arrays.asList("1200000", "", "", "250000", "1450000"), values(row(original, "orgname", "East"),
                "inoneyearamount", "onetothreeyearamount", "threetofiveyearamount", "overfiveyearamount", "total_amount"));
        // In the group totals, 1-3 years is GC-9702's 2,880,000 plus GC-9705's 900,000, and 3-5
        // years is GC-9704's 1,800,000. The 7,030,000 total sums all five liabilities.
        assertEquals(Arrays.asList("3780000", "1800000", "7030000"), values(row(original, "orgname", "Grp-合计"),
                "onetothreeyearamount", "threetofiveyearamount", "total_amount"));
        // residual terms, guarantees without mortgage or pledge: GC-9702 has exactly one year left
        Map<String, String> west = row(byTerm("tda_gmresidualtermrpt", "custom.termType=residual", "custom.ismortgagetype=[\"ensuretype\"]"),
                "orgname", "West Co");
        // Only GC-9702's guarantee share is left: 2,880,000 x 40 % = 1,152,000 within a year, plus
        // GC-9705's 900,000 in 1-3 years.
        assertEquals(Arrays.asList("1152000", "900000", "2052000"), values(west, "inoneyearamount", "onetothreeyearamount", "total_amount"));
        List<String> card = qing("GuaranteeByOriginalTermQingDataPlugin", "--link", "mortgagetype");
        // Picks the card's mortgage row in the 1-3年 term; findFirst().get() throws and ends the
        // test if the card has no such row.
        Map<String, String> mortgage = rows(card).stream().filter(r -> "1-3年".equals(r.get("term")) && "mortgagetype".equals(r.get("ismortgagetype")))
                .findFirst().get();
        // The mortgage share of GC-9702 is 2,880,000 x 60 % = 1,728,000, shown with the card's two
        // decimals.
        assertEquals("1728000.00", mortgage.get("dutyamount"));
        // The mortgage link must open exactly one form, the original-term report filtered to
        // mortgages.
        assertEquals(Collections.singletonList("opened tda_gmoriginaltermrpt {termType=original, ismortgagetype=[mortgagetype]}"), starting(card, "opened"));
        // 5,880,000 equals 1,200,000 + 2,880,000 + 1,800,000, the liabilities of GC-9701, GC-9702
        // and GC-9704.
        assertEquals("5880000.00", row(qing("GuaranteeByResidualTermDiagramDataPlugin"), "term", "1年以内").get("dutyamount"));
    }

    @Test
    public void contractAmounts_GM2() {
        String plugins = "gm.data.GuaranteeContractAnalysisDataListPlugin gm.form.GuaranteeContractAnalysisFormListPlugin" + CLICK;
        List<String> lines = report("tda_gmcontractamtsumrpt", plugins);
        // Financing 1,200,000 (GC-9701) and non-financing 250,000 (GC-9703) add up to East's
        // liability of 1,450,000.
        assertEquals(Arrays.asList("3000000", "1450000", "1200000", "250000", "2000000", "2000000"), values(row(lines, "org_name", "East"),
                "totalamount", "dutyamount", "financeamount", "nofinanceamount", "beginofcurryear", "endofcurryear"));
        // Group financing is 4,980,000 = 1,200,000 + 2,880,000 + 900,000, and non-financing is
        // 2,050,000 = 250,000 + 1,800,000.
        assertEquals(Arrays.asList("12600000", "4980000", "2050000", "3500000"), values(row(lines, "org_name", "Grp-合计"),
                "totalamount", "financeamount", "nofinanceamount", "beginofcurryear"));
        // Clicking the org name in row 0 reopens the same report keyed by an orgid.
        assertTrue(starting(report("tda_gmcontractamtsumrpt", plugins, "--click", "0:org_name"), "opened").get(0)
                .startsWith("opened tda_gmcontractamtsumrpt {orgid=101,"));
        // The detail button opens a form whose entity parameter names this report, which the
        // detail query below passes as custom.entity.
        assertTrue(starting(report("tda_gmcontractamtsumrpt", plugins, "--item", "btn_showdetail"), "opened").get(0)
                .endsWith("entity=tda_gmcontractamtsumrpt}"));
        List<String> detail = report("tda_treedetailcommonrpt", "gm.data.GuaranteeContractDetailDataListPlugin common.form.DetailDataFormPlugin",
                "custom.entity=tda_gmcontractamtsumrpt");
        Map<String, String> hk = row(detail, "gmbillno", "GC-9702");
        // GC-9702 has two guarantee ways, exceeds the shareholding, is financing and counts as
        // in-group.
        assertEquals(Arrays.asList("抵押,保证", "1", "1", "集团内担保"), Arrays.asList(hk.get("guaranteeway"), hk.get("isexceedstock"),
                hk.get("isfinance"), hk.get("reguaranteetype")));
        // The duty amount is USD 400,000 x 7.2 = 2,880,000, and the contract amount 3,600,000 is
        // likewise 500,000 x 7.2.
        assertEquals(Arrays.asList("7.2", "3600000", "400000", "2880000"), values(hk, "rate", "amount", "originaldutyamount", "dutyamount"));
        // Rows with an empty bill number are left out, so the count is one per contract, GC-9701
        // to GC-9705.
        assertEquals(5, rows(detail).stream().filter(r -> !r.get("gmbillno").isEmpty()).count());
        List<String> card = qing("GuaranteeContractAnalysisQingDataPlugin");
        assertEquals("4940000.00", rows(card).stream().filter(r -> "finance".equals(r.get("isfinance")) && "ensuretype".equals(r.get("ismortgagetype")))
                .findFirst().get().get("totalamount"));
    }

    /**
     * The home card's guarantee amount of 3,252,000 is GC-9701's 1,200,000 plus GC-9702's 40 %
     * share of 1,152,000 plus GC-9705's 900,000.
     */
    @Test
    public void guaranteedBalance_GM3() {
        // In-group 1,200,000 (East Trading) and out-of-group 250,000 (Harbour Ltd) make up East's
        // 1,450,000.
        assertEquals(Arrays.asList("1200000", "250000", "1450000"), values(row(guaranteed("tda_gmguaranteedrpt"), "mixorgname", "East"),
                "inneramount", "noinneramount", "stat"));
        List<String> ways = guaranteed("tda_guaranteedwayrpt", "custom.exceedstocktype=[\"nofinance\"]");
        // Under the non-financing filter East keeps only GC-9703's pledge, and the financing
        // GC-9701 drops out.
        assertEquals(Arrays.asList("0", "0", "250000"), values(row(ways, "mixorgname", "East"), "ensureamount", "mortgageamount", "pledgeamount"));
        // The group's guarantee amount of 1,800,000 is GC-9704, and the 2,050,000 total adds the
        // 250,000 pledge.
        assertEquals(Arrays.asList("1800000", "2050000"), values(row(ways, "mixorgname", "Grp-合计"), "ensureamount", "stat"));
        List<String> card = qing("GuaranteeContractGuaranteedPlugin", "--link", "finance,ensuretype");
        // The pledge row's out-of-group amount is GC-9703's 250,000.
        assertEquals("250000.00", row(card, "guaranteewayname", "质押").get("noinneramount"));
        // One link opens two reports: the balance report with both filter values and the way
        // report with only the financing one.
        assertEquals(Arrays.asList("opened tda_gmguaranteedrpt {exceedstocktype=[finance,ensuretype]}", "opened tda_guaranteedwayrpt {exceedstocktype=[finance]}"),
                starting(card, "opened"));
        // the home card takes its date from its own parameters: before the loan's second repayment
        assertEquals("3252000.00", row(qing("GuaranteeContractGuaranteedHomePlugin", "custom.org=G", "custom.querydate=2024-06-30"), "guaranteewayname", "保证")
                .get("inneramount"));
    }

    @Test
    public void exceedingShareholding_GM4() {
        String plugins = "gm.data.GuaranteeExceedStockDataListPlugin gm.form.GuaranteeExceedStockFormListPlugin";
        List<String> lines = report("tda_exceedstocksumrpt", plugins);
        // For West Co, GC-9702's 2,880,000 exceeds the shareholding and GC-9705's 900,000 stays
        // within it.
        assertEquals(Arrays.asList("2880000", "900000", "3780000"), values(row(lines, "org_name", "West Co"), "exceedstock", "stockamount", "totalamount"));
        // The group amount within the shareholding is 4,150,000 = 1,200,000 + 250,000 + 1,800,000
        // + 900,000.
        assertEquals(Arrays.asList("2880000", "4150000"), values(row(lines, "org_name", "Grp-合计"), "exceedstock", "stockamount"));
        // Filtered to financing mortgages, only GC-9702's 60 % share of 1,728,000 is left, with
        // nothing within the shareholding.
        assertEquals(Arrays.asList("1728000", "0"), values(row(report("tda_exceedstocksumrpt", plugins, "custom.exceedstocktype=[\"finance,mortgagetype\"]"),
                "org_name", "West Co"), "exceedstock", "stockamount"));
        List<String> chart = qing("GuaranteeExceedStockDiagramDataPlugin");
        // The 全部 row holds GC-9702's 40 % guarantee share of 1,152,000 and 2,100,000 = 1,200,000 +
        // 900,000 within the shareholding.
        assertEquals(Arrays.asList("1152000", "2100000"), values(row(chart, "isfinance", "全部"), "exceedstock", "stockamount"));
        assertEquals(Collections.singletonList("opened tda_exceedstocksumrpt {exceedstocktype=[finance,mortgagetype]}"),
                starting(qing("GuaranteeExceedStockQingDataHomePlugin", "--link", "finance,mortgagetype"), "opened"));
        // findFirst().get() throws and ends the test when no West Co row carries the
        // financing-mortgage parameter.
        Map<String, String> westMortgage = rows(qing("GuaranteeOrgQingDataPlugin")).stream()
                .filter(r -> "West Co".equals(r.get("simplename")) && "finance,mortgagetype".equals(r.get("param"))).findFirst().get();
        assertEquals("1728000.00", westMortgage.get("exceedstock"));
    }

    /**
     * The three dates give 3,780,000 = 2,880,000 + 900,000 moved into 1-3 years, 400,000 = 50 % of
     * 800,000, and 700,000 = 1,200,000 less 500,000.
     */
    @Test
    public void termEdgeAndExposureRules() {
        // a day earlier GC-9702 has one year and a day left: 1-3 years
        assertEquals(Arrays.asList("", "3780000"), values(row(byTerm("tda_gmresidualtermrpt", "custom.termType=residual", "querydate=2024-06-29"),
                "orgname", "West Co"), "inoneyearamount", "onetothreeyearamount"));
        // out of the group: before the letter of credit's goods arrived the whole 800,000 is at 50%
        assertEquals(Arrays.asList("1200000", "400000"), values(row(guaranteed("tda_gmguaranteedrpt", "querydate=2024-05-09"), "mixorgname", "East"),
                "inneramount", "noinneramount"));
        // the loan's second repayment of 500,000 on 2024-07-31 counts from then on
        assertEquals(Collections.singletonList("700000"), values(row(guaranteed("tda_gmguaranteedrpt", "querydate=2024-08-01"), "mixorgname", "East"),
                "inneramount"));
    }
}
