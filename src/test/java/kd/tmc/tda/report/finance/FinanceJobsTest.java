/*
 * Checks the financing dashboards against the fixed financing sample. Each test runs one list
 * report, drill-down or chart-card plug-in chain through ReportLines, reads the rows it prints,
 * and compares cells with amounts traced by hand from the sample loans, leases, bonds, notes and
 * repayments. The private helpers only shape the call: qing builds chart cards, detail builds
 * drill-down lists, and first and cell narrow the output to one row. USD amounts are converted at
 * the rate in force on the query date. In-group borrowing shows as negative figures in the 合并抵消
 * row.
 */
package kd.tmc.tda.report.finance;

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
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.ReportHost;
import kd.tmc.tda.report.ReportLines;

/**
 * The interest-bearing debt jobs of jobs.md on the financing records (cfm_loanbill, fl_leasecontractbill, their repayments)
 * of stubs/data/sample.json at 2024-06-30 (USD 7.20). Outstanding: East Co CCB 3,000,000 (drawn this month) and a company
 * loan 800,000; East Trading ICBC 1,200,000 (300,000 repaid in March), a lease 1,000,000 and 2,000,000 from the group's
 * finance company (offset inside East); West Co CMB USD 400,000 = 2,880,000, eight smaller banks 3,600,000, a bond
 * 10,000,000 and 1,500,000 entrusted by East Co; HK Co HSBC USD 400,000 = 2,880,000 and 1,000,000 from the settlement
 * centre (both in-group loans offset across units: -2,500,000); equity notes East 2,000,000 (June) and West 5,000,000.
 */
public class FinanceJobsTest {

    @Before
    public void loadSample() {
        // JUnit runs this before each test method, so every test reads the records named here
        // whichever test ran before it.
        ReportHost.loadData("stubs/data/sample.json");
    }

    /**
     * Chart-card plug-ins all sit under finance.qing.data and run on the tda_finqing form. Extra
     * arguments such as custom.org or querydate pass through unchanged.
     */
    private static List<String> qing(String plugin, String... more) {
        return ReportLines.qing("tda_finqing", "finance.qing.data." + plugin, more);
    }

    /**
     * Drill-down lists share one detail form: the named data plug-in runs beside the common
     * DetailDataFormPlugin, and custom.entity names the report whose rows are being opened. That
     * lets the same plug-in answer for different reports. The entity argument is joined to any
     * extra arguments by with.
     */
    private static List<String> detail(String plugin, String entity, String... more) {
        return report("tda_treedetailcommonrpt", "finance.data." + plugin + " common.form.DetailDataFormPlugin",
            with(new String[]{"custom.entity=" + entity}, more));
    }

    /**
     * Chart cards often yield several rows per period or filter, and this keeps only the first row
     * matching both columns. If nothing matches, get throws NoSuchElementException, so the test
     * stops there rather than comparing a wrong value.
     */
    private static Map<String, String> first(List<String> lines, String key, String value, String key2, String value2) {
        return rows(lines).stream().filter(r -> value.equals(r.get(key)) && value2.equals(r.get(key2))).findFirst().get();
    }

