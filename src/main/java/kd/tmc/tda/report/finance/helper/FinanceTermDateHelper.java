/*
 * Sorts financing rows into expected-repayment ranges built from the query date, converts term
 * text into a year count, and keeps rows whose interest start date falls in the query month or
 * year to date. groupByExpireDate builds the range list with getExpireDateList and puts the range
 * labels and their indexes into the caller's parameter map. It then rewrites each row's order and
 * datarange values so that order i always matches label i in those arrays. The mapping functions
 * reuse the input row meta, so they only fill columns the incoming rows already have.
 */
package kd.tmc.tda.report.finance.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.FinanceStatisticTypeEnum;
import kd.tmc.tda.common.enums.FinanceTermYearEnum;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 财务类数据期望还款或支付等日期处理
 */
public class FinanceTermDateHelper {

	/**
	 * Parameter-map key for the range labels; the entry at index i is the label for rows whose
	 * order is i.
	 */
	public static final String DATA_RANGE_ARRAY = "dataRangeArray";

	public static final String ORDER_ARRAY = "orderArray";

	public static final String DATA_RANGE = "datarange";

	public static final String ORDER = "order";

	public static final String TERM_YEAR_NUMBER = "termyearnumber";

	/**
	 * 根据到 期日期 分组
	 * 
	 * @param ds
	 * @param paramMap 传参状态值
	 * @return
	 */
	public static DataSet groupByExpireDate(DataSet ds, Map<String, Object> paramMap) {

		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

		// 取得到期日期区间列表（每个区间一行数据：起始日期、结束日期、展示名称）
		List<Object[]> dateList = getExpireDateList(queryDate);

		String[] dataRanges = dataRanges(dateList);
		paramMap.put(DATA_RANGE_ARRAY, dataRanges);
		// The order array is simply 0..n-1, which keeps it parallel to the label array above.
		paramMap.put(ORDER_ARRAY, buildOrderArray(dataRanges.length));

		// 根据日期范围和到期日期进行匹配
		RowMeta rowMetas = ds.getRowMeta();
		// The result keeps the input row meta, so ds must already contain "order" and "datarange"
		// columns for the computed values to appear.
		ds = ds.map(new MapFunction() {
				@Override
				public RowMeta getResultRowMeta() {
					return rowMetas;
				}

				@Override
				public Object[] map(Row row) {

					// Rows with an empty residueterm stay in range 0. So do dates before the first
					// range start, because the loop below finds no match for them.
					int order = 0;// 缺省统计到第一个区间
					String dateStr = ((Object[])dateList.get(order))[2].toString();

					String residueTerm = row.getString("residueterm");
					Boolean perpetualbond = row.getBoolean("perpetualbond");// 永续债
					// Perpetual bonds go to the last range, which is the open-ended "after" year,
					// whatever their repayment date.
					if (Boolean.TRUE.equals(perpetualbond)) {
						order = dateList.size() - 1;
						dateStr = ((Object[])dateList.get(order))[2].toString();
					} else if (EmptyUtil.isNoEmpty(residueTerm)) {
						Date exrepaymentDate = row.getDate("exrepaymentdate");
						// Ranges are checked in order as half-open [start, end), and the first
						// match wins. For example, 2024-04-10 falls in [2024-04-01, 2024-05-01)
						// with label "202404".
						for (int i = 0; i < dateList.size(); i++) {
							// 遍历区间进行比对
							Object[] objects = ((Object[])dateList.get(i));
							Date startDate = (Date)objects[0];
							Date endDate = (Date)objects[1];
							if (endDate != null) {
								// 介于 起始日期 ～ 结束日期
								if (exrepaymentDate.compareTo(startDate) >= 0
										&& exrepaymentDate.compareTo(endDate) < 0) {
									order = i;
									dateStr = (String)objects[2];
									break;
								}
							} else {
								// 大于 起始日期
								if (exrepaymentDate.compareTo(startDate) >= 0) {
									order = i;
									dateStr = (String)objects[2];
									break;
								}
							}

						}
					}

					List<Object> rowInfo = new ArrayList<>(64);
					// Each row is rebuilt in row-meta order, and only the order and datarange
					// values are replaced.
					for (String fieldName : rowMetas.getFieldNames()) {
						if (ORDER.equals(fieldName)) {
							rowInfo.add(Integer.valueOf(order));
						} else if (DATA_RANGE.equals(fieldName)) {
							rowInfo.add(dateStr);
						} else {
							rowInfo.add(row.get(fieldName));
						}
					}
					return rowInfo.toArray();
				}
			});

		return ds;
	}

	/**
	 * 按起息日期过滤出当月或当年的数据
	 * 
	 * @param queryDate 日期
	 * @param type 日期类型 （月/年份）
	 * @return
	 */
	public static DataSet filterCurrentMonthOrYear(DataSet ds, Date queryDate, String type) {
		Map<String, Object> paramsMap = new HashMap<>(4);
		// MONTH covers the whole calendar month of queryDate, and YEAR covers Jan 1 through
		// queryDate inclusive; any other type returns ds unfiltered. The map keys must match the
		// names used in the filter expression.
		if (type.equals(FinanceStatisticTypeEnum.MONTH.getValue())) {
			Date firstDay = DateUtils.getFirstDayOfMonth(queryDate);
			Date lastDay = DateUtils.getLastDayOfMonth(queryDate);
			paramsMap.put("firstDay", firstDay);
			paramsMap.put("lsatDay", lastDay);
			ds = ds.filter("startintdate >= firstDay and startintdate <= lsatDay", paramsMap);
		} else if (type.equals(FinanceStatisticTypeEnum.YEAR.getValue())) {

			Date firstDay = DateUtils.getFirstYearDate(queryDate);
			paramsMap.put("firstDay", firstDay);
			paramsMap.put("lsatDay", queryDate);
			ds = ds.filter("startintdate >= firstDay and startintdate <= lsatDay", paramsMap);
		}
		return ds;
	}

