/*
 * Checks the credit-line reports and their cards against the sample's lines at 2024-06-30 unless a
 * querydate argument is added. The reports cover totals by org, the domestic and overseas split,
 * the distribution by bank category, and the validity edges at start and end dates. report runs a
 * list plug-in, optionally followed by form plug-ins in the same space-separated string. qing runs
 * a card plug-in, and "--link" follows one of the card's links. detail wraps the common tree
 * detail report with a custom.entity naming the summary being drilled from. Foreign lines are
 * converted at the query date's rate, so HKD 20,000,000 × 0.90 counts as 18,000,000.
 */
package kd.tmc.tda.report.credit;

import static kd.tmc.tda.report.ReportLines.report;
import static kd.tmc.tda.report.ReportLines.qing;
import static kd.tmc.tda.report.ReportLines.row;
import static kd.tmc.tda.report.ReportLines.rows;
import static kd.tmc.tda.report.ReportLines.starting;
import static kd.tmc.tda.report.ReportLines.values;
import static kd.tmc.tda.report.ReportLines.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import host.ReportHost;

/**
 * The credit-line jobs of jobs.md on the credit lines (cfm_creditlimit) of stubs/data/sample.json at 2024-06-30 (USD 7.20,
 * HKD 0.90). Valid then: East Co ICBC 10,000,000 (4,000,000 used) and CCB 5,000,000 (1,000,000), East Trading CMB 3,000,000
 * (2,500,000); West Co ICBC USD 1,000,000 (300,000), the finance company 8,000,000 (2,000,000) and eight smaller banks
 * 1,800,000 down to 400,000; HK Co HSBC HKD 20,000,000 (5,000,000) and ICBC Asia USD 500,000, both overseas. Not counted:
 * East's settlement-centre line, its ICBC line that ended 2024-05-31 and West's CMB line closed 2024-03-31.
 */
public class CreditJobsTest {

    /**
     * Reloads the sample before every test so each one starts from the same data.
     */
    @Before
    public void loadSample() {
        ReportHost.loadData("stubs/data/sample.json");
    }


    /**
     * The custom.entity argument goes first, then any extra arguments such as a querydate, all
     * passed to the tree detail report with the credit list and common detail form plug-ins.
     */
    private static List<String> detail(String entity, String... more) {
        return report("tda_treedetailcommonrpt", "credit.data.CreditDetailDataListPlugin common.form.DetailDataFormPlugin",
                with(new String[]{"custom.entity=" + entity}, more));
    }

    @Test
    public void creditLinesByOrg_CRED1() {
        // East is 10,000,000 + 5,000,000 + 3,000,000 = 18,000,000 in total, with 4,000,000 +
        // 1,000,000 + 2,500,000 = 7,500,000 used, leaving 10,500,000.
        List<String> lines = report("tda_totalcreditrpt", "credit.data.CreditTotalDataListPlugin");
        assertEquals(Arrays.asList("18000000", "7500000", "10500000"), values(row(lines, "org_name", "East"), "totalamt", "useamt", "avaramt"));
        // West Co's 24,000,000 holds the ICBC USD 1,000,000 × 7.20 = 7,200,000 and the finance
        // company's 8,000,000, leaving 8,800,000 for the eight smaller banks.
        assertEquals(Arrays.asList("24000000", "5600000"), values(row(lines, "org_name", "West Co"), "totalamt", "useamt"));
        // The group total is East 18,000,000 + West 24,000,000 + HK 21,600,000 = 63,600,000; used
        // is 7,500,000 + 5,600,000 + 4,500,000.
        assertEquals(Arrays.asList("63600000", "17600000", "46000000"), values(row(lines, "org_name", "Grp-合计"), "totalamt", "useamt", "avaramt"));
        // Following the card's click link must open the total credit report exactly once, which
        // the count below checks.
        List<String> card = qing("tda_creditqing", "credit.qing.data.CreditTotalDataPlugin", "--link", "click");
        assertEquals(Arrays.asList("17600000", "46000000"), Arrays.asList(values(row(card, "typename", "已用额度"), "useamt").get(0),
                values(row(card, "typename", "剩余额度"), "avaramt").get(0)));
        assertEquals(1, starting(card, "opened tda_totalcreditrpt").size());
        // The diagram's used ratio is 17,600,000 / 63,600,000 = 0.27673, printed to four places.
        assertEquals("0.2767", row(qing("tda_creditqing", "credit.qing.data.CreditTotalDiagramDataPlugin"), "typename", "已用额度").get("useamtRatio"));
        List<String> credits = detail("tda_totalcreditrpt");
        // Only rows with a credit number are counted: East 3 + West 10 + HK 2 = 15 valid lines.
        assertEquals(15, rows(credits).stream().filter(r -> !r.get("creditno").isEmpty()).count());
        Map<String, String> icbcAsia = row(credits, "creditno", "CR-9906");
        assertEquals(Arrays.asList("境外", "质押", "Industrial and Commercial Bank of China"), Arrays.asList(icbcAsia.get("isdomestic"),
                icbcAsia.get("guartype"), icbcAsia.get("bankname")));
        // ICBC Asia's USD 500,000 × 7.2 = 3,600,000; nothing is drawn on it, so all of it is
        // available.
        assertEquals(Arrays.asList("7.2", "500000", "3600000", "3600000"), values(icbcAsia, "rate", "originaltotalamt", "totalamt", "avaramt"));
    }