    @Test
    public void debtByCurrencyAndRegion_FIN1() {
        // The distribution form plug-in follows the data plug-in in both the region and the
        // currency report. The leading space lets it be appended to either class name.
        String plugins = " finance.form.FinDebtDistListPlugin";
        List<String> region = report("tda_findebtbyregionrpt", "finance.data.FinDebtByRegionDataListPlugin" + plugins);
        // East's bank debt is 3,000,000 + 1,200,000 = 4,200,000. The 1,000,000 lease falls under
        // otherdebt and the 2,000,000 note under totalequity, while finance-company debt is
        // already offset to 0 inside East.
        assertEquals(Arrays.asList("4200000", "800000", "0", "1000000", "2000000"), values(row(region, "mixorgname", "East"),
            "bankdebt", "enterdebt", "finorgdebt", "otherdebt", "totalequity"));
        // The offset row holds the loans between units, each negative: the 1,500,000 entrusted
        // loan and the 1,000,000 settlement-centre loan.
        assertEquals(Arrays.asList("-1500000", "-1000000"), values(row(region, "mixorgname", "合并抵消"), "enterdebt", "otherdebt"));
        // 22,480,000 domestic + 2,880,000 foreign (USD 400,000 × 7.20) = 25,360,000. Adding
        // 7,000,000 of equity notes gives 32,360,000.
        assertEquals(Arrays.asList("22480000", "2880000", "25360000", "32360000"), values(row(region, "mixorgname", "Grp-合计"),
            "domesticsubtotal", "foreignsubtotal", "totaldebt", "totaldebtwithequity"));
        List<String> currency = report("tda_findebtbycurrencyrpt", "finance.data.FinDebtByCurrencyDataListPlugin" + plugins);
        // West's CNY debt outside the group is 3,600,000 + 10,000,000 = 13,600,000, and the
        // 1,500,000 entrusted loan is its CNY debt inside the group. Its USD loan is not in these
        // columns.
        assertEquals(Arrays.asList("13600000", "1500000"), values(row(currency, "mixorgname", "West Co"), "outgroupdebtcny", "ingroupdebtcny"));
        // the plug-ins take currency id 2 for HKD; the sample's id 2 is USD
        List<String> card = qing("FinDebtByCurrencyDataPlugin");
        // 5,760,000 is the two USD 400,000 loans at 7.20, and 25,360,000 − 5,760,000 = 19,600,000.
        assertEquals(Arrays.asList("19600000", "5760000"), Arrays.asList(values(row(card, "currencynum", "1"), "totaldebt").get(0),
            values(row(card, "currencynum", "2"), "totaldebt").get(0)));
        // The region card's foreign debt must equal the list's foreignsubtotal of 2,880,000.
        assertEquals("2880000", values(row(qing("FinDebtByRegionDataPlugin"), "region", "境外有息负债"), "totaldebt").get(0));
    }

    @Test
    public void debtSummaryAndStructure_FIN2() {
        List<String> lines = report("tda_findebtsumrpt", "finance.data.FinDebtSumDataListPlugin finance.form.FinDebtDistListPlugin");
        // HK holds 2,880,000 of bank debt, and the 1,000,000 settlement-centre loan is its only
        // in-group debt.
        assertEquals(Arrays.asList("2880000", "1000000", "1000000"), values(row(lines, "mixorgname", "HK"), "bankdebt", "settledebt", "ingroupsubtotal"));
        // −1,000,000 − 1,500,000 = −2,500,000 of in-group debt is removed.
        assertEquals(Arrays.asList("-1000000", "-1500000", "-2500000"), values(row(lines, "mixorgname", "合并抵消"),
            "settledebt", "ingroupenterdebt", "ingroupsubtotal"));
        // Group bank debt is 4,200,000 + 2,880,000 + 3,600,000 + 2,880,000 = 13,560,000, and
        // equity is 2,000,000 + 5,000,000 = 7,000,000.
        assertEquals(Arrays.asList("13560000", "25360000", "7000000"), values(row(lines, "mixorgname", "Grp-合计"), "bankdebt", "totaldebt", "totalequity"));
        // The card's row is picked by totalequity "0", and its equityamount must carry the list's
        // 7,000,000.
        assertEquals("7000000", values(row(qing("FinDebtSumDataPlugin"), "totalequity", "0"), "equityamount").get(0));
        // new this month: East Co's CCB loan and its June perpetual note
        List<String> structure = qing("FinanceStruAnalyQingAnlsPlugin");
        // The month parameter keeps only debt drawn in the query month, so the bank-loan slice
        // holds just 3,000,000.
        assertEquals("3000000", values(first(structure, "param", "month", "financetypename", "银行借款"), "amount").get(0));
    }

