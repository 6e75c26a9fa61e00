/*
 * Checks the cash position reports end to end. Each test loads the sample data and passes a form
 * id, data and form plugins and key=value query arguments to ReportHost, then reads named columns
 * from the returned text lines through the ReportLines helpers. report runs a list report and qing
 * runs a card. The --click and --item arguments act on the rendered report, and starting(...,
 * "opened") collects the forms those actions open. Figures are cross-checked between reports, so
 * changing one sample balance moves assertions in several tests at once.
 */
package kd.tmc.tda.report.cash;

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
 * The cash position jobs of jobs.md, run through the start program on stubs/data/sample.json at 2024-06-30
 * (USD 7.20 and HKD 0.90 to CNY since 2024-06-01).
 */
public class CashJobsTest {

    /**
     * The bank-distribution form with its data and form plugins, shared through cashBank so each
     * bank test only adds org, currency, unit, display type or actions.
     */
    private static final String FORM = "tda_cashbanksumrpt";
    private static final String DATA = "cash.data.CashBankDataListPlugin";
    private static final String PLUGIN = "cash.form.CashBankListPlugin";
    /**
     * Every run in this class queries at 2024-06-30 except fundPositionRules, which passes its own
     * querydate.
     */
    private static final String DATE = "querydate=2024-06-30";

    /**
     * Runs before every test, so no test depends on the order in which the others run.
     */
    @Before
    public void loadSample() {
        ReportHost.loadData("stubs/data/sample.json");
    }

    /**
     * Puts the fixed form, data plugin, form plugin and date first and the caller's arguments
     * after them.
     */
    private static List<String> cashBank(String... more) {
        return ReportHost.report(with(new String[]{FORM, DATA, PLUGIN, DATE}, more));
    }

    @Test
    public void cashByBank_CASH1() {
        List<String> lines = cashBank("org=G", "custom.displayType=domestic");
        // East: own ICBC 1,200,000 + CMB 300,000 + CMB wealth 400,000, with East Trading's ICBC 400,000 and HSBC 50,000 USD
        Map<String, String> east = row(lines, "orgname", "East");
        // 1,600,000 is own ICBC 1,200,000 plus East Trading's ICBC 400,000. The 60.15% rate equals
        // 1,600,000 / 2,660,000, which is the stat less the 350,000 in bankcate_3.
        assertEquals("1600000.00", east.get("bankcate_2001valibalance"));
        assertEquals("60.15%", east.get("bankcate_2001valibalanceamountrate"));
        // 50,000 USD x 7.20 = 360,000.
        assertEquals("360000.00", east.get("bankcate_2004valibalance"));
        assertEquals("350000.00", east.get("bankcate_3valibalance"));
        // 3,010,000 = 1,200,000 + 300,000 + 400,000 + 400,000 + 360,000 + 350,000.
        assertEquals("3010000.00", east.get("stat"));
        // West: CCB 800,000 + fixed deposit 2,000,000; the two smallest of 17 bank categories go to "other banks"
        Map<String, String> west = row(lines, "orgname", "West Co");
        assertEquals("2800000.00", west.get("bankcate_2002valibalance"));
        assertEquals("30000.00", west.get("bankcate_99valibalance"));
        assertEquals("4210000.00", west.get("stat"));
        assertEquals("-850000.00", row(lines, "orgname", "合并抵消").get("stat"));
        // The group total 6,370,000 = East 3,010,000 + West 4,210,000 - 850,000 from the 合并抵消 row.
        Map<String, String> total = row(lines, "orgname", "Grp-合计");
        assertEquals("6370000.00", total.get("stat"));
        assertEquals("43.96%", total.get("bankcate_2002valibalanceamountrate"));
    }

    @Test
    public void cashByBankDrillDowns_CASH1() {
        // --click row:field clicks a cell of the rendered report. Row 0's org name reopens
        // tda_cashbanksumrpt for orgid 101 with the query copied into filter and next=true.
        // starting keeps only the opened lines.
        assertEquals(Collections.singletonList("opened tda_cashbanksumrpt {orgid=101, displayType=domestic, filter={pageid=page-1, "
                        + "orgview=V01, filter_company=[G], org=G, querydate=2024-06-30, currency=CNY, amountunit=1, displayType=domestic, "
                        + "snapItem=}, next=true}"),
                starting(cashBank("org=G", "custom.displayType=domestic", "--click", "0:orgname"), "opened"));
        // Row 1's other-banks cell opens the report with the same parent and current org ids that
        // otherBanks_CASH1 queries directly.
        assertEquals(Collections.singletonList("opened tda_cashotherbankrpt {parent_id=100, current_org_id=102, displayType=domestic}"),
                starting(cashBank("org=G", "custom.displayType=domestic", "--click", "1:bankcate_99valibalance"), "opened"));
        // --item presses a toolbar item. Only the start and end of the opened line are compared,
        // so the filter in between is not checked.
        List<String> detail = starting(cashBank("org=G", "custom.displayType=overseas", "--item", "btn_showdetail"), "opened");
        assertTrue(detail.toString(), detail.get(0).startsWith("opened tda_treedetailcommonrpt \"资金头寸境外银行分布表明细\" {next=true"));
        assertTrue(detail.toString(), detail.get(0).endsWith("displayType=overseas, entity=tda_cashbanksumrpt}"));
    }

