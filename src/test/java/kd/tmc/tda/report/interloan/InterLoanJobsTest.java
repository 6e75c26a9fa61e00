/*
 * Checks the inter-company loan reports and cards against the sample data at a fixed query date.
 * report and qing pass QUERY together with any extra arguments, and detail opens the shared
 * tree-detail form for a given summary entity with debt and term flags. Each test compares cells
 * of a row picked by org, bill number or bucket. Expected values follow the loans in the class
 * comment, converted to local amounts and offset inside the group.
 */
package kd.tmc.tda.report.interloan;

import static kd.tmc.tda.report.ReportLines.row;
import static kd.tmc.tda.report.ReportLines.rows;
import static kd.tmc.tda.report.ReportLines.values;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import host.ReportHost;
import kd.tmc.tda.report.ReportLines;

/**
 * The inter-company loan jobs of jobs.md at 2024-12-31 on stubs/data/sample.json: East Co lent West Co 1,500,000 (entrusted,
 * 3.5 %, due 2026-11-30), HK Co USD 300,000 (4.2 %, 100,000 repaid on 2024-10-31, plan 2025-03-31 and 2025-06-30; 200,000 =
 * 1,440,000 left) and East Trading 600,000 (3.0 %, due 2025-02-14); HK Co lent West Co HKD 2,000,000 = 1,800,000 (3.2 %, due
 * 2027-08-31). Outside the group East Co owes Harbour Ltd 800,000 (4.0 %, due 2024-12-31) and West Co Pioneer Holdings 500,000
 * (5.0 %, due 2026-07-09). Seen from the group a loan inside one 2nd-level unit offsets in its row, between units in the
 * 合并抵消 row.
 */
public class InterLoanJobsTest {

    /**
     * Every report and card call in this class carries this date.
     */
    private static final String[] QUERY = {"querydate=2024-12-31"};

    @Before
    public void loadSample() {
        // Reloaded before each test so that the loans start from the same records.
        ReportHost.loadData("stubs/data/sample.json");
    }

    private static List<String> report(String formId, String plugins, String... more) {
        return ReportLines.report(formId, plugins, ReportLines.with(QUERY, more));
    }

    private static List<String> qing(String plugin, String... more) {
        return ReportLines.qing("tda_interloanqing", "interloan.qing.data." + plugin, ReportLines.with(QUERY, more));
    }

    /**
     * The entity names the summary report the detail belongs to, and isDebt and isTerm are passed
     * through as custom flags.
     */
    private static List<String> detail(String plugin, String entity, boolean debt, boolean term) {
        return report("tda_treedetailcommonrpt", "interloan.data." + plugin + " common.form.DetailDataFormPlugin", "custom.entity=" + entity,
            "custom.isDebt=" + debt, "custom.isTerm=" + term);
    }

    @Test
    public void balancesAndRatesByProduct_ILOAN1() {
        List<String> borrowed = report("tda_borrowbalancerpt", "interloan.data.BorrowBalanceDataListPlugin");
        Map<String, String> west = row(borrowed, "mixorgname", "West Co");
        // West Co borrows 1,500,000 entrusted from East Co, plus 2,300,000 made up of 1,800,000
        // from HK Co and 500,000 from Pioneer Holdings.
        assertEquals(Arrays.asList("1500000", "2300000", "3800000"), values(west, "f9866repayamount", "f9867repayamount", "total_repayamount"));
        // (1,800,000 x 3.2 % + 500,000 x 5.0 %) / 2,300,000
        assertEquals("3.59%", west.get("f9867rate"));
        // East Trading's loan from East Co nets out in East's row
        assertEquals("0", values(row(borrowed, "mixorgname", "East"), "f9867repayamount").get(0));
        // The offset row removes the three loans between units: 1,500,000 + 1,440,000 + 1,800,000
        // = 4,740,000.
        assertEquals("-4740000", values(row(borrowed, "mixorgname", "合并抵消"), "total_repayamount").get(0));
        // Only outside lenders remain for the group, 800,000 + 500,000 = 1,300,000, at (800,000 x
        // 4.0 % + 500,000 x 5.0 %) / 1,300,000 = 4.38 %.
        assertEquals(Arrays.asList("1300000", "4.38%"), Arrays.asList(values(row(borrowed, "mixorgname", "Grp-合计"), "total_repayamount").get(0),
            row(borrowed, "mixorgname", "Grp-合计").get("total_rate")));
        List<String> lent = report("tda_loanbalancerpt", "interloan.data.LoanBalanceDataListPlugin");
        // East Co lent 1,500,000 to West Co and 1,440,000 to HK Co, while its loan to East Trading
        // offsets within the row.
        assertEquals(Arrays.asList("1500000", "1440000", "2940000"), values(row(lent, "mixorgname", "East"), "f9866repayamount", "f9867repayamount", "total_repayamount"));
        // Every loan made sits inside the group, so the group's lending nets to zero.
        assertEquals("0", values(row(lent, "mixorgname", "Grp-合计"), "total_repayamount").get(0));
        // The card shows the same 4.38 average rate as the report total, without a percent sign.
        assertEquals("4.38", rows(qing("BorrowBalanceQingAnlsPlugin")).get(0).get("avgrate"));
        // HK Co's only lending is the 1,800,000 to West Co.
        assertEquals("1800000.00", row(qing("InterComLoanCreditOrgDataPlugin"), "mixorgname", "HK").get("repayamount"));
        assertEquals("500000.00", row(qing("InterLoanDebtByProductDataPlugin"), "businessTypeName", "Inter-company loan").get("repayamount"));
        Map<String, String> usd = row(detail("InterLoanCreditDetailDataListPlugin", "tda_loanbalancerpt", false, false), "billno", "IL-10301");
        // IL-10301 is the USD loan, carrying 200,000 in its own currency and marked as offset.
        assertEquals(Arrays.asList("East Co", "HK Co", "R2", "200000", "1"), Arrays.asList(usd.get("orgname"), usd.get("textdebtor"), usd.get("realregion"),
            values(usd, "srcrepayamount").get(0), usd.get("isoffset")));
    }

