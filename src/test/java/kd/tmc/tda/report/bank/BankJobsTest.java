package kd.tmc.tda.report.bank;

import static kd.tmc.tda.report.ReportLines.report;
import static kd.tmc.tda.report.ReportLines.row;
import static kd.tmc.tda.report.ReportLines.rows;
import static kd.tmc.tda.report.ReportLines.starting;
import static kd.tmc.tda.report.ReportLines.values;
import static kd.tmc.tda.report.ReportLines.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.ReportHost;
import kd.tmc.tda.report.ReportLines;

/**
 * Deposits vs loans by bank category (BANK-1) at 2024-06-30: the cash balances of the sample beside the bank loans of the
 * financing records (East Co CCB 3,000,000, East Trading ICBC 1,200,000, West Co CMB USD 400,000 = 2,880,000 and eight
 * smaller banks, HK Co HSBC Hong Kong USD 400,000 = 2,880,000).
 */
public class BankJobsTest {

    private static final String PLUGINS = "bank.data.BankDrCrDistDataListPlugin bank.form.BankDrCrDistListPlugin";

    @Before
    public void loadSample() {
        ReportHost.loadData("stubs/data/sample.json");
    }

    private static List<String> qing(String plugin, String... more) {
        return ReportLines.qing("tda_bankdrcrqing", "bank.qing.data." + plugin, more);
    }

    @Test
    public void depositsAndLoansByBank_BANK1() {
        List<String> domestic = report("tda_bankcrdrdistrpt", PLUGINS, "custom.displayType=domestic");
        assertEquals(Arrays.asList("0", "3000000", "1600000", "1200000"), values(row(domestic, "mixorgname", "East"),
            "bankcate_2002valibalance", "bankcate_2002drawamount", "bankcate_2001valibalance", "bankcate_2001drawamount"));
        // West Co's eight smaller banks are beyond the ten largest: "other banks", opened as a popup
        assertEquals(Arrays.asList("360000", "3600000"), values(row(domestic, "mixorgname", "West Co"), "bankcate_99valibalance", "bankcate_99drawamount"));
        assertEquals("opened tda_bankotherdistrpt {parent_id=100, current_org_id=102, displayType=domestic}",
            starting(report("tda_bankcrdrdistrpt", PLUGINS, "custom.displayType=domestic", "--click", "1:bankcate_99valibalance"), "opened").get(0));
        List<String> others = report("tda_bankotherdistrpt", "bank.data.BankOtherDrCrDistDataListPlugin bank.form.BankOtherDrCrDistListPlugin",
            "custom.displayType=domestic", "custom.parent_id=100", "custom.current_org_id=102");
        assertEquals(Arrays.asList("80000", "100000"), values(row(others, "bankname", "Industrial Bank"), "valibalance", "drawamount"));
        assertEquals(Arrays.asList("360000", "3600000"), values(row(others, "bankname", "合计"), "valibalance", "drawamount"));
        // show all: the columns of the eight banks appear and "other banks" goes
        List<String> all = report("tda_bankcrdrdistrpt", PLUGINS, "custom.displayType=domestic", "--item", "btn_showall");
        List<String> headers = starting(all, "columns");
        assertTrue(!headers.get(0).contains("bankcate_2018valibalance") && headers.get(1).contains("bankcate_2018valibalance"));
        assertTrue(starting(report("tda_bankcrdrdistrpt", PLUGINS, "custom.displayType=domestic", "--click", "0:mixorgname"), "opened").get(0)
            .startsWith("opened tda_bankcrdrdistrpt {orgid=101, displayType=domestic,"));
        assertEquals(Arrays.asList("HSBC:1044000.00:2880000.00", "Industrial and Commercial Bank of China:450000.00:"),
            rows(qing("OverseaBankDrCrDistQingAnlsPlugin")).stream().map(r -> r.get("bankname") + ":" + r.get("valibalance") + ":" + r.get("drawamount"))
                .collect(Collectors.toList()));
        assertEquals("3000000.00", row(qing("DomesticBankDrCrDistQingAnlsHomePlugin", "custom.org=G", "custom.querydate=2024-06-30"),
            "bankname", "China Construction Bank").get("drawamount"));
    }

    @Test
    public void areaAndLoanRules() {
        // overseas: only HK Co's HSBC Hong Kong loan; the domestic list has no overseas loan and no in-group loan
        List<String> overseas = report("tda_bankcrdrdistrpt", PLUGINS, "custom.displayType=overseas");
        assertEquals(Arrays.asList("1044000", "2880000", "2880000"), values(row(overseas, "mixorgname", "HK"),
            "bankcate_2004valibalance", "bankcate_2004drawamount", "drawstat"));
        assertEquals("0", values(row(report("tda_bankcrdrdistrpt", PLUGINS, "custom.displayType=domestic"), "mixorgname", "East"),
            "bankcate_2004drawamount").get(0));
        // before CCB's loan was drawn on 2024-06-10 East Co had no loan there
        assertEquals(Arrays.asList("1200000", "1200000"), values(row(report("tda_bankcrdrdistrpt", PLUGINS, "custom.displayType=domestic",
            "querydate=2024-06-09"), "mixorgname", "East"), "bankcate_2001drawamount", "drawstat"));
    }
}
