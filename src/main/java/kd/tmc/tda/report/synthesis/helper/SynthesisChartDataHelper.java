/*
 * Builds the liquidity chart dataset for one organisation: year-end figures for earlier years, the
 * two months before an effective query month, and the budget for that month's year, with every
 * ratio scaled to a percentage. queryChartData checks that both org view and org are given. It
 * then either serves a cached set holding every org of the view, narrowed to the requested org, or
 * queries that org alone. doQueryChartData first moves the query date to the month after the
 * latest liquidity data with a non-zero asset-debt ratio. The three filter builders derive their
 * periods from that date, and the three queries are unioned into one set.
 */
package kd.tmc.tda.report.synthesis.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.cache.CacheManager;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.SysParamHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description: 综合分析_图形数据帮助类
 */
public class SynthesisChartDataHelper {

    private static final Log logger = LogFactory.getLog(SynthesisChartDataHelper.class);

    /**
     * Accounting period used to select year-end rows in the five-year filter.
     */
    private final static int DEFAULT_PERIOD = 12;
    private final static int DEFAULT_COUNT_YEAR = 5;

    private static final String TMC_TDA_REPORT = "tmc-tda-report";

    /**
     * Pattern for parsing "year-period" strings built from the account year and period columns,
     * such as year Y with period 5.
     */
    public static final String FORMAT_YM = "yyyy-MM";

    public static DataSet queryChartData(String algoKey, Map<String, Object> paramMap) {
        // Without both selections the caller still gets a DataSet: a single string column named
        // "empty" with no query run.
        if (EmptyUtil.isEmpty(paramMap.get("orgview")) || EmptyUtil.isEmpty(paramMap.get("org"))) {
            return DecisionAnlsHelper.createEmptyDataSet(new String[]{"empty"}, new DataType[]{DataType.StringType});
        }

        // The key holds only the org view id and query date, not the org, so one cached entry must
        // serve every org of the view.
        String cacheKey = getCacheKey(paramMap);
        boolean isQueryDataCache = SysParamHelper.getQueryCacheFlag();
        boolean isNoCache = DataSetCacheManagerHelper.isNoCache(cacheKey);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");

        // The cache is used only when the system parameter allows it and the key is not marked as
        // no-cache.
        if (isQueryDataCache && !isNoCache){
            DynamicObject orgView = (DynamicObject) paramMap.get("orgview");
            List<Long> allOrgIds = TmcOrgDataHelper.getAllOrgIdsByViewId(orgView.getLong("id"));
            // The loader queries all org ids of the view so the shared entry is complete; the
            // orgid alias set in the queries is what the trailing filter narrows on.
            return CacheManager.getCacheOrElseGet(orgViewId, algoKey, cacheKey, () -> {
                return  doQueryChartData(algoKey, paramMap, orgViewId, allOrgIds);
            }).filter("orgid = " + orgId);
        }

        // The uncached path loads only the requested org, so no filtering is needed afterwards.
        return doQueryChartData(algoKey, paramMap, orgViewId, Collections.singletonList(orgId));
    }