    @Test
    public void otherBanks_CASH1() {
        List<String> lines = ReportHost.report("tda_cashotherbankrpt", "cash.data.CashOtherBankDataListPlugin",
                "cash.form.CashOtherBankFormListPlugin", "org=G", DATE, "custom.displayType=domestic", "custom.parent_id=100",
                "custom.current_org_id=102");
        // The two banks add up to 30,000, West's bankcate_99 value in the bank report. The row
        // count of 3 covers both banks and the 合计 line.
        assertEquals("20000.00", row(lines, "bankname", "Postal Savings Bank").get("valibalance"));
        assertEquals("10000.00", row(lines, "bankname", "Bank of Communications").get("valibalance"));
        assertEquals("30000.00", row(lines, "bankname", "合计").get("valibalance"));
        assertEquals(3, rows(lines).size());
    }

    @Test
    public void cashBankCard_CASH1() {
        List<String> lines = ReportHost.qing("tda_cashbankqing", "cash.qing.data.CashBankQingAnlsPlugin", "org=G", DATE, "--link", "HSBC");
        assertEquals("2800000.00", row(lines, "bankname", "China Construction Bank").get("valibalance"));
        assertEquals("30000.00", row(lines, "bankname", "其他银行").get("valibalance"));
        // the card keeps the finance company (500,000 + 150,000 + 200,000) and the settlement centre gross
        assertEquals("850000.00", row(lines, "bankname", "财务公司").get("valibalance"));
        assertEquals("250000.00", row(lines, "bankname", "结算中心").get("valibalance"));
        // The HSBC row is second from last among the card's rows. Its 1,044,000 equals HK's
        // bankcate_2004 in the overseas view.
        Map<String, String> overseas = rows(lines).get(rows(lines).size() - 2);
        assertEquals("HSBC", overseas.get("bankname"));
        assertEquals("1044000.00", overseas.get("valibalance"));
        // The card opens the bank report twice, once for each display type.
        assertEquals(Arrays.asList("opened tda_cashbanksumrpt \"资金头寸境内银行分布表\" {displayType=domestic}",
                "opened tda_cashbanksumrpt \"资金头寸境外银行分布表\" {displayType=overseas}"), starting(lines, "opened"));
    }

    @Test
    public void cashByBankRules() {
        // overseas: only HK Co, HSBC HK 1,000,000 HKD + 20,000 USD and ICBC Asia 500,000 HKD
        Map<String, String> hk = row(cashBank("org=G", "custom.displayType=overseas"), "orgname", "HK");
        // 1,044,000 is 900,000 (1,000,000 HKD at 0.90) plus 144,000 (20,000 USD at 7.20). 69.88%
        // is 1,044,000 of the 1,494,000 stat, which adds ICBC Asia's 450,000.
        assertEquals("1044000.00", hk.get("bankcate_2004valibalance"));
        assertEquals("69.88%", hk.get("bankcate_2004valibalanceamountrate"));
        assertEquals("1494000.00", hk.get("stat"));
        // East Co's child in USD, unit 10,000: ICBC 400,000 CNY / 7.20 / 10,000
        Map<String, String> trading = row(cashBank("org=G01", "currency=USD", "amountunit=10000", "custom.displayType=domestic"),
                "orgname", "East Trd");
        assertEquals("5.56", trading.get("bankcate_2001valibalance"));
        assertEquals("15.42", trading.get("stat"));
        // a leaf org has no child rows; an unknown org is a message
        assertTrue(rows(cashBank("org=G02", "custom.displayType=overseas")).isEmpty());
        assertEquals(Collections.singletonList("message: unknown org ZZZ"), cashBank("org=ZZZ"));
    }

    /**
     * The with calls place the plugin names right after the form id and then append org G and
     * DATE.
     */
    private static List<String> run(String formId, String... plugins) {
        return ReportHost.report(with(with(new String[]{formId}, plugins), "org=G", DATE));
    }

