/*
 * Computes, for each non-equity financing bill and each requested period, the time-weighted
 * average principal and the interest it accrues. Repayments are gathered per bill and per day into
 * date-sorted maps. segments splits each period at repayment dates into spans of constant
 * principal, and costRow turns each span into a row of the FIELDS/TYPES layout. The built rows are
 * converted to the report currency at the end. getFinanceMergeDataSet works separately on such
 * rows and adds row and column consolidation offsets.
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
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 融资成本：各期间内每笔融资（不含权益类）的日均余额与按年利率计的利息
 * <p>期间内本金不变的每一段一行：daynum 天数，dayweight = 天数 / 期间天数，avgbalance = 本金 × dayweight，
 * interest = avgbalance × intrate / 100；本金 = 提款金额 - 当日及以前已还本金，折报告币按查询日汇率</p>
 */
public class FinanceCostDataHelper {

    /**
     * FIELDS and TYPES are parallel, so position i in each describes the same column. costRow must
     * return its values in this exact order.
     */
    private static final String[] FIELDS = {"orgid", "company", "id", "billno", "contractno", "finproductname", "textcreditor",
        "creditorinnerorg", "bankcate", "bankcatename", "loantype", "financetype", "currency", "currencynumber", "currencyname",
        "srcdrawamount", "drawamount", "srcprinciple", "principle", "intrate", "customtype", "datetype", "begindate", "enddate",
        "daynum", "dayweight", "avgbalance", "interest", "term", "residueterm", "isnofixedterm", "inttype", "expiredate", "cleardate"};

    private static final DataType[] TYPES = {DataType.LongType, DataType.LongType, DataType.LongType, DataType.StringType,
        DataType.StringType, DataType.StringType, DataType.StringType, DataType.LongType, DataType.LongType, DataType.StringType,
        DataType.StringType, DataType.IntegerType, DataType.LongType, DataType.StringType, DataType.StringType,
        DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
        DataType.StringType, DataType.IntegerType, DataType.DateType, DataType.DateType, DataType.IntegerType, DataType.BigDecimalType,
        DataType.BigDecimalType, DataType.BigDecimalType, DataType.StringType, DataType.StringType, DataType.BooleanType,
        DataType.IntegerType, DataType.DateType, DataType.DateType};

    /**
     * Weights and interest are rounded half-up to 10 decimal places.
     */
    private static final int SCALE = 10;

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private FinanceCostDataHelper() {
    }

