/*
 * Runs each note (bill) and letter-of-credit report job against the sample data and checks chosen
 * cells against sums worked from that data. Each test picks a row by a column value with the
 * shared ReportLines helpers and compares one or more fields as strings. The local report helper
 * builds the plugin path, and qing runs a card plugin. Reloading the sample before every test
 * keeps the tests independent of one another.
 */
package kd.tmc.tda.report.note;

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
 * The bill and letter-of-credit jobs of jobs.md at 2024-06-30 on stubs/data/sample.json. Receivable bills (registered): East Co
 * ICBC 500,000 (06-10, due 09-05) and a commercial 150,000 (03-01, due 2025-02-28), one CCB 400,000 discounted at CMB on 05-10;
 * East Trading CCB 300,000 (05-15, due 07-08); West Co a finance-company 200,000 (04-02, due 10-15), CMB 350,000 (2023-12-20,
 * due 08-20), CCB 250,000 collected on 06-15 and a finance-company 180,000 discounted on 06-18; HK Co HSBC USD 100,000 = 720,000
 * (06-20, due 12-20). One registered in July and one unaudited stay out. Payable bills (issued): East Co ICBC 800,000 (06-12,
 * due 12-12) and 500,000 paid on 06-10; East Trading finance company 350,000 (05-08, due 08-08); West Co commercial 220,000
 * (04-25, due 07-25); HK Co ICBC (Asia) HKD 1,000,000 = 900,000 (03-18, due 09-18). Letters of credit: East Co sight CNY
 * 1,000,000 (06-05, 400,000 paid), East Trading usance 500,000 (01-20, fully paid), West Co usance USD 200,000 = 1,440,000
 * (04-10, paid only in July), HK Co sight HKD 800,000 (2023-11-15, 200,000 paid) = 540,000 left.
 */
public class NoteJobsTest {

    /**
     * Form id of the shared detail report that the detail checks open with a detail data plugin.
     */
    private static final String DETAIL = "tda_treedetailcommonrpt";

    /**
     * The leading space makes this a second plugin entry when appended to a data plugin name, and
     * "common" keeps report from prefixing it with the note form package.
     */
    private static final String DETAIL_FORM = " common.form.DetailDataFormPlugin";

    @Before
    public void loadSample() {
        // Runs before each test, so any data change a report makes can't leak into the next test.
        ReportHost.loadData("stubs/data/sample.json");
    }

    /**
     * Prefixes the first plugin with the note data package and turns the first space not followed
     * by "common" into the note form package: "A B" gives "note.data.A note.form.B", while "A
     * common.form.X" keeps its common plugin unchanged.
     */
    private static List<String> report(String formId, String plugins, String... more) {
        return ReportLines.report(formId, "note.data." + plugins.replaceFirst(" (?!common)", " note.form."), more);
    }

    /**
     * Card plugins all run under the one note card form, with their class taken from the note qing
     * package.
     */
    private static List<String> qing(String plugin, String... more) {
        return ReportLines.qing("tda_noteqing", "note.qing." + plugin, more);
    }

