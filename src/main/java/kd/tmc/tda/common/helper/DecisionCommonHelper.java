/*
 * Shared helpers for decision-analysis datasets. They read distinct, type-converted values from a
 * DataSet field, quote text and numbers for dataset expressions, and build the reporting date
 * ranges that end on a query date. getDateRangeMap produces the map that getDateRangeDataSets
 * consumes, and its querydate entry is the common end of every range. The remaining methods are
 * small utilities for array differences, id lists, all-zero total columns and normalising the
 * query date.
 */
package kd.tmc.tda.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 决策分析通用工具
 */
public class DecisionCommonHelper {

    private static final String QUOTE = "'";

    private static final String ZERO = "0";

    private static final String ONE_MONTH = "one_month";

    private static final String QUERY_DATE = "querydate";

    private DecisionCommonHelper() {
    }

    /**
     * 取数据集某字段的全部非空值（去重），读完即关闭数据集
     *
     * @param dataSet 数据集
     * @param field   字段
     * @param type    值类型：Long、Integer、BigDecimal、String、Boolean
     * @return 字段值集合
     */
    public static <T> Set<T> getFieldValues(DataSet dataSet, String field, Class<T> type) {
        // LinkedHashSet drops duplicate values but keeps the order in which they were first read.
        Set<T> values = new LinkedHashSet<>(16);
        try {
            for (Row row : dataSet) {
                Object value = row.get(field);
                if (value != null) {
                    // Values are converted before the cast, so a numeric column can be read as
                    // String or a text column as Long. Non-numeric text requested as a number
                    // throws NumberFormatException.
                    values.add(type.cast(convert(value, type)));
                }
            }
        } finally {
            // The dataset is closed in finally, so it is released even when conversion throws, and
            // the caller cannot read it again.
            dataSet.close();
        }
        return values;
    }

    /**
     * Values already of the requested type pass through unchanged. Other values are converted for
     * String and Boolean, and through BigDecimal for Long, Integer and BigDecimal.
     */
    private static Object convert(Object value, Class<?> type) {
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            // toPlainString avoids scientific notation, so a BigDecimal of 1E+3 becomes "1000".
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (type == Boolean.class) {
            // A number is true when its int value is nonzero, so 2 is true and 0.5 (intValue 0) is
            // false. Text is true for "1" or for "true" in any letter case.
            return value instanceof Number ? ((Number) value).intValue() != 0
                    : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
        }
        // Non-numeric targets also reach this line, so their text must parse as a number.
        // longValue and intValue truncate fractions, so "12.9" becomes 12.
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        if (type == Long.class) {
            return number.longValue();
        }
        if (type == Integer.class) {
            return number.intValue();
        }
        if (type == BigDecimal.class) {
            return number;
        }
        return value;
    }

    /**
     * 文本转为数据集表达式中的字符串常量
     *
     * @param text 文本
     * @return 单引号括起的文本，文本中的单引号成对转义
     */
    public static String stringFormat(String text) {
        // Doubling the quote keeps the expression literal intact: O'Brien becomes 'O''Brien', and
        // null becomes ''.
        String value = text == null ? "" : text.replace(QUOTE, QUOTE + QUOTE);
        return QUOTE + value + QUOTE;
    }

    /**
     * 数值文本转为不带科学计数法的形式，供数据集表达式使用
     *
     * @param num 数值文本
     * @return 数值文本，空或非数值时为 0
     */
    public static String toPlainString(String num) {
        if (num == null || num.trim().isEmpty()) {
            return ZERO;
        }
        try {
            // "1E+3" gives "1000", and trailing zeros are kept, so "1.50" stays "1.50". Text that
            // is not a number falls through to "0".
            return new BigDecimal(num.trim()).toPlainString();
        } catch (NumberFormatException e) {
            return ZERO;
        }
    }