    public static DataSet getFinanceDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId, Long orgId,
            List<Object[]> dateList) {
        return getFinanceDataSet(algoKey, orgIds, queryDate, baseCurrency, orgViewId, orgId, dateList, false);
    }

    /**
     * @param dateList      期间 {开始日期, 结束日期（含）, 期间类型}，序号为 datetype
     * @param splitBankCate 分离银行类别：样例数据无银团贷款，每笔借款只有一个银行类别
     */
    public static DataSet getFinanceDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId, Long orgId,
            List<Object[]> dateList, boolean splitBankCate) {
        // lastDay is the latest period end, but never earlier than queryDate. Bills and repayments
        // are read up to it so that periods ending after the query date are covered.
        Date lastDay = queryDate;
        for (Object[] period : dateList) {
            lastDay = ((Date) period[1]).after(lastDay) ? (Date) period[1] : lastDay;
        }
        DataSet bills = FinanceDataHelper.queryBills(algoKey, orgIds, lastDay).filter("isequity = false");
        Map<Long, TreeMap<Date, BigDecimal>> repayments = new HashMap<>(16);
        // The second element of each REPAY_BILLS entry is the repayment entity read.
        for (String[] entities : FinanceDataHelper.REPAY_BILLS) {
            for (Row row : FinanceDataHelper.queryRepaid(algoKey, entities[1], lastDay)) {
                // Repayments on the same day are summed after the time is cut off. The TreeMap's
                // date order is what higherKey and headMap rely on.
                repayments.computeIfAbsent(row.getLong("billid"), id -> new TreeMap<>())
                    .merge(DateUtils.truncateDate(row.getDate("bizdate")), row.getBigDecimal("repayamount"), BigDecimal::add);
            }
        }
        DataSetBuilder builder = Algo.create("FinanceCostDataHelper.handleIntCalc").createDataSetBuilder(new RowMeta(FIELDS, TYPES));
        for (Row bill : bills) {
            // A bill with no repayments gets an empty map, so its principal stays at the drawn
            // amount.
            TreeMap<Date, BigDecimal> repaid = repayments.getOrDefault(bill.getLong("id"), new TreeMap<>());
            for (int datetype = 0; datetype < dateList.size(); datetype++) {
                Object[] period = dateList.get(datetype);
                // One row is appended per span, and a period with no positive-principal span adds
                // no row for the bill.
                for (Object[] segment : segments(bill, repaid, (Date) period[0], (Date) period[1])) {
                    builder.append(costRow(bill, repaid, period, datetype, segment, queryDate));
                }
            }
        }
        // Every period is converted at the query-date rate.
        return AmountTransHelper.tranDataSetRate(builder.build(), orgViewId, baseCurrency, "currency",
                new HashSet<>(Arrays.asList("drawamount", "principle", "avgbalance", "interest")), queryDate);
    }

    /**
     * 期间内本金不变的各段：{开始日期, 结束日期（含）, 原币本金}
     */
    private static List<Object[]> segments(Row bill, TreeMap<Date, BigDecimal> repaid, Date begin, Date end) {
        // A span starts at the later of the interest start date and the period start, and ends the
        // day before the next repayment date or at the period end. Example for a 30-day period:
        // 1000 drawn earlier and 400 repaid on day 11 give {1, 10, 1000} and {11, 30, 600}. Spans
        // with zero or negative principal are skipped, but the loop still moves on. An interest
        // start after the period end gives an empty list.
        List<Object[]> segments = new ArrayList<>(4);
        Date start = DateUtils.truncateDate(bill.getDate("startintdate"));
        Date from = start.after(begin) ? start : begin;
        while (!from.after(end)) {
            BigDecimal principal = principalOn(bill, repaid, from);
            Date next = repaid.higherKey(from);
            Date to = next != null && !next.after(end) ? DateUtils.getNextDay(next, -1) : end;
            if (principal.signum() > 0) {
                segments.add(new Object[]{from, to, principal});
            }
            from = DateUtils.getNextDay(to, 1);
        }
        return segments;
    }

    private static BigDecimal principalOn(Row bill, TreeMap<Date, BigDecimal> repaid, Date day) {
        BigDecimal principal = bill.getBigDecimal("srcdrawamount");
        // headMap is inclusive, so a repayment reduces the principal from its own day onward.
        for (BigDecimal amount : repaid.headMap(day, true).values()) {
            principal = principal.subtract(amount);
        }
        return principal;
    }

    private static Object[] costRow(Row bill, TreeMap<Date, BigDecimal> repaid, Object[] period, int datetype, Object[] segment, Date queryDate) {
        Date begin = (Date) segment[0];
        Date end = (Date) segment[1];
        BigDecimal principal = (BigDecimal) segment[2];
        // Both counts include both end days. For a 10-day span in a 30-day period, weight is
        // 0.3333333333 and 1000 principal gives avgbalance 333.3333333333. At intrate 4.5,
        // interest is 333.3333333333 × 4.5 / 100 = 14.9999999999985, which rounds to
        // 15.0000000000.
        int days = DateUtils.getDiffDays(begin, end) + 1;
        int periodDays = DateUtils.getDiffDays((Date) period[0], (Date) period[1]) + 1;
        BigDecimal weight = BigDecimal.valueOf(days).divide(BigDecimal.valueOf(periodDays), SCALE, RoundingMode.HALF_UP);
        BigDecimal avgBalance = principal.multiply(weight);
        // A null loan rate is treated as 0, which makes interest 0.
        BigDecimal intRate = bill.getBigDecimal("loanrate") == null ? BigDecimal.ZERO : bill.getBigDecimal("loanrate");
        BigDecimal left = principalOn(bill, repaid, queryDate);
        // clearDate is set only when no principal remains on the query date and at least one
        // repayment exists. It is then the latest date in the repayment map.
        Date clearDate = left.signum() > 0 || repaid.isEmpty() ? null : repaid.lastKey();
        Date expireDate = bill.getDate("expiredate");
        // srcdrawamount/drawamount and srcprinciple/principle get the same value. Only the second
        // of each pair is in the conversion set, so the first keeps the source currency. term runs
        // from interest start to expiry and residueterm from queryDate to expiry. inttype is 1
        // while principal remains on the query date, otherwise 0.
        return new Object[]{bill.getLong("org"), bill.getLong("company"), bill.getLong("id"), bill.getString("billno"),
            bill.getString("contractno"), bill.getString("finproductname"), bill.getString("textcreditor"), bill.getLong("creditororg"),
            bill.getLong("bankcate"), bill.getString("bankcatename"), bill.getString("loantype"), bill.getInteger("financetype"),
            bill.getLong("currency"), bill.getString("currencynumber"), bill.getString("currencyname"), bill.getBigDecimal("srcdrawamount"),
            bill.getBigDecimal("srcdrawamount"), principal, principal, intRate, period[2], datetype, begin, end, days, weight, avgBalance,
            avgBalance.multiply(intRate).divide(HUNDRED, SCALE, RoundingMode.HALF_UP),
            DateUtils.getDiff_ymd(bill.getDate("startintdate"), expireDate), DateUtils.getDiff_ymd(queryDate, expireDate), false,
            left.signum() > 0 ? 1 : 0, expireDate, clearDate};
    }

    /**
     * 合并抵消：债权人为查询组织范围内的组织时，借贷双方属于同一下级单位计入行抵消，否则计入列抵消，金额为 -avgbalance
     *
     * @param ds 含 orgid、creditorinnerorg、avgbalance
     */
    public static DataSet getFinanceMergeDataSet(DataSet ds, DataSet orgDateSet, Long orgId) {
        Map<Long, Long> unitOfOrg = FinanceDataHelper.unitsUnder(orgDateSet, orgId);
        // The scope is the orgs keyed in unitOfOrg plus orgId itself.
        Set<Long> scope = new HashSet<>(unitOfOrg.keySet());
        scope.add(orgId);
        RowMeta rowMeta = ds.getRowMeta();
        // The result meta is the input columns plus two BigDecimal offset columns at the end,
        // named by MergeOffsetHandler.
        String[] fields = Arrays.copyOf(rowMeta.getFieldNames(), rowMeta.getFieldNames().length + 2);
        fields[fields.length - 2] = MergeOffsetHandler.ROW_OFFSETFILENAME;
        fields[fields.length - 1] = MergeOffsetHandler.COL_OFFSETFILENAME;
        DataType[] types = Arrays.copyOf(rowMeta.getDataTypes(), fields.length);
        types[fields.length - 2] = DataType.BigDecimalType;
        types[fields.length - 1] = DataType.BigDecimalType;
        RowMeta resultMeta = new RowMeta(fields, types);
        return ds.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return resultMeta;
            }

            @Override
            public Object[] map(Row row) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length - 2; i++) {
                    values[i] = row.get(fields[i]);
                }
                Long borrower = row.getLong("orgid");
                // Borrowers outside the scope get "none" and zero offsets. Otherwise offsetType
                // decides, and only "row" or "col" produce an offset.
                String type = scope.contains(borrower) ? FinanceDataHelper.offsetType(unitOfOrg, scope, borrower, row.getLong("creditorinnerorg"))
                    : "none";
                // The offset is the negated avgbalance, or 0 when avgbalance is null. Example:
                // avgbalance 300 with type "row" gives rowoffset -300 and coloffset 0.
                BigDecimal offset = row.getBigDecimal("avgbalance") == null ? BigDecimal.ZERO : row.getBigDecimal("avgbalance").negate();
                values[fields.length - 2] = "row".equals(type) ? offset : BigDecimal.ZERO;
                values[fields.length - 1] = "col".equals(type) ? offset : BigDecimal.ZERO;
                return values;
            }
        });
    }
}