    @Test
    public void debtTrend_FIN3() {
        List<String> lines = report("tda_findebttrendrpt", "finance.data.FinDebtTrendDataListPlugin");
        // The first line carries the column headers. Both the yearly and the monthly column keys
        // must appear with their labels.
        assertTrue(lines.get(0).contains("2023_repayamount \"2023\", 202402_repayamount \"202402\""));
        // March: West's USD 100,000 at 7.10 and East Trading's 300,000 repaid; May: HK's settlement-centre loan, offset
        assertEquals(Arrays.asList("13900000", "23290000", "22280000", "22280000"), values(row(lines, "mixorgname", "Grp-合计"),
            "2023_repayamount", "202402_repayamount", "202403_repayamount", "202405_repayamount"));
        // USD 400,000 × 7.10 = 2,840,000 at the pre-June rate. May adds the 1,000,000
        // settlement-centre loan, giving 3,840,000.
        assertEquals(Arrays.asList("2840000", "3840000"), values(row(lines, "mixorgname", "HK"), "202404_repayamount", "202405_repayamount"));
        // The trend card must agree with the list's May total.
        assertEquals("22280000", values(row(qing("FinDebtTrendDataPlugin"), "date", "202405"), "repayamount").get(0));
    }

    @Test
    public void loansByBank_FIN4() {
        String plugins = "finance.data.FinanceDebtQuantityDataListPlugin finance.form.FinanceDebtQuantityDataPlugin";
        List<String> lines = report("tda_findebtquanrpt", plugins);
        Map<String, String> total = row(lines, "mixorgname", "Grp-合计");
        // Rate columns share the fbank_ prefix, so they are dropped to count only amount columns.
        List<String> banks = total.keySet().stream().filter(k -> k.startsWith("fbank_") && !k.endsWith("rate")).collect(Collectors.toList());
        // ten banks, CCB first, then the other banks (Ping An and Industrial Bank)
        assertEquals(11, banks.size());
        // 3,000,000 / 13,560,000 = 22.12 %, the first column's share of group bank debt. Index 10
        // is the other-banks column, 200,000 + 100,000 = 300,000.
        assertEquals(Arrays.asList("3000000", "22.12%", "300000", "13560000"), Arrays.asList(values(total, banks.get(0)).get(0),
            total.get(banks.get(0) + "rate"), values(total, banks.get(10)).get(0), values(total, "stat").get(0)));
        // Clicking the other-banks cell on row 1 must open the other-banks report with parent and
        // current org ids. Run with those ids, that report lists the two smaller banks and their
        // sum.
        String opened = starting(report("tda_findebtquanrpt", plugins, "--click", "1:" + banks.get(10)), "opened").get(0);
        assertTrue(opened, opened.startsWith("opened tda_findebtotherbackrpt {parent_id=100, current_org_id=102"));
        assertEquals(Arrays.asList("Ping An Bank:200000.00", "Industrial Bank:100000.00", "合计:300000.00"), rows(report("tda_findebtotherbackrpt",
            "finance.data.FinanceDebtOtherBankDataListPlugin finance.form.FinanceDebtOtherBankFormListPlugin", "custom.parent_id=100",
            "custom.current_org_id=102")).stream().map(r -> r.get("fbankname") + ":" + r.get("drawamount")).collect(Collectors.toList()));
        // Clicking the org name on row 0 opens a drill-down keyed by that row's org id.
        assertTrue(starting(report("tda_findebtquanrpt", plugins, "--click", "0:mixorgname"), "opened").get(0).contains("orgid=101"));
        // LN-9842 is West's USD loan, reached through the quantity report's detail list.
        Map<String, String> cmb = row(detail("FinanceDetailDataListPlugin", "tda_findebtquanrpt"), "billno", "LN-9842");
        assertEquals(Arrays.asList("US Dollar", "4y11m28d", "长期"), Arrays.asList(cmb.get("currencyname"), cmb.get("term"), cmb.get("termyeartext")));
        // The row keeps the source amount 400,000 and the rate 7.2, and repayamount is their
        // product 2,880,000.
        assertEquals(Arrays.asList("7.2", "400000", "2880000"), values(cmb, "rate", "srcrepayamount", "repayamount"));
        assertEquals("0.2262", row(qing("FinanceDebtQuantityQingAnlsPlugin"), "fbankname", "China Construction Bank").get("ratio"));
    }

