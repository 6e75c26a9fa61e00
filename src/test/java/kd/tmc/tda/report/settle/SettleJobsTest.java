/*
 * Runs each settlement report and card job against the sample bank transactions at 2024-12-31 and
 * checks chosen cells against sums worked from those flows. The local helpers send the fixed query
 * date with every call, so each window is counted back from year end. Sample data reloads before
 * each test. Rows are picked by a column value and compared as strings.
 */
package kd.tmc.tda.report.settle;

import static kd.tmc.tda.report.ReportLines.row;
import static kd.tmc.tda.report.ReportLines.rows;
import static kd.tmc.tda.report.ReportLines.starting;
import static kd.tmc.tda.report.ReportLines.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.ReportHost;
import kd.tmc.tda.report.ReportLines;

/**
 * The settlement jobs of jobs.md at 2024-12-31 on the bank transactions (bei_transdetail) of the second half of 2024 in
 * stubs/data/sample.json; large means at least 1,000,000 in renminbi (tda_bigamountset). East Co: in 1,200,000 on 12-30, out
 * 1,000,000 on 12-20 (the edge), 999,999.99 on 12-18, 300,000 on 07-10 and 150,000 on 12-31; East Trading in 2,500,000 on
 * 11-15; West Co out 1,800,000 on 10-08, in 600,000 on 08-05; HK Co (overseas) in USD 200,000 = 1,440,000 on 12-31, out USD
 * 150,000 = 1,080,000 on 12-05 and HKD 900,000 = 810,000 on 09-12.
 */
public class SettleJobsTest {

    /**
     * Sent with every report and card call through the helpers below.
     */
    private static final String[] QUERY = {"querydate=2024-12-31"};

    @Before
    public void loadSample() {
        ReportHost.loadData("stubs/data/sample.json");
    }

    private static List<String> report(String formId, String plugins, String... more) {
        // Plugin names here carry full package paths, unlike the note tests.
        return ReportLines.report(formId, plugins, ReportLines.with(QUERY, more));
    }

    private static List<String> qing(String plugin, String... more) {
        // Card plugins run under the settlement card form from the settle qing data package.
        return ReportLines.qing("tda_settleqing", "settle.qing.data." + plugin, ReportLines.with(QUERY, more));
    }

