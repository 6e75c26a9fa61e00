/*
 * Drives the bank-account analysis reports, detail lists and cards through ReportHost on the
 * sample data. It checks account counts, direct-link opening rates, open/change/close counts and
 * the forms opened by clicks, buttons and links. Helpers put the form id first, then the plugins,
 * the group and date query, and last the test's own arguments; ReportLines parses the printed
 * rows. Figures are cross-checked between outputs, e.g. 30 domestic plus 5 overseas accounts make
 * the 35 open on the query date. Two tests load extra settings rows with EntityStore after the
 * sample to show how basic parameters and dormancy settings change the counts.
 */
package kd.tmc.tda.report.bankacct;

import static kd.tmc.tda.report.ReportLines.row;
import static kd.tmc.tda.report.ReportLines.rows;
import static kd.tmc.tda.report.ReportLines.starting;
import static kd.tmc.tda.report.ReportLines.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import host.EntityStore;
import host.ReportHost;

/**
 * The bank-account jobs of jobs.md, run through the start program on stubs/data/sample.json at 2024-06-30: 37 accounts,
 * of which 35 are open on that day (4044 closed in March, 4043 on 06-20), the settlement centre, third-party and other
 * institution accounts counted as configured in tda_acct_queryparamset (acctrange 1,4,999).
 */
public class BankAcctJobsTest {

    private static final String[] QUERY = {"org=G", "querydate=2024-06-30"};
    /**
     * The filter map expected inside drill-down and detail parameters. It is compared as exact
     * text, so its key order and the empty snapItem must match what the forms print.
     */
    private static final String FILTER = "filter={pageid=page-1, orgview=V01, filter_company=[G], org=G, querydate=2024-06-30, "
            + "currency=CNY, amountunit=1, snapItem=}";

    /**
     * Runs before each test, including the tests that then add settings rows with
     * EntityStore.loadJson.
     */
    @Before
    public void loadSample() {
        ReportHost.loadData("stubs/data/sample.json");
    }

    private static List<String> report(String formId, String plugins, String... more) {
        // The same argument order as the other helpers: form id, split plugin names, the shared
        // query, then the test's extras.
        return ReportHost.report(with(with(with(new String[]{formId}, plugins.split(" ")), QUERY), more));
    }

    private static List<String> qing(String plugin, String... more) {
        // Every card runs on tda_acctqing with a plugin from the bankacct.qing.data package.
        return ReportHost.qing(with(with(new String[]{"tda_acctqing", "bankacct.qing.data." + plugin}, QUERY), more));
    }

    private static List<String> byBank(String... more) {
        // Bank distribution report; displayType chooses the domestic or the overseas view.
        return report("tda_acctbankrpt", "bankacct.data.AcctDisplayByBankDataListPlugin bankacct.form.AcctDisplayByBankFormListPlugin", more);
    }

    private static List<String> byArea(String... more) {
        // Area distribution report, run with the shared query only unless the test adds arguments.
        return report("tda_acctbankarearpt", "bankacct.data.BankAcctByAreaDataListPlugin bankacct.form.BankAcctByAreaFormListPlugin", more);
    }

