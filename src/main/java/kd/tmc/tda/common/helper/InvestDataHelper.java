/*
 * Loads audited deposits and subscriptions whose start date is not after the query date into
 * Holding objects. Each Holding gets its audited withdrawals or redemptions and its
 * financial-institution details. getInvestBalanceDataSet emits one row per holding still held with
 * positive remaining principal. getInvestDetailDataSet crosses every holding with every period
 * from FinanceCostDateHelper and emits one row per stretch of constant principal, plus
 * redemption-revenue rows. Both append hand-built arrays to a DataSetBuilder whose layout is
 * BALANCE_FIELDS (and PERIOD_FIELDS) with types from balanceTypes(). Both then convert amounts to
 * the reporting currency.
 */
package kd.tmc.tda.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CashTypeEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.enums.InvestRevenueSortEnum;

/**
 * 投资理财：定期、通知、结构性存款及大额存单（cim_deposit，支取 cim_release）和理财、基金、债券、信托等申购（cim_finsubscribe，
 * 赎回 cim_redeem）
 * <p>持有：起息（申购起息）日不晚于查询日、未结清或结清日晚于查询日；余额 = 金额 - 当日及以前支取/赎回金额。
 * 期间收益：持有期间本金不变的每一段一行，avgprinciple = 本金 × 天数 / 期间天数，expectprofit = 本金 × 收益率 / 100 × 天数 / 365；
 * 赎回收益（realrevenue）在赎回日另列一行。存放在查询组织范围内财务公司的为抵消（isoffset = '1'）。</p>
 */
public class InvestDataHelper {

    /**
     * billtype written into rows built from cim_deposit.
     */
    private static final String DEPOSIT_BILL_TYPE = "10";

    /**
     * billtype written into rows built from cim_finsubscribe.
     */
    private static final String FINANCE_BILL_TYPE = "20";

    /**
     * Position order must match both balanceTypes() and the array returned by Holding.balanceRow.
     */
    private static final String[] BALANCE_FIELDS = {"id", "company", "investtype", "billno", "bankcatename", "bankcateid", "bankname",
        "bankaccountnumber", "finorgtype", "currency", "currencynumber", "currencyname", "originalamount", "amount", "initialamount",
        "initialamountrpt", "bizdate", "intdate", "expiredate", "term", "residueterm", "initialrate", "frate", "isoffset", "billtype"};

    /**
     * Position order must match the type array appended in getInvestDetailDataSet and the arrays
     * built by Holding.periodRows.
     */
    private static final String[] PERIOD_FIELDS = {"customtype", "datetype", "startdate", "enddate", "days", "dayweight", "principle",
        "avgprinciple", "expectprofit", "expectrate", "revenuesort"};

    /**
     * Decimal places kept when dividing for dayweight and expectprofit, rounded HALF_UP.
     */
    private static final int SCALE = 10;

    /**
     * Profit uses a fixed 365-day year, leap years included.
     */
    private static final BigDecimal DAYS_OF_YEAR = BigDecimal.valueOf(365);

    private InvestDataHelper() {
    }

