/*
 * Runs the receivables and payables reports and cards through ReportHost against the sample data.
 * It checks printed cells, row order and the forms that each click or link opens. Every helper
 * builds one argument array in the same order: form id, plugin class names, the shared org and
 * date query, then the test's own arguments. The returned printed lines are turned into row maps
 * by ReportLines. Expected figures are cross-checked between the distribution, aging, ranking and
 * card outputs of the same term, so one changed record shows up in several tests.
 */
package kd.tmc.tda.report.arap;

import static kd.tmc.tda.report.ReportLines.row;
import static kd.tmc.tda.report.ReportLines.rows;
import static kd.tmc.tda.report.ReportLines.starting;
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

/**
 * The receivables and payables jobs of jobs.md on the monthly summaries (tda_arap_sumbill) of stubs/data/sample.json,
 * queried at 2024-06-30 for the term 2024-05 (USD 7.20, HKD 0.90).
 */
public class ArApJobsTest {

    /**
     * Group G at the query date; every report and card call below starts from these two arguments,
     * and test-specific arguments are appended after them.
     */
    private static final String[] QUERY = {"org=G", "querydate=2024-06-30"};
    /**
     * Reports read the term under paymentDay, while the card calls below spell the key paymentday,
     * so this constant is passed only to reports.
     */
    private static final String MAY = "custom.paymentDay=2024-05";

    /**
     * Runs before each test, so every test reads the sample records from the same starting point.
     */
    @Before
    public void loadSample() {
        ReportHost.loadData("stubs/data/sample.json");
    }

    /**
     * The space-separated plugin list becomes separate arguments placed right after the form id,
     * e.g. a data list plugin followed by a form plugin.
     */
    private static List<String> report(String formId, String plugins, String... more) {
        return ReportHost.report(with(with(with(new String[]{formId}, plugins.split(" ")), QUERY), more));
    }

    private static List<String> qing(String plugin, String... more) {
        // Every card runs on the tda_arapqing form; callers pass only the plugin's simple name and
        // the arap.qing.data package is prefixed here.
        return ReportHost.qing(with(with(new String[]{"tda_arapqing", "arap.qing.data." + plugin}, QUERY), more));
    }

    private static List<String> arSum(String... more) {
        // Receivables distribution report with its list and form plugins; most receivables checks
        // below go through this shortcut.
        return report("tda_ar_sumrpt", "arap.data.ArDistributionRptListPlugin arap.form.ArapDistributionRptFormPlugin", more);
    }

    private static List<Object> column(List<String> lines, String key) {
        // Collects one key from every printed row in print order, so row order can be asserted as
        // a list; rows without the key give null.
        return Arrays.asList(rows(lines).stream().map(r -> r.get(key)).toArray());
    }

    @Test
    public void balancesByOrg_ARAP1() {
        List<String> lines = arSum(MAY);
        // East Co 2,434,000 (Epsilon's 20,000 USD at 7.20) and East Trading 150,000; a year ago 1,500,000, a month ago 1,800,000
        Map<String, String> east = row(lines, "org", "East");
        // The ratios trace from the amounts: 2,584,000 / 1,500,000 − 1 = 72.27% against a year ago
        // and 2,584,000 / 1,800,000 − 1 = 43.56% against a month ago. The cells are compared as
        // printed strings, so their scale matters too.
        assertEquals(Arrays.asList("2584000.0000", "24", "72.27%", "43.56%", "80000.00", "-20.00%", "80.87%"), Arrays.asList(east.get("arapamt"),
                east.get("arapcount"), east.get("lastyearcompare"), east.get("lastmonthcompare"), east.get("drdpamt"),
                east.get("drdplastmonthcompare"), east.get("totalratio")));
        assertEquals("180000.0000", row(lines, "org", "HK").get("arapamt"));
        // The total row is keyed 合计 under org and carries its amount in the total column rather
        // than arapamt.
        assertEquals("3294000.0000", row(lines, "org", "合计").get("total"));
        // payables outside the group: West's twelve suppliers 2,260,000 and 120,000 received in advance
        Map<String, String> west = row(report("tda_ap_sumrpt", "arap.data.ApDistributionRptListPlugin arap.form.ArapDistributionRptFormPlugin",
                MAY, "custom.custsupptype=outside"), "org", "West Co");
        // The same ratios for payables: 2,260,000 is 25.56% above a year-ago 1,800,000 and 13.00%
        // above a month-ago 2,000,000.
        assertEquals(Arrays.asList("2260000.00", "25.56%", "13.00%", "120000.00"),
                Arrays.asList(west.get("arapamt"), west.get("lastyearcompare"), west.get("lastmonthcompare"), west.get("drdpamt")));
        // --click 0:org clicks the org cell of the first row, East; the opened line carries East's
        // org id and the term, with custsupptype left empty because none was given.
        String opened = starting(arSum(MAY, "--click", "0:org"), "opened").get(0);
        assertTrue(opened, opened.startsWith("opened tda_ar_sumrpt {orgid=101, paymentDay=2024-05, custsupptype=,"));
        // Only the start and the end are fixed, so the parameters printed between them are not
        // checked.
        assertTrue(opened, opened.endsWith("next=true}"));
    }