    @Test
    public void acctsByBank_BACCT1() {
        List<String> lines = byBank("custom.displayType=domestic");
        // East with East Trading: ICBC 4001/4006/4041/4051, HSBC China 4007/4052, finance company 4009/4050, Alipay
        Map<String, String> east = row(lines, "orgname", "East Co");
        assertEquals("4", east.get("bankcate_2001"));
        assertEquals("2", east.get("bankcate_2004"));
        assertEquals("2", east.get("bankcate_3"));
        assertEquals("1", east.get("bankcate_4"));
        // stat counts all of East's domestic accounts; the four checked columns give 4 + 2 + 2 + 1
        // = 9, so three more sit in other columns.
        assertEquals("12", east.get("stat"));
        // 19 domestic bank categories: the 15 largest get columns, the three single-account ones left over are "other banks"
        Map<String, String> west = row(lines, "orgname", "West Co");
        assertEquals("3", west.get("bankcate_0"));
        assertEquals("1", west.get("bankcate_999"));
        // West's 18 and East's 12 make the group's 30 domestic accounts checked next.
        assertEquals("18", west.get("stat"));
        Map<String, String> total = row(lines, "orgname", "Grp-合计");
        assertEquals("30", total.get("stat"));
        assertEquals("3", total.get("bankcate_0"));
        // The first printed line is the header; bankcate_2022 (Bank of Shanghai, as the show-all
        // test shows) gets no column by default.
        assertFalse(lines.get(0).contains("bankcate_2022"));
        // overseas: HK Co only, no finance-company column
        List<String> overseas = byBank("custom.displayType=overseas");
        assertEquals("3", row(overseas, "orgname", "HK Co").get("bankcate_2004"));
        // HK Co's 5 overseas accounts, three of them at HSBC, plus the 30 domestic ones make the
        // 35 of the area report.
        assertEquals("5", row(overseas, "orgname", "HK Co").get("stat"));
        // The overseas view has no finance-company column, bankcate_3.
        assertFalse(overseas.get(0).contains("bankcate_3"));
    }

    @Test
    public void acctsByBankDrillDowns_BACCT1() {
        // Clicking row 0's orgname reopens the same report for East (orgid 101) as its own parent
        // and as a group node.
        assertEquals(Collections.singletonList("opened tda_acctbankrpt \"境内银行账户分布\" {" + FILTER + ", orgid=101, parentorg=101, "
                        + "orgViewNumber=V01, displayType=domestic, isgroupnode=1, next=true}"),
                starting(byBank("custom.displayType=domestic", "--click", "0:orgname"), "opened"));
        // Clicking West Co's other-banks cell (row 1, bankcate_0) opens the other-bank list for
        // org 102 under parent 100, marked as not a group node.
        assertEquals(Collections.singletonList("opened tda_otherbankacctrpt \"境内银行账户分布\" {" + FILTER + ", orgid=102, parentorg=100, "
                        + "orgViewNumber=V01, displayType=domestic, isgroupnode=0, next=true}"),
                starting(byBank("custom.displayType=domestic", "--click", "1:bankcate_0"), "opened"));
        // The show-detail button opens the common tree detail report with the source entity and
        // the area appended after the filter.
        assertEquals(Collections.singletonList("opened tda_treedetailcommonrpt \"银行账户明细\" {next=true, " + FILTER
                        + ", entity=tda_acctbankrpt, displayType=overseas}"),
                starting(byBank("custom.displayType=overseas", "--item", "btn_showdetail"), "opened"));
        // "show all" brings the other banks' own columns and hides the "other banks" one
        String header = starting(byBank("custom.displayType=domestic", "--item", "btn_showall"), "columns").get(1);
        // The second columns line is the header printed after the button: Bank of Shanghai gets
        // its own column and the other-banks column bankcate_0 is gone.
        assertTrue(header, header.contains("bankcate_2022 \"Bank of Shanghai\""));
        // The trailing space in the searched text keeps this check from matching longer keys that
        // begin with bankcate_0.
        assertFalse(header, header.contains("bankcate_0 "));
    }

    @Test
    public void otherBanks_BACCT1() {
        List<String> lines = report("tda_otherbankacctrpt",
                "bankacct.data.AcctDisplayByOtherBankDataListPlugin bankacct.form.AcctDisplayByOtherBankFormListPlugin",
                "custom.displayType=domestic", "custom.parentorg=100");
        // The three other banks with one account each, in this order, then the total row.
        assertEquals(Arrays.asList("Bank of Beijing", "Bank of Shanghai", "Bank of Jiangsu", "合计"),
                Arrays.asList(rows(lines).stream().map(r -> r.get("bankname")).toArray()));
        // The total of 3 equals the bankcate_0 figure of West and of the group.
        assertEquals("3", row(lines, "bankname", "合计").get("acctnum"));
    }

