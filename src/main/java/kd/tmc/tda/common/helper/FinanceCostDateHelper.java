/*
 * Builds period start and end dates and period captions for year, half-year, quarter and month
 * periods. The captions are a year, a year plus a short name and an ordinal, or yyyyMM.
 * getDateCaption shifts a date back by whole periods and formats the period it lands in; the list
 * builders call it or repeat its month arithmetic. getAllQueryDateList and parseNewDateType walk
 * DateRangeEnum.getCommonEnums in the same order, so their list positions and array indexes both
 * line up with datetype.
 */
package kd.tmc.tda.common.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.enums.DateRangeEnum;

/**
 * 期间日历：按年、半年、季、月划分的期间及期间名称（年 2024，半年 2024H1，季 2024Q2，月 202406）
 */
public class FinanceCostDateHelper {

    /**
     * 资金集中按月统计的月数：查询日所在月及之前 12 个月
     */
    private static final int CCR_MONTHS = 13;

    private FinanceCostDateHelper() {
    }

    /**
     * 期间名称
     *
     * @param date       日期
     * @param customType 期间类型（DateRangeEnum 的值）
     * @param shortName  期间类型简称（半年 H、季 Q）
     * @param diff       向前推移的期间数，0 为日期所在期间
     * @return 期间名称
     */
    public static String getDateCaption(Date date, String customType, String shortName, int diff) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        DateRangeEnum range = DateRangeEnum.getEnumByValue(customType);
        int months = monthsOf(range);
        // Only the year and month are read afterwards, so pinning the day to the 1st lets the
        // shift work on whole months.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -diff * months);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        if (range == DateRangeEnum.YEAR) {
            return String.valueOf(year);
        } else if (range == DateRangeEnum.MONTH) {
            return String.format("%d%02d", year, month);
        }
        // For example, 2024-08-15 as a half-year with diff 1 becomes 2024-02-01, and (2 - 1) / 6 +
        // 1 = 1 gives "2024H1" when shortName is "H". The same date as a quarter with diff 0 gives
        // (8 - 1) / 3 + 1 = 3.
        return year + shortName + ((month - 1) / months + 1);
    }

    /**
     * 资金集中按月统计的期间：查询日所在月（至查询日）及之前 12 个整月，按时间先后排列
     *
     * @param queryDate 查询日期
     * @return 每期为 {开始日期, 结束日期（含）, 期间类型, 天数, 期间名称}
     */
    public static List<Object[]> getMothCcrQueryDateList(Date queryDate) {
        Date endDate = DateUtils.truncateDate(queryDate);
        List<Object[]> dateList = new ArrayList<>(CCR_MONTHS);
        // Runs from oldest to newest. For a query date of 2024-06-15 the first entry is June 2023
        // and the last is 2024-06-01..2024-06-15 with 15 days and caption "202406".
        for (int diff = CCR_MONTHS - 1; diff >= 0; diff--) {
            Date begin = DateUtils.getFirstDateOfAnyMonth(endDate, -diff);
            Date end = diff == 0 ? endDate : DateUtils.getLastDateOfAnyMonth(endDate, -diff);
            // Adding 1 makes the count include both ends.
            int days = DateUtils.getDiffDays(begin, end) + 1;
            String term = getDateCaption(endDate, DateRangeEnum.MONTH.getValue(), DateRangeEnum.MONTH.getShortName(), diff);
            dateList.add(new Object[]{begin, end, DateRangeEnum.MONTH.getValue(), days, term});
        }
        return dateList;
    }

    /**
     * 融资成本的基准日期：查询日期去掉时间
     */
    public static Date getNewDate(Date queryDate) {
        return DateUtils.truncateDate(queryDate);
    }

    /**
     * 融资成本的全部期间，序号即 datetype：各期间类型依次占 DateRangeEnum.getStart()..getEnd()，按时间先后，末期为基准日期所在期间
     *
     * @param newDate 基准日期
     * @return 每期为 {开始日期, 结束日期（含，末期至基准日期）, 期间类型}
     */
    public static List<Object[]> getAllQueryDateList(Date newDate) {
        // Sized on the assumption that MONTH has the highest end index among the common ranges.
        List<Object[]> dateList = new ArrayList<>(DateRangeEnum.MONTH.getEnd() + 1);
        for (DateRangeEnum range : DateRangeEnum.getCommonEnums()) {
            int months = monthsOf(range);
            Calendar first = Calendar.getInstance();
            first.setTime(DateUtils.getFirstDayOfMonth(newDate));
            // Calendar months are 0-based, so this steps back to the first month of the current
            // period. For a base date of 2024-08-15 as a quarter, August is month 7, 7 % 3 = 1,
            // and first becomes 2024-07-01.
            first.add(Calendar.MONTH, -(first.get(Calendar.MONTH) % months));
            // The list index equals datetype only if getCommonEnums returns ranges that are
            // contiguous from 0 and in index order. Each range adds getEnd - getStart + 1 entries,
            // and diff 0 is the current period.
            for (int diff = range.getEnd() - range.getStart(); diff >= 0; diff--) {
                Calendar begin = (Calendar) first.clone();
                begin.add(Calendar.MONTH, -diff * months);
                // The current period is cut off at the base date. Earlier periods end at the end
                // of the period's last month.
                Date end = diff == 0 ? newDate : DateUtils.getLastDateOfAnyMonth(begin.getTime(), months - 1);
                dateList.add(new Object[]{begin.getTime(), end, range.getValue()});
            }
        }
        return dateList;
    }

    /**
     * @return 各期间（序号即 datetype）的名称
     */
    public static String[] parseNewDateType(Date date) {
        String[] captions = new String[DateRangeEnum.MONTH.getEnd() + 1];
        for (DateRangeEnum range : DateRangeEnum.getCommonEnums()) {
            for (int index = range.getStart(); index <= range.getEnd(); index++) {
                // index == getEnd gives diff 0, so the highest index of each range holds the
                // current period and lower indexes step back one period each.
                captions[index] = getDateCaption(date, range.getValue(), range.getShortName(), range.getEnd() - index);
            }
        }
        return captions;
    }

    private static int monthsOf(DateRangeEnum range) {
        // Any type other than year, half-year or quarter, including a null lookup result, is
        // treated as one month.
        return range == DateRangeEnum.YEAR ? 12 : range == DateRangeEnum.HALF_YEAR ? 6 : range == DateRangeEnum.SEASON ? 3 : 1;
    }
}