    private static DataSet doQueryChartData(String algoKey, Map<String, Object> paramMap, Long orgViewId, List<Long> orgIds) {
        long start = System.currentTimeMillis();

        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        QFilter orgViewFilter = new QFilter("orgview.id", "=", orgViewId);
        QFilter orgFilter = new QFilter("org.id", "in", orgIds);

        queryDate = DecisionCommonHelper.fixQueryDate(queryDate);
        // The eight slots are passed to getLiquidityQFilter and read below as four year/period
        // pairs: index 2(i-1) is the year and 2i-1 the period.
        Object[] paramsObjs = new Object[8];
        QFilter dateFilterBeforeThreeMonth = SynthesisRptDataHelper.getLiquidityQFilter(queryDate, paramsObjs);

        QFilter[] qFilters = new QFilter[]{orgViewFilter, orgFilter, dateFilterBeforeThreeMonth};

        String selStr = new StringBuilder("assetsdebtrate")
                .append(",accountyear,accountperiod")
                .toString();
        //流动性查账期往前4个月的数据，判断最近月份数据是否有效（资产负债率为0为无效数据）
        DynamicObject[] currMonthDs = TmcDataServiceHelper.load("tda_liquiditybill",
                selStr, qFilters, "accountyear desc,accountperiod desc");
        //流动性查询区间内没有数据，直接查用户指定日期的数据
        if (EmptyUtil.isNoEmpty(currMonthDs)) {
            // Default when no pair qualifies: the newest loaded row, given the descending sort,
            // moved to the first day of the following month with offset 1.
            int year = currMonthDs[0].getInt("accountyear");
            int period = currMonthDs[0].getInt("accountperiod");
            queryDate = DateUtils.getFirstDateOfAnyMonth(DateUtils.stringToDate(year + "-" + period, FORMAT_YM), 1);
            // Pairs are tried in order i = 1 to 4, and the first one with a loaded row and a
            // non-zero asset-debt ratio replaces the default; the label ends both loops at once.
            // If nothing was loaded, the fixed query date is kept.
            LOOP:
            for (int i = 1; i <= 4; i ++) {
                //查询月设定为：向前查找最近4个月数据，哪个月的数据存在，就用哪个月
                int accountyear = (Integer) paramsObjs[2 * (i - 1)];
                int accountperiod = (Integer) paramsObjs[2 * i - 1];
                for (DynamicObject currMonth : currMonthDs) {
                    //资产负债率有值，取做查询日期
                    if (accountyear == currMonth.getInt("accountyear")
                            && accountperiod == currMonth.getInt("accountperiod")
                            && currMonth.getBigDecimal("assetsdebtrate").compareTo(BigDecimal.ZERO) != 0) {
                        queryDate = DateUtils.getFirstDateOfAnyMonth(
                                DateUtils.stringToDate(accountyear + "-" + accountperiod, FORMAT_YM), 1);
                        break LOOP;
                    }
                }
            }
        }

        // 【最近5年末流动性】
        QFilter dateFilter = getLastFiveYearsFilter(queryDate);
        // dateCol is the account year cast to string below so it can be unioned with the string
        // labels of the other two sets; the 0.6 and 0.4 warning lines become 60 and 40 after
        // scaling.
        String queryProps = "org.id as orgid,accountyear as dateCol,intdebtamt, equityamt, assetsdebtrate, intdebtrate, intdebtequityrate, 0.6 as assetscordon, 0.4 as intdebtcordon";
        DataSet lastFiveYearDs = QueryServiceHelper.queryDataSet(algoKey + "queryLastFiveYearDs", "tda_liquiditybill", queryProps, new QFilter[]{orgViewFilter, orgFilter, dateFilter}, null);
        lastFiveYearDs = lastFiveYearDs.updateField("dateCol", "cast(dateCol as String)");

        // 【最近2个月末流动性】
        dateFilter = getLastTwoMonthFilter(queryDate);
        queryProps = "org.id as orgid,accountyear,accountperiod,intdebtamt, equityamt, assetsdebtrate, intdebtrate, intdebtequityrate, 0.6 as assetscordon, 0.4 as intdebtcordon";
        DataSet lastTwoMonthDs = QueryServiceHelper.queryDataSet(algoKey + "queryLastTwoMonthDs", "tda_liquiditybill", queryProps, new QFilter[]{orgViewFilter, orgFilter, dateFilter}, "accountperiod");
        // Periods are zero-padded so the string sort is chronological: year Y with period 3
        // becomes "Y-03" and sorts before "Y-11".
        lastTwoMonthDs = lastTwoMonthDs.select("orgid,CONCAT(cast(accountyear as String),'-',case when len(cast(accountperiod as String)) = 1 then CONCAT('0',cast(accountperiod as String)) else cast(accountperiod as String) end) as dateCol,intdebtamt, equityamt, assetsdebtrate, intdebtrate, intdebtequityrate, assetscordon, intdebtcordon")
                .orderBy(new String[]{"dateCol"});

        // 【当年预算】
        dateFilter = getBudgetYearFilter(queryDate);
        String budgetStr = ResManager.loadKDString("年底预算", "SynthesisQingDataPlugin_0", TMC_TDA_REPORT);
        // The localized budget label is inlined as a quoted literal and becomes the dateCol of
        // every budget row.
        queryProps = "org.id as orgid,'"+ budgetStr +"' as dateCol,intdebtamt, equityamt,assetsdebtrate,intdebtrate,intdebtequityrate, 0.6 as assetscordon, 0.4 as intdebtcordon";
        DataSet budgetYearDs = QueryServiceHelper.queryDataSet(algoKey + "queryBuggetYearDs", "tda_budgetbill", queryProps, new QFilter[]{orgViewFilter, orgFilter, dateFilter}, null);

        // The union depends on all three selections having the same columns in the same order:
        // orgid, dateCol, then the seven measures.
        DataSet resultDs = lastFiveYearDs.union(new DataSet[]{lastTwoMonthDs, budgetYearDs});

        logger.info("【综合分析图形】取数：" + algoKey + "cost:" + (System.currentTimeMillis() - start));

        // 所有比率乘以 100
        resultDs = resultDs.updateFields(new String[]{"assetsdebtrate", "intdebtrate", "intdebtequityrate", "assetscordon", "intdebtcordon"},
                new String[]{"assetsdebtrate * 100", "intdebtrate * 100", "intdebtequityrate * 100", "assetscordon * 100", "intdebtcordon * 100"});

        return resultDs;
    }

