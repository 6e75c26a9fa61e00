/*
 * Checks the investment reports and cards against the holdings at the year-end query date. report
 * builds its argument array as form id, then the plugins split on spaces, then QUERY and extras;
 * qing does the same for the tda_investqing card form, and amountDetail adds the monthly
 * amount-detail settings. Each test picks a row by org, institution, type, term or bill number and
 * compares balances, yields and income. Yields are weighted by balance, a month's income is
 * balance x rate x days / 365, and group figures drop the finance company deposits that offset
 * inside the group.
 */
package kd.tmc.tda.report.invest;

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
 * The investment jobs of jobs.md at 2024-12-31 on the deposits and wealth products of stubs/data/sample.json (those of the
 * second half of 2024 leave the cash position of 2024-06-30 as it is). Held then: East Co a structured deposit at ICBC
 * 5,000,000 (2.8 %, due 2025-03-31), a money-market fund at CMB 1,500,000 after 500,000 redeemed (2.2 %, no term), CMB wealth
 * 400,000 (3.2 %) and ICBC USD wealth 100,000 = 720,000 (3.5 %, due 2025-01-31); East Trading 1,000,000 and a notice deposit
 * 200,000 at the group's finance company (offset); West Co a CD at CCB 3,000,000 (2.5 %), a time deposit at CCB 2,000,000
 * (2.1 %) and a bond fund at PSBC 1,500,000 (3.0 %); HK Co a USD 200,000 deposit at HSBC = 1,440,000 (4.5 %) and an HKD
 * 4,000,000 trust at CITIC Securities = 3,600,000 (5.0 %). West Co's CMB deposit was withdrawn on 2024-11-30.
 */
public class InvestJobsTest {

    /**
     * Every call in this class carries the group and the year-end date.
     */
    private static final String[] QUERY = {"org=G", "querydate=2024-12-31"};

    @Before
    public void loadSample() {
        // Reloaded before each test so that redemptions and withdrawals start from the same
        // records.
        ReportHost.loadData("stubs/data/sample.json");
    }

    private static List<String> report(String formId, String plugins, String... more) {
        // The order matters: the form id comes first, then each plugin, then QUERY and the extra
        // arguments.
        return ReportHost.report(with(with(new String[]{formId}, plugins.split(" ")), with(QUERY, more)));
    }

    private static List<String> qing(String plugin, String... more) {
        return ReportHost.qing(with(with(new String[]{"tda_investqing", "invest.qing.data." + plugin}, QUERY), more));
    }

    private static List<String> amountDetail(String... more) {
        // The month is chosen by a custom.datetype extra argument.
        return report("tda_treedetailcommonrpt", "invest.data.InvestAmountDetailDataListPlugin common.form.DetailDataFormPlugin",
            with(new String[]{"custom.entity=tda_investamtsumrpt", "custom.customtype=month"}, more));
    }

    @Test
    public void balanceByProductType_INV1() {
        List<String> lines = report("tda_investbybalancerpt", "invest.data.InvestByBalanceDataListPlugin invest.form.InvestByBalanceFormPlugin");
        Map<String, String> east = row(lines, "mixorgname", "East");
        // East's wealth balance of 1,120,000 is CMB's 400,000 plus the 720,000 USD product.
        assertEquals(Arrays.asList("5000000", "1120000"), values(east, "it_structure_bl", "it_finance_bl"));
        // The finance yield is (400,000 x 3.2 % + 720,000 x 3.5 %) / 1,120,000 = 3.39 %.
        assertEquals(Arrays.asList("2.80 %", "3.39 %"), Arrays.asList(east.get("it_structure_tb"), east.get("it_finance_tb")));
        // East Trading's 1,000,000 and 200,000 at the finance company offset inside the group.
        assertEquals(Arrays.asList("-1000000", "-200000"), values(row(lines, "mixorgname", "合并抵消"), "it_fixed_bl", "it_notice_bl"));
        // All balances come to 20,360,000, and less the 1,200,000 offset they give 19,160,000; the
        // column is spelt banalce.
        assertEquals("19160000", values(rows(qing("InvestByBalanceDataPlugin")).get(0), "banalce").get(0));
        // This is HK Co's trust, HKD 4,000,000 at 0.90.
        assertEquals("3600000.00", row(qing("InvestBalanceByTypeQingDataPlugin"), "investtype", "Trust").get("balance"));
        assertEquals("2.65", row(qing("InvestOrgBalanceQingAnlsPlugin"), "org_name", "East").get("amountrate"));
        Map<String, String> structured = row(report("tda_treedetailcommonrpt", "invest.data.InvestBalanceDetailDataListPlugin common.form.DetailDataFormPlugin",
            "custom.entity=tda_investbybalancerpt"), "investbillno", "DP-2024-011");
        assertEquals(Arrays.asList("Industrial and Commercial Bank of China", "6个月-1年"), Arrays.asList(structured.get("bankcatename"), structured.get("term")));
    }

