/*
 * Builds the period rows for the debt trend tab. getPeriodDimensionConfig reads how many monthly
 * and yearly periods are configured for a report form. getDateDataSet then walks back from the
 * query date and emits the monthly rows first and the yearly rows after them. A sort index runs
 * through both kinds, so they form one ordered sequence.
 */
package kd.tmc.tda.report.finance.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * tab名称：负债趋势
 */
public class FinDebtTrendDataHelper {

    /**
     * 指标
     */
    public static final String METRIC = "metrics";
    /**
     * 趋势期间配置
     */
    public static final String TREND = "trend";

    /**
     * 获取期间DataSet
     * <p>根据报表中配置的趋势期间拿到查询的日期</p>
     *
     * @param queryDate  参数中配置的日期
     * @param entityName 报表实体名称
     * @return 期间DataSet
     */
    public static DataSet getDateDataSet(String entityName, Date queryDate) {
        // dateParam[0] is the month count and dateParam[1] the year count; when nothing matches
        // they are 4 and 5.
        int[] dateParam = getPeriodDimensionConfig(TREND, entityName);
        int monthNum = dateParam[0];
        int yearNum = dateParam[1];
        Calendar cal = Calendar.getInstance();
        // 月份、日期、趋势排序、basedata使用数据
        List<Object[]> result = new ArrayList<>(12);
        cal.setTime(queryDate);
        for (int i = 0; i < monthNum; i++) {
            // The calendar steps back before each read, so the query month itself is never a row:
            // four months with a query in June give May, April, March and February, each as
            // yyyyMM.
            cal.add(Calendar.MONTH, -1);
            Date lastMonthDate = DateUtils.getMaxMonthDate(cal.getTime());
            int month = DateUtils.getMonth(lastMonthDate);
            String showStr = DateUtils.formatString(lastMonthDate, "yyyyMM");
            result.add(new Object[]{month, lastMonthDate, i, showStr});
        }
        // The calendar is not reset, so the first yearly row is one year before the last monthly
        // position, not before the query date. For these rows the month column holds a year number
        // and sort carries on from monthNum.
        for (int i = monthNum; i < monthNum + yearNum; i++) {
            cal.add(Calendar.YEAR, -1);
            Date lastYearDate = DateUtils.getLastYearDate(cal.getTime());
            int year = DateUtils.getYear(lastYearDate);
            String showStr = DateUtils.formatString(lastYearDate, "yyyy");
            result.add(new Object[]{year, lastYearDate, i, showStr});
        }
        return DecisionAnlsHelper.createRow(FinDebtTrendDataHelper.class.getName(), new String[]{"month", "dateTime", "sort"
                , "dateStr"}, new DataType[]{DataType.IntegerType, DataType.DateType, DataType.IntegerType, DataType.StringType}, result);
    }

    /**
     * 获取期间维度的配置
     */
    public static int[] getPeriodDimensionConfig(String periodType, String entityName) {
        // A missing type or entity name skips the lookup and returns the same defaults as an
        // unmatched configuration.
        if (EmptyUtil.isAnyoneEmpty(periodType, entityName)) {
            return new int[] { 4, 5 };
        }
        QFilter qFilter = new QFilter("periodtype", "=", periodType);
        DynamicObject[] paramSets = BusinessDataServiceHelper.load("tda_perioddimset",
                "number, periodtype, month, year, metrics", qFilter.toArray());
        if (EmptyUtil.isNoEmpty(paramSets)) {
            for (DynamicObject paramSet : paramSets) {
                DynamicObjectCollection metrics = paramSet.getDynamicObjectCollection("metrics");
                if (EmptyUtil.isNoEmpty(metrics)) {
                    // Each metrics entry points to base data whose report form number is compared
                    // with entityName. The first loaded configuration that includes it supplies
                    // month and year.
                    Set<String> reportNames =
                            metrics.stream().map(m -> m.getDynamicObject("fbasedataid").getString("reportform.number"))
                                    .collect(Collectors.toSet());
                    if (reportNames.contains(entityName)) {
                        return new int[] { paramSet.getInt("month"), paramSet.getInt("year") };
                    }
                }
            }
        }
        return new int[] { 4, 5 };
    }
}