    /**
     * Uses the query date from the parameters at day precision, before any month adjustment, so
     * the same request always maps to the same key.
     */
    public static String getCacheKey(Map<String, Object> paramMap) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        return "SynthesisChartDataHelper-cachekey-" + orgViewId + "-" + DateUtils.formatString(queryDate, "yyyy-MM-dd");
    }

    /**
     * 【当年预算】
     */
    private static QFilter getBudgetYearFilter(Date queryDate) {
        int year = DateUtils.getYear(queryDate);
        // Budget rows are matched on the calendar year of the adjusted query date.
        QFilter budgetYearQFilter = new QFilter("budgetyear", "=", year);
        return budgetYearQFilter;
    }

    /**
     * 【最近2个月末流动性】
     */
    private static QFilter getLastTwoMonthFilter(Date queryDate) {
        Date lastOneMonth = DateUtils.getFirstDateOfAnyMonth(queryDate, -1);
        Date lastTwoMonth = DateUtils.getFirstDateOfAnyMonth(queryDate, -2);
        int yearOfLastOneMonth = DateUtils.getYear(lastOneMonth);
        int yearOfLastTwoMonth = DateUtils.getYear(lastTwoMonth);
        // The two previous months fall in different years only when the query month is February,
        // giving January of Y and December of Y-1, so each month needs its own year condition.
        // Otherwise one year with a period range is enough; for example, query month January of Y
        // gives November to December of Y-1.
        if (yearOfLastOneMonth != yearOfLastTwoMonth) {
            QFilter lastOneMonthQFilter = new QFilter("accountyear", "=", yearOfLastOneMonth);
            lastOneMonthQFilter.and("accountperiod", "=", DateUtils.getMonth(lastOneMonth));
            QFilter lastTwoMonthQFilter = new QFilter("accountyear", "=", yearOfLastTwoMonth);
            lastTwoMonthQFilter.and("accountperiod", "=", DateUtils.getMonth(lastTwoMonth));
            return lastOneMonthQFilter.or(lastTwoMonthQFilter);
        } else {
            QFilter lastTwoMonthQFilter = new QFilter("accountyear", "=", yearOfLastOneMonth);
            lastTwoMonthQFilter.and("accountperiod", ">=", DateUtils.getMonth(lastTwoMonth));
            lastTwoMonthQFilter.and("accountperiod", "<=", DateUtils.getMonth(lastOneMonth));
            return lastTwoMonthQFilter;
        }
    }

    /**
     * 【最近5年末流动性】
     */
    private static QFilter getLastFiveYearsFilter(Date queryDate) {
        // The year comes from the previous month but the month from the query month. For March of
        // Y this gives year-ends Y-5 to Y-1. For January of Y it gives Y-6 to Y-2, because Y-1's
        // December is already in the two-month set. For February of Y it gives Y-5 to Y-2.
        Date lastOneMonth = DateUtils.getFirstDateOfAnyMonth(queryDate, -1);
        int year = DateUtils.getYear(lastOneMonth);
        int month = DateUtils.getMonth(queryDate);

        QFilter lastFiveYearQFilter = new QFilter("accountyear", ">=", year - 5);
        if (2 == month) {
            lastFiveYearQFilter.and("accountyear", "<=", year - 2);
        } else {
            lastFiveYearQFilter.and("accountyear", "<=", year - 1);
        }
        lastFiveYearQFilter.and("accountperiod", "=", DEFAULT_PERIOD);
        return lastFiveYearQFilter;
    }

}
