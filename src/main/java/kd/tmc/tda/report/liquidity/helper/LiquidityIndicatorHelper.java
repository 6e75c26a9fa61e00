/*
 * Builds a trend series of liquidity indicators for the selected org: the two months before the
 * query date, plus the December value of each of the five preceding years. queryLiquidityBill runs
 * one query per range and tags each row with dateRange; queryLiquidityBillDataSet splits them
 * apart again. Each missing period is filled with a zero row through dealEmptyLast2MonthData and
 * createNewDataset. SELECT then turns year and period into a sortable date label. Results are
 * cached per view and month, so when caching is on, the whole view is loaded and then filtered to
 * the one org.
 */
package kd.tmc.tda.report.liquidity.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.cache.CacheManager;
import kd.tmc.tda.common.helper.SysParamHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 流动性指标分析辅助类
 */
public class LiquidityIndicatorHelper {
	/**
	 * The '2m' tag lets the two query results be told apart again after their union.
	 */
	private static final String LAST_2_MONTH_PROPS = "org.id as orgid,accountyear,accountperiod,assetsdebtrate,intdebtrate,quickratio,flowratio,intcoverratio,duethreemonthamt,fundduethreemthratio,duethreemonthratio, '2m' dateRange";
	/**
	 * accountperiod is forced to 0 here so that yearly rows get a bare year label in SELECT.
	 */
	private static final String LAST_5_YEARS_PROPS = "org.id as orgid,accountyear,0 accountperiod,assetsdebtrate,intdebtrate,quickratio,flowratio,intcoverratio,duethreemonthamt,fundduethreemthratio,duethreemonthratio, '5y' dateRange";
	
	/**
	 * Builds the date label. Period 0 gives just the year, and any other period gives year-month
	 * with the month zero-padded (period 3 becomes "-03"). As strings, each year label sorts
	 * before the month labels of that year.
	 */
	private static final String SELECT = "case when accountperiod = 0 then cast(accountyear as String) else  CONCAT(cast(accountyear as String) ,'-',"
					+ "case when len(cast(accountperiod as String)) = 1 then CONCAT('0',cast(accountperiod as String))"
					+ " else cast(accountperiod as String) end ) end as date," 
					+ "assetsdebtrate*100 assetsdebtrate,intdebtrate*100 intdebtrate,quickratio,"
					+ "flowratio,intcoverratio,duethreemonthamt,fundduethreemthratio,duethreemonthratio*100 duethreemonthratio";

	public static DataSet getLiquidityBillDataSet(Map<String,Object> paramMap) {
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		DataSet dataSet = queryLiquidityBillDataSet(paramMap,queryDate);
		return dataSet;
	}
	
	/**
	 * Builds one zero row with the given row meta. Its ten values match the ten columns left after
	 * orgid and dateRange are removed, so it may only be used on those trimmed datasets.
	 */
	private static DataSet createNewDataset(DataSet targetDs, int year, int month) {
		RowMeta rowMeta = targetDs.getRowMeta();
		DataSetBuilder newDataset = Algo.create("LiquidityIndicatorHelper").createDataSetBuilder(rowMeta);
		newDataset.append(new Object[] { year, month, 0, 0, 0, 0, 0, Double.valueOf(0), 0, 0 });
		return newDataset.build();
	}

	private static DataSet queryLiquidityBillDataSet(Map<String,Object> paramMap,Date queryDate) {
		// 查询算法key
		String algoKey = LiquidityIndicatorHelper.class.getName()+ "_queryLiquidityBill";
		// 是否查询缓存开关
		boolean isQueryCache = SysParamHelper.getQueryCacheFlag();
		String cacheKey = getCacheKey(paramMap);
		// 是否使用缓存
		boolean useCache = isQueryCache && !DataSetCacheManagerHelper.isNoCache(cacheKey);
		long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
		Long orgViewId= ((DynamicObject)paramMap.get("orgview")).getLong("id");
		// Same rule as the cache key: the whole view when caching, otherwise just the selected
		// org.
		List<Long> orgIds = useCache ? TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId) : Collections.singletonList(orgId);
		DataSet result = CacheManager.getCacheOrElseGet(orgViewId, algoKey, cacheKey, ()->{
			return queryLiquidityBill(paramMap, queryDate, orgIds,algoKey);
		});
		if (useCache) {
			result = result.filter("orgid = " + orgId);
		}
		// With true, index 0 holds the '2m' rows and index 1 all other rows, which are the yearly
		// ones.
		DataSet[] dataSets = result.removeFields(new String[] {"orgid"}).splitByFilter(new String[] {"dateRange = '2m'"}, true);
		DataSet last2MonthDs = dataSets[0].removeFields(new String[] {"dateRange"});
		DataSet last5yearsDs = dataSets[1].removeFields(new String[] {"dateRange"});
		//5年数据补充
		for(int i=1; i<=5; i++) {
			// i runs from 1 to 5, giving the five years before the query year, the same years
			// buildLast5yearsFilter asks for. Each missing year gets a zero row, so all five
			// always appear.
			int lastNYear = DateUtils.getYear(DateUtils.getLastYear(queryDate, i));
			DataSet data = last5yearsDs.copy().filter("accountyear =" + lastNYear);
			if (data.isEmpty()) {
				last5yearsDs = last5yearsDs.union(createNewDataset(last5yearsDs, lastNYear, 0));
			}
		}
		