    private static List<String> column(List<String> lines, String key) {
        return rows(lines).stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    @Test
    public void largeFlowCountsByUnit_SET1() {
        // Data plugin and form plugin are passed as one space-separated string.
        List<String> lines = report("tda_bigamountflowsumrpt", "settle.data.BigAmountFlowSumDataListPlugin settle.form.BigAmountFlowSumFormListPlugin");
        // six months by default: East Trading's receipt counts under East; 999,999.99 is below the threshold
        assertEquals(Arrays.asList("2", "3700000", "1", "1000000"), values(row(lines, "orgname", "East"),
            "bigamtnuminflowsum", "bigamtcurinflowsum", "bigamtnumoutflowsum", "bigamtcuroutflowsum"));
        // USD 150,000 is large only in renminbi
        assertEquals(Arrays.asList("1", "1080000"), values(row(lines, "orgname", "HK"), "bigamtnumoutflowsum", "bigamtcuroutflowsum"));
        // Large inflows are East's two and HK's one; large outflows are East's 1,000,000, West
        // Co's 1,800,000 and HK's 1,080,000, while HKD 900,000 = 810,000 stays below.
        assertEquals(Arrays.asList("3", "3"), values(row(lines, "orgname", "Grp-合计"), "bigamtnuminflowsum", "bigamtnumoutflowsum"));
        List<String> card = qing("BigAmountFlowSumDataPlugin");
        // The second line is the first card row: within seven days of 12-31 East Co took in
        // 1,200,000 and had no large outflow.
        assertEquals("row 0: orgname=East Co, simplename=East, inflownum=1, outflownum=0, dateRange=seven_day", card.get(1));
        // an org with no sub-orgs shows its own row
        assertEquals("row 0: orgname=East Trading, simplename=East Trd, inflownum=1, outflownum=0, dateRange=two_month",
            qing("BigAmountFlowSumDataPlugin", "org=G0101").get(1));
        assertEquals("2", row(qing("BigAmountFlowSumDiagramDataPlugin"), "dateRange", "one_month").get("totalnum"));
        // The shared detail form is fed the flow summary entity and a two-month window.
        List<String> detail = report("tda_treedetailcommonrpt", "settle.data.BigAmtInOutFlowAnlsDetailPlugin common.form.DetailDataFormPlugin",
            "custom.entity=tda_bigamountflowsumrpt", "custom.dateRange=two_month");
        // The first five detail rows are the five large flows of November and December.
        assertEquals(Arrays.asList("TD-10401", "TD-10402", "TD-10404", "TD-10406", "TD-10411"), column(detail, "billno").subList(0, 5));
        // 1,200,000 + 1,000,000 + 2,500,000 + 1,440,000 + 1,080,000 = 7,220,000.
        assertEquals("7220000", values(row(detail, "orgname", "Grp"), "reportamount").get(0));
    }

    @Test
    public void largeFlowLists_SET2() {
        String form = " settle.form.BigAmountFlowDetailFormListPlugin";
        List<String> all = report("tda_bigamtflowdetrpt", "settle.data.BigAmountFlowDetailDataListPlugin" + form);
        // Six large flows over the half year plus a total row.
        assertEquals(7, rows(all).size());
        // 7,220,000 plus West Co's 1,800,000 outflow of 10-08.
        assertEquals("9020000", values(row(all, "orgname", "Grp-合计"), "reportamount").get(0));
        // each company under its second-level unit
        assertEquals(Arrays.asList("East", "HK"), Arrays.asList(row(all, "orgname", "East Trading").get("secondorg"), row(all, "orgname", "HK Co").get("secondorg")));
        // Seven days back from 12-31 take in HK's USD receipt of that day.
        Map<String, String> overseas = row(report("tda_bigamtinflowdetrpt", "settle.data.BigAmountInFlowDetailDataListPlugin" + form,
            "custom.dateRange=seven_day"), "oppname", "Harbour Traders HK");
        // Region and direction come back as display text; the amount is in renminbi.
        assertEquals(Arrays.asList("境外", "流入", "1440000"), Arrays.asList(overseas.get("region"), overseas.get("moneyflow"), values(overseas, "reportamount").get(0)));
        List<String> out = report("tda_bigamtoutflowdetrpt", "settle.data.BigAmountOutFlowDetailDataListPlugin" + form, "custom.dateRange=one_month");
        // In December the large outflows are East's 1,000,000 and HK's 1,080,000; the last entry
        // has no counterparty.
        assertEquals(Arrays.asList("Delta Steel", "Pacific Ore Ltd", ""), column(out, "oppname"));
        List<String> card = qing("BigAmountFlowDetailPlugin");
        assertEquals(Arrays.asList("流入", "流出", "流入", "流出"), column(card, "direction"));
        assertEquals(4, rows(qing("BigAmountFlowDetailHomePlugin", "custom.org=G", "custom.querydate=2024-12-31")).size());
        assertEquals("2500000.00", row(qing("BigAmountInFlowDetailPlugin"), "oppname", "Beta Corp").get("creditamount"));
        // This diagram card returns amounts with thousands separators, unlike the other cards.
        assertEquals("1,800,000.00", row(qing("BigAmountOutFlowDetailDiagramPlugin"), "oppname", "Epsilon Parts").get("debitamount"));
    }

    @Test
    public void monthlyTrend_SET3() {
        String plugins = "settle.data.FundFlowTrendDataListPlugin settle.form.FundFlowTrendFormListPlugin";
        List<String> lines = report("tda_fundflowtrendrpt", plugins);
        // Columns are keyed by month number: November's 2,500,000 is East Trading's receipt and
        // July's -300,000 is East's payment.
        assertEquals(Arrays.asList("2500000", "-300000"), values(row(lines, "orgname", "East"), "net_inflow_11", "net_inflow_7"));
        assertEquals(Arrays.asList("600000", "1800000"), values(row(lines, "orgname", "West Co"), "creditamount_202408", "debitamount_202410"));
        // Clicking the first org name opens a report for org 101.
        assertTrue(starting(report("tda_fundflowtrendrpt", plugins, "--click", "0:orgname"), "opened").get(0).contains("orgid=101"));
        List<String> card = qing("FundFlowTrendDiagramDataPulgin");
        assertEquals(12, rows(card).size());
        // September's only flow is HK's HKD payment of 810,000.
        assertEquals("-810000.00", row(card, "monthstr", "202409").get("net_inflow"));
        assertEquals("2500000.00", row(qing("FundFlowTrendDataHomePulgin", "custom.org=G", "custom.querydate=2024-12-31"), "monthstr", "202411").get("creditamount"));
        // Months with no flows still appear with zero amounts.
        assertEquals("0.00", row(qing("FundFlowTrendDataPulgin"), "monthdate", "2023-12-01").get("creditamount"));
    }

    @Test
    public void settlementByArea_SET4() {
        String plugins = " settle.form.SettleAmtCountFormListPlugin";
        List<String> amounts = report("tda_settleamtflowrpt", "settle.data.SettleAmtFlowDataListPlugin" + plugins);
        // East's month outflow is 1,000,000 + 999,999.99 + 150,000 = 2,149,999.99, and its year
        // net is 3,700,000 in less 2,449,999.99 out = 1,250,000.01.
        assertEquals(Arrays.asList("150000", "1200000", "2149999.99", "1250000.01"), values(row(amounts, "org_name", "East"),
            "outflow_currday", "intflow_currmonth", "outflow_currmonth", "curryearnetamt"));
        // On 12-31 HK takes in 1,440,000 against East's 150,000 out; for the year 5,740,000 in
        // against 6,139,999.99 out gives -399,999.99.
        assertEquals(Arrays.asList("1290000", "-399999.99"), values(row(amounts, "org_name", "Grp-合计"), "currdaynetamt", "curryearnetamt"));
        Map<String, String> overseas = row(report("tda_settlecountflowrpt", "settle.data.SettleCountFlowDataListPlugin" + plugins,
            "custom.areaRange=[\"overseas\"]"), "org_name", "HK");
        // HK, counted per flow: one receipt on 12-31, one payment in December, two payments in the
        // half year.
        assertEquals(Arrays.asList("1", "1", "2"), values(overseas, "intflow_currday", "outflow_currmonth", "outflow_curryear"));
        // Only HK is overseas, so one row remains beside the total.
        assertEquals(1, rows(report("tda_settlecountflowrpt", "settle.data.SettleCountFlowDataListPlugin" + plugins, "custom.areaRange=[\"overseas\"]")).size() - 1);
        assertEquals("50000.01", row(qing("SettleAmtFlowQingDataPlugin"), "type", "curryear").get("netamt"));
        assertEquals("1440000.00", rows(qing("SettleAmtFlowQingDataHomePlugin", "custom.org=G", "custom.querydate=2024-12-31")).get(0).get("intflow"));
        assertEquals("全部", rows(qing("SettleAmtFlowDiagramDataPlugin")).get(0).get("areaRange"));
        assertEquals("5", row(qing("SettleCountFlowQingDataPlugin"), "sumtype", "curryear").get("outflow"));
        assertEquals("3", rows(qing("SettleCountFlowDiagramDataPlugin")).get(9).get("outflow"));
    }
}