    @Test
    public void directAndIndirect_FIN5() {
        List<String> lines = report("tda_financeformrpt", "finance.data.FinanceFormDataListPlugin");
        // West's direct financing is the 10,000,000 bond. indirect_1 is 2,880,000 + 3,600,000 =
        // 6,480,000 of bank loans, and indirect_0 is the 1,500,000 entrusted loan.
        assertEquals(Arrays.asList("10000000", "6480000", "1500000"), values(row(lines, "mixorgname", "West Co"), "direct_1", "indirect_1", "indirect_0"));
        // 25,360,000 − 10,000,000 direct = 15,360,000 indirect.
        assertEquals(Arrays.asList("10000000", "15360000"), values(row(lines, "mixorgname", "Grp-合计"), "direct", "indirect"));
        assertEquals("10000000", values(row(report("tda_finformbydirrpt", "finance.data.FinanceFormByDirectDataListPlugin"), "mixorgname", "West Co"),
            "product_9863_1").get(0));
        assertEquals(Arrays.asList("3000000", "1000000"), values(row(report("tda_finformbyindirrpt", "finance.data.FinanceFormByIndirectDataListPlugin"),
            "mixorgname", "East"), "product_9862_1", "product_9864_1"));
        // The card prints two decimals where the list prints none.
        assertEquals("15360000.00", row(qing("FinanceFormDataPlugin"), "financemode", "0").get("indirectamount"));
    }

    @Test
    public void debtByOriginalTerm_FIN6() {
        List<String> lines = report("tda_findebtyearrpt", "finance.data.FinanceDebtByYearDataListPlugin");
        // the entrusted loan runs 2y11m29d, CMB 4y11m28d, the bond 9y11m30d, the settlement-centre loan 5m30d
        assertEquals(Arrays.asList("1500000", "3600000", "2880000", "10000000"), values(row(lines, "mixorgname", "West Co"),
            "threein", "threeout", "fourout", "fiveout"));
        // Each offset falls in its loan's term bucket: the short settlement-centre loan in onein
        // and the entrusted loan in threein.
        assertEquals(Arrays.asList("-1000000", "-1500000"), values(row(lines, "mixorgname", "合并抵消"), "onein", "threein"));
        // Only the bond is in 5-10年 across all financing natures.
        assertEquals("10000000.00", first(qing("FinanceDebtByYearQingAnlsPlugin"), "termyeartext", "5-10年", "financingnature", "全部").get("drawamount"));
    }

    @Test
    public void maturityByRepaymentDate_FIN7() {
        List<String> card = qing("FinanceTermDateQingAnlsPlugin");
        // Buckets follow planned repayment dates: the nearest month holds LN-9801's 500,000
        // instalment, and the open-ended last bucket holds the 10,000,000 bond.
        assertEquals(Arrays.asList("500000", "8580000", "10000000"), Arrays.asList(values(first(card, "datarange", "202407", "param", "all,ALL"), "repayamount").get(0),
            values(first(card, "datarange", "2025", "param", "all,ALL"), "repayamount").get(0),
            values(first(card, "datarange", "2029以后", "param", "all,ALL"), "repayamount").get(0)));
        List<String> lines = detail("FinanceTermDetailPlugin", "tda_fintermdaterpt");
        // LN-9801 keeps one row per remaining plan line, each with its amount and its residual
        // term from the query date. The instalment already repaid is gone.
        List<String> icbc = rows(lines).stream().filter(r -> "LN-9801".equals(r.get("billno")))
            .map(r -> r.get("exrepaymentdate") + ":" + r.get("srcrepayamount") + ":" + r.get("residueterm")).collect(Collectors.toList());
        assertEquals(Arrays.asList("2024-07-31:500000.00:1m1d", "2025-01-14:700000.00:6m15d"), icbc);
    }