    @Test
    public void cashByCategory_CASH2() {
        List<String> lines = run("tda_cashcaterpt", "cash.data.CashCateDataListPlugin", "cash.form.CashCateListPlugin");
        // East: current 2,660,000, notice 200,000 at 1.35%, wealth 400,000 at 3.20%
        Map<String, String> east = row(lines, "mixorgname", "East");
        // Balances print with four decimals in some columns and two in others, so the strings are
        // compared exactly as printed.
        assertEquals("2660000.0000", east.get("accountbalance"));
        assertEquals("200000.00", east.get("noticebalance"));
        // 2.58% is the yield weighted over the notice and wealth balances only: (200,000 x 1.35 +
        // 400,000 x 3.20) / 600,000 = 2.583.
        assertEquals("2.58%", east.get("statprofitstr"));
        Map<String, String> total = row(lines, "mixorgname", "Grp-合计");
        assertEquals("2000000.00", total.get("fixbalance"));
        assertEquals("0.00", total.get("noticebalance"));
        // 8,214,000 is also the June subtotal of the trend report and subtotal_total of the
        // finance company report.
        assertEquals("8214000.0000", total.get("statbalance"));
        List<String> wealth = run("tda_cashcatefinrpt", "cash.data.CashCateFinanceDateListPlugin", "cash.form.CashCateListPlugin");
        assertEquals("400000.00", row(wealth, "productname", "CMB Steady Income No.3").get("fbalance"));
        List<String> card = ReportHost.qing("tda_cashcateqing", "cash.qing.data.CashCateQingAnlsPlugin", "org=G", DATE);
        assertEquals("2.10%", row(card, "fundtypename", "定期存款").get("profitstr"));
        // 5,814,000 = 8,214,000 less the 2,000,000 fixed deposit and the 400,000 wealth product.
        assertEquals("5814000.00", row(card, "fundtypename", "活期存款").get("fbalance"));
    }

    @Test
    public void cashByCurrency_CASH3() {
        List<String> lines = run("tda_cashbalanceavailrpt", "cash.data.CashBalanceAvailableDataListPlugin");
        Map<String, String> hk = row(lines, "org_name", "HK");
        // 20,000 USD x 7.20 = 144,000. 1,350,000 is HK's 1,500,000 HKD at 0.90.
        assertEquals("144000.0000", hk.get("usd_valibalance"));
        assertEquals("1350000.0000", hk.get("hkd_valibalance"));
        Map<String, String> total = row(lines, "org_name", "Grp-合计");
        assertEquals("5890000.00", total.get("cny_valibalance"));
        assertEquals("470000.00", total.get("cny_restricted"));
        List<String> card = ReportHost.qing("tda_cashbalqing", "cash.qing.data.CashBalanceAvailableQingAnlsPlugin", "org=G", DATE);
        Map<String, String> cny = row(card, "currencyname", "人民币");
        // The card's CNY amount equals the report's available 5,890,000 plus restricted 470,000.
        assertEquals("6360000.00", cny.get("amount"));
        // average yield of the deposits not offset: (2,000,000 x 2.10 + 400,000 x 3.20) / 2,400,000
        assertEquals("2.28", cny.get("totalprofit"));
        List<String> home = ReportHost.qing("tda_cashbalqing", "cash.qing.data.CashBalanceAvailableHomeQingAnlsPlugin",
                "custom.org=G", "custom.querydate=2024-06-30");
        assertEquals("6360000.00", row(home, "currencyname", "人民币").get("amount"));
    }

    @Test
    public void domesticAndOverseas_CASH4() {
        Map<String, String> total = row(run("tda_cashdomandforrpt", "cash.data.CashDomesticAndForeignDataListPlugin"),
                "mixorgname", "Grp-合计");
        assertEquals("6250000.0000", total.get("domestic_valibalance"));
        assertEquals("1494000.0000", total.get("foreign_valibalance"));
        // share of the big state banks: domestic 4,400,000 of 6,470,000 at banks, overseas ICBC Asia 450,000 of 1,494,000
        Map<String, String> shares = row(run("tda_cashdomandforrpt2", "cash.data.CashDomesticDataListPlugin"), "mixorgname", "Grp-合计");
        // The shares come back unrounded to ten decimals: 4,400,000 / 6,470,000 = 0.6800618238 and
        // 450,000 / 1,494,000 = 0.3012048193.
        assertEquals("0.6800618238", shares.get("in_percentage"));
        assertEquals("0.3012048193", shares.get("out_percentage"));
        List<String> card = ReportHost.qing("tda_cashdomandforqingrpt", "cash.qing.data.CashDomesticAndForeignQingAnlsPlugin", "org=G", DATE);
        // Currency 3's 1,350,000 matches HK's hkd_valibalance in the currency report.
        assertEquals("1350000.00", row(card, "currency", "3").get("amount"));
    }

