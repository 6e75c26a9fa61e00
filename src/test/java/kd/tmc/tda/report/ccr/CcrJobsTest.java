/*
 * Checks the fund concentration reports and cards on the sample data. The helpers join a form id,
 * space-separated plugin names and the fixed org and date query, and ReportHost returns text lines
 * that the ReportLines helpers turn into rows keyed by column. Values pass through money before
 * comparing, so reports printing different scales are checked against the same figures. Tests
 * cross-check the point-in-time, daily-average, area and trend views of the same balances.
 * concentrationRules changes the scope record in EntityStore to show its effect.
 */
package kd.tmc.tda.report.ccr;

import static kd.tmc.tda.report.ReportLines.row;
import static kd.tmc.tda.report.ReportLines.rows;
import static kd.tmc.tda.report.ReportLines.starting;
import static kd.tmc.tda.report.ReportLines.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import host.EntityStore;
import host.ReportHost;

/**
 * The fund concentration jobs of jobs.md on stubs/data/sample.json at 2024-06-30: the cash pools are East Co's ICBC 4001,
 * West Co's CCB 4003 and HK Co's HSBC 4010 (fca_acctgroup), the group finance company holds 4004 and 4009, capital
 * verification accounts are not collectible and the central bank account 4005 is outside the scope (tda_fundconcentrateset).
 */
public class CcrJobsTest {

    /**
     * Every helper appends these after the form and plugins, so a test's own querydate comes after
     * the default one.
     */
    private static final String[] QUERY = {"org=G", "querydate=2024-06-30"};

    /**
     * Runs before every test. concentrationRules changes the scope record after this load, while
     * the other tests assert figures computed with the sample's own scope.
     */
    @Before
    public void loadSample() {
        ReportHost.loadData("stubs/data/sample.json");
    }

    /**
     * Splits plugins on spaces so one string can name both the data and form plugin, then appends
     * QUERY and more.
     */
    private static List<String> report(String formId, String plugins, String... more) {
        return ReportHost.report(with(with(with(new String[]{formId}, plugins.split(" ")), QUERY), more));
    }

    /**
     * All cards use the tda_ccrqing form; only the plugin and extra arguments differ.
     */
    private static List<String> qing(String plugin, String... more) {
        return ReportHost.qing(with(with(new String[]{"tda_ccrqing", plugin}, QUERY), more));
    }

    private static List<String> byOrg(String... more) {
        return report("tda_collfunddistbyorgrpt", "ccr.data.CollFundDistByOrgDataListPlugin ccr.form.CollFundDistByOrgFormPlugin", more);
    }

    private static List<String> byPeriod(String... more) {
        return report("tda_collfundtotalamtrpt", "ccr.data.CollFundTotalAmtDataListPlugin ccr.form.CollFundTotalAmtFormPlugin", more);
    }