    /**
     * @return 查询日持有的每笔投资一行，金额折报告币（amount、initialamountrpt），rate 为汇率，term / residueterm 为原始 / 剩余期限，
     * 已到期未结清的 residueterm 为 -1d
     */
    public static DataSet getInvestBalanceDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId) {
        DataSetBuilder builder = Algo.create(algoKey + ".InvestDataHelper").createDataSetBuilder(new RowMeta(BALANCE_FIELDS, balanceTypes()));
        for (Holding holding : holdings(algoKey, orgIds, queryDate)) {
            // A holding is emitted only if it is held on the query date and its principal after
            // reductions is positive; a fully withdrawn bill without a clear date is therefore
            // dropped.
            BigDecimal balance = holding.principalOn(queryDate);
            if (holding.heldOn(queryDate) && balance.signum() > 0) {
                builder.append(holding.balanceRow(balance, queryDate));
            }
        }
        // Only amount and initialamountrpt are converted; originalamount and initialamount keep
        // the bill currency.
        return convert(builder.build(), orgViewId, baseCurrency, queryDate, "amount", "initialamountrpt");
    }

    /**
     * @param range ALL：每笔投资每个期间（FinanceCostDateHelper.getAllQueryDateList）的平均持有与收益；null：查询日余额（amount、frate、
     *              investtype、isoffset）；其他期间类型只取该类型的期间
     */
    public static DataSet getInvestDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId, DateRangeEnum range) {
        if (range == null) {
            return getInvestBalanceDataSet(algoKey, orgIds, queryDate, baseCurrency, orgViewId).select("company, amount, frate, investtype, isoffset");
        }
        // The detail set is always built for all periods; a specific range only filters it
        // afterwards by customtype.
        DataSet ds = getInvestDetailDataSet(algoKey, orgIds, queryDate, baseCurrency, orgViewId, range);
        return range == DateRangeEnum.ALL ? ds : ds.filter("customtype = '" + range.getValue() + "'");
    }

    /**
     * @return 期间收益明细：余额字段（不含 residueterm）及 customtype、datetype、startdate、enddate、days、dayweight、principle、
     * avgprinciple、expectprofit、expectrate、revenuesort、billtype（10 为存款）
     */
    public static DataSet getInvestDetailDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId,
            DateRangeEnum range) {
        // Each period entry is read by periodRows as {begin, end, customtype}; its index in this
        // list becomes datetype.
        List<Object[]> periods = FinanceCostDateHelper.getAllQueryDateList(FinanceCostDateHelper.getNewDate(queryDate));
        // Result columns are the balance columns followed by the period columns, with types laid
        // out the same way.
        String[] fields = Arrays.copyOf(BALANCE_FIELDS, BALANCE_FIELDS.length + PERIOD_FIELDS.length);
        System.arraycopy(PERIOD_FIELDS, 0, fields, BALANCE_FIELDS.length, PERIOD_FIELDS.length);
        DataType[] types = Arrays.copyOf(balanceTypes(), fields.length);
        System.arraycopy(new DataType[]{DataType.StringType, DataType.IntegerType, DataType.DateType, DataType.DateType, DataType.IntegerType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.StringType}, 0, types, BALANCE_FIELDS.length, PERIOD_FIELDS.length);
        DataSetBuilder builder = Algo.create(algoKey + ".InvestDataHelper.period").createDataSetBuilder(new RowMeta(fields, types));
        // Unlike the balance set, holdings are not checked with heldOn here; periodRows itself
        // limits segments to the days between the start date and the clear date.
        for (Holding holding : holdings(algoKey, orgIds, queryDate)) {
            Object[] balanceRow = holding.balanceRow(holding.principalOn(queryDate), queryDate);
            for (int datetype = 0; datetype < periods.size(); datetype++) {
                for (Object[] periodRow : holding.periodRows(periods.get(datetype), datetype)) {
                    // Copying to the wider length pads the period slots with nulls, which the
                    // period row then overwrites.
                    Object[] values = Arrays.copyOf(balanceRow, fields.length);
                    System.arraycopy(periodRow, 0, values, BALANCE_FIELDS.length, periodRow.length);
                    builder.append(values);
                }
            }
        }
        // residueterm is removed only after conversion, so the balance layout used by the builder
        // stays intact.
        return convert(builder.build(), orgViewId, baseCurrency, queryDate, "amount", "initialamountrpt", "principle", "avgprinciple",
            "expectprofit").removeFields(new String[]{"residueterm"});
    }

    private static DataSet convert(DataSet ds, Long orgViewId, Long baseCurrency, Date queryDate, String... fields) {
        return AmountTransHelper.tranDataSetRate(ds, orgViewId, baseCurrency, "currency", new HashSet<>(Arrays.asList(fields)), queryDate);
    }

    private static DataType[] balanceTypes() {
        return new DataType[]{DataType.LongType, DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.LongType, DataType.StringType,
            DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.DateType, DataType.DateType, DataType.DateType, DataType.StringType, DataType.StringType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.StringType, DataType.StringType};
    }

    /**
     * 查询日前起息的存款和理财，带支取 / 赎回及金融机构信息
     */
    private static List<Holding> holdings(String algoKey, List<Long> orgIds, Date queryDate) {
        // Filters below use "< nextDay", so bills, withdrawals and redemptions dated on the query
        // date are included.
        Date nextDay = DateUtils.getNextDay(queryDate, 1);
        QFilter deposit = new QFilter("org", "in", orgIds).and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("intdate", "<", nextDay);
        // Subscriptions still in the subscribe_ing service state are excluded.
        QFilter finance = new QFilter("org", "in", orgIds).and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("valuedate", "<", nextDay)
            .and("finservicestatus", "!=", "subscribe_ing");
        // Shared column list; the trailing ", " lets each entity append its own columns. valuedate
        // and expectrate are aliased to intdate and rate, so Holding reads both entities alike.
        String common = "id, billno, org company, currency, currency.number currencynumber, currency.name currencyname, amount, expiredate,"
            + " cleardate, finorginfo.id finorg, finaccount bankaccountnumber, ";
        List<Holding> holdings = new ArrayList<>(16);
        for (Row row : QueryServiceHelper.queryDataSet(algoKey, "cim_deposit", common + "intdate, interestrate rate, investvarieties.investtype investtype",
                deposit.toArray(), "id")) {
            holdings.add(new Holding(row, row.getString("investtype"), DEPOSIT_BILL_TYPE));
        }
        for (Row row : QueryServiceHelper.queryDataSet(algoKey, "cim_finsubscribe", common + "valuedate intdate, expectrate rate, investvarieties.investtype investtype",
                finance.toArray(), "id")) {
            // A subscription with no investment type falls back to the CashTypeEnum.FINANCE value.
            holdings.add(new Holding(row, row.getString("investtype") == null ? CashTypeEnum.FINANCE.getValue() : row.getString("investtype"),
                FINANCE_BILL_TYPE));
        }
        // Reductions are keyed by finbillno and matched to each holding's id. Releases carry a
        // revenue of 0.0, so only redemptions can produce revenue rows.
        Map<Long, List<Object[]>> reductions = new HashMap<>(16);
        addReductions(algoKey, "cim_release", "finbillno, amount, redeemdate, 0.0 realrevenue", nextDay, reductions);
        addReductions(algoKey, "cim_redeem", "finbillno, amount, redeemdate, realrevenue", nextDay, reductions);
        Set<Long> finOrgIds = new HashSet<>(16);
        holdings.forEach(holding -> finOrgIds.add(holding.finOrg));
        Map<Long, Object[]> finOrgs = new HashMap<>(16);
        for (Row row : QueryServiceHelper.queryDataSet(algoKey, "bd_finorginfo", "id, name, finorgtype.type finorgtype, bank_cate.id bankcateid,"
                + " bank_cate.name bankcatename, org.id businessunit", new QFilter("id", "in", finOrgIds).toArray(), null)) {
            Long businessUnit = row.getLong("businessunit");
            // Marks the offset flag "1" only when finorgtype is "3" and the institution's business
            // unit is one of orgIds.
            boolean offset = "3".equals(row.getString("finorgtype")) && businessUnit != null && orgIds.contains(businessUnit);
            // Stored as {bankcatename, bankcateid (0 when null), name, finorgtype, offset flag},
            // the layout balanceRow reads by index.
            finOrgs.put(row.getLong("id"), new Object[]{row.getString("bankcatename"), row.getLong("bankcateid") == null ? 0L : row.getLong("bankcateid"),
                row.getString("name"), row.getString("finorgtype"), offset ? "1" : "0"});
        }
        for (Holding holding : holdings) {
            // Reductions and institution data are set here; every Holding method used later reads
            // them, so holdings must pass through this loop first.
            holding.reductions = reductions.getOrDefault(holding.id, new ArrayList<>());
            // The fallback array keeps the same layout, with bank category 0 and offset flag "0".
            holding.finOrgInfo = finOrgs.getOrDefault(holding.finOrg, new Object[]{null, 0L, null, null, "0"});
        }
        return holdings;
    }

    private static void addReductions(String algoKey, String entity, String fields, Date nextDay, Map<Long, List<Object[]>> reductions) {
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("redeemdate", "<", nextDay);
        // Ordered by redeemdate, so each holding's list is in date order, which periodRows relies
        // on when splitting segments. Dates are truncated to the day.
        for (Row row : QueryServiceHelper.queryDataSet(algoKey, entity, fields, filter.toArray(), "redeemdate")) {
            reductions.computeIfAbsent(row.getLong("finbillno"), id -> new ArrayList<>())
                .add(new Object[]{DateUtils.truncateDate(row.getDate("redeemdate")), row.getBigDecimal("amount"), row.getBigDecimal("realrevenue")});
        }
    }

    /**
     * 一笔存款或理财
     */
    private static final class Holding {

        private final Long id;
        private final Long company;
        private final String investType;
        private final String billType;
        private final String billNo;
        private final Long currency;
        private final String currencyNumber;
        private final String currencyName;
        private final BigDecimal amount;
        private final Date intDate;
        private final Date expireDate;
        private final Date clearDate;
        private final BigDecimal rate;
        private final Long finOrg;
        private final String bankAccountNumber;
        /**
         * Entries are {day, amount, realrevenue} in date order; assigned by holdings() after
         * construction.
         */
        private List<Object[]> reductions;
        /**
         * {bankcatename, bankcateid, institution name, finorgtype, offset flag}; assigned by
         * holdings() after construction.
         */
        private Object[] finOrgInfo;

        Holding(Row row, String investType, String billType) {
            this.id = row.getLong("id");
            this.company = row.getLong("company");
            this.investType = investType;
            this.billType = billType;
            this.billNo = row.getString("billno");
            this.currency = row.getLong("currency");
            this.currencyNumber = row.getString("currencynumber");
            this.currencyName = row.getString("currencyname");
            // A null amount or rate is treated as zero, so the arithmetic below never meets null.
            this.amount = row.getBigDecimal("amount") == null ? BigDecimal.ZERO : row.getBigDecimal("amount");
            // Only the start date is truncated to the day; expiry and clear dates are used as
            // read.
            this.intDate = DateUtils.truncateDate(row.getDate("intdate"));
            this.expireDate = row.getDate("expiredate");
            this.clearDate = row.getDate("cleardate");
            this.rate = row.getBigDecimal("rate") == null ? BigDecimal.ZERO : row.getBigDecimal("rate");
            this.finOrg = row.getLong("finorg");
            this.bankAccountNumber = row.getString("bankaccountnumber");
        }

        boolean heldOn(Date day) {
            // Held from the start date up to the day before clearing. For example, with a clear
            // date on the 1st of a month, the holding counts on the day before but not on the 1st.
            return !intDate.after(day) && (clearDate == null || clearDate.after(day));
        }

        /**
         * Subtracts every reduction dated on or before the day. For example, amount 1000 with 300
         * withdrawn on the 5th and 200 on the 20th gives 700 on the 10th.
         */
        BigDecimal principalOn(Date day) {
            BigDecimal principal = amount;
            for (Object[] reduction : reductions) {
                if (!((Date) reduction[0]).after(day)) {
                    principal = principal.subtract((BigDecimal) reduction[1]);
                }
            }
            return principal;
        }

        Object[] balanceRow(BigDecimal balance, Date queryDate) {
            // residueterm is empty without an expiry date and "-1d" once expiry is before the
            // query date; otherwise it is the span from the query date to expiry.
            String residueTerm = expireDate == null ? "" : expireDate.before(queryDate) ? "-1d" : DateUtils.getDiff_ymd(queryDate, expireDate);
            // balance fills both originalamount and amount, and the bill amount fills both
            // initialamount and initialamountrpt. The query date goes into bizdate, and rate fills
            // both initialrate and frate.
            return new Object[]{id, company, investType, billNo, finOrgInfo[0], finOrgInfo[1], finOrgInfo[2], bankAccountNumber, finOrgInfo[3],
                currency, currencyNumber, currencyName, balance, balance, amount, amount, queryDate, intDate, expireDate,
                expireDate == null ? "" : DateUtils.getDiff_ymd(intDate, expireDate), residueTerm, rate, rate, finOrgInfo[4], billType};
        }

        /**
         * 期间内本金不变的各段及期间内的赎回收益：{customtype, datetype, startdate, enddate, days, dayweight, principle, avgprinciple,
         * expectprofit, expectrate, revenuesort}
         */
        List<Object[]> periodRows(Object[] period, int datetype) {
            List<Object[]> rows = new ArrayList<>(4);
            Date begin = (Date) period[0];
            Date end = (Date) period[1];
            // Period length counts both ends, so a month of 31 days gives 31.
            int periodDays = DateUtils.getDiffDays(begin, end) + 1;
            // Segments start at the later of the period start and the holding's start date.
            Date from = intDate.after(begin) ? intDate : begin;
            // Segments end at the period end, or on the day before clearing when the clear date
            // falls within the period.
            Date last = clearDate == null || clearDate.after(end) ? end : DateUtils.getNextDay(clearDate, -1);
            // Each pass ends the segment on the day before the next reduction that falls after
            // from, so principal is constant within it. For example, with 1000 and 300 withdrawn
            // on the 11th of a 31-day month, segments are days 1-10 at 1000 and 11-31 at 700. The
            // first has weight 10/31 = 0.3225806452, average 322.5806452, and at rate 3 a profit
            // of 1000 × 3 × 10 / 36500 = 0.8219178082.
            while (!from.after(last)) {
                Date to = last;
                for (Object[] reduction : reductions) {
                    Date day = (Date) reduction[0];
                    if (day.after(from) && !day.after(to)) {
                        to = DateUtils.getNextDay(day, -1);
                    }
                }
                BigDecimal principal = principalOn(from);
                // Segments with no positive principal emit nothing, but from still advances past
                // them.
                if (principal.signum() > 0) {
                    int days = DateUtils.getDiffDays(from, to) + 1;
                    BigDecimal weight = BigDecimal.valueOf(days).divide(BigDecimal.valueOf(periodDays), SCALE, RoundingMode.HALF_UP);
                    BigDecimal profit = principal.multiply(rate).multiply(BigDecimal.valueOf(days))
                        .divide(DAYS_OF_YEAR.multiply(BigDecimal.valueOf(100)), SCALE, RoundingMode.HALF_UP);
                    rows.add(new Object[]{period[2], datetype, from, to, days, weight, principal, principal.multiply(weight), profit, rate,
                        InvestRevenueSortEnum.EXPECT_REVENUE.getValue()});
                }
                from = DateUtils.getNextDay(to, 1);
            }
            // Each reduction with non-zero revenue dated within the period adds a one-day row.
            // That row has 0 days and weight 0, the reduction amount as principle, and the revenue
            // as expectprofit.
            for (Object[] reduction : reductions) {
                Date day = (Date) reduction[0];
                BigDecimal revenue = (BigDecimal) reduction[2];
                if (!day.before(begin) && !day.after(end) && revenue != null && revenue.signum() != 0) {
                    rows.add(new Object[]{period[2], datetype, day, day, 0, BigDecimal.ZERO, reduction[1], BigDecimal.ZERO, revenue, rate,
                        InvestRevenueSortEnum.REDEEM_REVENUE.getValue()});
                }
            }
            return rows;
        }
    }
}