    @Test
    public void acctDetail_BACCT1() {
        List<String> lines = report("tda_treedetailcommonrpt", "bankacct.data.AcctDetailDataListPlugin common.form.DetailDataFormPlugin",
                "custom.entity=tda_acctbankrpt", "custom.displayType=overseas");
        Map<String, String> usd = row(lines, "bankaccountnumber", "6200004047");
        // A multi-currency account lists its currency names joined by a full-width comma.
        assertEquals("US Dollar，Hong Kong Dollar", usd.get("currencyname"));
        assertEquals("temp", usd.get("acctstyle"));
        // The bank functions of one account are joined by a full-width semicolon.
        assertEquals("Balance query；Payment", row(lines, "bankaccountnumber", "8480000401").get("bebankfunc"));
        // The Group row counts the 5 overseas accounts, the same as HK Co's stat.
        assertEquals("5", row(lines, "orgname", "Group").get("acctcount"));
    }

    @Test
    public void acctsByBankCard_BACCT1() {
        List<String> lines = qing("AcctDisplayByBankQingAnlsPlugin", "--link", "HSBC");
        assertEquals("3", row(lines, "bankname", "其他银行").get("acctnum"));
        assertEquals("3", row(lines, "bankname", "财务公司").get("acctnum"));
        assertEquals("2", row(lines, "bankname", "结算中心").get("acctnum"));
        // More than one row is named HSBC, so reduce keeps the last one; that row is the overseas
        // one, with HK's three accounts.
        Map<String, String> hsbc = rows(lines).stream().filter(r -> "HSBC".equals(r.get("bankname"))).reduce((a, b) -> b).get();
        assertEquals("0", hsbc.get("isdomestic"));
        assertEquals("3", hsbc.get("acctnum"));
        // The card's links open the domestic and then the overseas distribution report, each with
        // its own title.
        assertEquals(Arrays.asList("opened tda_acctbankrpt \"境内账户银行分布表\" {displayType=domestic}",
                "opened tda_acctbankrpt \"境外账户银行分布表\" {displayType=overseas}"), starting(lines, "opened"));
    }

    @Test
    public void acctsByArea_BACCT2() {
        List<String> lines = byArea();
        Map<String, String> east = row(lines, "org_name", "East");
        assertEquals("2", east.get("domestic_basic"));
        assertEquals("4", east.get("domestic_normal"));
        assertEquals("1", east.get("domestic_other1"));
        assertEquals("8", east.get("bankaccts"));
        assertEquals("2", east.get("companyaccts"));
        // East's 12 accounts equal East Co's stat in the by-bank report.
        assertEquals("12", east.get("accts"));
        Map<String, String> hk = row(lines, "org_name", "HK");
        assertEquals("1", hk.get("overseas_other1"));
        assertEquals("5", hk.get("overseas_subtotal"));
        Map<String, String> total = row(lines, "org_name", "Grp-合计");
        assertEquals("2", total.get("bankcate_1"));
        // 35 is every account open on 2024-06-30.
        assertEquals("35", total.get("accts"));
    }

    @Test
    public void acctsByAreaDrillDowns_BACCT2() {
        assertEquals(Collections.singletonList("opened tda_acctbankarearpt {" + FILTER + ", orgid=101, orgViewNumber=V01, next=true}"),
                starting(byArea("--click", "0:org_name"), "opened"));
        // A click on a count cell opens a dynamic bill list popup whose data travels in the
        // parameters: one Temporary account.
        String popup = starting(byArea("--click", "0:domestic_other1"), "opened").get(0);
        assertTrue(popup, popup.startsWith("opened tda_dybilllist_rpt \"其他账户类型分布\" {bill_entity=bd_accountbanks"));
        assertTrue(popup, popup.endsWith("datas=[{shortnumber=1, acctstyle=Temporary}]}"));
        // Runs that popup form directly, with the columns, properties, types and data given as
        // JSON, and expects one header line and one row back.
        assertEquals(Arrays.asList("columns: acctstyle \"账户类型\", shortnumber \"账户数量\"", "row 0: acctstyle=Temporary, shortnumber=1"),
                ReportHost.form("tda_dybilllist_rpt", "bankacct.form.DynamicBillListPlugin", "custom.bill_entity=bd_accountbanks",
                        "custom.columns=[{\"key\":\"acctstyle\",\"caption\":\"账户类型\",\"colIndex\":0},"
                                + "{\"key\":\"shortnumber\",\"caption\":\"账户数量\",\"colIndex\":1}]",
                        "custom.propertys=[\"acctstyle\",\"shortnumber\"]", "custom.propertyTypes=[\"java.lang.String\",\"java.lang.String\"]",
                        "custom.datas=[{\"acctstyle\":\"Temporary\",\"shortnumber\":\"1\"}]"));
        // The area report's detail button opens the detail with this report as the entity.
        assertTrue(starting(byArea("--item", "btn_showdetail"), "opened").get(0).endsWith("entity=tda_acctbankarearpt}"));
    }