    @Test
    public void domesticAndOverseas_CRED2() {
        // HK is wholly overseas: 18,000,000 + 3,600,000 = 21,600,000 in total, HKD 5,000,000 ×
        // 0.90 = 4,500,000 used, and 17,100,000 left.
        List<String> lines = report("tda_creditlimitbyarearpt", "credit.data.CreditLimitByAreaDataListPlugin");
        assertEquals(Arrays.asList("0", "21600000", "4500000", "17100000"), values(row(lines, "org_name", "HK"),
                "totalamt_domestic", "totalamt_overseas", "useamt_overseas", "avaramt_overseas"));
        // The domestic group total is East 18,000,000 + West 24,000,000 = 42,000,000, with
        // 7,500,000 + 5,600,000 = 13,100,000 used.
        assertEquals(Arrays.asList("42000000", "13100000", "21600000"), values(row(lines, "org_name", "Grp-合计"),
                "totalamt_domestic", "useamt_domestic", "totalamt_overseas"));
        List<String> card = qing("tda_creditareaqing", "credit.qing.data.CreditLimitByAreaDataPlugin", "--link", "1");
        // The card row is found by both its area and its type label; its amount is printed with
        // two decimals, unlike the report.
        Map<String, String> overseasFree = rows(card).stream().filter(r -> "境外".equals(r.get("areas")) && "剩余额度".equals(r.get("typename")))
                .findFirst().get();
        assertEquals("17100000.00", overseasFree.get("avaramt"));
        assertEquals(1, starting(card, "opened tda_creditlimitbyarearpt").size());
    }

    @Test
    public void creditLinesByBankCategory_CLMT1() {
        String plugins = "creditlimit.data.CreditLimitTopBankDataListPlugin creditlimit.form.CreditLimitTopBankFormListPlugin";
        List<String> domestic = report("tda_creditlimitrpt", plugins, "custom.displayType=domestic");
        // ten largest categories by line, then Industrial Bank (400,000) under other banks, the finance company on its own
        assertTrue(domestic.get(0).contains("bankcate_2017totalamt") && !domestic.get(0).contains("bankcate_2018totalamt"));
        // Category 2001 holds East Co's 10,000,000 plus West Co's USD 1,000,000 × 7.20 =
        // 17,200,000. Category 1 holds only the 400,000 line, with 320,000 used. Category 2 holds
        // the finance company's 8,000,000, and stat is the 42,000,000 domestic total.
        assertEquals(Arrays.asList("17200000", "400000", "320000", "8000000", "42000000"), values(row(domestic, "orgname", "Grp-合计"),
                "bankcate_2001totalamt", "bankcate_1totalamt", "bankcate_1useamt", "bankcate_2totalamt", "stat"));
        // East Co's balance is 10,000,000 − 4,000,000 used = 6,000,000.
        assertEquals(Arrays.asList("10000000", "6000000"), values(row(domestic, "orgname", "East Co"), "bankcate_2001totalamt", "bankcate_2001balance"));
        // Clicking row 0's org opens the same report one level down, with the display type carried
        // over.
        assertTrue(starting(report("tda_creditlimitrpt", plugins, "custom.displayType=domestic", "--click", "0:orgname"), "opened").get(0)
                .endsWith("orgid=101, parentorg=101, orgViewNumber=V01, displayType=domestic, isgroupnode=1, next=true}"));
        // For the overseas view, HSBC's HKD 20,000,000 × 0.90 = 18,000,000 and ICBC Asia's
        // 3,600,000 make 21,600,000; the same run also presses the detail button.
        List<String> overseas = report("tda_creditlimitrpt", plugins, "custom.displayType=overseas", "--item", "btn_showdetail");
        assertEquals(Arrays.asList("18000000", "3600000", "21600000"), values(row(overseas, "orgname", "HK Co"),
                "bankcate_2004totalamt", "bankcate_2001totalamt", "stat"));
        assertTrue(starting(overseas, "opened").get(0).endsWith("entity=tda_creditlimitrpt}"));
        List<String> card = qing("tda_creditlimitqing", "creditlimit.qing.data.CreditLimitTopBankQingAnlsPlugin", "--link", "1");
        assertEquals(Arrays.asList("400000", "8000000"), Arrays.asList(values(row(card, "bankname", "其他银行"), "totalamt").get(0),
                values(row(card, "bankname", "财务公司"), "totalamt").get(0)));
        // The card's two links each open the bank distribution report in one display type, under
        // its own title.
        assertEquals(Arrays.asList("opened tda_creditlimitrpt \"境内银行授信分布表\" {displayType=domestic}",
                "opened tda_creditlimitrpt \"境外银行授信分布表\" {displayType=overseas}"), starting(card, "opened"));
    }

    @Test
    public void validityRules() {
        // the end date is the last day of a line: East's ICBC 2,000,000 (500,000 used) counts on 2024-05-31, not the day after
        assertEquals(Arrays.asList("20000000", "8000000"), values(row(report("tda_totalcreditrpt", "credit.data.CreditTotalDataListPlugin",
                "querydate=2024-05-31"), "org_name", "East"), "totalamt", "useamt"));
        // From 2024-06-01 the ended line is gone and East is back to 18,000,000.
        assertEquals("18000000", values(row(report("tda_totalcreditrpt", "credit.data.CreditTotalDataListPlugin",
                "querydate=2024-06-01"), "org_name", "East"), "totalamt").get(0));
        // a line closed on 2024-03-31 is open the day before
        assertEquals(1, rows(detail("tda_totalcreditrpt", "querydate=2024-03-30")).stream().filter(r -> "CR-9910".equals(r.get("creditno"))).count());
        // On its closing date the line is already excluded from the detail.
        assertEquals(0, rows(detail("tda_totalcreditrpt", "querydate=2024-03-31")).stream().filter(r -> "CR-9910".equals(r.get("creditno"))).count());
    }
}
