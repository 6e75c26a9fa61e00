/*
 * Reads audited letters of credit issued up to the query date for the given orgs. Each letter's
 * balance is its amount minus the summed audited arrival payments dated up to the same day. The
 * result also gets usance and sight count columns, and amount and balance are converted to the
 * report currency. getBillAccruedDataSet keeps letters issued since the earlier of year start and
 * six-month start, and getBillBalanceDataSet keeps letters with a positive balance.
 */
package kd.tmc.tda.common.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 信用证：开证（lc_lettercredit）及到单付款（lc_arrival，arrivalstatus = arrival_pay）
 * <p>余额 = 开证金额 - 查询日及以前到单付款金额；isforward 为远期（usance），否则为即期</p>
 */
public class DraftBillLetterCreditDataHelper {

    private static final String SELECT_FIELDS = "id, billno, creditno, org orgid, isforward, forwarddays, bizdate, applydate,"
            + " credittype.name credittype, credittype.name credittypename, currency currencyid, currency.name currency, amount originalamount,"
            + " amount, issuebank.name bankname, noticebank, benefiterother, amountscalelow, amountscaleupper, creditstatus";

    private DraftBillLetterCreditDataHelper() {
    }

    /**
     * @return 本年初或 6 个月前（较早者）至查询日开出的信用证，含 balance、farcount、spotcount
     */
    public static DataSet getBillAccruedDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId) {
        Date yearStart = DateUtils.getFirstYearDate(queryDate);
        Date halfYearStart = DateUtils.getFirstDateOfAnyMonth(queryDate, -5);
        // The earlier start wins. A query in month 3 goes back to month 10 of the previous year,
        // while a query in month 9 goes back to January, because month 4 is later.
        Date start = yearStart.before(halfYearStart) ? yearStart : halfYearStart;
        return query(algoKey, orgIds, queryDate, baseCurrency, orgViewId).filter("bizdate >= start", Collections.singletonMap("start", start));
    }

    /**
     * @return 查询日尚有余额的信用证
     */
    public static DataSet getBillBalanceDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId) {
        // Fully or over-paid letters (balance ≤ 0) are excluded, and originalamount is dropped.
        return query(algoKey, orgIds, queryDate, baseCurrency, orgViewId).filter("balance > 0").removeFields(new String[]{"originalamount"});
    }

    private static DataSet query(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId) {
        Date nextDay = DateUtils.getNextDay(queryDate, 1);
        QFilter filter = new QFilter("org", "in", orgIds).and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("bizdate", "<", nextDay);
        DataSet letters = QueryServiceHelper.queryDataSet(algoKey, "lc_lettercredit", SELECT_FIELDS, filter.toArray(), null);
        // Arrivals are not filtered by org. Only sums whose lettercredit matches a selected letter
        // survive the join below.
        QFilter arrivalFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("arrivaldate", "<", nextDay)
                .and("arrivalstatus", "=", "arrival_pay");
        // All paid arrivals of one letter collapse into a single summed row, so the join adds at
        // most one row per letter.
        DataSet arrivals = QueryServiceHelper.queryDataSet(algoKey, "lc_arrival", "lettercredit, arrivalamount", arrivalFilter.toArray(), null)
                .groupBy(new String[]{"lettercredit"}).sum("arrivalamount").finish();
        // The left join keeps letters with no payments, whose balance is then the full amount.
        // Example: amount 100 with arrivals 30 and 20 gives balance 50. farcount is 1 only when
        // isforward is true, so a null isforward counts as sight.
        letters = letters.leftJoin(arrivals).on("id", "lettercredit").select(letters.getRowMeta().getFieldNames(), new String[]{"arrivalamount"}).finish()
                .addFields(new String[]{"case when arrivalamount is null then amount else amount - arrivalamount end",
                    "case when isforward = true then 1 else 0 end", "case when isforward = true then 0 else 1 end"},
                    new String[]{"balance", "farcount", "spotcount"}).removeFields(new String[]{"arrivalamount"});
        // The rate column added by the conversion is removed.
        return AmountTransHelper.tranDataSetRate(letters, orgViewId, baseCurrency, "currencyid", new HashSet<>(Arrays.asList("amount", "balance")),
                queryDate).removeFields(new String[]{"rate"});
    }
}