		//近2月数据补充
		int lastMonth = DateUtils.getMonth(DateUtils.getFirstDateOfAnyMonth(queryDate, -1));
    	int last2Month = DateUtils.getMonth(DateUtils.getFirstDateOfAnyMonth(queryDate, -2));
    	int lastYear = DateUtils.getYear(DateUtils.getLastYear(queryDate, 1));
    	int year = DateUtils.getYear(queryDate);
    	// Mirrors buildLast2MonthFilter. A February query pads January of this year and December
    	// of last year. A January query pads December and November of last year. Otherwise, for
    	// example, a May query pads April and March of the same year.
    	if (lastMonth == 1) {
    		last2MonthDs = dealEmptyLast2MonthData(last2MonthDs, year, 1);
    		last2MonthDs = dealEmptyLast2MonthData(last2MonthDs, lastYear, 12);
    	} else if(lastMonth == 12){
    		last2MonthDs = dealEmptyLast2MonthData(last2MonthDs, lastYear, lastMonth);
    		last2MonthDs = dealEmptyLast2MonthData(last2MonthDs, lastYear, last2Month);
    	} else {
    		last2MonthDs = dealEmptyLast2MonthData(last2MonthDs, year, lastMonth);
    		last2MonthDs = dealEmptyLast2MonthData(last2MonthDs, year, last2Month);
    	}
    	// The months and years are merged, given date labels by SELECT, and ordered by that label.
    	DataSet last7yearsBillDataSet = last2MonthDs.union(last5yearsDs).select(SELECT).orderBy(new String[] {"date"});
		return last7yearsBillDataSet;
	}
	
	private static DataSet dealEmptyLast2MonthData(DataSet last2MonthDs, int year, int month) {
		// Works on a copy so the filter check leaves last2MonthDs itself intact for the union. A
		// zero row is added only when the year and month are absent.
		DataSet last2MonthData = last2MonthDs.copy().filter("accountyear = " + year + " and accountperiod = " + month);
		if (last2MonthData.isEmpty()) {
			last2MonthDs = last2MonthDs.union(createNewDataset(last2MonthDs, year, month));
		}
		return last2MonthDs;
	}
	
	private static DataSet queryLiquidityBill(Map<String,Object> paramMap, Date queryDate, List<Long> orgIds, String algoKey) {
		QFilter qFilter = buildCommonFilter(paramMap,orgIds);
		QFilter last2MonthFilter = buildLast2MonthFilter(queryDate);
		QFilter last5yearsFilter = buildLast5yearsFilter(queryDate);
		String orderBys = "accountyear,accountperiod";// 按会计年月排序
		// Both queries share the view/org filter but use distinct algo keys, and each is ordered
		// by year and period.
		DataSet last2MonthDs = QueryServiceHelper.queryDataSet(algoKey + "2m", "tda_liquiditybill", LAST_2_MONTH_PROPS,
						new QFilter[] { qFilter, last2MonthFilter }, orderBys);
		DataSet last5yearsDs = QueryServiceHelper.queryDataSet(algoKey + "5y", "tda_liquiditybill", LAST_5_YEARS_PROPS,
				new QFilter[] { qFilter, last5yearsFilter },orderBys);
		
		return last2MonthDs.union(last5yearsDs);
	}
	
	private static QFilter buildCommonFilter(Map<String,Object> paramMap,List<Long> orgIds){
		Long orgViewId= ((DynamicObject)paramMap.get("orgview")).getLong("id");
		QFilter qFilter = new QFilter("orgview.id", "=", orgViewId);
		qFilter.and("org.id", "in", orgIds);
		return qFilter;
	}
	
	private static QFilter buildLast2MonthFilter(Date queryDate) {
		if (queryDate != null) {
			Date lastYear = DateUtils.getLastYear(queryDate, 1);
			int month = DateUtils.getMonth(DateUtils.getFirstDateOfAnyMonth(queryDate, -1));
			int last2Month = DateUtils.getMonth(DateUtils.getFirstDateOfAnyMonth(queryDate, -2));
			// 上月为1月时，取本年1月和上年12月
			if (month == 1) {
				return new QFilter("accountyear", "=", DateUtils.getYear(queryDate)).and("accountperiod", "=", 1)
						.or(new QFilter("accountyear", "=", DateUtils.getYear(lastYear)).and("accountperiod", "=", 12));
			} else if(month == 12){// 上月为12月时，取上年11月和12月
				// When the previous month is December, the query is in January, so both months
				// belong to the prior year.
				return new QFilter("accountyear", "=", DateUtils.getYear(lastYear)).and("accountperiod", "in", Arrays.asList(month, last2Month));
			} else {
				return new QFilter("accountyear", "=", DateUtils.getYear(queryDate)).and("accountperiod", "in", Arrays.asList(month, last2Month));
			}
		}
		return null;
	}
	
	private static QFilter buildLast5yearsFilter(Date queryDate) {
		if (queryDate != null) {
			Date last5Year = DateUtils.getLastYear(queryDate, 5);
			// Selects December rows from five years before the query year up to the year before
			// it; a query in year Y gives Y-5 to Y-1.
			QFilter dFilter = new QFilter("accountyear", ">=", DateUtils.getYear(last5Year));
			// 近5年取各年12月的值
			dFilter.and("accountyear", "<", DateUtils.getYear(queryDate)).and("accountperiod", "=", 12);
			return dFilter;
		}
		return null;
	}
	
	public static String getCacheKey(Map<String,Object> paramMap) {
		Long orgViewId= ((DynamicObject)paramMap.get("orgview")).getLong("id");
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		// Built like the detail report's key but with a different prefix, so the two reports'
		// caches stay separate.
		return "LiquidityIndicatorHelper-cachekey-" + orgViewId + "-" + DateUtils.formatString(queryDate, "yyyyMM");
	}
}