    @Test
    public void acctsByAreaCards_BACCT2() {
        List<String> units = qing("SecCompBankAcctDataPlugin", "--link", "101");
        // The units card lists the companies in this order; East Co's 12 domestic and HK Co's 5
        // overseas accounts match the reports.
        assertEquals(Arrays.asList("West Co", "East Co", "HK Co"), Arrays.asList(rows(units).stream().map(r -> r.get("org_name")).toArray()));
        assertEquals("12", row(units, "org_name", "East Co").get("domestic"));
        assertEquals("5", row(units, "org_name", "HK Co").get("overseas"));
        assertEquals(Collections.singletonList("opened tda_acctbankarearpt \"账户单位分布表\" {}"), starting(units, "opened"));
        // settlement centre 2 shown with other institutions 1; the home variant shows the other institutions alone
        Map<String, String> kinds = rows(qing("BankAcctDistSumaryRowDataPlugin")).get(0);
        assertEquals("23", kinds.get("domestic"));
        assertEquals("3", kinds.get("bankcate_999"));
        // The summary row still counts all 35 accounts beside the 23 domestic bank ones.
        assertEquals("35", kinds.get("accts"));
        // The home variant counts only the one other-institution account under bankcate_999.
        assertEquals("1", rows(qing("BankAcctDistSumaryRowHomeDataPlugin")).get(0).get("bankcate_999"));
        Map<String, String> diagram = rows(qing("BankAcctDistSumaryRowDiagramHomeDataPlugin")).get(0);
        // sumaccts is 23 domestic plus 5 overseas bank accounts = 28.
        assertEquals("28", diagram.get("sumaccts"));
        assertEquals("3", diagram.get("otheraccts"));
    }

    @Test
    public void directLink_BACCT3() {
        List<String> lines = report("tda_acctbankinterface_rpt",
                "bankacct.data.BankAcctByBankInterfaceDataListPlugin bankacct.form.BankAcctByBankInterfaceFormListPlugin");
        // East: 7 of 8 bank accounts linked, one of two finance-company accounts: (7 + 1) / (8 + 2)
        Map<String, String> east = row(lines, "org_name", "East");
        assertEquals("7", east.get("domestic_bi_true"));
        // The rate is printed as a percentage with a space before the sign.
        assertEquals("80.00 %", east.get("domestic_opening_rate"));
        // West: 2 of 15 linked, two unlinked ones collected by RPA (4021 in two RPA sets counts once), finance company unlinked
        Map<String, String> west = row(lines, "org_name", "West Co");
        assertEquals("2", west.get("domestic_rpa"));
        // 12.50 % = 2 / (15 + 1): the two accounts collected by RPA do not raise the rate.
        assertEquals("12.50 %", west.get("domestic_opening_rate"));
        // HK: 3 of its 5 overseas accounts are linked.
        assertEquals("60.00 %", row(lines, "org_name", "HK").get("overseas_opening_rate"));
        // (9 + 3 + 1) / (23 + 5 + 3)
        assertEquals("41.94 %", row(lines, "org_name", "Grp-合计").get("opening_rate"));
    }