	/**
	 * 根据到期时间拆分时间段
	 * 
	 * @param queryDate
	 * @return 日期集合
	 */
	private static List<Object[]> getExpireDateList(Date queryDate) {

		// Index 0 holds the number of single-month ranges and index 1 the number of yearly ranges.
		int[] dateParam = FinDebtTrendDataHelper.getPeriodDimensionConfig("expire", "tda_fintermdateqingrpt");// 获取期望还款期配置
		int monthNum = dateParam[0];// 月份数
		int yearNum = dateParam[1];// 年份数

		List<Object[]> dateList = new ArrayList<>(monthNum + yearNum);

		Date startDate = firstDayOfCurrentMonth(queryDate);
		Date endDate = null;
		boolean isContainDecember = false;// 月份区间的最后一个月是否为12月
		// Month ranges start at the first day of the query month. For query 2024-10-15 with three
		// months, they are 202410, 202411 and 202412, each ending on the next month's first day.
		for (int i = 0; i < monthNum; i++) {
			if (endDate == null) {
				endDate = DateUtils.getNextMonth(startDate, 1);
			} else {
				startDate = DateUtils.getNextMonth(startDate, 1);
				endDate = DateUtils.getNextMonth(endDate, 1);
			}
			String showStr = DateUtils.formatString(startDate, "yyyyMM");

			if (i == monthNum - 1) {
				// The filler row is only needed when the last month range stops before December.
				isContainDecember = "12".equals(showStr.substring(4));
			}

			dateList.add(new Object[] {startDate, endDate, showStr});
		}
		// 补一行数据, ～当前年份12月底
		if (!isContainDecember) {
			startDate = DateUtils.getNextMonth(startDate, 1);
			endDate = firstDayOfNextYear(startDate);
			String showStr = DateUtils.formatString(startDate, "yyyy");
			dateList.add(new Object[] {startDate, endDate, showStr});
		}

		for (int i = 0; i < yearNum; i++) {
			// Each year range starts where the previous range ended. The last one has a null end,
			// which groupByExpireDate treats as matching any later date, and its label is the
			// localized "after" text built around the year.
			startDate = endDate;
			endDate = DateUtils.getNextYear(endDate, 1);

			String showStr = DateUtils.formatString(startDate, "yyyy");
			if (i == yearNum - 1) {
				showStr = String.format(ResManager.loadKDString("%s以后", "FinanceTermDateHelper_0", "tmc-tda-report", new Object[0]), showStr);
				dateList.add(new Object[] {startDate, null, showStr});
			} else {
				dateList.add(new Object[] {startDate, endDate, showStr});
			}
		}
		return dateList;
	}

	private static Date firstDayOfCurrentMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar.set leaves the millisecond field untouched, so the division below clears it.
		// This makes range boundaries compare exactly at midnight.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
		// 丢弃毫秒
		return new Date(cal.getTimeInMillis() / 1000 * 1000);
	}

	// 下一年份的1月1日零时
	private static Date firstDayOfNextYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Month 0 is January, so the result is Jan 1, 00:00 of the next year.
		cal.set(cal.get(Calendar.YEAR) + 1, 0, 1, 0, 0, 0);
		// 丢弃毫秒
		return new Date(cal.getTimeInMillis() / 1000 * 1000);
	}

	private static String[] dataRanges(List<Object[]> dateList) {
		String[] array = new String[dateList.size()];
		for (int i = 0; i < dateList.size(); i++) {
			array[i] = dateList.get(i)[2].toString();
		}
		return array;
	}

	private static int[] buildOrderArray(int size) {
		int[] array = new int[size];
		for (int i = 0; i < size; i++) {
			array[i] = i;
		}
		return array;
	}
	
	/**
	 * 解析期限信息，取出其中的年数信息
	 * @param ds
	 * @return
	 */
	public static DataSet parseTerm(DataSet ds) {

		RowMeta rowMetas = ds.getRowMeta();
		ds = ds.map(new MapFunction() {
			@Override
			public RowMeta getResultRowMeta() {
				return rowMetas;
			}

			@Override
			public Object[] map(Row row) {

				List<Object> rowInfo = new ArrayList<>(64);
				for (String fieldName : rowMetas.getFieldNames()) {
					// Only termyearnumber is replaced, with the number FinanceTermYearEnum
					// resolves from the row's term text; all other columns are copied.
					if (TERM_YEAR_NUMBER.equals(fieldName)) {
						String term = row.getString("term");
						FinanceTermYearEnum termYearEnum = FinanceTermYearEnum.getTermYearNumber(term);
						rowInfo.add(Integer.valueOf(termYearEnum.getNumber()));
					} else {
						rowInfo.add(row.get(fieldName));
					}
				}
				return rowInfo.toArray();
			}
		});

		return ds;
	}
}