    @Test
    public void liabilitiesByRemainingTerm_FIN8() {
        List<String> card = qing("FinanceInterestBearLiaDisQingAnlsPlugin");
        // The 3个月 bucket holds only the 500,000 instalment due within three months, and 1年 holds
        // 5,780,000.
        assertEquals(Arrays.asList("500000", "5780000"), Arrays.asList(values(first(card, "datarange", "3个月", "param", "all,OUT"), "repayamount").get(0),
            values(first(card, "datarange", "1年", "param", "all,OUT"), "repayamount").get(0)));
        // drawn this month: CCB's three yearly instalments
        assertEquals(Arrays.asList("1000000", "1000000", "1000000"), Arrays.asList(values(first(card, "datarange", "1年", "param", "month,OUT"), "repayamount").get(0),
            values(first(card, "datarange", "2年", "param", "month,OUT"), "repayamount").get(0),
            values(first(card, "datarange", "3年", "param", "month,OUT"), "repayamount").get(0)));
        // The detail list gives LN-9841 one row per instalment, so three rows.
        assertEquals(3, rows(detail("FinanceTermDetailPlugin", "tda_intbearliadeadlinerpt")).stream().filter(r -> "LN-9841".equals(r.get("billno"))).count());
    }

    @Test
    public void debtByFinancingProduct_FIN9() {
        List<String> card = qing("InterestDebtByFinProductDataPlugin");
        // Rows come in the card's own order. Finance-company borrowing is 0.00 because its
        // 2,000,000 is offset inside East, and bank loans match the 13,560,000 of the summary.
        assertEquals(Arrays.asList("银行借款:13560000.00", "发行债券:10000000.00", "企业借款:800000.00", "其他:1000000.00", "财司借款:0.00"),
            rows(card).stream().map(r -> r.get("financetypename") + ":" + r.get("repayamount")).collect(Collectors.toList()));
        // The home-page variant takes org and query date as arguments and must agree for
        // financetype 0.
        assertEquals("13560000.00", row(qing("InterestDebtByFinProductDataHomePlugin", "custom.org=G", "custom.querydate=2024-06-30"),
            "financetype", "0").get("repayamount"));
    }

    @Test
    public void debtByInterestType_FIN10() {
        List<String> lines = report("tda_interdebtbyinttyperpt", "finance.data.InterestDebtByInterestTypeDataListPlugin");
        // East's float figure equals its 4,200,000 of bank loans, and fixed is 800,000 + 1,000,000
        // = 1,800,000.
        assertEquals(Arrays.asList("1800000", "4200000"), values(row(lines, "mixorgname", "East"), "fixed", "float"));
        // 17,560,000 + 7,800,000 = 25,360,000, the same total as the other reports.
        assertEquals(Arrays.asList("17560000", "7800000"), values(row(lines, "mixorgname", "Grp-合计"), "fixed", "float"));
        assertEquals("7800000.00", row(qing("InterestDebtByInterestTypeDataPlugin"), "interesttype", "float").get("repayamount"));
    }

    @Test
    public void equityFinancing_FIN11() {
        List<String> lines = report("tda_equityanalrpt", "finance.data.FinanceEquityAnalDataListPlugin");
        // East's note shows 2,000,000 in the current, year-start and last-month columns alike.
        assertEquals(Arrays.asList("2000000", "2000000", "2000000", "6"), values(row(lines, "mixorgname", "East"),
            "repayamount", "beginyear", "lastmonth", "percentage"));
        assertEquals(Arrays.asList("5000000", "0", "5.5"), values(row(lines, "mixorgname", "West Co"), "repayamount", "beginyear", "lypercentage"));
        // The equity detail row, found by contract name, carries note PN-9849.
        assertEquals("PN-9849", row(detail("FinanceEquityDetailDataListPlugin", "tda_equityanalrpt"), "contractname", "Perpetual note 2024").get("billno"));
        assertEquals("0", row(qing("EquityAnalysisQingAnlsPlugin"), "mixorgname", "East").get("lastmonth_1repayamount"));
    }