    @Test
    public void directLinkCards_BACCT3() {
        List<String> split = qing("BankAcctDistSumaryDataPlugin", "--link", "银企");
        // The twelve linked accounts are 9 domestic plus 3 overseas.
        assertEquals("12", row(split, "distribute", "bi_true").get("count"));
        assertEquals("16", row(split, "distribute", "bi_false").get("count"));
        // 12 + 16 + 3 = 31, the denominator of the group rate.
        assertEquals("3", row(split, "distribute", "fincom").get("count"));
        assertEquals(Collections.singletonList("opened tda_acctbankinterface_rpt \"银企账户分布表\" {}"), starting(split, "opened"));
        // The home variant must print exactly the same rows.
        assertEquals(rows(split), rows(qing("BankAcctDistSumaryHomeDataPlugin")));
        List<String> rates = qing("BankInterfaceOpenRateDataPulgin");
        // The card prints rates as fractions: domestic (9 + 1) / (23 + 3) = 0.3846 and all 13 / 31
        // = 0.4194, as in the report.
        assertEquals("0.3846", row(rates, "areas", "domestic").get("opening_rate"));
        assertEquals("0.4194", row(rates, "areas", "all").get("opening_rate"));
        // The overseas area is named 境外 on the diagram card.
        assertEquals("境外", row(qing("BankInterfaceOpenRateDiagramDataPulgin"), "areas", "overseas").get("areasName"));
        assertEquals(rows(rates), rows(qing("BankInterfaceOpenRateHomeDataPulgin")));
    }

    /**
     * Runs the change report for one date range and returns the row of the given organisation
     * name.
     */
    private static Map<String, String> changes(String dateRange, String org) {
        return row(report("tda_acctbankchangerpt", "bankacct.data.BankAcctByChangeDataListPlugin bankacct.form.BankAcctByChangeFormListPlugin",
                "custom.dateRange=" + dateRange), "mixorgname", org);
    }

    @Test
    public void acctChanges_BACCT4() {
        // June: ICBC 4041 opened and changed, West's settlement centre account opened, CMB 4043 closed; the unaudited change is left out
        Map<String, String> june = changes("one_month", "Grp-合计");
        // open_0 and open_1 of 1 each make open_total 2; one audited change and one closing
        // complete June.
        assertEquals(Arrays.asList("1", "1", "2", "1", "1", "1"), Arrays.asList(june.get("open_0"), june.get("open_1"),
                june.get("open_total"), june.get("change_total"), june.get("close_0"), june.get("close_total")));
        // since 03-30 East opened 4041, 4042, 4052 and Alipay 4045; the change of 4051, opened before the year, counts too
        Map<String, String> east = changes("three_month", "East");
        assertEquals("3", east.get("open_0"));
        assertEquals("1", east.get("open_4"));
        // East's three changes within three months include the one to 4051, which was opened
        // before the year.
        assertEquals("3", east.get("change_total"));
        // the year adds the finance-company account of March and HK's account of January with its February change,
        // and the closing on 03-15 of 4044, opened in 2023
        Map<String, String> year = changes("year", "Grp-合计");
        assertEquals("8", year.get("open_total"));
        assertEquals("4", year.get("change_total"));
        assertEquals("2", year.get("close_total"));
        // HK's February change counts within six months under bankcate 0.
        assertEquals("1", changes("six_month", "HK").get("change_0"));
    }

    @Test
    public void acctChangeDetailAndCards_BACCT4() {
        List<String> detail = report("tda_treedetailcommonrpt",
                "bankacct.data.AcctChangeDetailDataListPlugin common.form.DetailDataFormPlugin",
                "custom.entity=tda_acctbankchangerpt", "custom.dateRange=one_month");
        // Rows with an empty changetype are skipped; the rest must list June's open, change, open
        // and close in this order.
        assertEquals(Arrays.asList("6200004041:open", "6200004041:change", "6200004049:open", "6200004043:close"),
                Arrays.asList(rows(detail).stream().filter(r -> !r.get("changetype").isEmpty())
                        .map(r -> r.get("bankaccountnumber") + ":" + r.get("changetype")).toArray()));
        // The change is dated by its own date, 2024-06-13.
        assertEquals("2024-06-13", row(detail, "changetype", "change").get("changedate"));
        List<String> card = qing("BankAcctByChangeDataPlugin", "--link", "three_month");
        // The second card row holds the openings for the linked range.
        Map<String, String> opened = rows(card).get(1);
        assertEquals(Arrays.asList("账户开户", "three_month", "3", "1", "1"), Arrays.asList(opened.get("acctoptype"),
                opened.get("dateRange"), opened.get("bankcate_0"), opened.get("bankcate_1"), opened.get("bankcate_4")));
        assertEquals(Collections.singletonList("opened tda_acctbankchangerpt \"账户变动分析表\" {dateRange=three_month}"), starting(card, "opened"));
        // The third diagram row is the six-month range, named 6个月内.
        assertEquals("6个月内", rows(qing("BankAcctByChangeDiagramDataPlugin")).get(2).get("dateRangeName"));
    }