    @Test
    public void ingroupRangeLeavesOutsideLenders_ILOAN1() {
        List<String> borrowed = report("tda_borrowbalancerpt", "interloan.data.BorrowBalanceDataListPlugin", "custom.comloanrange=ingroup");
        // Without Pioneer Holdings' 500,000, West Co keeps 1,500,000 + 1,800,000 = 3,300,000.
        assertEquals("3300000", values(row(borrowed, "mixorgname", "West Co"), "total_repayamount").get(0));
        // Both outside lenders are left out, so nothing remains at group level.
        assertEquals("0", values(row(borrowed, "mixorgname", "Grp-合计"), "total_repayamount").get(0));
    }

    @Test
    public void byCurrencyAndRegion_ILOAN2() {
        String plugin = "interloan.data.InterLoanByCurrencyDataListPlugin";
        Map<String, String> west = row(report("tda_interloanbycurrpt", plugin, "org=G02"), "org_name", "West Co");
        // West Co's 2,000,000 is the 1,500,000 and 500,000 local loans, and 1,800,000 is the HKD
        // loan from HK Co.
        assertEquals(Arrays.asList("2000000", "1800000", "3800000"), values(west, "business_1_1", "business_3_0", "business_total"));
        Map<String, String> east = row(report("tda_interloanbycurrpt", plugin, "custom.lendType=creditor"), "org_name", "East");
        // lent to HK Co: overseas US dollars
        assertEquals(Arrays.asList("1500000", "1440000", "2940000"), values(east, "business_1_1", "business_2_0", "business_total"));
        // The 1,800,000 is West Co's loan from HK Co.
        assertEquals("1800000.00", row(qing("BorrowInOutsideQingAnlsPlugin", "org=G02"), "regionnum", "99").get("repayamount"));
        // 1,300,000 equals the two outside loans, 800,000 + 500,000.
        assertEquals("1300000.00", row(qing("InterLoanDebtByCurrencyDataPlugin"), "businessType", "1").get("repayamount"));
    }

    @Test
    public void maturityDistribution_ILOAN3() {
        String plugins = "interloan.data.BorrowTermDataListPlugin interloan.form.BorrowTermFormPlugin";
        // Each planned USD 100,000 becomes 720,000 at 7.20, and the 1,440,000 stat is their sum.
        List<String> borrowed = report("tda_bortermrpt", plugins, "custom.isDebit=true");
        // HK Co's loan follows its plan: 100,000 due in March, 100,000 in June
        assertEquals(Arrays.asList("720000", "720000", "1440000"), values(row(borrowed, "mixorgname", "HK"), "order_1", "order_2", "stat"));
        // Both 2026 maturities, 1,500,000 and 500,000, share order_4, and the 2027 HK Co loan
        // lands in order_5.
        assertEquals(Arrays.asList("2000000", "1800000"), values(row(borrowed, "mixorgname", "West Co"), "order_4", "order_5"));
        // Harbour Ltd's 800,000 falls due on the query date itself and lands in order_0.
        assertEquals(Arrays.asList("800000", "500000", "1300000"), values(row(borrowed, "mixorgname", "Grp-合计"), "order_0", "order_4", "stat"));
        // Without custom.isDebit, East's row holds the 1,500,000 East Co lent to West Co, due in
        // 2026.
        assertEquals("1500000", values(row(report("tda_bortermrpt", plugins), "mixorgname", "East"), "order_4").get(0));
        // Harbour Ltd's 800,000 is the only borrowing in the 1个月 bucket.
        assertEquals("800000.00", row(qing("BorrowTermQingAnlsPlugin"), "datarange", "1个月").get("repayamount"));
        // For G01 the 2年 bucket holds the 1,500,000 lent to West Co.
        assertEquals("1500000.00", row(qing("LoanTermQingAnlsPlugin", "org=G01"), "datarange", "2年").get("repayamount"));
        List<String> lines = detail("InterLoanDebtDetailDataListPlugin", "tda_bortermrpt", true, true);
        // IL-10301 yields one detail row per planned repayment.
        assertEquals(2, rows(lines).stream().filter(line -> "IL-10301".equals(line.get("billno"))).count());
    }
}