    @Test
    public void balanceCards_ARAP1() {
        // --link follows the card's link with the value allside_2024-05, the counterparty type and
        // the term joined by an underscore, as in the param value checked at the end of the file.
        List<String> byOrg = qing("ArDistributionQingAnlsPlugin", "custom.paymentday=2024-05", "custom.custsupptype=allside", "--link",
                "allside_2024-05");
        // Organisations come out in this order; East's card amount equals its report amount but is
        // printed with eight decimals.
        assertEquals(Arrays.asList("East", "West Co", "HK"), column(byOrg, "org"));
        assertEquals("2584000.00000000", row(byOrg, "org", "East").get("amount"));
        assertEquals(Collections.singletonList("opened tda_ar_sumrpt \"应收账款单位分布表\" {paymentDay=2024-05, custsupptype=allside}"),
                starting(byOrg, "opened"));
        // With inside counterparties only, the payables card gives East 80,000.
        assertEquals("80000.00000000", row(qing("ApDistributionQingAnlsPlugin", "custom.paymentday=2024-05", "custom.custsupptype=inside"),
                "org", "East").get("amount"));
        List<String> summary = qing("ArPaySummaryDataPlugin", "--link", "allside_2024-05");
        // 3,164,000 + 130,000 = 3,294,000, the group total of the receivables report above.
        assertEquals(Arrays.asList("3164000.00", "130000.00"), column(summary, "amount"));
        assertEquals(Collections.singletonList("opened tda_ar_sumrpt {paymentDay=2024-05, custsupptype=allside}"), starting(summary, "opened"));
        // Outside counterparties for April, read as billname:amount pairs: 2,000,000 of payables
        // and 100,000 received in advance.
        assertEquals(Arrays.asList("应付账款:2000000.00", "预收账款:100000.00"), Arrays.asList(rows(qing("ApRecSummaryDataPlugin",
                "custom.custsupptype=outside", "custom.paymentday=2024-04")).stream().map(r -> r.get("billname") + ":" + r.get("amount")).toArray()));
    }

    @Test
    public void agingByOrg_ARAP2() {
        List<String> lines = report("tda_aragingsumrpt", "arap.data.ArAgingDataListPlugin arap.form.ArAgingRptFormPlugin", MAY);
        // The first printed line is the header, and the fourth aging bucket must be captioned 金额.
        assertTrue(lines.get(0).contains("a_aging4 \"金额\""));
        Map<String, String> east = row(lines, "orgname", "East");
        // r_aging1 is the first bucket's share in percent: 1,744,000 / 2,584,000 = 67.49.
        // sumamount equals East's arapamt in the distribution report.
        assertEquals(Arrays.asList("1744000.00", "67.49", "200000.00", "2584000.00"),
                Arrays.asList(east.get("a_aging1"), east.get("r_aging1"), east.get("a_aging4"), east.get("sumamount")));
        Map<String, String> west = row(report("tda_apagingsumrpt", "arap.data.ApAgingDataListPlugin arap.form.ApAgingRptFormPlugin", MAY,
                "custom.custsupptype=outside"), "orgname", "West Co");
        assertEquals(Arrays.asList("550000.00", "10000.00", "2260000.00"), Arrays.asList(west.get("a_aging2"), west.get("a_aging4"), west.get("sumamount")));
        List<String> card = qing("ArAgingQingAnlsDataPlugin", "--link", "allside_2024-05");
        // The four buckets add up as 2,024,000 + 760,000 + 180,000 + 200,000 = 3,164,000, the
        // receivables amount of the summary card.
        assertEquals(Arrays.asList("2024000.00", "760000.00", "180000.00", "200000.00"), column(card, "amount"));
        assertEquals(Collections.singletonList("opened tda_aragingsumrpt {paymentDay=2024-05, custsupptype=allside}"), starting(card, "opened"));
        // Here rows are found by agingseq; bucket 4 of outside payables is 10,000, the a_aging4 of
        // West Co above.
        assertEquals("10000.00", row(qing("ApAgingQingAnlsDataPlugin", "custom.custsupptype=outside"), "agingseq", "4").get("amount"));
    }