    @Test
    public void balanceByInstitution_INV2() {
        String plugins = "invest.data.InvestBankBalanceDataListPlugin invest.form.InvestBankBalanceFormPlugin";
        // ICBC holds 5,000,000 + 720,000 = 5,720,000, the bank sum of 7,620,000 adds CMB's
        // 1,900,000, and 1,200,000 sits with the finance company.
        Map<String, String> east = row(report("tda_investbankbalancerpt", plugins), "mixorgname", "East");
        // the banks' subtotal yield leaves out the finance company: (5,720,000 x 2.89 % + 1,900,000 x 2.41 %) / 7,620,000
        assertEquals(Arrays.asList("5720000", "7620000", "1200000"), values(east, "bankcate_2001amount", "bankcate_sum", "bankcate_3amount"));
        // The ICBC yield is (140,000 + 25,200) / 5,720,000 = 2.89 %.
        assertEquals(Arrays.asList("2.89 %", "2.77 %"), Arrays.asList(east.get("bankcate_2001amountrate"), east.get("bankcate_sumrate")));
        // Clicking the finance company cell in row 0 opens the other-institutions report with
        // displayType=finance.
        assertEquals("opened tda_investbalotherbankrpt \"投资理财其他金融机构分布\" {parent_id=100, current_org_id=101, displayType=finance}",
            starting(report("tda_investbankbalancerpt", plugins, "--click", "0:bankcate_3amount"), "opened").get(0));
        // Called with the parameters such a click passes, for another org.
        List<String> others = report("tda_investbalotherbankrpt", "invest.data.InvestBalanceOtherBankDataListPlugin invest.form.InvestBalanceOtherBankFormPlugin",
            "custom.parent_id=100", "custom.current_org_id=104", "custom.displayType=finance");
        // CITIC Securities holds HK Co's trust at 5.00 %.
        assertEquals(Arrays.asList("3600000", "5.00 %"), Arrays.asList(values(row(others, "bankname", "CITIC Securities"), "amount").get(0),
            row(others, "bankname", "CITIC Securities").get("amountrate")));
        // Clicking the org name drills into the same report keyed by an orgid.
        assertTrue(starting(report("tda_investbankbalancerpt", plugins, "--click", "0:mixorgname"), "opened").get(0).startsWith("opened tda_investbankbalancerpt {orgid=101,"));
        // The card's 1,200,000 matches East Trading's two finance company deposits.
        assertEquals("1200000.00", row(qing("InvestBankBalanceQingAnlsPlugin"), "bankname", "财务公司").get("amount"));
    }

    @Test
    public void balanceByCurrency_INV3() {
        List<String> lines = report("tda_investcurrencybalrpt", "invest.data.InvestCurrencyBalanceDataListPlugin");
        Map<String, String> hk = row(lines, "orgname", "HK");
        // HK Co holds USD 200,000 x 7.20 and HKD 4,000,000 x 0.90.
        assertEquals(Arrays.asList("1440000", "3600000"), values(hk, "usd_balance", "hkd_balance"));
        // The group rate of 3.22 % is 617,800 of yearly interest on the 19,160,000 left after
        // offsets.
        assertEquals(Arrays.asList("4.50 %", "5.00 %", "3.22 %"), Arrays.asList(hk.get("usd_rate"), hk.get("hkd_rate"), row(lines, "orgname", "Grp-合计").get("total_rate")));
        // The USD holdings are East Co's 720,000 and HK Co's 1,440,000.
        assertEquals("2160000.00", row(qing("InvestCurrencyBalanceQingAnlsPlugin"), "currencyname", "美元").get("balance"));
    }

    @Test
    public void balanceByTerm_INV4() {
        // Residual terms are counted from the query date, so the bucket edges move with it, as the
        // last test shows.
        List<String> lines = report("tda_investtermbalrpt", "invest.data.InvestTermBalDataListPlugin invest.form.InvestTermBalFormPlugin", "custom.termType=residual");
        // the structured deposit is due in exactly three months, the USD wealth product in exactly one; the fund has no term
        assertEquals(Arrays.asList("720000", "5000000", "1700000"), values(row(lines, "mixorgname", "East"), "section_1balance", "section_3balance",
            "section_7balance"));
        assertEquals("8500000.00", row(qing("InvestTermBalQingAnlsPlugin"), "term", "6个月-1年").get("balance"));
    }

    @Test
    public void yieldTrend_INV5() {
        String plugins = "invest.data.InvestRateTrendDataListPlugin invest.form.InvestRateTrendFormPlugin";
        Map<String, String> hk = row(report("tda_investraterpt", plugins), "mixorgname", "HK");
        // HK Co holds 5,040,000 of principal, earning (64,800 + 180,000) x 31 / 365 = 20,791.23 at
        // 244,800 / 5,040,000 = 4.86 %.
        assertEquals(Arrays.asList("5040000", "20791.23", "4.86 %"), Arrays.asList(values(hk, "41_amount").get(0), hk.get("41_profit"), hk.get("41_rate")));
        // Clicking the org name reopens the trend report keyed by an orgid.
        assertTrue(starting(report("tda_investraterpt", plugins, "--click", "0:mixorgname"), "opened").get(0).startsWith("opened tda_investraterpt {orgid=101,"));
        assertEquals("3.15", row(qing("InvestRateTrendQingAnlsPlugin"), "date", "202412").get("avgrate"));
    }

