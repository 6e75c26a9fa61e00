/*
 * Derives the analysis year and month from a query date by stepping back one month, along with the
 * year and month of the period before that.
 */
package kd.tmc.tda.report.liquidity.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LiquidityDateHelper {

	public static final String YEAR = "year";
	public static final String LASTYEAR = "lastyear";
	public static final String MONTH = "month";
	public static final String LASTMONTH = "lastmonth";

	/**
	 * 分析日期前推一个月，获取年和月数。
	 */
	public static Map<String, Integer> getYearAndMonth(Date date) {
		Map<String, Integer> map = new HashMap<>(8);
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so taking it as a one-based month steps back one month: a
		// May date gives 4 (April) with lastmonth 3. January (0) and February (1) need the year
		// and December roll-over handled below.
		int month = c.get(Calendar.MONTH);
		if (month == 0) {
			map.put(YEAR, year - 1);
			map.put(LASTYEAR, year - 2);
			map.put(MONTH, 12);
			map.put(LASTMONTH, 11);
		} else if (month == 1) {
			map.put(YEAR, year);
			map.put(LASTYEAR, year - 1);
			map.put(MONTH, 1);
			map.put(LASTMONTH, 12);
		} else {
			map.put(YEAR, year);
			map.put(LASTYEAR, year - 1);
			map.put(MONTH, month);
			map.put(LASTMONTH, month - 1);
		}
		return map;
	}

	/**
	 * 获取上期的年
	 */
	public static Integer getLastPeriodYear(Map<String, Integer> periodMap) {
		// The previous period lies in lastyear only when lastmonth is 12, as for a February 2024
		// date, which yields 2023.
		return 12 == periodMap.get("lastmonth") ? periodMap.get("lastyear") : periodMap.get("year");
	}
}
