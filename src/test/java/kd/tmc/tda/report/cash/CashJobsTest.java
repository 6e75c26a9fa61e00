package kd.tmc.tda.report.cash;

import static kd.tmc.tda.report.ReportLines.row;
import static kd.tmc.tda.report.ReportLines.rows;
import static kd.tmc.tda.report.ReportLines.starting;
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

    private static final String FORM = "tda_cashbanksumrpt";
    private static final String DATA = "cash.data.CashBankDataListPlugin";
    private static final String PLUGIN = "cash.form.CashBankListPlugin";
    private static final String DATE = "querydate=2024-06-30";

    @Before
    public void loadSample() {
        ReportHost.loadData("stubs/data/sample.json");
    }

    private static List<String> cashBank(String... more) {
        List<String> args = new java.util.ArrayList<>(Arrays.asList(FORM, DATA, PLUGIN, DATE));
        args.addAll(Arrays.asList(more));
        return ReportHost.report(args.toArray(new String[0]));
    }

    @Test
    public void cashByBank_CASH1() {
        List<String> lines = cashBank("org=G", "custom.displayType=domestic");
        // East: own ICBC 1,200,000 + CMB 300,000 + CMB wealth 400,000, with East Trading's ICBC 400,000 and HSBC 50,000 USD
        Map<String, String> east = row(lines, "orgname", "East");
        assertEquals("1600000.00", east.get("bankcate_2001valibalance"));
        assertEquals("60.15%", east.get("bankcate_2001valibalanceamountrate"));
        assertEquals("360000.00", east.get("bankcate_2004valibalance"));
        assertEquals("350000.00", east.get("bankcate_3valibalance"));
        assertEquals("3010000.00", east.get("stat"));
        // West: CCB 800,000 + fixed deposit 2,000,000; the two smallest of 17 bank categories go to "other banks"
        Map<String, String> west = row(lines, "orgname", "West Co");
        assertEquals("2800000.00", west.get("bankcate_2002valibalance"));
        assertEquals("30000.00", west.get("bankcate_99valibalance"));
        assertEquals("4210000.00", west.get("stat"));
        assertEquals("-850000.00", row(lines, "orgname", "合并抵消").get("stat"));
        Map<String, String> total = row(lines, "orgname", "Grp-合计");
        assertEquals("6370000.00", total.get("stat"));
        assertEquals("43.96%", total.get("bankcate_2002valibalanceamountrate"));
    }

    @Test
    public void cashByBankDrillDowns_CASH1() {
        assertEquals(Collections.singletonList("opened tda_cashbanksumrpt {orgid=101, displayType=domestic, filter={pageid=page-1, "
                        + "orgview=V01, filter_company=[G], org=G, querydate=2024-06-30, currency=CNY, amountunit=1, displayType=domestic, "
                        + "snapItem=}, next=true}"),
                starting(cashBank("org=G", "custom.displayType=domestic", "--click", "0:orgname"), "opened"));
        assertEquals(Collections.singletonList("opened tda_cashotherbankrpt {parent_id=100, current_org_id=102, displayType=domestic}"),
                starting(cashBank("org=G", "custom.displayType=domestic", "--click", "1:bankcate_99valibalance"), "opened"));
        List<String> detail = starting(cashBank("org=G", "custom.displayType=overseas", "--item", "btn_showdetail"), "opened");
        assertTrue(detail.toString(), detail.get(0).startsWith("opened tda_treedetailcommonrpt \"资金头寸境外银行分布表明细\" {next=true"));
        assertTrue(detail.toString(), detail.get(0).endsWith("displayType=overseas, entity=tda_cashbanksumrpt}"));
    }

    @Test
    public void otherBanks_CASH1() {
        List<String> lines = ReportHost.report("tda_cashotherbankrpt", "cash.data.CashOtherBankDataListPlugin",
                "cash.form.CashOtherBankFormListPlugin", "org=G", DATE, "custom.displayType=domestic", "custom.parent_id=100",
                "custom.current_org_id=102");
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
        Map<String, String> overseas = rows(lines).get(rows(lines).size() - 2);
        assertEquals("HSBC", overseas.get("bankname"));
        assertEquals("1044000.00", overseas.get("valibalance"));
        assertEquals(Arrays.asList("opened tda_cashbanksumrpt \"资金头寸境内银行分布表\" {displayType=domestic}",
                "opened tda_cashbanksumrpt \"资金头寸境外银行分布表\" {displayType=overseas}"), starting(lines, "opened"));
    }

    @Test
    public void cashByBankRules() {
        // overseas: only HK Co, HSBC HK 1,000,000 HKD + 20,000 USD and ICBC Asia 500,000 HKD
        Map<String, String> hk = row(cashBank("org=G", "custom.displayType=overseas"), "orgname", "HK");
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
}