    @Test
    public void acctsByType_BACCT5() {
        List<String> lines = report("tda_acctbanktyperpt", "bankacct.data.BankAcctByTypeDataListPlugin");
        Map<String, String> east = row(lines, "mixorgname", "East");
        assertEquals("8", east.get("type_normal"));
        assertEquals("1", east.get("type_temp"));
        // East has 12 accounts, of which 8 are normal and 1 temporary.
        assertEquals("12", east.get("type_total"));
        assertEquals("35", row(lines, "mixorgname", "Grp-合计").get("type_total"));
        List<String> card = qing("BankAcctByTypeDataPlugin", "--link", "General");
        // 26 + 4 + 3 + 2 = 35, every open account, listed from the largest type.
        assertEquals(Arrays.asList("General:26", "Basic:4", "Special:3", "Temporary:2"),
                Arrays.asList(rows(card).stream().map(r -> r.get("accttype") + ":" + r.get("acctcount")).toArray()));
        assertEquals(Collections.singletonList("opened tda_acctbanktyperpt \"账户类型分布表\" {}"), starting(card, "opened"));
    }

    @Test
    public void acctsByUsage_BACCT6() {
        List<String> lines = qing("BankAcctByUsageDataPlugin", "--link", "Tax");
        // West's supplier-settlement account (U01.01) counts under general settlement; Margin and Loan (its account closed) make "other"
        assertEquals("26", row(lines, "acctusage", "General settlement").get("acctcount"));
        assertEquals("3", row(lines, "acctusage", "Payroll").get("acctcount"));
        // Seven usage rows in all.
        assertEquals(7, rows(lines).size());
        // The 其他 row takes Margin and Loan together, which count 1.
        assertEquals("1", row(lines, "acctusage", "其他").get("acctcount"));
        assertEquals(Collections.singletonList("opened tda_acctbankusagerpt \"账户用途分布表\" {}"), starting(lines, "opened"));
    }

    @Test
    public void dormantAccts_BACCT7() {
        // fewer than 3 transactions since 01-01: West 4003, 4022, 4023; East 4002 and East Trading 4006; HK 4011;
        // and the accounts with none at all: West 12, East 1 and East Trading 2, HK 3
        List<String> lines = qing("DormantDataQingAnlsPlugin", "--link", "West");
        // West 3 + 12 = 15, East 4002 + 4006 + 1 + 2 = 5 and HK 4011 + 3 = 4, listed from the
        // largest.
        assertEquals(Arrays.asList("West Co:15", "East Co:5", "HK Co:4"),
                Arrays.asList(rows(lines).stream().map(r -> r.get("orgname") + ":" + r.get("acctcount")).toArray()));
        assertEquals(Collections.singletonList("opened tda_seconddormancyrpt {}"), starting(lines, "opened"));
        // The diagram adds the mixed organisation name, East for East Co.
        assertEquals("East", row(qing("DormantDiagramDataPlugin"), "orgname", "East Co").get("mixorgname"));
    }

    @Test
    public void acctLists_BACCT8() {
        List<String> lines = qing("AcctSumQingAnlsDataPlugin");
        // 37 rows: the list keeps the two closed accounts beside the 35 open ones.
        assertEquals(37, rows(lines).size());
        Map<String, String> closed = row(lines, "bankaccountnumber", "6200004043");
        // A closed account keeps its direct-link flag and its type in the list.
        assertEquals(Arrays.asList("已销户", "是", "专用户"),
                Arrays.asList(closed.get("acctstatus"), closed.get("issetbankinterface"), closed.get("acctstyle")));
        assertEquals("否", row(lines, "bankaccountnumber", "6200004050").get("issetbankinterface"));
        assertEquals("Alipay", row(lines, "bankaccountnumber", "6200004045").get("fintypeorbank"));
        List<String> dist = qing("BankAcctDistSumDataPlugin");
        Map<String, String> singapore = row(dist, "bankaccountnumber", "6200004048");
        // 4048 is shown as overseas and not linked, and 4041 as a temporary account.
        assertEquals(Arrays.asList("境外", "非银企", "临时户"), Arrays.asList(singapore.get("ccode"), singapore.get("issetbankinterface"),
                row(dist, "bankaccountnumber", "6200004041").get("acctstyle")));
    }