    @Test
    public void repaymentCurrencyOffsetAndBucketRules() {
        // a loan fully repaid on 2024-01-01 is gone; the one repaid in March keeps its later plan lines only
        List<String> lines = detail("FinanceDetailDataListPlugin", "tda_findebtquanrpt");
        // A loan fully repaid before the query date leaves no detail row.
        assertTrue(rows(lines).stream().noneMatch(r -> "LN-9850".equals(r.get("billno"))));
        // 1,500,000 − 300,000 repaid = 1,200,000 still owed.
        assertEquals("1200000", values(row(lines, "billno", "LN-9801"), "repayamount").get(0));
        // another currency at the rate of the date: USD 7.10 before June
        assertEquals("2840000", values(row(detail("FinanceDetailDataListPlugin", "tda_findebtquanrpt", "querydate=2024-05-31"), "billno", "LN-9842"),
            "repayamount").get(0));
        // seen from East Co, East Trading's finance-company loan is offset in its own row
        assertEquals(Collections.singletonList("-2000000"), values(row(report("tda_findebtsumrpt",
            "finance.data.FinDebtSumDataListPlugin finance.form.FinDebtDistListPlugin", "org=G01"), "mixorgname", "合并抵消"), "finorgdebt"));
        // HSBC's loan falls due exactly one year after 2024-06-30; a day earlier it is more than a year away
        assertEquals("2900000", values(first(qing("FinanceInterestBearLiaDisQingAnlsPlugin", "querydate=2024-06-29"), "datarange", "1年", "param", "all,OUT"),
            "repayamount").get(0));
    }

    /**
     * Reads one column of the row keyed by mixorgname. A missing column yields null, which fails
     * the equality check.
     */
    private static String cell(List<String> lines, String org, String key) {
        return row(lines, "mixorgname", org).get(key);
    }

    @Test
    public void pointInTimeCost_FIN12() {
        String plugins = "finance.data.FinanceingCostByBankDataListPlugin finance.form.FinanceingCostListPlugin";
        // displayType=financeingbank asks for per-bank rate columns.
        List<String> lines = report("tda_fincostbankrpt", plugins, "custom.displayType=financeingbank");
        // June: ICBC 1,200,000 at 3.45 %, HSBC USD 400,000 at 5.20 %
        assertEquals(Arrays.asList("0.0345", "0.052"), values(row(lines, "mixorgname", "Grp-合计"), "bank_202406_2001", "bank_202406_2004"));
        // new this year (the bank card's link): 25,620,000 / 7,800,000 / 100
        assertEquals("0.0328461538", row(report("tda_fincostbankrpt", plugins, "custom.displayType=financeingbank", "custom.param=CurrentYear"),
            "mixorgname", "Grp-合计").get("bank_202406_99999999999999999"));
        // Clicking an org name reopens the same report, narrowed by that row's orgid.
        assertTrue(starting(report("tda_fincostbankrpt", plugins, "custom.displayType=financeingbank", "--click", "0:mixorgname"), "opened").get(0)
            .startsWith("opened tda_fincostbankrpt {orgid=101,"));
        // The detail button opens the detail form with entity naming this report.
        assertTrue(starting(report("tda_fincostbankrpt", plugins, "custom.displayType=financeingbank", "--item", "btn_showdetail"), "opened").get(0)
            .endsWith("entity=tda_fincostbankrpt}"));
        // stock at 2024-06-30 weighted by balance: banks 54.42 / 13.56, all debt 100.12 / 25.36, USD 28.80 / 5.76
        assertEquals("4.01", first(qing("FinanceingCostTypeQingDataPlugin"), "datestr", "202406", "financetypename", "银行借款").get("rate"));
        assertEquals("3.95", first(qing("FinanceingCostTermQingDataPlugin"), "datestr", "202406", "termname", "加权平均成本").get("rate"));
        assertEquals("5.00", first(qing("FinanceingCostCurrencyQingDataPlugin"), "datestr", "202406", "currencytypename", "美元").get("rate"));
        // the currency card's weighted average sorts last
        assertEquals("99", first(qing("FinanceingCostCurrencyDataPlugin"), "dateStr", "202406", "currencytypename", "加权平均成本").get("currencysort"));
        List<String> bankCard = qing("FinanceingCostBankDataPlugin");
        // HK's USD loan alone makes up the card's 5.20 % for its bank.
        assertEquals("5.20", first(bankCard, "dateStr", "202406", "bankcatename", "HSBC").get("rate"));
        // the padded banks join their period's rows: one weighted average a period
        assertEquals(Arrays.asList("存量数据:4.01", "本年新增:3.28", "本月新增:3.20"), rows(bankCard).stream()
            .filter(r -> "202406".equals(r.get("dateStr")) && "99".equals(r.get("bankcate"))).map(r -> r.get("paramname") + ":" + r.get("rate"))
            .collect(Collectors.toList()));
    }

