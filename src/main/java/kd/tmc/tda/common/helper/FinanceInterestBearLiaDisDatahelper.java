/*
 * Spreads each unpaid financing across its repayment plan. Repayments made up to the query date
 * are applied to the plan lines in date order, and each line that still has principal becomes one
 * row. A bill with no plan is treated as a single repayment of the whole draw at expiry. Each row
 * carries the bill's fields, the outstanding amount in original and base currency, the offsets
 * recomputed for that amount, the expected date and the remaining term.
 */
package kd.tmc.tda.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 带息负债按预计还款日分布：未还融资的还款计划逐行列示预计偿还本金，查询日前已还本金按计划日期先后冲减；无还款计划的按到期日一次偿还
 */
public class FinanceInterestBearLiaDisDatahelper {

    private static final String[] BILL_FIELDS = {"org", "id", "billno", "contractno", "contractname", "financetype", "loantype",
        "creditortype", "bankcatename", "textcreditor", "currencyname", "rate", "drawamount", "srcdrawamount", "repayamount",
        "srcrepayamount", "perpetualbond", "startintdate", "expiredate", "loanrate", "isoutgroup", "isequity", "rowoffset", "coloffset"};

    /**
     * Remaining-term marker used for plan lines dated before the query date.
     */
    private static final String OVERDUE = "-1d";

    private FinanceInterestBearLiaDisDatahelper() {
    }

    /**
     * @param orgDateSet 未使用，调用方均传 null
     * @return 每条未还计划一行：融资字段（repayamount / srcrepayamount 为该期未还本金，抵消金额按该期计），exrepaymentdate 预计还款日，
     * residueterm 查询日至预计还款日的剩余期限，逾期为 -1d
     */
    public static DataSet getInterstBearLiaDisDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId,
            Long orgId, DataSet orgDateSet) {
        // Passing orgId lets the upstream offset columns mark which bills need offsetting; planRow
        // then recomputes them per line.
        DataSet bills = FinanceDataHelper.getFinanceDataSet(algoKey, orgIds, queryDate, baseCurrency, orgViewId, orgId).select(BILL_FIELDS);
        return byRepaymentPlan(algoKey, bills, queryDate);
    }

    /**
     * @param bills 未还融资（id, srcdrawamount, expiredate, rate, srcrepayamount, repayamount, rowoffset, coloffset 及其他字段）
     * @return 每条未还计划一行：bills 的字段加 exrepaymentdate、residueterm
     */
    static DataSet byRepaymentPlan(String algoKey, DataSet bills, Date queryDate) {
        // Reads ids from a copy so that bills can still be iterated in the loop below.
        Set<Long> ids = DecisionCommonHelper.getFieldValues(bills.copy(), "id", Long.class);
        Map<Long, List<Object[]>> plans = queryPlans(algoKey, ids);
        Map<Long, BigDecimal> repaid = new HashMap<>(16);
        for (String[] entities : FinanceDataHelper.REPAY_BILLS) {
            for (Row row : FinanceDataHelper.queryRepaid(algoKey, entities[1], queryDate)) {
                // Sums every audited repayment up to the query date per bill id, across both
                // repayment entities. Ids that are not in bills are never looked up.
                repaid.merge(row.getLong("billid"), row.getBigDecimal("repayamount"), BigDecimal::add);
            }
        }
        RowMeta billMeta = bills.getRowMeta();
        int billFieldCount = billMeta.getFieldNames().length;
        String[] fields = Arrays.copyOf(billMeta.getFieldNames(), billFieldCount + 2);
        fields[billFieldCount] = "exrepaymentdate";
        fields[billFieldCount + 1] = "residueterm";
        DataType[] types = Arrays.copyOf(billMeta.getDataTypes(), fields.length);
        types[billFieldCount] = DataType.DateType;
        types[billFieldCount + 1] = DataType.StringType;
        DataSetBuilder builder = Algo.create(algoKey + ".FinanceInterestBearLiaDisDatahelper").createDataSetBuilder(new RowMeta(fields, types));
        for (Row bill : bills) {
            // Without a plan, the whole original-currency draw is due on the expiry date.
            List<Object[]> lines = plans.getOrDefault(bill.getLong("id"),
                Arrays.<Object[]>asList(new Object[]{bill.getDate("expiredate"), bill.getBigDecimal("srcdrawamount")}));
            BigDecimal left = repaid.getOrDefault(bill.getLong("id"), BigDecimal.ZERO);
            for (Object[] line : lines) {
                BigDecimal amount = (BigDecimal) line[1];
                // Repayments settle the earliest lines first. For example, plan lines of 100, 100
                // and 100 with 150 repaid give no row for the first line, 50 for the second and
                // 100 for the third.
                BigDecimal paid = left.min(amount);
                left = left.subtract(paid);
                // Lines paid in full produce no row. Any repayment beyond the plan total is left
                // unapplied.
                if (amount.compareTo(paid) > 0) {
                    builder.append(planRow(bill, fields, (Date) line[0], amount.subtract(paid), queryDate));
                }
            }
        }
        return builder.build();
    }

    private static Object[] planRow(Row bill, String[] fields, Date repayDate, BigDecimal outstanding, Date queryDate) {
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length - 2; i++) {
            values[i] = bill.get(fields[i]);
        }
        // Turns the outstanding original-currency amount into the base-currency amount using the
        // bill's rate field.
        BigDecimal amount = outstanding.multiply(bill.getBigDecimal("rate"));
        values[Arrays.asList(fields).indexOf("srcrepayamount")] = outstanding;
        values[Arrays.asList(fields).indexOf("repayamount")] = amount;
        for (String offset : new String[]{MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME}) {
            // Only the offset column that was nonzero for the bill is replaced. It becomes the
            // negated amount for this line, so a line of 50 at rate 2 gets an offset of -100.
            if (bill.getBigDecimal(offset).signum() != 0) {
                values[Arrays.asList(fields).indexOf(offset)] = amount.negate();
            }
        }
        values[fields.length - 2] = repayDate;
        // A line with no date gets an empty term, and an overdue line gets the overdue marker.
        // Otherwise the term is the year/month/day difference from the query date.
        values[fields.length - 1] = repayDate == null ? "" : repayDate.before(queryDate) ? OVERDUE : DateUtils.getDiff_ymd(queryDate, repayDate);
        return values;
    }

    /**
     * @return 单据 id → 还款计划（预计还款日, 原币本金），按日期先后
     */
    private static Map<Long, List<Object[]>> queryPlans(String algoKey, Set<Long> ids) {
        Map<Long, List<Object[]>> plans = new HashMap<>(16);
        for (String[] entities : FinanceDataHelper.REPAY_BILLS) {
            // Sorting by exrepaydate gives each bill's lines in date order, which the
            // first-in-first-out settlement in byRepaymentPlan depends on.
            DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entities[0], "id, repayplan.exrepaydate exrepaydate, repayplan.exrepayamount exrepayamount",
                new QFilter("id", "in", ids).toArray(), "exrepaydate");
            for (Row row : ds) {
                // Plan lines without a date or an amount are skipped.
                if (row.getDate("exrepaydate") != null && row.getBigDecimal("exrepayamount") != null) {
                    plans.computeIfAbsent(row.getLong("id"), id -> new ArrayList<>())
                        .add(new Object[]{row.getDate("exrepaydate"), row.getBigDecimal("exrepayamount")});
                }
            }
        }
        return plans;
    }
}