    @Test
    public void amountAndIncomeByType_INV6() {
        // December: the fund 1,500,000 x 2.2 % x 31 / 365
        Map<String, String> fund = row(amountDetail("custom.datetype=41"), "investbillno", "FS-2024-011");
        // The average principal stays at 1,500,000 because nothing was redeemed in that month.
        assertEquals(Arrays.asList("1500000", "2802.74", "31"), Arrays.asList(values(fund, "avgprinciple").get(0), fund.get("expectprofit"), fund.get("days")));
        Map<String, String> trust = row(qing("InvestAmtByTypeQingDataPlugin"), "investtype", "Trust");
        // Trust income is 3,600,000 x 5.0 % x 31 / 365 = 15,287.67.
        assertEquals(Arrays.asList("3600000.00", "15287.67", "5.00"), Arrays.asList(trust.get("amount"), trust.get("profit"), trust.get("avgrate")));
        // The diagram gives the same rate with a percent sign, while the card gives it without.
        assertEquals("5.00%", row(qing("InvestAmtByTypeDiagramPlugin"), "investtype", "Trust").get("avgrate"));
    }

    @Test
    public void amountAndIncomeByInstitution_INV7() {
        Map<String, String> hsbc = row(qing("InvestAmtBankQingAnlsPlugin"), "bankname", "HSBC");
        // HSBC income is 1,440,000 x 4.5 % x 31 / 365 = 5,503.56.
        assertEquals(Arrays.asList("1440000.00", "5503.56", "4.50"), Arrays.asList(hsbc.get("amount"), hsbc.get("profit"), hsbc.get("profitrate")));
        // The other-institutions slice is the CITIC Securities trust.
        assertEquals("3600000.00", row(qing("InvestAmtBankDiagramPlugin"), "bankname", "其他金融机构").get("amount"));
        Map<String, String> hk = row(qing("InvestAmtOrgDiagramPlugin"), "orgname", "HK");
        // The org diagram repeats HK Co's figures from the yield trend row.
        assertEquals(Arrays.asList("5040000.00", "20791.23", "4.86%"), Arrays.asList(hk.get("avgprinciple"), hk.get("expectprofit"), hk.get("avgrate")));
    }

    /**
     * Covers a mid-month withdrawal, a partial redemption, residual buckets a day before their
     * edges and a foreign-currency conversion.
     */
    @Test
    public void redemptionTermEdgeAndCurrencyRules() {
        // withdrawn on 2024-11-30: held 29 days of November, gone by the year end
        Map<String, String> withdrawn = row(amountDetail("custom.datetype=40"), "investbillno", "DP-2024-015");
        // 773,333.33 matches an 800,000 principal averaged over November's 30 days: 800,000 x 29 /
        // 30.
        assertEquals(Arrays.asList("29", "773333.33"), Arrays.asList(withdrawn.get("days"), withdrawn.get("avgprinciple")));
        // By the year end the withdrawn deposit has no balance row.
        assertTrue(rows(report("tda_treedetailcommonrpt", "invest.data.InvestBalanceDetailDataListPlugin common.form.DetailDataFormPlugin",
            "custom.entity=tda_investbybalancerpt")).stream().noneMatch(r -> "DP-2024-015".equals(r.get("investbillno"))));
        // the fund's redemption on 2024-10-15: realised revenue 3,000 and a smaller principal from that day
        List<String> october = amountDetail("custom.datetype=39");
        // findFirst().get() throws and ends the test when October has no redemption revenue row.
        assertEquals("3000.00", rows(october).stream().filter(r -> "redeem_revenue".equals(r.get("revenuesort"))).findFirst().get().get("expectprofit"));
        // a day earlier both edges fall into the next bucket
        assertEquals(Arrays.asList("720000", "5000000"), values(row(report("tda_investtermbalrpt", "invest.data.InvestTermBalDataListPlugin invest.form.InvestTermBalFormPlugin",
            "custom.termType=residual", "querydate=2024-12-30"), "mixorgname", "East"), "section_2balance", "section_4balance"));
        // another currency: USD 100,000 at 7.20
        Map<String, String> usd = row(report("tda_treedetailcommonrpt", "invest.data.InvestBalanceDetailDataListPlugin common.form.DetailDataFormPlugin",
            "custom.entity=tda_investbybalancerpt"), "investbillno", "FS-2024-014");
        // The detail row carries the rate along with both the foreign and the converted amount.
        assertEquals(Arrays.asList("7.2", "100000", "720000"), values(usd, "rate", "originalamount", "amount"));
    }
}
