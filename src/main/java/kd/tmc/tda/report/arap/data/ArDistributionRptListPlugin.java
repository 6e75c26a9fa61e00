/*
 * Builds the receivable distribution report. queryDataSet loads 24 months of summarized receivable
 * and received bill rows, splits them by bill type and term, and for each of 12 terms joins that
 * term's amounts and counts with the same term last year and last month, per org and
 * customer/supplier type. filterResultDataSet then narrows the union to one term and, optionally,
 * one type. It attaches the rows to the org view tree, derives comparison and ratio percentages
 * and appends a grand-total row. The term helpers work on year-month strings split on "-", with a
 * two-digit month.
 */
package kd.tmc.tda.report.arap.data;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.arap.helper.ArapDataSetHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class ArDistributionRptListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Result columns used when no term has data; the names and order match the columns
     * getOneTermDataSet selects, so the empty set can take the union's place.
     */
    private static final String[] EMPTY_FIELD = new String[] { "orgid", "paymentday", "custsupptype", "arapamt",
            "arapcount", "drdpamt", "drdpcount", "lastyeararapamt", "lastyeardrdpamt", "lastmontharapamt",
            "lastmonthdrdpamt" };
    private static final DataType[] EMPTY_TYPE = new DataType[] { DataType.LongType, DataType.StringType,
            DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.BigDecimalType };
    /**
     * Columns projected from each cached group; currency is carried here, but group() sums it away
     * and keeps only orgid, paymentday and custsupptype as keys.
     */
    private static final String[] FIELD = new String[] { "orgid", "paymentday", "custsupptype", "currency", "amount",
            "count" };
    /**
     * Types for an empty set with FIELD's columns, in the same order.
     */
    private static final DataType[] FIELD_TYPE = new DataType[] { DataType.LongType, DataType.StringType,
            DataType.StringType, DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType };
    /**
     * Number of terms in the result: the chosen term and the 11 before it. Loading asks for twice
     * as many because the oldest term still needs its last-year term, 23 months before the chosen
     * one.
     */
    private static final int MAX_TERM_COUNT = 12;

    /**
     * Bill type of the receivable side; it is appended to the term to look up groups, so it must
     * equal the billtype values in the summary data.
     */
    protected String getArApBillType() {
        return "ar_finarbill";
    }

    /**
     * Bill type of the received side, looked up the same way; its amounts become the drdp columns.
     */
    protected String getDrDpBillType() {
        return "cas_paybill";
    }

    // 查询应收、已收当月的数据作为基础数据集，并且根据当月往前推12个月加载当月/上年同期/上月同期的应收、已收数据。
    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        // Without a paymentDay parameter the term defaults to the month before today, the same
        // rule filterResultDataSet applies, so both pick the same term.
        String paymentDay = EmptyUtil.isNoEmpty(paramMap.get("paymentDay")) ? (String) paramMap.get("paymentDay")
                : getLastTerm(new Date());
        // Loads 24 terms so that each of the 12 result terms can also find its last-year and
        // last-month terms.
        DataSet totalDataSet = ArapDataSetHelper.queryArapSummaryData(this.getClass().getName(), paramMap,
                MAX_TERM_COUNT * 2);
        // One DataSet per billtype and paymentday pair; empty groups are skipped because they have
        // no row to read the key from.
        DataSet[] dataSets = totalDataSet.splitByGroup(new String[] { "billtype", "paymentday" });
        Map<String, DataSet> groupedDataSetMap = new HashMap<>();
        for (DataSet dataSet : dataSets) {
            if (!dataSet.isEmpty()) {
                // Reads the key from a copy, leaving the group's own DataSet unread for the later
                // get() calls.
                Row firstRow = dataSet.copy().iterator().next();
                // The key is the term followed by the bill type, e.g. the term text followed by
                // ar_finarbill; get() builds the same concatenation.
                groupedDataSetMap.put(firstRow.getString("paymentday") + firstRow.getString("billtype"), dataSet);
            }
        }
        // Starts with the chosen term; each loop step moves one month back, giving 12 terms in
        // total.
        DataSet dataSet = getOneTermDataSet(groupedDataSetMap, paymentDay);
        for (int i = 0; i < MAX_TERM_COUNT - 1; i++) {
            paymentDay = getLastMonthTerm(paymentDay);
            DataSet previousTermDataSet = getOneTermDataSet(groupedDataSetMap, paymentDay);
            // getOneTermDataSet returns null for a term with neither receivable nor received rows,
            // so such terms are left out of the union rather than adding empty rows.
            if (dataSet != null && previousTermDataSet != null) {
                dataSet = dataSet.union(previousTermDataSet);
            } else if (dataSet == null && previousTermDataSet != null) {
                dataSet = previousTermDataSet;
            }
        }
        // If all 12 terms were empty, the report still gets a DataSet with the expected columns.
        return dataSet != null ? dataSet : DecisionAnlsHelper.createEmptyDataSet(EMPTY_FIELD, EMPTY_TYPE);
    }

    /**
     * Builds one term's rows: current amounts and counts per orgid, custsupptype and paymentday,
     * with last-year and last-month receivable and received amounts attached. It returns null when
     * neither side has rows, which queryDataSet uses to skip the term.
     */
    private DataSet getOneTermDataSet(Map<String, DataSet> groupedDataSetMap, String paymentDay) {
        DataSet arDataSet = get(groupedDataSetMap, paymentDay, getArApBillType());
        DataSet dpDataSet = get(groupedDataSetMap, paymentDay, getDrDpBillType());
        // Tests copies, leaving the original DataSets for group() below.
        if (arDataSet.copy().isEmpty() && dpDataSet.copy().isEmpty()) {
            return null;
        }
        // Comparison terms may lie outside the loaded months or have no data; get() then returns
        // empty sets, so the joins below still have their columns.
        DataSet lastYearArDataSet = get(groupedDataSetMap, getLastYearTerm(paymentDay), getArApBillType());
        DataSet lastYearDpDataSet = get(groupedDataSetMap, getLastYearTerm(paymentDay), getDrDpBillType());
        DataSet lastMonthArDataSet = get(groupedDataSetMap, getLastMonthTerm(paymentDay), getArApBillType());
        DataSet lastMonthDpDataSet = get(groupedDataSetMap, getLastMonthTerm(paymentDay), getDrDpBillType());
        arDataSet = group(arDataSet);
        dpDataSet = group(dpDataSet);
        lastYearArDataSet = group(lastYearArDataSet);
        lastMonthArDataSet = group(lastMonthArDataSet);
        lastYearDpDataSet = group(lastYearDpDataSet);
        lastMonthDpDataSet = group(lastMonthDpDataSet);
        // Both sides call their amount column amount, so each side renames it during the join;
        // only amounts, not counts, are kept for comparison terms.
        DataSet lastYearDataSet = fullJoin(lastYearArDataSet, lastYearDpDataSet, new String[] { "orgid", "custsupptype" },
                new String[] { "amount as lastyeararapamt" }, new String[] { "amount as lastyeardrdpamt" });
        DataSet lastMonthDataSet = fullJoin(lastMonthArDataSet, lastMonthDpDataSet, new String[] { "orgid", "custsupptype" },
                new String[] { "amount as lastmontharapamt" }, new String[] { "amount as lastmonthdrdpamt" });
        // Merges the two comparison sets into one row per orgid and custsupptype that carries all
        // four comparison amounts.
        DataSet lastYearAndMonthDataSet = fullJoin(lastYearDataSet, lastMonthDataSet, new String[] { "orgid", "custsupptype" },
                new String[] { "lastyeararapamt", "lastyeardrdpamt" }, new String[] { "lastmontharapamt", "lastmonthdrdpamt" });
        // The current term passes three common columns, but fullJoin joins on the first two only;
        // paymentday is merged by its case expression. The comparison set is then full-joined on
        // orgid and custsupptype, with the key columns taken from the current-term side.
        DataSet dataSet = fullJoin(arDataSet, dpDataSet, new String[] { "orgid", "custsupptype", "paymentday" },
                new String[]{"amount as arapamt", "count as arapcount"}, new String[] { "amount as drdpamt", "count as drdpcount" })
                .join(lastYearAndMonthDataSet, JoinType.FULL).on("orgid", "orgid").on("custsupptype", "custsupptype")
                .select(new String[] { "orgid", "paymentday", "custsupptype", "arapamt", "arapcount", "drdpamt", "drdpcount" },
                        new String[] { "lastyeararapamt", "lastyeardrdpamt", "lastmontharapamt", "lastmonthdrdpamt" }).finish();
        return dataSet;
    }

    // 组织id、账款类型确定一行，实现双边的Join，且因为金额字段和计数字段同名，应该将共用的字段赋值给两个对应新的字段。
    private DataSet fullJoin(DataSet left, DataSet right, String[] commonColumns, String[]leftOwnColumns,String[] rightOwnColumns){
        // Renames each common column to left<name> and right<name> so both sides survive the join,
        // then rebuilds each as a single column. Example with common {orgid, custsupptype} and own
        // columns {amount as lastyeararapamt} / {amount as lastyeardrdpamt}: the final select is
        // leftorgid when leftorgid > 0, else rightorgid, as orgid; the same test chooses
        // leftcustsupptype or rightcustsupptype; then come lastyeararapamt and lastyeardrdpamt.
        String[] leftCommonColumns = Arrays.stream(commonColumns).map(o -> o +" as left"+o).toArray(String[]::new);
        String[] rightCommonColumns = Arrays.stream(commonColumns).map(o -> o +" as right"+o).toArray(String[]::new);
        // Sized for one merged column per common column plus every own column of both sides.
        String[] selectedColumns = new String[commonColumns.length+leftOwnColumns.length+rightOwnColumns.length];
        String[] leftColumns = new String[leftCommonColumns.length+leftOwnColumns.length];
        String[] rightColumns = new String[rightCommonColumns.length+rightOwnColumns.length];
        int index = 0;
        int leftIndex = 0;
        int rightIndex = 0;
        for(int i = 0;i<commonColumns.length;i++){
            // Every case tests the left side's first common column (leftorgid in all calls here).
            // A row that came only from the right has no left key, so all its common values come
            // from the right.
            selectedColumns[index++] = "(case when "+leftCommonColumns[0].split(" ")[2] + " > 0 then "+leftCommonColumns[i].split(" ")[2]
                    + " else "+rightCommonColumns[i].split(" ")[2] + " end) as " + commonColumns[i];
        }
        for(String leftCommonColumn : leftCommonColumns){
            leftColumns[leftIndex++] = leftCommonColumn;
        }
        for(String leftOwnColumn : leftOwnColumns){
            String[] ss = leftOwnColumn.split(" ");
            // An own column is either a plain name or "expr as alias"; the output keeps the alias
            // (the third token) or the plain name, so "amount as drdpamt" gives drdpamt.
            selectedColumns[index++] = ss.length == 1 ? ss[0] : ss[2];
            leftColumns[leftIndex++] = leftOwnColumn;
        }
        for(String rightCommonColumn : rightCommonColumns){
            rightColumns[rightIndex++] = rightCommonColumn;
        }
        for(String rightOwnColumn : rightOwnColumns){
            String[] ss = rightOwnColumn.split(" ");
            selectedColumns[index++] = ss.length == 1 ? ss[0] : ss[2];
            rightColumns[rightIndex++] = rightOwnColumn;
        }
        // The join keys are the first two common columns under their original names; the inner
        // select takes the renamed columns and the outer select merges them.
        DataSet dataSet = left.join(right, JoinType.FULL).on(commonColumns[0], commonColumns[0]).on(commonColumns[1], commonColumns[1])
                .select(leftColumns, rightColumns).finish()
                .select(selectedColumns);
        return dataSet;
    }

    // 根据账期字段，获取上月同期的账期字段。
    private String getLastMonthTerm(String paymentDay) {
        // Steps a term back one month. Month 1 wraps to month 12 of the previous year by setting
        // month to 13 before subtracting, and month 3 gives 02. Months below 10 are zero-padded so
        // the result keeps a two-digit month.
        String[] ss = paymentDay.split("-");
        int year = Integer.parseInt(ss[0]);
        int month = Integer.parseInt(ss[1]);
        if (month == 1) {
            year--;
            month = 13;
        }
        String monthStr = month - 1 < 10 ? "0" + (month - 1) : String.valueOf(month - 1);
        return year + "-" + monthStr;
    }

    // 根据账期字段，获取上年同期的账期字段。
    private String getLastYearTerm(String paymentDay) {
        // Only the year changes; the month text is reused as given, so its padding is kept.
        String[] ss = paymentDay.split("-");
        int year = Integer.parseInt(ss[0]);
        return year - 1 + "-" + ss[1];
    }

    /**
     * Default term: the month before the given date, with the same January wrap as
     * getLastMonthTerm.
     */
    private String getLastTerm(Date queryDate) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(queryDate);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1 before stepping back.
        int month = calendar.get(Calendar.MONTH) + 1;
        if (month == 1) {
            year--;
            month = 13;
        }
        String monthStr = month - 1 < 10 ? "0" + (month - 1) : String.valueOf(month - 1);
        String paymentDay = year + "-" + monthStr;
        return paymentDay;
    }

    // 按组织id，账期，账款类型进行分组汇总金额、笔数等数据。
    private DataSet group(DataSet dataSet) {
        // Sums amount and count per orgid, paymentday and custsupptype; currency is not a key and
        // is dropped.
        return dataSet.groupBy(new String[] { "orgid", "paymentday", "custsupptype" }).sum("amount").sum("count").finish();
    }

    /**
     * Returns a fresh copy of the cached group projected to FIELD, because different calls read
     * the same group as a current, last-month or last-year term. A missing key yields an empty set
     * with FIELD's columns.
     */
    private DataSet get(Map<String, DataSet> groupedDataSetMap, String paymentDay, String billType) {
        DataSet dataSet = groupedDataSetMap.get(paymentDay + billType);
        return dataSet != null ? dataSet.copy().select(FIELD)
                : DecisionAnlsHelper.createEmptyDataSet(FIELD, FIELD_TYPE);
    }

    // 交易报表应收账款分布，当查询目标账期不为空时，此时账期支持年月字段，查询某一期的账期数据，否则查询当前账期数据。
    // 且当账款类型字段不为空且不为应收应付双边时，此时需要计算某一类账款类型下的数据，否则需要计算其双边数据。
    // 最后根据查询条件的组织视图进行组装数据。
    // 不显示数据为0的组织节点。
    @Override
    protected DataSet filterResultDataSet(DataSet sumDataSet, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        String paymentDay = EmptyUtil.isNoEmpty(paramMap.get("paymentDay")) ? (String) paramMap.get("paymentDay")
                : getLastTerm(new Date());
        // queryDataSet returns all 12 terms; only rows of the chosen term are kept.
        sumDataSet = sumDataSet.filter("paymentday = '" + paymentDay + "'");
        String custsupptype = (String) paramMap.get("custsupptype");
        // For a concrete type, only its own rows are kept. An empty value or allside sums both
        // types per orgid and paymentday, which drops the custsupptype column.
        if (EmptyUtil.isNoEmpty(custsupptype) && !"allside".equals(custsupptype)) {
            sumDataSet = sumDataSet.filter("custsupptype = '" + paramMap.get("custsupptype") + "'");
        } else {
            sumDataSet = sumDataSet.groupBy(new String[] { "orgid", "paymentday" }).sum("arapamt").sum("arapcount")
                    .sum("drdpamt").sum("drdpcount").sum("lastyeararapamt").sum("lastyeardrdpamt").sum("lastmontharapamt")
                    .sum("lastmonthdrdpamt").finish();
        }
        // orgview must be present: getLong is called on it without a null check.
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // The left join from the org view keeps every org node, including those without amounts.
        // org shows simplename when it is longer than one character, else orgname, and sumlevel
        // starts at 0.
        sumDataSet = orgDateSet.join(sumDataSet, JoinType.LEFT).on("orgid", "orgid")
                .select(new String[] { "orgid", "rowid",
                                "(case when Len(simplename) > 1 then simplename else orgname end) as org", "pid",
                                "isgroupnode", "level", "0  as sumlevel", "sortcode" },
                        new String[] { "arapamt", "arapcount", "drdpamt", "drdpcount", "lastyeararapamt", "lastyeardrdpamt",
                                "lastmontharapamt", "lastmonthdrdpamt" })
                .finish();
        // The base class receives the eight amount fields and the key fields. The filter then
        // drops rows where neither arapamt nor drdpamt is positive, so a node with only zero or
        // null amounts disappears.
        sumDataSet = super.getSumDataSetByLevel(sumDataSet,
                Arrays.asList(new String[] { "arapamt", "arapcount", "drdpamt", "drdpcount", "lastyeararapamt",
                        "lastyeardrdpamt", "lastmontharapamt", "lastmonthdrdpamt" }),
                "orgid,org,sortcode").select(new String[] { "rowid", "pid", "isgroupnode", "level", "sumlevel", "orgid",
                        "org", "arapamt", "arapcount", "drdpamt", "drdpcount", "lastyeararapamt", "lastyeardrdpamt",
                        "lastmontharapamt", "lastmonthdrdpamt", "sortcode" }).filter("arapamt>0 or drdpamt>0");
        List<Long> filterOrg;
        // suborgids takes precedence over allorgids; when neither is set, or the list is empty, no
        // org filter is applied.
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            filterOrg = (List<Long>) paramMap.get("suborgids");
        } else {
            filterOrg = (List<Long>) paramMap.get("allorgids");
        }
        if (CollectionUtils.isNotEmpty(filterOrg)) {
            sumDataSet = sumDataSet.filter("orgid in (" + TmcBusinessBaseHelper.idListToString(filterOrg) + ")");
        }
        // currency must be present, like orgview; its id is written as a constant into
        // entrycurrency.
        Long reportCurrency = ((DynamicObject) paramMap.get("currency")).getLong("id");
        // A percent change is 0 when its base amount is not positive. Example: arapamt 120 and
        // lastyeararapamt 100 give (120-100)*100/100 = 20; arapamt 30 and drdpamt 70 give
        // arapratio 30, drdpratio 70 and total 100.
        sumDataSet = sumDataSet.addFields(
                new String[] { "(case when lastyeararapamt > 0 then (arapamt-lastyeararapamt)*100/lastyeararapamt else 0 end)",
                        "(case when lastmontharapamt > 0 then (arapamt-lastmontharapamt)*100/lastmontharapamt else 0 end)",
                        "(case when lastyeardrdpamt > 0 then (drdpamt-lastyeardrdpamt)*100/lastyeardrdpamt else 0 end)",
                        "(case when lastmonthdrdpamt > 0 then (drdpamt-lastmonthdrdpamt)*100/lastmonthdrdpamt else 0 end)",
                        "arapamt/(arapamt+drdpamt)*100", "drdpamt/(arapamt+drdpamt)*100", "arapamt+drdpamt",
                        String.valueOf(reportCurrency) },
                new String[] { "lastyearcompare", "lastmonthcompare", "drdplastyearcompare", "drdplastmonthcompare",
                        "arapratio", "drdpratio", "total", "entrycurrency" });
        // Sorts only when sortcode is still present after the earlier steps.
        if (sumDataSet.getRowMeta().getFieldIndex("sortcode", false) >= 0) {
            sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"});
        }
        // The total row sums amounts, counts and total. Percentages cannot be summed, so the
        // ratios and comparisons are recomputed from the summed amounts.
        DataSet totalSet = addAllTotalDataSet(sumDataSet,
                Arrays.asList(new String[] { "arapamt", "arapcount", "drdpamt", "drdpcount", "total", "lastyeararapamt",
                        "lastyeardrdpamt", "lastmontharapamt", "lastmonthdrdpamt" }),
                Collections.singletonList("entrycurrency"), "org")
                .updateFields(
                        new String[] { "arapratio", "drdpratio", "lastyearcompare", "lastmonthcompare",
                                "drdplastyearcompare", "drdplastmonthcompare" },
                        new String[] { "arapamt/(arapamt+drdpamt)*100", "drdpamt/(arapamt+drdpamt)*100",
                                "(case when lastyeararapamt > 0 then (arapamt-lastyeararapamt)*100/lastyeararapamt else 0 end)",
                                "(case when lastmontharapamt > 0 then (arapamt-lastmontharapamt)*100/lastmontharapamt else 0 end)",
                                "(case when lastyeardrdpamt > 0 then (drdpamt-lastyeardrdpamt)*100/lastyeardrdpamt else 0 end)",
                                "(case when lastmonthdrdpamt > 0 then (drdpamt-lastmonthdrdpamt)*100/lastmonthdrdpamt else 0 end)" });
        // The total row comes after the detail rows.
        return sumDataSet.union(totalSet);
    }

    @Override
    protected Set<String> getAmountFields() {
        // Reports the two amounts and their total as amount fields to the base class; counts and
        // percentages are not included.
        Set<String> set = new HashSet<>(3);
        set.add("arapamt");
        set.add("drdpamt");
        set.add("total");
        return set;
    }

    @Override
    protected String orgField() {
        return "orgid";
    }
}