    /**
     * 数组差集
     *
     * @param all    全部元素
     * @param remove 要去掉的元素
     * @return all 中不在 remove 里的元素，保持原顺序
     */
    public static String[] getDifferenceArraysOrdered(String[] all, String[] remove) {
        // Example: all {a, b, c, b} with remove {b} gives {a, c}. Duplicates in all that are not
        // removed are kept.
        Set<String> removed = new LinkedHashSet<>(Arrays.asList(remove));
        return Arrays.stream(all).filter(item -> !removed.contains(item)).toArray(String[]::new);
    }

    /**
     * 开证统计区间：本月、3 个月内、6 个月内、本年的开始日期，queryDate 为结束日期
     */
    public static Map<String, Object> getDateRangeMap(Date queryDate) {
        // The date is truncated so that every range compares whole days. For a query date in month
        // M, three_month starts on the 1st of month M-2 and six_month on the 1st of month M-5, so
        // the current month counts as one of the months in each range.
        Date end = DateUtils.truncateDate(queryDate);
        // Insertion order is kept, so getDateRangeDataSets unions the ranges in this order.
        Map<String, Object> dateMap = new LinkedHashMap<>(8);
        dateMap.put(ONE_MONTH, DateUtils.getFirstDayOfMonth(end));
        dateMap.put("three_month", DateUtils.getFirstDateOfAnyMonth(end, -2));
        dateMap.put("six_month", DateUtils.getFirstDateOfAnyMonth(end, -5));
        dateMap.put("year", DateUtils.getFirstYearDate(end));
        dateMap.put(QUERY_DATE, end);
        return dateMap;
    }

    /**
     * 各区间（getDateRangeMap）内的数据，日期字段不早于区间开始、不晚于查询日，区间标识写入 dateRange；一行可属于多个区间
     */
    public static DataSet getDateRangeDataSets(DataSet ds, Map<String, Object> dateMap, String dateField) {
        DataSet result = null;
        for (Map.Entry<String, Object> range : dateMap.entrySet()) {
            // querydate is the shared end date, not a range of its own.
            if (QUERY_DATE.equals(range.getKey())) {
                continue;
            }
            Map<String, Object> params = new HashMap<>(4);
            params.put("rangeStart", range.getValue());
            // The strict < against the day after the query date includes the whole query day, even
            // for values with a time part.
            params.put("rangeEnd", DateUtils.getNextDay((Date) dateMap.get(QUERY_DATE), 1));
            // Each range filters its own copy of ds, so the same source rows can feed every range.
            DataSet inRange = ds.copy().filter(dateField + " >= rangeStart and " + dateField + " < rangeEnd", params)
                    .addField("'" + range.getKey() + "'", "dateRange");
            // A row dated in the current month appears four times, once per range. If dateMap
            // holds no range entries, the result is null.
            result = result == null ? inRange : result.union(inRange);
        }
        return result;
    }

    /**
     * @return 逗号分隔的 id，用于 in (…)
     */
    public static String idListToString(Collection<?> ids) {
        return TmcBusinessBaseHelper.idListToString(ids);
    }

    /**
     * @param totalRow    合计行（读取其副本）
     * @param countFields 金额字段
     * @return 合计为空或为 0 的字段
     */
    public static List<String> getZeroColNames(DataSet totalRow, List<String> countFields) {
        // Only the first row of a copy is read, and the break stops after it. An empty totalRow
        // gives an empty list.
        List<String> zeroColNames = new ArrayList<>(countFields.size());
        for (Row total : totalRow.copy()) {
            for (String field : countFields) {
                BigDecimal value = total.getBigDecimal(field);
                if (value == null || value.signum() == 0) {
                    zeroColNames.add(field);
                }
            }
            break;
        }
        return zeroColNames;
    }

    /**
     * @return 综合分析的查询日期：空为今天，晚于今天的取今天，不含时分秒
     */
    public static Date fixQueryDate(Date queryDate) {
        Date today = DateUtils.truncateDate(new Date());
        // A null or future date becomes today. Any other date is cut to the start of its day.
        return queryDate == null || queryDate.after(today) ? today : DateUtils.truncateDate(queryDate);
    }
}
