/*
 * Queries bank transaction details for a set of companies from a start date through the query day.
 * Results are shaped for three uses: single-day detail, a monthly summary converted to the
 * reporting currency, and a list of large receipts and payments. getFilterDateStr stands apart: it
 * fills a caller's parameter map with date bounds and returns one of FILTER_EXPRS for the caller
 * to apply.
 */
package kd.tmc.tda.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 结算收支：银行交易明细 bei_transdetail（company, bizdate, accountbank 账户（bank.country 开户行国家）, currency,
 * creditamount 收入, debitamount 支出, oppunit 对方户名, use 用途）
 * <p>境内外按开户行国家（空或 CN 为境内）；大额收付为金额折成大额设置 tda_bigamountset（currency, bigamount）币种后不小于 bigamount 的交易</p>
 */
public class SettleDataHelper {

    /** 近 7 天、本月、近 2 个月、近 6 个月（含本月）的交易 */
    public static final String[] FILTER_EXPRS = {"bizdate >= last7Day and bizdate <= queryDate", "bizdate >= lastMonth and bizdate <= queryDate",
        "bizdate >= last2Month and bizdate <= queryDate", "bizdate >= last6Month and bizdate <= queryDate"};

    /**
     * Index-aligned with FILTER_EXPRS; an unknown range falls back to the last entry, six_month.
     */
    private static final List<String> DATE_RANGES = Arrays.asList("seven_day", "one_month", "two_month", "six_month");

    private static final String TRANS_DETAIL = "bei_transdetail";

    /**
     * Null credit or debit amounts become 0.0 so the comparisons, conversions and sums below never
     * see null.
     */
    private static final String FIELDS = "company.id org, company.name org_name, billno, accountbank.bankaccountnumber accountbank,"
            + " accountbank.bank.name bankname, oppunit oppname, use usage, accountbank.bank.country.twocountrycode countrycode, currency.id currency,"
            + " currency.name currencyname, case when creditamount is null then 0.0 else creditamount end as creditamount,"
            + " case when debitamount is null then 0.0 else debitamount end as debitamount, bizdate";

    /**
     * An account bank country that is null or "CN" is domestic; every other code is overseas.
     */
    private static final String AREA = "case when countrycode is null or countrycode = 'CN' then 'domestic' else 'overseas' end";

    private SettleDataHelper() {
    }

    /**
     * @param dateRange seven_day、one_month、two_month、six_month，其他为 six_month
     * @param params    放入过滤参数
     * @return bizdate 的过滤条件
     */
    public static String getFilterDateStr(Date queryDate, String dateRange, Map<String, Object> params) {
        // All five bounds are put on every call, whichever expression is returned.
        params.put("queryDate", queryDate);
        params.put("last7Day", DateUtils.getLastDay(queryDate, 7));
        // Month bounds are month starts at midnight: the current month, the previous month, and
        // five months back. For a query in June, last6Month is January 1, covering six months
        // including June.
        params.put("lastMonth", getFirstDayTimeOfAnyMonth(queryDate, 0));
        params.put("last2Month", getFirstDayTimeOfAnyMonth(queryDate, -1));
        params.put("last6Month", getFirstDayTimeOfAnyMonth(queryDate, -5));
        int index = DATE_RANGES.indexOf(dateRange);
        // For example, "three_month" is not in the list, gives index -1, and selects the six-month
        // expression.
        return FILTER_EXPRS[index < 0 ? DATE_RANGES.size() - 1 : index];
    }

    /**
     * @return d 所在月加 monthOffset 月的第一天 0 点
     */
    public static Date getFirstDayTimeOfAnyMonth(Date d, int monthOffset) {
        return DateUtils.truncateDate(DateUtils.getFirstDateOfAnyMonth(d, monthOffset));
    }