    @Test
    public void accountScopeRules() {
        // on 03-01 the account closed on 03-15 still counts, those opened later do not
        Map<String, String> march = row(report("tda_acctbanktyperpt", "bankacct.data.BankAcctByTypeDataListPlugin", "querydate=2024-03-01"),
                "mixorgname", "East");
        assertEquals("6", march.get("type_normal"));
        // On 03-01, 4044 still counts and the accounts opened later do not, so East has 9 instead
        // of 12.
        assertEquals("9", march.get("type_total"));
        // without the acctrange setting only bank and finance-company accounts count
        EntityStore.loadJson("{\"tda_param_basic\": [{\"id\": 8201, \"params_tag\": \"{}\"}]}");
        List<String> banksOnly = byArea();
        // Once params_tag has no acctrange, the settlement-centre column bankcate_1 disappears.
        assertFalse(banksOnly.get(0).contains("bankcate_1"));
        // East falls from 12 to 10 accounts.
        assertEquals("10", row(banksOnly, "org_name", "East").get("accts"));
        // a direct-link scope condition leaves out the temporary accounts 4041 and 4047
        EntityStore.loadJson("{\"tda_param_basic\": [{\"id\": 8201, \"params_tag\": \"{\\\"bankapplyconditiontag\\\": \\\"acctstyle != 'temp'\\\"}\"}]}");
        List<String> rates = qing("BankInterfaceOpenRateDataPulgin");
        // The condition takes the temporary accounts out of both rates: domestic falls to 0.3600
        // and overseas is 3 of the 4 left, 0.7500.
        assertEquals("0.3600", row(rates, "areas", "domestic").get("opening_rate"));
        assertEquals("0.7500", row(rates, "areas", "overseas").get("opening_rate"));
        List<String> detail = report("tda_treedetailcommonrpt", "bankacct.data.AcctDetailDataListPlugin common.form.DetailDataFormPlugin",
                "custom.entity=tda_acctbankinterface_rpt", "custom.bankInterface=1", "custom.displayType=overseas");
        // The overseas direct-link detail now counts 4 accounts instead of 5.
        assertEquals("4", row(detail, "orgname", "Group").get("acctcount"));
    }

    @Test
    public void dormancySettingRules() {
        // fewer than 5 transactions since 04-01: every account opened by then, 4021 with its single June one among them
        EntityStore.loadJson("{\"T_AM_DORMANTSET\": [{\"id\": 8301, \"FTRADECOUNT\": \"5\", \"FDATARANGE\": \"threemonth\"}]}");
        // Five transactions over three months makes more accounts dormant: West 16 and HK 5.
        assertEquals(Arrays.asList("West Co:16", "East Co:5", "HK Co:5"), Arrays.asList(rows(qing("DormantDataQingAnlsPlugin")).stream()
                .map(r -> r.get("orgname") + ":" + r.get("acctcount")).toArray()));
        // by bank journal, with no journal entries, every account opened by 04-01 is dormant
        EntityStore.loadJson("{\"tda_param_basic\": [{\"id\": 8201, \"params_tag\": \"{\\\"dormantrange\\\": \\\"bankjournal\\\"}\"}]}");
        // Counting by bank journal gives the same figures, because the sample has no journal
        // entries.
        assertEquals(Arrays.asList("West Co:16", "East Co:5", "HK Co:5"), Arrays.asList(rows(qing("DormantDataQingAnlsPlugin")).stream()
                .map(r -> r.get("orgname") + ":" + r.get("acctcount")).toArray()));
    }
}
