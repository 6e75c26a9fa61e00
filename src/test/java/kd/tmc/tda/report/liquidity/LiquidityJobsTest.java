package kd.tmc.tda.report.liquidity;

import static kd.tmc.tda.report.ReportLines.report;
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
 * The liquidity jobs of jobs.md at 2024-06-30 (the indicators of May 2024) on tda_liquiditybill of stubs/data/sample.json:
 * the group, East Co and West Co for 2024-05, 2024-04, 2023-12 and 2023-05 (the group also 2022-12), HK Co only for 2024-05
 * and 2023-12. West Co's asset-liability ratio 72 % is past the 60 % line; its interest coverage was 0 in April.
 */
public class LiquidityJobsTest {

    @Before
    public void loadSample() {
        // Reloaded before every test so each one starts from the sample data described in the
        // class comment.
        ReportHost.loadData("stubs/data/sample.json");
    }

    /**
     * Cards all use the tda_liquidityqing form; only the plugin name varies, and any extra
     * arguments pass straight through.
     */
    private static List<String> qing(String plugin, String... more) {
        return ReportLines.qing("tda_liquidityqing", "liquidity.qing." + plugin, more);
    }

    @Test
    public void indicatorByOrgAcrossPeriods_LIQ1() {
        List<String> alm = report("tda_liquidity_alm", "liquidity.data.LiquidityAlmDataListPlugin liquidity.form.LiquidityAlmFormPlugin");
        assertEquals("columns: mixorgname \"Organisation\", decimalfield \"2024-5\", decimalfield1 \"2024-4\", decimalfield2 \"2023-12\","
            + " decimalfield3 \"2022-12\", decimalfield4 \"2021-12\", decimalfield5 \"2020-12\", decimalfield6 \"2019-12\"", alm.get(0));
        Map<String, String> west = row(alm, "mixorgname", "West Co");
        // West Co for 2024-05, 2024-04 and 2023-12. The list shows ratios as percentages with two
        // decimals.
        assertEquals(Arrays.asList("72.00%", "70.00%", "68.00%"), Arrays.asList(west.get("decimalfield"), west.get("decimalfield1"), west.get("decimalfield2")));
        // HK Co has no April
        assertEquals(Arrays.asList("40.00%", ""), Arrays.asList(row(alm, "mixorgname", "HK").get("decimalfield"), row(alm, "mixorgname", "HK").get("decimalfield1")));
        assertEquals("9800000", values(row(report("tda_liquidity_dtma", "liquidity.data.LiquidityThreeDebtsDueDataListPlugin liquidity.form.LiquidityAlmFormPlugin"),
            "mixorgname", "Grp"), "decimalfield").get(0));
        Map<String, String> group = rows(qing("LiquidityIndexQingDataPlugin")).get(0);
        // On the card the same ratios are plain fractions: 0.55 now, 0.5 a year back and 0.54 a
        // month back.
        assertEquals(Arrays.asList("0.55", "0.5", "0.54"), values(group, "assetsdebtrate", "lastyearrate_alm", "lastmonthrate_alm"));
        // HK Co lacks April and May 2023: those months at zero
        assertEquals(Arrays.asList("0.4", "0", "0"), values(rows(qing("LiquidityIndexQingDataPlugin", "org=G03")).get(0),
            "assetsdebtrate", "lastyearrate_alm", "lastmonthrate_alm"));
        assertEquals("6.2", values(rows(qing("LiquidityIntConvertRatioDiagramDataPlugin")).get(0), "intcoverratio").get(0));
    }

    @Test
    public void keyIndicatorsOverPeriods_LIQ2() {
        List<String> lines = report("tda_liquidity_indcha", "liquidity.data.LiquidityIndicatorDataListPlugin liquidity.form.LiquidityIndicatorFormListPlugin");
        // Rows run oldest first: the earlier years as whole years, then the months of the current
        // year.
        assertEquals(Arrays.asList("2022", "2023", "2024-04", "2024-05"), Arrays.asList(rows(lines).stream().map(r -> r.get("date")).toArray()));
        assertEquals(Arrays.asList("55.00%", "18.00%"), Arrays.asList(row(lines, "date", "2024-05").get("assetsdebtrate"), row(lines, "date", "2024-05").get("duethreemonthratio")));
        // years without a record show 0 next to the warning lines
        Map<String, String> card = row(qing("LiquidityIndicatorQingDataListPlugin"), "date", "2021");
        assertEquals(Arrays.asList("0", "60", "40"), values(card, "assetsdebtrate", "assetsdebtrateline", "intdebtrateline"));
    }

    @Test
    public void allIndicatorsPerUnit_LIQ3() {
        String plugins = "liquidity.data.LiquidityIndicatorDetailDataListPlugin liquidity.form.LiquidityIndicatorDetailFormListPlugin";
        Map<String, String> west = row(report("tda_liquidity_inddet", plugins), "mixorgname", "West Co");
        // (72 - 65) / 65 and (72 - 70) / 70; the interest coverage had 0 in April, so no month-on-month change
        assertEquals(Arrays.asList("72.00%", "10.77%", "2.86%", "0.00%"), Arrays.asList(west.get("assetsdebtrate"), west.get("assetsdebtrateyear"),
            west.get("assetsdebtratemonth"), west.get("intcoverratiomonth")));
        // HK Co has no April and no May 2023 figure. Both changes show 0.00% rather than staying
        // blank.
        assertEquals(Arrays.asList("0.00%", "0.00%"), Arrays.asList(row(report("tda_liquidity_inddet", plugins), "mixorgname", "HK").get("assetsdebtratemonth"),
            row(report("tda_liquidity_inddet", plugins), "mixorgname", "HK").get("assetsdebtrateyear")));
        // The detail card gives the ratio as a number without the percent sign: 72.00, not 72.00%.
        assertEquals("72.00", row(qing("LiquidityIndicatorDetailQingDataListPlugin"), "orgname", "West Co").get("assetsdebtrate"));
        // West Co's May interest coverage. This is the value whose April base was 0.
        assertEquals("3.00", row(qing("LiquidityIndicatorDetailDiagramDataPlugin"), "orgname", "West Co").get("intcoverratio"));
    }

    @Test
    public void latestPeriodWithinFourMonths_LIQ3() {
        String plugins = "liquidity.data.LiquidityIndicatorDetailDataListPlugin liquidity.form.LiquidityIndicatorDetailFormListPlugin";
        // no July data: the report falls back to May
        assertEquals("50.00%", row(report("tda_liquidity_inddet", plugins, "querydate=2024-08-15"), "mixorgname", "East").get("assetsdebtrate"));
        // May is more than four months before November: nothing to show
        assertEquals(0, rows(report("tda_liquidity_inddet", plugins, "querydate=2024-12-15")).size());
    }
}