    @Test
    public void costByCurrencyOverPeriods_FIN13() {
        List<String> lines = report("tda_fincostcryprdrpt", "finance.data.FinCostCurrencyPeriodDataListPlugin finance.form.FinCostCurrencyPeriodFormPlugin",
            "custom.dateRange=half");
        // 2024H1 in USD: CMB's average 432,967 (USD 100,000 repaid on 1 March) at 4.80 % beside HSBC's 400,000 at 5.20 %
        assertEquals(Arrays.asList("4.99%", "3.71%"), Arrays.asList(cell(lines, "Grp-合计", "cry_17_usd_half"), cell(lines, "Grp-合计", "cry_17_cny_half")));
        assertEquals("3.80%", cell(lines, "West Co", "cry_12_cny_half"));
        // with no period chosen the figures are monthly, as the columns are
        assertEquals("5.20%", cell(report("tda_fincostcryprdrpt", "finance.data.FinCostCurrencyPeriodDataListPlugin finance.form.FinCostCurrencyPeriodFormPlugin"),
            "HK", "cry_41_usd_month"));
        // The diagram prints five decimals and keys rows by year and currency name.
        assertEquals("3.80000", rows(qing("FinCostCurrencyPeriodDiagramQingAnlsPlugin")).stream()
            .filter(r -> "2021".equals(r.get("date")) && "人民币".equals(r.get("currencynumber"))).findFirst().get().get("financeCost"));
    }

    @Test
    public void costByBankOverPeriods_FIN14() {
        List<String> lines = report("tda_fincostbybankrpt", "finance.data.FinanceCostByBankDataListPlugin finance.form.FinanceCostByBankFormPlugin",
            "custom.dateRange=month");
        // June for East: ICBC 1,200,000 all month at 3.45 % and CCB 3,000,000 for 21 of 30 days at 3.20 %
        assertEquals(Arrays.asList("3.45%", "3.20%", "3.29%"), Arrays.asList(cell(lines, "East", "bank_41_2001"), cell(lines, "East", "bank_41_2002"),
            cell(lines, "East", "bank_41_99999999999999999")));
        assertEquals("5.20%", cell(lines, "HK", "bank_41_2004"));
        // The bank diagram must carry a row for HK's lender.
        assertTrue(rows(qing("FinanceCostByBankDataPlugin")).stream().anyMatch(r -> "HSBC".equals(r.get("bankcatename"))));
    }

    @Test
    public void costByTermOverPeriods_FIN15() {
        List<String> lines = report("tda_fincostbytermrpt", "finance.data.FinanceCostByTermDataListPlugin finance.form.FinanceCostByTermFormPlugin",
            "custom.dateRange=season");
        // 2024Q2: HK's settlement-centre loan (5m30d) at 2.80 %, West's CMB loan (4y11m28d) at 4.80 %, the bond at 3.80 %
        assertEquals("2.80%", cell(lines, "HK", "term_29_1_season"));
        assertEquals(Arrays.asList("4.80%", "3.80%"), Arrays.asList(cell(lines, "West Co", "term_29_4_season"), cell(lines, "West Co", "term_29_5_season")));
        // With no range chosen, the month column for HK gives the same 2.80 % as the season.
        assertEquals("2.80%", cell(report("tda_fincostbytermrpt", "finance.data.FinanceCostByTermDataListPlugin finance.form.FinanceCostByTermFormPlugin"),
            "HK", "term_41_1_month"));
        // The diagram must include a row with termnum 999 beside the term buckets.
        assertTrue(rows(qing("FinanceCostByTermDiagramDataPlugin")).stream().anyMatch(r -> "999".equals(r.get("termnum"))));
    }