    @Test
    public void topCustomersAndSuppliers_ARAP3() {
        List<String> lines = report("tda_extartopcustrpt", "arap.data.ExtArTopCustomerDataListPlugin arap.form.ExtArApTopCustSuppFormPlugin", MAY);
        // Alpha Trading in East Co and East Trading first; Lambda (60,000), Mu, Theta, Iota, Kappa and the group's own companies are "other"
        Map<String, String> total = row(lines, "orgname", "Grp-合计");
        // top1 and top10 are the first and tenth ranked customers across the group; the other
        // column holds everyone past the ranking, and the sub total again equals 3,164,000.
        assertEquals(Arrays.asList("600000.00", "120000.00", "520000.00", "3164000.00"), Arrays.asList(total.get("aramount_top1"),
                total.get("aramount_top10"), total.get("aramount_other_customer"), total.get("aramount_sub_total")));
        // Of the group's 520,000 of other customers, 420,000 is East's.
        assertEquals("420000.00", row(lines, "orgname", "East").get("aramount_other_customer"));
        Map<String, String> suppliers = row(report("tda_extaptopsupprpt",
                "arap.data.ExtApTopSupplierDataListPlugin arap.form.ExtArApTopCustSuppFormPlugin", MAY), "orgname", "Grp-合计");
        assertEquals(Arrays.asList("800000.00", "160000.00"), Arrays.asList(suppliers.get("apamount_top1"), suppliers.get("apamount_other_supplier")));
        List<String> card = qing("ExtArTopCustomerQingAnlsPlugin", "custom.custsupptype=outside", "--link", "outside_2024-05");
        // The card keeps ten customers, ranked from the largest, so the first five names are
        // checked in order.
        assertEquals(10, rows(card).size());
        assertEquals(Arrays.asList("Alpha Trading", "Beta Retail", "Gamma Foods", "Omicron Build", "Delta Tech"), column(card, "customername").subList(0, 5));
        assertEquals(Collections.singletonList("opened tda_extartopcustrpt {paymentDay=2024-05, custsupptype=outside}"), starting(card, "opened"));
        // Without a selected term, the supplier card still finds Harbour Shipping at 360,000.
        assertEquals("360000.00", row(qing("ExtApTopSupplierQingAnlsPlugin"), "suppliername", "Harbour Shipping").get("amount"));
    }

    @Test
    public void dashboards_ARAP4() {
        List<String> ar = qing("ArTreeQingDataPlugin");
        // The receivables tree carries one amount per payment month; March's 1,700,000 is the
        // month-ago base behind April's 5.88% below.
        assertEquals("1700000.00", row(ar, "paymentday", "2024-03").get("amount"));
        Map<String, String> inside = rows(ar).stream().filter(r -> "West Co".equals(r.get("custsuppname"))).findFirst().get();
        // A group company appears as an inside (内部) counterparty with its own aging band.
        assertEquals(Arrays.asList("内部", "Over 180 days", "200000.00"), Arrays.asList(inside.get("custsupptype"), inside.get("agingname"), inside.get("amount")));
        // in US dollars: Epsilon Imports' 144,000 / 7.20
        assertEquals("20000.00", rows(qing("ArTreeQingDataPlugin", "currency=2")).stream().filter(r -> "Epsilon Imports".equals(r.get("custsuppname")))
            .findFirst().get().get("amount"));
        List<String> ap = qing("ApTreeQingDataPlugin");
        // The payables tree counts 12 for April and has no row for Alpha Trading, which is ranked
        // among the customers above.
        assertEquals("12", row(ap, "paymentday", "2024-04").get("count"));
        assertTrue(rows(ap).stream().noneMatch(r -> "Alpha Trading".equals(r.get("custsuppname"))));
    }

    @Test
    public void termAndCounterpartyRules() {
        // another term: April, with no year-ago figures
        Map<String, String> april = row(arSum("custom.paymentDay=2024-04"), "org", "East");
        // 1,800,000 / 1,700,000 − 1 = 5.88%; with no year-ago amount the ratio prints 0.00%
        // instead of staying blank.
        assertEquals(Arrays.asList("1800000.00", "0.00%", "5.88%"), Arrays.asList(april.get("arapamt"), april.get("lastyearcompare"), april.get("lastmonthcompare")));
        // inside counterparties only: the group's own companies
        assertEquals(Arrays.asList("East", "West Co", "合计"), column(arSum(MAY, "custom.custsupptype=inside"), "org"));
        // Each call runs the report anew; East's inside receivables are 250,000.
        assertEquals("250000.00", row(arSum(MAY, "custom.custsupptype=inside"), "org", "East").get("arapamt"));
        // a card without a selected term shows the month before the query date
        assertEquals("outside_2024-05", rows(qing("ExtApTopSupplierQingAnlsPlugin", "custom.custsupptype=outside")).get(0).get("param"));
    }
}