    /**
     * Rounds half up to two places and prints without an exponent, so 1051612.903 becomes
     * 1051612.90. A missing column gives null, and new BigDecimal then throws.
     */
    private static String money(String value) {
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Keeps the order of keys, so the expected lists line up column by column.
     */
    private static List<String> values(Map<String, String> row, String... keys) {
        return Arrays.asList(Arrays.stream(keys).map(key -> money(row.get(key))).toArray(String[]::new));
    }

    @Test
    public void collectedByOrg_CCR1() {
        // East's 3,010,000 splits into 1,400,000 collected (350,000 + 1,050,000), 760,000 not
        // collected (400,000 + 360,000) and 850,000 not collectible.
        List<String> lines = byOrg();
        // East: pool 4001 1,050,000 available (150,000 restricted), finance company 150,000 + notice deposit 200,000,
        // ICBC 4006 and HSBC 4007 (50,000 USD) not collected, 4002 and its 400,000 wealth product not collectible
        assertEquals(Arrays.asList("3010000.00", "350000.00", "1050000.00", "1400000.00", "760000.00", "850000.00"),
                values(row(lines, "mixorgname", "East"), "amount", "financeamount", "companyamount", "collectamount",
                        "nocollectamount", "uncollectamount"));
        // West: sub-pool 4003 780,000 with the 2,000,000 deposit in it, finance company 500,000; central bank account left out
        assertEquals(Arrays.asList("4210000.00", "2780000.00", "3280000.00"),
                values(row(lines, "mixorgname", "West Co"), "amount", "companyamount", "collectamount"));
        assertEquals("-850000.00", money(row(lines, "mixorgname", "合并抵消").get("collectableamount")));
        Map<String, String> total = row(lines, "mixorgname", "Grp-合计");
        // 79.78 is 5,580,000 / 6,994,000. 5,580,000 is East 1,400,000 + West 3,280,000 + HK
        // 900,000, so the offset lowers only the collectable amount.
        assertEquals(Arrays.asList("5580000.00", "6994000.00", "79.78"), values(total, "collectamount", "collectableamount", "fundrate"));
        // the area the card drills with: overseas only
        assertEquals(Arrays.asList("HK", "Grp-合计"),
                Arrays.asList(rows(byOrg("custom.dateRange=0")).stream().map(r -> r.get("mixorgname")).toArray()));
    }

    @Test
    public void collectedDetailAndCards_CCR1() {
        List<String> detail = report("tda_treedetailcommonrpt", "ccr.data.CashConcentrationDetailPlugin common.form.DetailDataFormPlugin",
                "custom.entity=tda_collfunddistbyorgrpt");
        assertEquals("集团归集", row(detail, "ccrbillno", "BB-4001-20240628").get("collecttype"));
        assertEquals("不可归集", row(detail, "ccrbillno", "BB-4002-20240630").get("collecttype"));
        Map<String, String> finance = row(detail, "ccrbillno", "BB-4004-20240630");
        // The finance company's own line is flagged isoffset 1 and shows 0.00.
        assertEquals(Arrays.asList("财司归集", "1", "0.00"), Arrays.asList(finance.get("collecttype"), finance.get("isoffset"), finance.get("amount")));
        Map<String, String> usd = row(detail, "ccrbillno", "BB-4007-20240628");
        // 50,000 USD at 7.20 gives 360,000.
        assertEquals(Arrays.asList("50000.00", "360000.00", "Shanghai"), Arrays.asList(usd.get("amountoriginal"), usd.get("amount"), usd.get("cityname")));
        List<String> byOrgCard = qing("ccr.qing.data.CollFundDistByOrgQingAnlsPlugin", "--link", "1");
        assertEquals("3280000.00", rows(byOrgCard).stream().filter(r -> "West Co".equals(r.get("orgname")) && "1".equals(r.get("areatype")))
                .findFirst().get().get("collectamount"));
        assertEquals(Collections.singletonList("opened tda_collfunddistbyorgrpt \"归集资金单位分布表-时点\" {dateRange=1}"), starting(byOrgCard, "opened"));
        List<String> point = qing("ccr.qing.data.FundCcrAnlsByPointQingPlugin");
        // 4,680,000 = East 1,400,000 + West 3,280,000. 85.09 is that over 5,500,000 (6,994,000
        // collectable less HK's 1,494,000). 73.47 is that over 6,370,000.
        assertEquals(Arrays.asList("4680000.00", "85.09", "73.47"), values(row(point, "areanumber", "1"), "collectamount", "collectablerate", "allrate"));
        assertEquals(1, rows(qing("ccr.qing.data.FundCcrAnlsByPointDiagramPlugin", "custom.ccrareatype=0")).size());
    }

    @Test
    public void dailyAverageByOrg_CCR2() {
        // May: 4001 1,050,000 for 30 days and 1,100,000 on the 31st less 150,000 restricted, plus the 1,000,000 deposit
        // cleared on the 31st; finance company 4009 130,000 (140,000 on the 31st) and the 300,000 notice deposit
        List<String> may = byPeriod("custom.ccrdate=202405", "custom.isdomestic=1");
        // 1,869,354.84 = 901,612.90 from the pool (32,600,000 / 31 less 150,000) + 967,741.94
        // (1,000,000 x 30 / 31). 430,322.58 = 4,040,000 / 31 + 300,000.
        assertEquals(Arrays.asList("430322.58", "1869354.84", "2299677.42"),
                values(row(may, "mixorgname", "East"), "financeamount", "companyamount", "collectamount"));
        assertEquals("-910967.74", money(row(may, "mixorgname", "合并抵消").get("collectableamount")));
        // the offset is collectible: the group's not-collected amount stays East's own
        assertEquals(Arrays.asList("0.00", "726387.10"), Arrays.asList(money(row(may, "mixorgname", "合并抵消").get("nocollectamount")),
                money(row(may, "mixorgname", "Grp-合计").get("nocollectamount"))));
        // without a period the current month to the query date; June has no balances on some days
        assertEquals("2849333.33", money(row(byPeriod(), "mixorgname", "East").get("amount")));
        List<String> detail = report("tda_treedetailcommonrpt",
                "ccr.data.CashConcentrationPeriodDetailPlugin common.form.DetailDataFormPlugin", "custom.entity=tda_collfundtotalamtrpt",
                "custom.ccrdate=202405");
        Map<String, String> pool = rows(detail).stream().filter(r -> "4001".equals(r.get("accountbank")) && "account".equals(r.get("fundtypevalue")))
                .findFirst().get();
        // 1,051,612.90 = (1,050,000 x 30 + 1,100,000) / 31, and the company amount takes off the
        // 150,000 restriction.
        assertEquals(Arrays.asList("1051612.90", "901612.90"), values(pool, "amount", "companyamount"));
    }

    @Test
    public void dailyAverageCards_CCR2() {
        List<String> byOrgCard = qing("ccr.qing.data.AvgFundDistByOrgQingAnlsPlugin", "custom.ccrdate=202405", "--link", "1_202405");
        assertEquals("855870.97", row(byOrgCard, "displaytype", "0_202405").get("collectamount"));
        assertEquals(Collections.singletonList("opened tda_collfundtotalamtrpt \"归集资金单位分布表-时期\" {ccrdate=202405, isdomestic=1}"),
                starting(byOrgCard, "opened"));
        assertEquals(2, rows(qing("ccr.qing.data.AvgFundDistByOrgDiagramAnlsPlugin", "custom.ccrdate=202405", "custom.ccrareatype=1")).size());
        Map<String, String> all = row(qing("ccr.qing.data.FundCcrAnlsByPeriodQingPlugin", "custom.ccrdate=202405"), "areanumber", "2");
        // 6,357,161.29 and 94.64 recur in the area-over-periods total and in the trend card for
        // 202405.
        assertEquals(Arrays.asList("6357161.29", "94.64"), values(all, "collectamount", "collectablerate"));
        assertEquals("1_202405", rows(qing("ccr.qing.data.FundCcrAnlsByPeriodDiagramPlugin", "custom.ccrdate=202405",
                "custom.ccrareatype=1")).get(0).get("displaytype"));
    }

    @Test
    public void collectedByArea_CCR3() {
        List<String> cities = qing("ccr.qing.data.FundDistByAreaQingDataPlugin", "--link", "1");
        assertEquals(Arrays.asList("China mainland:4680000.00", "Hong Kong SAR:900000.00", "Chengdu:2780000.00", "Shanghai:1900000.00",
                "Hong Kong:900000.00"), Arrays.asList(rows(cities).stream().map(r -> r.get("area") + ":" + r.get("collectamount")).toArray()));
        // 49.82 is Chengdu's 2,780,000 of the 5,580,000 collected. The mainland row is Chengdu
        // plus Shanghai.
        assertEquals("49.82", row(cities, "area", "Chengdu").get("colfundratio"));
        assertEquals(Collections.singletonList("opened tda_collfunddistbyarearpt {areatype=1}"), starting(cities, "opened"));
        List<String> byCity = report("tda_collfunddistbyarearpt", "ccr.data.FundDistByAreaDataListPlugin ccr.form.FundDistByAreaFormPlugin",
                "custom.areatype=1");
        String header = byCity.get(0);
        Map<String, String> west = row(byCity, "mixorgname", "West Co");
        // Area columns are named from the data, so the key is cut from the header line between the
        // first area_ and the first _collamt.
        String chengdu = header.substring(header.indexOf("area_"), header.indexOf("_collamt"));
        // 84.76% is 2,780,000 of West's 3,280,000.
        assertEquals(Arrays.asList("2780000.00", "84.76%", "3280000.00"),
                Arrays.asList(west.get(chengdu + "_collamt"), west.get(chengdu + "_colfundratio"), west.get("totalcollamt")));
        assertEquals("83.87%", rows(qing("ccr.qing.data.FundDistByAreaDiagramDataPlugin")).get(0).get("colfundratio"));
    }

    @Test
    public void collectedByAreaOverPeriods_CCR4() {
        // custom.click takes the same link value that a card row carries in its click column.
        Map<String, String> total = row(report("tda_collfundbyareaprpt",
                "ccr.data.CollFundDistByAreaTermDataListPlugin ccr.form.CollFundDistByAreaTermFormPlugin", "custom.click=1_202405"),
                "mixorgname", "Grp-合计");
        assertEquals(Arrays.asList("6357161.29", "94.64%"), Arrays.asList(total.get("totalcollamt"), total.get("totalcolfundconratio")));
        List<String> card = qing("ccr.qing.data.FundDistByAreaTermQingDataPlugin", "custom.ccrdate=202405");
        assertEquals("2720967.74", row(card, "area", "Chengdu").get("collectamount"));
        assertEquals("1_202405", row(card, "area", "Chengdu").get("click"));
        // 42.80% is 2,720,967.74 of the 6,357,161.29 collected in May.
        assertEquals("42.80%", row(qing("ccr.qing.data.FundDistByAreaTermDiagramDataPlugin", "custom.ccrdate=202405"), "area", "Chengdu")
                .get("colfundratio"));
    }

    @Test
    public void concentrationTrend_CCR5() {
        // East's May average of 2,299,677.42 matches the daily-average report. 76.00% is
        // 2,299,677.42 / 3,026,064.52.
        Map<String, String> east = row(report("tda_fundccrtrendrpt", "ccr.data.FundCcrTrendDataListPlugin"), "mixorgname", "East");
        // December: only the six-month deposit in the pool account; May as in the daily-average report
        assertEquals(Arrays.asList("1000000.00", "2299677.42", "3026064.52", "76.00%"), Arrays.asList(east.get("f202312avgcollectamount"),
                east.get("f202405avgcollectamount"), east.get("f202405avgcollectableamount"), east.get("f202405collectablerate")));
        List<String> card = qing("ccr.qing.data.FundCcrTrendQingAnlsPlugin");
        assertEquals(13, rows(card).size());
        assertEquals(Arrays.asList("6357161.29", "94.64"), values(row(card, "month", "202405"), "avgcollectamount", "collectablerate"));
    }

    @Test
    public void concentrationCard_BACCT9() {
        List<String> lines = qing("bankacct.qing.data.FundConcentrationQingPlugin", "--link", "1");
        Map<String, String> domestic = rows(lines).stream().filter(r -> "1".equals(r.get("area_num")) && "1".equals(r.get("fundTypeNum")))
                .findFirst().get();
        // 0.8509 matches the domestic collectable rate of 85.09. The fifth row's 0.7096 is
        // 5,580,000 over 7,864,000, the domestic 6,370,000 plus overseas 1,494,000.
        assertEquals("0.8509", domestic.get("fundConcentration"));
        assertEquals("0.7096", rows(lines).get(4).get("fundConcentration"));
        assertEquals(Collections.singletonList("opened tda_collfunddistbyorgrpt \"资金集中度分布表\" {dateRange=1}"), starting(lines, "opened"));
        // The home-page plugin, given custom.org and custom.querydate, returns the same rows.
        assertEquals(rows(lines), rows(qing("bankacct.qing.data.FundConcentrationHomeQingPlugin", "custom.org=G",
                "custom.querydate=2024-06-30")));
    }

    @Test
    public void concentrationRules() {
        // a month without balances shows nothing
        assertTrue(rows(byPeriod("custom.ccrdate=202308")).isEmpty());
        // at the end of March: no restriction yet and the deposit still in the pool
        assertEquals(Arrays.asList("2000000.00", "300000.00"),
                values(row(byOrg("querydate=2024-03-31"), "mixorgname", "East"), "companyamount", "uncollectamount"));
        // without the scope settings the wealth product on 4002 becomes collectible and the central bank account counts;
        // 4002 itself stays restricted by its usage
        EntityStore.loadJson("{\"tda_fundconcentrateset\": [{\"id\": 8601, \"enable\": \"0\"}]}");
        // After record 8601 is loaded with enable 0, the scope settings no longer narrow the
        // figures.
        List<String> noScope = byOrg();
        // 1,160,000 is the 760,000 not collected plus the 400,000 wealth product, and 4002 keeps
        // 450,000 not collectible.
        assertEquals(Arrays.asList("1160000.00", "450000.00"), values(row(noScope, "mixorgname", "East"), "nocollectamount", "uncollectamount"));
        // 100,000 more than West's 4,210,000 with the scope, from the central bank account now
        // counting.
        assertEquals("4310000.00", money(row(noScope, "mixorgname", "West Co").get("amount")));
    }
}