    /**
     * @return 近 6 个月（含本月）至查询日的大额收付，原币金额：orgid, rowid, orgname, billno, accountbank, bankname, oppname, usage,
     * region, currency, currency.id, currencyname, creditamount, debitamount, moneyflow, bizdate, entityname
     */
    public static DataSet queryBigAmtSet(String algoKey, Long orgViewId, List<Long> orgIds, Date queryDate) {
        // compareamount is the credit amount when positive, otherwise the debit amount, still in
        // the transaction currency.
        DataSet ds = query(algoKey, orgIds, getFirstDayTimeOfAnyMonth(queryDate, -5), queryDate)
                .addField("case when creditamount > 0 then creditamount else debitamount end", "compareamount");
        // Loads the single large-amount setting with no filter; its currency and bigamount define
        // the threshold.
        DynamicObject bigAmountSet = BusinessDataServiceHelper.loadSingle("tda_bigamountset", "currency, bigamount", new QFilter[0]);
        BigDecimal threshold = bigAmountSet.getBigDecimal("bigamount");
        // Only compareamount is converted, into the setting's currency, and then compared with
        // bigamount. For example, with bigamount 1,000,000 a transaction converting to 1,200,000
        // is kept, while creditamount and debitamount keep the original currency.
        ds = AmountTransHelper.tranDataSetRate(ds, orgViewId, bigAmountSet.getDynamicObject("currency").getLong("id"), "currency",
            Collections.singleton("compareamount"), queryDate).filter("compareamount >= threshold", Collections.singletonMap("threshold", threshold));
        // orgid and rowid both carry the org, moneyflow is in_flow when credit is positive, and
        // "currency.id" is added as a copy of currency.
        return ds.select("org orgid, org rowid, org_name orgname, billno, accountbank, bankname, oppname, usage, " + AREA + " as region, currency,"
                + " currencyname, creditamount, debitamount, case when creditamount > 0 then 'in_flow' else 'out_flow' end as moneyflow, bizdate,"
                + " '" + TRANS_DETAIL + "' entityname").addField("currency", "currency.id");
    }

    /**
     * @param queryType 只有 queryCurrDayAmt：查询日当天
     * @return 查询日的每笔收支：company, currency, areaRange, creditamount, debitamount（折报告币）
     */
    public static DataSet queryTransDetail(String algoKey, Long orgViewId, Long baseCurrency, Date queryDate, List<?> orgIds, String queryType) {
        // Starting at midnight of the query day and ending before the next midnight limits the
        // result to that single day.
        DataSet ds = query(algoKey, orgIds, DateUtils.truncateDate(queryDate), queryDate);
        return toBase(ds, orgViewId, baseCurrency, queryDate).select("org company, currency, " + AREA + " as areaRange, creditamount, debitamount");
    }

    /**
     * @return 本年初和 12 个月前月初（较早者）至查询日按组织、币种、境内外、月份汇总的收支：org, org_name, currency, areaRange,
     * monthdate（月初）, creditamount, debitamount（折报告币）, creditcount, debitcount
     */
    public static DataSet queryTransDetailsSummary(String algoKey, Long orgViewId, Long baseCurrency, List<?> orgIds, Date queryDate) {
        Date yearStart = DateUtils.getFirstYearDate(queryDate);
        Date monthsBack = getFirstDayTimeOfAnyMonth(queryDate, -12);
        // Starts at the earlier of the year's first day and the first day of the month twelve
        // months back.
        DataSet ds = query(algoKey, orgIds, yearStart.before(monthsBack) ? yearStart : monthsBack, queryDate);
        return toBase(ds, orgViewId, baseCurrency, queryDate)
                .select("org, org_name, currency, " + AREA + " as areaRange, to_date(to_char(bizdate, 'yyyy-MM-01'), 'yyyy-MM-dd') as monthdate,"
                    + " creditamount, debitamount, case when creditamount <> 0 then 1 else 0 end as creditcount,"
                    + " case when debitamount <> 0 then 1 else 0 end as debitcount")
                .groupBy(new String[]{"org", "org_name", "currency", "areaRange", "monthdate"})
                .sum("creditamount").sum("debitamount").sum("creditcount").sum("debitcount").finish();
    }

    private static DataSet query(String algoKey, List<?> orgIds, Date start, Date queryDate) {
        // The end bound is midnight after the query day, so every transaction on the query day is
        // included whatever its time.
        QFilter filter = new QFilter("company", "in", orgIds).and("bizdate", ">=", start)
                .and("bizdate", "<", DateUtils.getNextDay(DateUtils.truncateDate(queryDate), 1));
        return QueryServiceHelper.queryDataSet(algoKey, TRANS_DETAIL, FIELDS, filter.toArray(), "bizdate");
    }

    private static DataSet toBase(DataSet ds, Long orgViewId, Long baseCurrency, Date queryDate) {
        // Both amounts are converted to baseCurrency at the query-date rate for the org view.
        return AmountTransHelper.tranDataSetRate(ds, orgViewId, baseCurrency, "currency",
            new HashSet<>(Arrays.asList("creditamount", "debitamount")), queryDate);
    }
}
