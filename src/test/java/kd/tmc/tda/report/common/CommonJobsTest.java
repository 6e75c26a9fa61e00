/*
 * Runs three generic report jobs on the sample data through ReportHost and checks the lines they
 * print. The first is a tree detail report drilled from the cash bank summary in its domestic
 * view. The second is a distribution-by-org summary whose org click and detail button each print
 * an "opened ..." line naming the form they would open. The third is a debug form queried with and
 * without custom parameters. Rows are read back by a column value with ReportLines.row.
 */
package kd.tmc.tda.report.common;

import static kd.tmc.tda.report.ReportLines.row;
import static kd.tmc.tda.report.ReportLines.starting;
import static kd.tmc.tda.report.ReportLines.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import host.ReportHost;

/**
 * The generic jobs of jobs.md: the org-tree detail report, the summary clicks and the debug page, on stubs/data/sample.json.
 */
public class CommonJobsTest {

    private static final String DATE = "querydate=2024-06-30";

    /**
     * Runs before every test, so each test reads a freshly loaded copy of the same sample whatever
     * order the tests run in.
     */
    @Before
    public void loadSample() {
        ReportHost.loadData("stubs/data/sample.json");
    }

    @Test
    public void treeDetail_COM1() {
        List<String> lines = ReportHost.report("tda_treedetailcommonrpt", "cash.data.CashDetailDataListPlugin",
                "common.form.DetailDataFormPlugin", "org=G", DATE, "custom.entity=tda_cashbanksumrpt", "custom.displayType=domestic");
        // domestic funds: East Co 1,900,000 + East Trading 1,010,000 + West Co 3,710,000; finance company rows are offset to zero
        Map<String, String> group = row(lines, "orgname", "Group");
        assertEquals("6620000.00", group.get("amount"));
        assertEquals("470000.00", group.get("realrestrictedamt"));
        assertEquals("3710000.00", row(lines, "orgname", "West Co").get("amount"));
        Map<String, String> deposit = row(lines, "detailbillno", "DP-2024-001");
        assertEquals("fixed", deposit.get("fundtypevalue"));
        assertEquals("2000000.00", deposit.get("amount"));
        // An offset detail row is still printed, flagged isoffset 1, but carries 0.00, so it adds
        // nothing to the group's 6,620,000.
        Map<String, String> offset = row(lines, "detailbillno", "DP-2024-002");
        assertEquals("1", offset.get("isoffset"));
        assertEquals("0.00", offset.get("amount"));
    }

    @Test
    public void summaryClicks_COM2() {
        String[] report = {"tda_cashdistbyorgrpt", "cash.data.CashDistributionByOrgDataListPlugin", "common.form.AbstractClickFormPlugin",
            "org=G", DATE};
        // The "--click" argument names a row index and a column; clicking the orgname of row 0
        // produces the opened line below, which carries orgid=101.
        List<String> lines = ReportHost.report(with(report, "--click", "0:orgname"));
        assertEquals("8214000.0000", row(lines, "orgname", "Grp-合计").get("totalcash"));
        List<String> opened = starting(lines, "opened");
        assertTrue(opened.toString(), opened.get(0).startsWith("opened tda_cashdistbyorgrpt {orgid=101, filter={"));
        // A second run presses the btn_showdetail item instead, which opens the tree detail report
        // with the summary's own entity passed at the end.
        opened = starting(ReportHost.report(with(report, "--item", "btn_showdetail")), "opened");
        assertTrue(opened.toString(), opened.get(0).startsWith("opened tda_treedetailcommonrpt"));
        assertTrue(opened.toString(), opened.get(0).endsWith("entity=tda_cashdistbyorgrpt}"));
    }

    @Test
    public void debugPage_COM3() {
        // customparam is given as a JSON string; the query click is what fills the output lines.
        List<String> lines = ReportHost.form("tda_debugrpt", "common.helper.DebugRptDataFormPlugin", "entity=tda_cashbanksumrpt",
                "rpttype=rpt", "customparam={\"displayType\":\"domestic\"}", "org=G", DATE, "--click", "query");
        assertEquals("rowdata:", lines.get(0));
        // The second line gives the row count, 4, ahead of the row data, whose amounts are printed
        // with four decimals.
        assertTrue(lines.get(1), lines.get(1).startsWith("totalnum：4<p>[101, 100, 1, 2, 0,"));
        assertTrue(lines.get(1), lines.get(1).contains("3010000.0000, 2660000.0000"));
        // the custom parameters may be left empty
        assertEquals("rowdata:", ReportHost.form("tda_debugrpt", "common.helper.DebugRptDataFormPlugin", "entity=tda_cashbanksumrpt",
                "rpttype=rpt", "org=G", DATE, "--click", "query").get(0));
    }
}