    /**
     * Collects one field across every parsed row in report order, keeping each row's position so
     * tests can take sublists.
     */
    private static List<String> column(List<String> lines, String key) {
        return rows(lines).stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    @Test
    public void billsIssuedAndReceivedByPeriod_NOTE1() {
        // With no period given the received summary covers June only: East's ICBC 500,000 of 06-10
        // is its one bank acceptance, and HK's USD bill counts at 720,000.
        List<String> received = report("tda_receivebillamountsumr", "DraftBillAmountDataListPlugin ReceiveBillAmountFormPlugin");
        // the current month by default: June's bills only
        assertEquals(Arrays.asList("500000", "1", "720000"), Arrays.asList(values(row(received, "mixorgname", "East"), "billtype_6amount").get(0),
            row(received, "mixorgname", "East").get("total_count"), values(row(received, "mixorgname", "HK"), "total_amount").get(0)));
        // The year click widens the issued summary to all of 2024.
        List<String> issued = report("tda_paybillamountsumrpt", "DraftBillAmountDataListPlugin PayBillAmountFormPlugin", "custom.click=year_2024");
        Map<String, String> total = row(issued, "mixorgname", "Grp-合计");
        // Bank acceptances 800,000 + 500,000 + 900,000 = 2,200,000, plus 350,000 finance company
        // and 220,000 commercial gives 2,770,000.
        assertEquals(Arrays.asList("2200000", "350000", "220000", "2770000"), values(total, "billtype_6amount", "billtype_20amount", "billtype_5amount", "total_amount"));
        // The bank acceptance share is 2,200,000 / 2,770,000 = 79.42 %.
        assertEquals("79.42 %", total.get("billtype_6rate"));
        // Clicking the first row's bank acceptance cell drills into the same form for org 101.
        assertTrue(starting(report("tda_receivebillamountsumr", "DraftBillAmountDataListPlugin ReceiveBillAmountFormPlugin", "--click", "0:billtype_6amount"),
            "opened").get(0).startsWith("opened tda_receivebillamountsumr {orgid=101,"));
        List<String> card = qing("ReceiveBillAmountDataPlugin");
        // The year 2024 bar of the received card, checked against a fixed expected sum.
        assertEquals("2170000.00", row(card, "click", "year_2024").get("amount"));
        // The 2023Q4 bucket holds only West Co's CMB 350,000 of 2023-12-20.
        assertEquals(Arrays.asList("1", "350000.00"), Arrays.asList(row(card, "term", "2023Q4").get("count"), row(card, "term", "2023Q4").get("amount")));
        // West Co's 2024 receipts are 200,000 + 250,000 + 180,000 = 630,000; the CMB bill of 2023
        // is outside the year.
        assertTrue(qing("DraftBillRecSecAccurdPlugin").contains("row 9: mixorgname=West Co, customtype=year, periodname=2024, amount=630000.00, click=year_2024"));
        assertEquals("900000.00", row(qing("DraftBillPaySecAccurdPlugin"), "mixorgname", "HK").get("amount"));
        // The payable accrued detail for 2024Q2; the fourth entry has no bill number.
        List<String> detail = report(DETAIL, "PayBillAccruedDetailDataListPlugin" + DETAIL_FORM, "custom.entity=tda_paybillamountsumrpt", "custom.customtype=season", "custom.datetype=2024Q2");
        assertEquals(Arrays.asList("600000010101", "600000010103", "600000010102", ""), column(detail, "draftbillno").subList(0, 4));
    }

    @Test
    public void billBalancesBySecondLevelUnit_NOTE2() {
        // Receivable balances are counted per second-level unit, so East includes East Trading.
        List<String> receivable = report("tda_receivablebillsumrpt", "DraftBillSecSumDataListPlugin ReceivableBillSecondSumFromListPlugin");
        // East's bank bills are ICBC 500,000 and East Trading's CCB 300,000 (the discounted CCB
        // 400,000 is gone), 2 bills for 800,000, plus the commercial 150,000 for 950,000.
        assertEquals(Arrays.asList("800000", "2", "150000", "950000", "300000"), values(row(receivable, "companyname", "East"),
            "bankreceivableamount", "bankreceivableqty", "bussreceivableamount", "receivableamountsum", "banktenamount"));
        // East 950,000, West Co 550,000 left after the collected and discounted bills, and HK
        // 720,000 make 2,220,000.
        assertEquals("2220000", values(row(receivable, "companyname", "Grp-合计"), "receivableamountsum").get(0));
        List<String> payable = report("tda_paybillsumrpt", "DraftBillSecSumDataListPlugin PayBillSecondSumFromListPlugin");
        // The paid 500,000 drops out, leaving 800,000 + East Trading's 350,000 = 1,150,000.
        assertEquals(Arrays.asList("350000", "1150000"), values(row(payable, "companyname", "East"), "finreceivableamount", "receivableamountsum"));
        // Bank acceptances on hand: 800,000 + 350,000 + 720,000.
        assertEquals("1870000.00", row(qing("RecableBillBalanceDataPlugin"), "billtype", "银行承兑汇票").get("amount"));
        assertEquals("900000.00", row(qing("PayBillSecQingAnlsPlugin"), "companyname", "HK").get("amount"));
        List<String> detail = report(DETAIL, "RecBillBalanceDetailDataListPlugin" + DETAIL_FORM, "custom.entity=tda_receivablebillsumrpt");
        // The foreign bill's detail row keeps both the renminbi amount and its USD original.
        assertEquals(Arrays.asList("720000", "100000"), values(row(detail, "draftbillno", "500000010005"), "amount", "originalamount"));
    }

    @Test
    public void maturityDistribution_NOTE3() {
        // One spread form serves both sides; custom.rptype selects receivable or payable bills.
        Map<String, String> east = row(report("tda_receivebillrpt", "BillSpreadDataListPlugin BillSpreadFormListPlugin", "custom.rptype=receivebill"),
            "org_name", "East");
        // Counted from 06-30: East Trading's bill due 07-08 falls in the one-month column and East
        // Co's due 09-05 in the three-month column.
        assertEquals(Arrays.asList("300000", "500000"), values(east, "onemonth_bankamount", "threemonth_bankamount"));
        Map<String, String> west = row(report("tda_paybillperiodrpt", "BillSpreadDataListPlugin BillSpreadFormListPlugin", "custom.rptype=paybill"),
            "org_name", "West Co");
        // West Co's commercial 220,000 is due 07-25, inside one month.
        assertEquals("220000", values(west, "onemonth_businessamount").get(0));
        // a date before any bill: the report opens with no rows
        assertTrue(rows(report("tda_receivebillrpt", "BillSpreadDataListPlugin BillSpreadFormListPlugin", "custom.rptype=receivebill",
            "querydate=2000-01-31")).isEmpty());
        List<String> card = qing("ReceiveBillSpreadQingDataPlugin");
        // The commercial 150,000 due 2025-02-28 is more than six months out.
        assertTrue(card.contains("row 3: amount=150000.00, dateRange=6个月以上到期, billType=商业承兑, billTypeSort=3"));
        // HK's 900,000 is due 09-18, counted in the three-month bucket.
        assertTrue(qing("PayBillSpreadQingDataPlugin").contains("row 3: amount=900000.00, dateRange=3个月到期, billType=银行承兑, billTypeSort=1"));
    }

    @Test
    public void balancesByAcceptor_NOTE4() {
        String plugins = "DraftBillAccepterBankDataListPlugin DraftBillAccepterBankListPlugin";
        // The acceptor-bank form also switches side by custom.rptype.
        Map<String, String> total = row(report("tda_draftbill_accprpt", plugins, "custom.rptype=receivebill"), "mixorgname", "Grp-合计");
        // HSBC 720,000 and ICBC 500,000 fall within the bank total of 1,870,000; with 200,000
        // finance company and 150,000 commercial the total is 2,220,000.
        assertEquals(Arrays.asList("720000", "500000", "1870000", "200000", "150000", "2220000"),
            values(total, "bankcate_2004amount", "bankcate_2001amount", "bankcate_allamount", "bankcate_20amount", "bankcate_5amount", "stat"));
        // ICBC Shanghai and ICBC (Asia) fall under one bank category
        assertEquals("1700000", values(row(report("tda_draftbill_accprpt", plugins, "custom.rptype=paybill"), "mixorgname", "Grp-合计"),
            "bankcate_2001amount").get(0));
        // Categories come in falling amount: HSBC 720,000, ICBC 500,000, CMB 350,000, CCB 300,000,
        // finance company 200,000, commercial 150,000.
        assertEquals(Arrays.asList("HSBC", "Industrial and Commercial Bank of China", "China Merchants Bank", "China Construction Bank", "财务公司", "商业票据"),
            column(qing("ReceiveBillAccepterBankPlugin"), "accepterbankcatename"));
        // Only East Trading's payable bill has a finance company as acceptor.
        assertEquals("350000.00", row(qing("PayBillAccepterBankPlugin"), "accepterbankcatename", "财务公司").get("amount"));
    }

    @Test
    public void accruedByAcceptorAndPeriod_NOTE5() {
        // The click value names the term and the side, here payable bills of 2024Q2.
        List<String> lines = report("tda_draftbillamtbankrpt", "DraftBillAmtAccepterBankDataListPlugin DraftBillAmtBankFormListPlugin",
            "custom.click=season_2024Q2_paybill");
        // In 2024Q2 East issued ICBC 800,000 and East Trading's 350,000 finance company bill,
        // 1,150,000 in all.
        assertEquals(Arrays.asList("800000", "800000", "350000", "1150000"), values(row(lines, "mixorgname", "East"),
            "accepterbank_2001amount", "bankstat", "accepterbank_20amount", "total_amount"));
        // Adding West Co's commercial 220,000 of 04-25 gives 1,370,000; HK's bill of 03-18 falls
        // in Q1.
        assertEquals(Arrays.asList("220000", "1370000"), values(row(lines, "mixorgname", "Grp-合计"), "accepterbank_5amount", "total_amount"));
        // show detail: the payable accrued detail of the clicked quarter
        assertTrue(starting(report("tda_draftbillamtbankrpt", "DraftBillAmtAccepterBankDataListPlugin DraftBillAmtBankFormListPlugin",
            "custom.click=season_2024Q2_paybill", "--item", "btn_showdetail"), "opened").get(0).startsWith("opened tda_treedetailcommonrpt \"应付票据发生额明细\""));
        // The detail reached for this entity and quarter lists East's ICBC bill at 800,000.
        assertEquals("800000.00", row(report(DETAIL, "PayBillAccruedDetailDataListPlugin" + DETAIL_FORM, "custom.entity=tda_draftbillamtbankrpt_paybill",
            "custom.customtype=season", "custom.datetype=2024Q2"), "draftbillno", "600000010101").get("amount"));
        // The card's term type and term select June 2024, and each row carries a click value built
        // from term and side.
        List<String> card = qing("ReceiveBillAmtAccepterBankPlugin", "custom.termtype=month", "custom.term=202406");
        assertEquals(Arrays.asList("HSBC", "720000.00", "month_202406_receivebill"), Arrays.asList(rows(card).get(0).get("accepterbankcatename"),
            rows(card).get(0).get("amount"), rows(card).get(0).get("click")));
        assertEquals("3", row(qing("PayBillAmtAccepterBankPlugin", "custom.termtype=year", "custom.term=2024"), "sort", "0").get("count"));
    }

    @Test
    public void customerAndSupplierRankingByAccrued_NOTE6() {
        String plugins = "BillAmountCustRankDataListPlugin BillAmountCustRankFormListPlugin";
        List<String> customers = report("tda_recbillamtcustrankrpt", plugins, "custom.rptype=receivebill", "custom.termtype=year", "custom.term=2024",
            "custom.displayType=all");
        // West Co's 2024 receipts grouped by deliverer: 200,000 in one group and 250,000 + 180,000
        // = 430,000 in another, 630,000 in all.
        assertEquals(Arrays.asList("200000", "430000", "630000"), values(row(customers, "mixorgname", "West Co"), "deliver_9501amount", "deliver_9503amount", "bankcate_stat"));
        // The same form ranks suppliers when custom.rptype is paybill, here for the first half of
        // 2024.
        List<String> suppliers = report("tda_recbillamtcustrankrpt", plugins, "custom.rptype=paybill", "custom.termtype=half", "custom.term=2024H1",
            "custom.displayType=6");
        // The bank acceptances issued in H1, 900,000 + 800,000 + 500,000, make 2,200,000.
        assertEquals(Arrays.asList("900000", "800000", "500000", "2200000"), values(row(suppliers, "mixorgname", "Grp-合计"),
            "deliver_9604amount", "deliver_9601amount", "deliver_9603amount", "bankcate_stat"));
        assertEquals("580000.00", row(qing("ReceiveBillAmountCustRankQingAnlsPlugin", "custom.termtype=year", "custom.term=2024"), "custorsupname", "Gamma Inc").get("amount"));
        assertEquals(2, rows(qing("PayBillAmountCustRankQingAnlsPlugin", "custom.termtype=month", "custom.term=202406")).size());
    }

    @Test
    public void customerAndSupplierRankingByBalance_NOTE7() {
        String plugins = "BillBalanceCustRankDataListPlugin BillBalanceCustRankFormListPlugin";
        // The balance total matches the receivable balance of 2,220,000 worked above.
        assertEquals(Arrays.asList("1050000", "2220000"), values(row(report("tda_recbillbalcustrpt", plugins, "custom.rptype=receivebill"), "mixorgname", "Grp-合计"),
            "deliver_9501amount", "bankcate_stat"));
        // East's payable balance is the 800,000 and 350,000 bills still outstanding.
        assertEquals("1150000", values(row(report("tda_recbillbalcustrpt", plugins, "custom.rptype=paybill"), "mixorgname", "East"), "deliver_9601amount").get(0));
        assertEquals("850000.00", row(qing("ReceiveBillBalanceCustRankQingAnlsPlugin"), "billtype", "6").get("amount"));
        assertEquals("Delta Steel", rows(qing("PayBillBalanceCustRankQingAnlsPlugin")).get(0).get("custorsupname"));
    }

    @Test
    public void discountingByBank_NOTE8() {
        // Discounts of 2024 grouped by discounting bank category.
        Map<String, String> total = row(report("tda_recdiscountorgrpt", "ReceiveDiscountDataListPlugin", "custom.dateRange=year_2024"), "mixorgname", "Grp-合计");
        // the average rate weighs each bill by amount and days to maturity: 400,000 x 92 days at 2.4 %, 180,000 x 124 days at 2.0 %
        assertEquals(Arrays.asList("400000", "180000", "580000", "3642.74", "2.25"), values(total, "bankcate_2003_amount", "bankcate_20_amount",
            "bankcate_stat", "bankcate_stat_int", "bankcate_stat_avg"));
        // June holds only the finance company discount of 06-18; the subtraction leaves out the
        // total row.
        assertEquals(1, rows(report("tda_recdiscountorgrpt", "ReceiveDiscountDataListPlugin", "custom.dateRange=month_202406")).size() - 1);
        // CMB's interest is the 2,419.73 of the 400,000 bill, discounted on 05-10 inside 2024H1.
        assertEquals("2419.73", row(qing("ReceiveBillDiscountBankQingAnlsPlugin", "custom.termtype=half", "custom.term=2024H1"), "recbodybankcatename",
            "China Merchants Bank").get("discountinterest"));
        Map<String, String> detail = row(report(DETAIL, "RecDiscountBankDetailPlugin" + DETAIL_FORM, "custom.entity=tda_recdiscountorgrpt", "custom.customtype=season", "custom.datetype=2024Q2"),
            "draftbillno", "500000010011");
        assertEquals(Arrays.asList("2", "Group Finance Co"), Arrays.asList(values(detail, "discountrate").get(0), detail.get("recbodyname")));
    }

    @Test
    public void lettersOfCreditIssued_NOTE9() {
        // Six months back from 06-30 take in the letters of 2024; HK's letter of 2023-11 falls
        // outside.
        List<String> lines = report("tda_lettercredit_amtnum", "LetterCreditDataListPlugin LetterCreditFormListPlugin", "custom.dateRange=six_month");
        // East's row includes East Trading: sight 1,000,000 plus usance 500,000.
        assertEquals(Arrays.asList("1000000", "500000", "1500000"), values(row(lines, "mixorgname", "East"), "spotamount", "faramount", "totalamount"));
        // Total 1,000,000 + 500,000 + 1,440,000 = 2,940,000 over three letters; usance 1,940,000 /
        // 2,940,000 = 65.99%.
        assertEquals(Arrays.asList("2940000", "3", "65.99%"), Arrays.asList(values(row(lines, "mixorgname", "Grp-合计"), "totalamount").get(0),
            row(lines, "mixorgname", "Grp-合计").get("totalcount"), row(lines, "mixorgname", "Grp-合计").get("farratio")));
        assertEquals(Arrays.asList("LC-10202", "LC-10201"), column(report(DETAIL, "LetterCreditAccruedDetailDataListPlugin" + DETAIL_FORM, "custom.entity=tda_lettercredit_amtnum", "custom.dateRange=three_month"),
            "billno").subList(4, 6));
        assertEquals("1", row(qing("LetterCreditOrgDataPlugin"), "param", "three_month").get("spotcount"));
        assertEquals("2", row(qing("LetterCreditOrgDiagramDataPlugin"), "param", "year").get("totalcount"));
        // The seventh summary row is the usance total for the year.
        Map<String, String> usanceThisYear = rows(qing("LetterCreditSumaryDataPlugin")).get(6);
        assertEquals(Arrays.asList("fartype", "year", "1940000.00"), Arrays.asList(usanceThisYear.get("credittype"), usanceThisYear.get("param"),
            usanceThisYear.get("amount")));
        assertEquals("1440000.00", rows(qing("LetterCreditSumaryDiagramDataPlugin")).get(2).get("amount"));
    }

    @Test
    public void lettersOfCreditBalance_NOTE10() {
        // Balances are opened amounts less payments made by the query date.
        List<String> lines = report("tda_lettercreditbalrpt", "LetterCreditBalanceDataListPlugin LetterCreditFormListPlugin");
        // East Trading's letter is fully paid; West Co's July arrival is after the query date
        assertEquals(Arrays.asList("600000", "1440000", "540000"), Arrays.asList(values(row(lines, "mixorgname", "East"), "totalamount").get(0),
            values(row(lines, "mixorgname", "West Co"), "faramount").get(0), values(row(lines, "mixorgname", "HK"), "spotamount").get(0)));
        // Sight balances 600,000 + 540,000 = 1,140,000 against a total of 1,140,000 + 1,440,000 =
        // 2,580,000 give 44.19%.
        assertEquals("44.19%", row(lines, "mixorgname", "Grp-合计").get("spotratio"));
        assertEquals(Arrays.asList("LC-10202", "LC-10204", "LC-10201"), column(report(DETAIL, "LetterCreditDetailDataListPlugin" + DETAIL_FORM, "custom.entity=tda_lettercreditbalrpt"), "billno").subList(5, 8));
        // Two sight letters still carry a balance, East Co's and HK Co's.
        assertEquals("2", row(qing("LetterCreditSumaryBalanceDataPlugin"), "credittype", "spottype").get("spotcount"));
        assertEquals("1140000.00", row(qing("LetterCreditSumaryBalanceDiagramDataPlugin"), "credittype", "spottype").get("amount"));
        assertEquals(3, rows(qing("LetterCreditOrgBalanceDataPlugin")).size());
        assertEquals("1", row(qing("LetterCreditOrgBalanceDiagramDataPlugin"), "orgname", "West Co").get("totalcount"));
    }
}