    @Test
    public void costByFinancingType_FIN16() {
        List<String> lines = report("tda_fincosttyperpt", "finance.data.FinanceCostTypeSectionDataListPlugin finance.form.FinanceCostTypeSectionFormPlugin");
        // East's 3.29 % in type 0 equals its bank-loan average above. The two other types carry
        // their own rates, 4.50 % and 4.00 %.
        assertEquals(Arrays.asList("3.29%", "4.50%", "4.00%"), Arrays.asList(cell(lines, "East", "41_0_profit"), cell(lines, "East", "41_3_profit"),
            cell(lines, "East", "41_2_profit")));
        assertEquals("3.80%", cell(lines, "West Co", "41_1_profit"));
        Map<String, String> bond = rows(detail("FinanceCostDetailDataListPlugin", "tda_fincosttyperpt")).stream()
            .filter(r -> "BD-9843".equals(r.get("billno")) && "2021".equals(r.get("periodname"))).findFirst().get();
        // issued on 2021-09-01: 122 of 365 days in 2021
        assertEquals(Arrays.asList("122", "3342465.75", "127013.70"), Arrays.asList(bond.get("daynum"), bond.get("avgbalance"), bond.get("interest")));
        assertEquals("4.22", row(qing("FinanceCostTypeSectionDataPlugin"), "begindate", "2024").get("frate"));
    }

    @Test
    public void costLedger_FIN17() {
        List<String> lines = report("tda_fincostledgerrpt", "finance.data.FinanceCostTestDetailDataListPlugin", "querybegindate=2024-04-01",
            "queryenddate=2024-06-30");
        // The loan runs all 91 days of the range, so its average is the full 1,200,000. Interest
        // is the average times the yearly rate: 1,200,000 × 3.45 % = 41,400.
        assertEquals(Arrays.asList("91", "1200000", "41400"), values(row(lines, "billno", "LN-9801"), "daynum", "avgbalance", "interest"));
        // 3,000,000 × 21 / 91 = 692,307.69 for a loan held 21 days of the 91.
        assertEquals(Arrays.asList("21", "692307.6924"), values(row(lines, "billno", "LN-9841"), "daynum", "avgbalance"));
    }

    @Test
    public void costPeriodRules() {
        // a loan drawn mid-period counts from its drawdown; one repaid on 2024-01-01 no longer counts; a period with no debt is zero
        List<String> lines = report("tda_fincostledgerrpt", "finance.data.FinanceCostTestDetailDataListPlugin", "querybegindate=2024-01-01",
            "queryenddate=2024-03-31");
        assertTrue(rows(lines).stream().noneMatch(r -> "LN-9850".equals(r.get("billno"))));
        // LN-9844 counts from its drawdown, so its row begins there and spans 60 days to the
        // period end.
        assertEquals(Arrays.asList("2024-02-01", "60"), Arrays.asList(row(lines, "billno", "LN-9844").get("begindate"), row(lines, "billno", "LN-9844").get("daynum")));
        // CMB's USD 100,000 repaid on 1 March: two pieces
        assertEquals(Arrays.asList("500000.00", "400000.00"), rows(lines).stream().filter(r -> "LN-9842".equals(r.get("billno")))
            .map(r -> r.get("srcprinciple")).collect(Collectors.toList()));
        // A column with no debt for East in the half prints 0.00%.
        assertEquals("0.00%", cell(report("tda_fincostcryprdrpt", "finance.data.FinCostCurrencyPeriodDataListPlugin finance.form.FinCostCurrencyPeriodFormPlugin",
            "custom.dateRange=half"), "East", "cry_6_999_half"));
    }
}