    @Test
    public void cashByArea_CASH5() {
        Map<String, String> total = row(run("tda_cashdisbyarearpt", "cash.data.CashDistributionByAreaDataListPlugin"), "org_name", "Grp-合计");
        assertEquals("6720000.00", total.get("area_1000001"));
        // The second area column equals the overseas total of 1,494,000, and the card's row for
        // the same key repeats it.
        assertEquals("1494000.00", total.get("area_1000002"));
        List<String> card = ReportHost.qing("tda_cashareaqing", "cash.qing.data.CashDistributionByAreaDataPlugin", "org=G", DATE);
        assertEquals("1494000.00", row(card, "country", "1000002").get("balance"));
    }

    @Test
    public void cashByOrg_CASH6() {
        List<String> lines = run("tda_cashdistbyorgrpt", "cash.data.CashDistributionByOrgDataListPlugin");
        // 4,310,000 is 100,000 above West's stat in the bank report, while the offset row again
        // carries -850,000.
        assertEquals("4310000.00", row(lines, "orgname", "West Co").get("totalcash"));
        assertEquals("-850000.00", row(lines, "orgname", "合并抵消").get("totalcash"));
        List<String> card = ReportHost.qing("tda_cashorgqing", "cash.qing.data.CashDistributionByOrgAnlsPlugin", "org=G", DATE);
        // The card lists West Co as its first row.
        assertEquals("West Co", rows(card).get(0).get("orgname"));
        assertEquals("450000.00", row(card, "orgname", "East").get("realrestrictedamt"));
    }

    @Test
    public void cashTrend_CASH7() {
        List<String> lines = run("tda_cashtrendchartrpt", "cash.data.CashTrendChartDataListPlugin");
        Map<String, String> total = row(lines, "mixorgname", "Grp-合计");
        // month_202307 is present but empty: a month without balances gives an empty string, not
        // 0.00.
        assertEquals("8214000.00", total.get("month_202406subtotal"));
        assertEquals("4820500.00", total.get("month_202401subtotal"));
        assertEquals("", total.get("month_202307subtotal"));
        List<String> card = ReportHost.qing("tda_cashtrendqing", "cash.qing.data.CashTrendChartQingAnlsPlugin", "org=G", DATE);
        // May 2024 at USD 7.10: available 6,883,900, restricted 300,000
        assertEquals("6883900.00", row(card, "bizdate", "202405").get("realvalibalance"));
        // The detail sum's May figure of 7,183,900 is the card's 6,883,900 available plus the
        // 300,000 restricted.
        List<String> detail = ReportHost.report("tda_treedetailcommonrpt", "cash.data.CashTrendChartDetailDataListPlugin",
                "common.form.DetailDataFormPlugin", "org=G", DATE, "custom.entity=tda_cashtrendchartrpt");
        // every month end of the period, not offset: 8,214,000 + 7,183,900 + 7,517,600 + 7,536,200 + 5,024,800 + 4,820,500 + 2 x 1,000,000
        assertEquals("42297000.00", row(detail, "orgname", "Group").get("amount"));
    }

    @Test
    public void finCompanyAndSettlement_CASH8() {
        List<String> lines = run("tda_cashfinandsettlerpt", "cash.data.CashBalanceFinAndSettleDataListPlugin");
        Map<String, String> east = row(lines, "org_name", "East");
        assertEquals("350000.00", east.get("cny_fincom"));
        assertEquals("250000.00", east.get("cny_settle"));
        Map<String, String> total = row(lines, "org_name", "Grp-合计");
        assertEquals("850000.00", total.get("subtotal_fincom"));
        assertEquals("8214000.0000", total.get("subtotal_total"));
    }

    @Test
    public void fundPositionRules() {
        // Shared detail-report arguments; each query appends its own querydate.
        String[] detail = {"tda_treedetailcommonrpt", "cash.data.CashDetailDataListPlugin", "common.form.DetailDataFormPlugin", "org=G",
            "custom.entity=tda_cashbanksumrpt"};
        // after the date: the 07-01 balance counts, the 06-20 lift too, the 07-05 lift only on its day
        List<String> july = ReportHost.report(with(detail, "querydate=2024-07-05"));
        Map<String, String> icbc = row(july, "detailbillno", "BB-4001-20240701");
        assertEquals("9999999.00", icbc.get("amount"));
        assertEquals("100000.00", icbc.get("realrestrictedamt"));
        // before the restriction and at the May rate: 50,000 USD x 7.10
        List<String> may = ReportHost.report(with(detail, "querydate=2024-05-31"));
        assertEquals("0.00", row(may, "detailbillno", "BB-4001-20240531").get("realrestrictedamt"));
        // 50,000 x 7.10 = 355,000, where the June rate would give 360,000.
        assertEquals("355000.00", row(may, "detailbillno", "BB-4007-20240531").get("amount"));
    }
}
