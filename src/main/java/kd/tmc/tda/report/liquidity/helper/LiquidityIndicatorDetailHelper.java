/*
 * Builds the liquidity indicator comparison report for the orgs of one org view. Liquidity bill
 * rows are loaded and split into three periods: the current period, the same month a year earlier,
 * and the previous period. These are joined by orgid, so each row carries its current values and
 * the year-on-year and period-on-period percentage changes. The result is then matched to the
 * view's org tree, the selected org's own row becomes the total line, and a report month is added.
 */
package kd.tmc.tda.report.liquidity.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.cache.CacheManager;
import kd.tmc.tda.common.helper.LiquidityDataCheckHelper;
import kd.tmc.tda.common.helper.SysParamHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 流动性指标对比分析辅助类
 */
public class LiquidityIndicatorDetailHelper {
	private static final String ORGID = "orgid";
	/**
	 * Columns of the empty dataset returned when the current period has no rows. Their types are
	 * set in getDataSet as Long, Long and BigDecimal.
	 */
	private static final String[] FIELDS = new String[]{"rowid","pid","duethreemonthamt"};

	public static DataSet getDataSet(Map<String,Object> paramMap) {
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		Map<String, Integer> periodMap = LiquidityDateHelper.getYearAndMonth(queryDate);
		// 查询算法key
		String algoKey = LiquidityIndicatorDetailHelper.class.getName() + "_queryLiquidityBill";
		// 是否查询缓存开关
		boolean isQueryCache = SysParamHelper.getQueryCacheFlag();
		String cacheKey = getCacheKey(paramMap);
		// 是否使用缓存
		boolean useCache = isQueryCache && !DataSetCacheManagerHelper.isNoCache(cacheKey);
		List<Long> allorgids= (List<Long>) paramMap.get("allorgids");
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		// With caching on, the whole view is queried, because the cache key does not include the
		// org selection. The cached set is then narrowed to allorgids below. Without caching, only
		// the requested orgs are read.
		List<Long> orgIds = useCache ? TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId) : allorgids;

		DataSet periodDatSet = CacheManager.getCacheOrElseGet(orgViewId, algoKey, cacheKey, ()->{
			return queryLiquidityBill(paramMap,periodMap,orgIds,algoKey);
		});
		if (useCache) {
			periodDatSet = periodDatSet.filter("orgid in allorgids", Collections.singletonMap("allorgids", allorgids));
		}
		// 本期值
		String[] filterExps={"accountyear = " + periodMap.get("year") + " and accountperiod = " + periodMap.get("month"),
							// 同比
							"accountyear = " + periodMap.get("lastyear") + " and accountperiod = " + periodMap.get("month"),
							// 环比
							"accountyear = " + LiquidityDateHelper.getLastPeriodYear(periodMap) + " and accountperiod = " + periodMap.get("lastmonth")
							};
		// Index 0 is the current period, index 1 the same month last year, and index 2 the
		// previous period. With false, no extra dataset is produced for rows that match none of
		// the filters.
		DataSet[] dataSets = periodDatSet.splitByFilter(filterExps, false);
		DataSet curPeriodDataSet = dataSets[0];
		// Without current-period rows there is nothing to compare. So only the three FIELDS
		// columns are returned, not the report columns.
		if (curPeriodDataSet.isEmpty()) {
			DataType[] dataTypes = new DataType[]{DataType.LongType, DataType.LongType,DataType.BigDecimalType};
			return DecisionAnlsHelper.createEmptyDataSet(FIELDS, dataTypes); // 返回空数据集
		}
		// The left join keeps every org that has current data. An org without a year-ago row gets
		// null in the *year columns.
		DataSet allDataSet = curPeriodDataSet.leftJoin(dataSets[1]).on(ORGID, ORGID)
				.select(new String[] { "orgid", "orgname", "assetsdebtrate", "intdebtrate", "quickratio", "flowratio",
						"intcoverratio", "duethreemonthamt", "fundduethreemthratio", "duethreemonthratio" }, new String[] {
						"assetsdebtrate assetsdebtrateyear", "intdebtrate intdebtrateyear", "quickratio quickratioyear",
						"flowratio flowratioyear", "intcoverratio intcoverratioyear", "duethreemonthamt duethreemonthamtyear",
						"fundduethreemthratio fundduethreemthratioyear", "duethreemonthratio duethreemonthratioyear" })
				.finish();
				
		allDataSet = allDataSet.leftJoin(dataSets[2]).on(ORGID, ORGID).select(
				new String[] { "orgid", "orgname", "assetsdebtrate", "intdebtrate", "assetsdebtrateyear",
						"intdebtrateyear", "quickratio", "quickratioyear", "flowratio", "flowratioyear", "intcoverratio",
						"intcoverratioyear", "duethreemonthamt", "duethreemonthamtyear", "fundduethreemthratio",
						"fundduethreemthratioyear", "duethreemonthratio", "duethreemonthratioyear" },
				new String[] { "assetsdebtrate assetsdebtratemonth", "intdebtrate intdebtratemonth", "quickratio quickratiomonth",
						"flowratio flowratiomonth", "intcoverratio intcoverratiomonth",
						"duethreemonthamt duethreemonthamtmonth", "fundduethreemthratio fundduethreemthratiomonth",
						"duethreemonthratio duethreemonthratiomonth" })
				.finish();
		//计算差异率
		for (String indicator : LiquidityDataCheckHelper.INDICATOR_FIELDS) {
			// Null current values become 0. The *year and *month columns are then overwritten in
			// place with percentage changes.
			allDataSet = allDataSet.updateField(indicator,
					"case when " + indicator + " = null then 0 else " + indicator + " end");
			String yearIndicator = indicator + "year";
			// Year-on-year change in percent, used only when the earlier value is positive. For
			// example, a current value of 60 against 50 a year ago gives (60-50)*100/50 = 20. An
			// earlier value of 0 or less gives 0.
			allDataSet = allDataSet.updateField(yearIndicator, "case when " + yearIndicator + " > 0 and "
					+ yearIndicator + " !=null then (" + indicator + "- " + yearIndicator + " ) * 100 / " + yearIndicator
					+ " else 0 end");
			String monthIndicator = indicator + "month";
			// The same percentage against the previous period, gated on the *month value being
			// positive.
			allDataSet = allDataSet.updateField(monthIndicator, "case when " + monthIndicator + " > 0 and "
					+ yearIndicator + " !=null then (" + indicator + "- " + monthIndicator + " ) * 100 / " + monthIndicator
					+ " else 0 end");
		}
		DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);// 组织视图包含的组织
		String[] fieldNames = allDataSet.getRowMeta().getFieldNames();
		// The inner join adds rowid, pid, level and isgroupnode from the view's tree. Orgs with no
		// bill data do not appear.
		allDataSet = orgDateSet.join(allDataSet).on("rowid", ORGID)
				.select(new String[]{"rowid","pid","mixorgname","isgroupnode","level"},fieldNames).finish();
		allDataSet=allDataSet.updateField("orgname", "mixorgname orgname");
		DynamicObject org = (DynamicObject) paramMap.get("org");
			String simpleName = org.getString("simplename");
		if(StringUtils.isBlank(simpleName)){
			simpleName = org.getString("name");
		}
		String topName = simpleName+"-";
		// The selected org's own row is split off to become the total line. With true, index 1
		// holds every other row.
		DataSet[] parentDataSets = allDataSet.splitByFilter(new String[]{"orgid = " + org.getPkValue()}, true);
		String totalName = ResManager.loadKDString("合计", "LiquidityIndicatorDetailHelper_0", "tmc-tda-report");
		// The total line is labelled "<simple name>-合計", falling back to the name when the simple
		// name is blank. It is marked with orgid 0 and sumlevel 1.
		DataSet sumOrgDataSet = parentDataSets[0].updateFields(
				new String[]{"orgname","orgid","isgroupnode"}, 
				new String[]{"'"+ topName+totalName+"'","0","'0'"}
				).addField("1","sumlevel");
		// Other rows get sumlevel 0. The date field added next is the month before the query date
		// as yyyyMM; for example, a query in March gives February of the same year.
		DataSet resultDataSet = parentDataSets[1].addField("0","sumlevel").union(sumOrgDataSet);
		//附加报表日期
		resultDataSet=resultDataSet.addField(DateUtils.formatString(DateUtils.getLastDateOfAnyMonth(queryDate, -1), "yyyyMM"), "date");
		return resultDataSet;
	}
	
	private static DataSet queryLiquidityBill(Map<String, Object> paramMap, Map<String, Integer> periodMap, List<Long> orgIds, String algoKey) {
		QFilter filter = getFilter(paramMap,orgIds);
		// The cross of {year, lastyear} with {month, lastmonth} covers all three periods that
		// getDataSet splits out. It also returns one extra year/period pair that no split filter
		// selects.
		filter = filter.and("accountyear", "in", Arrays.asList(periodMap.get("year"), periodMap.get("lastyear")))
				.and("accountperiod", "in", Arrays.asList(periodMap.get("month"), periodMap.get("lastmonth")));
		// The asset-debt, interest-bearing debt and three-month due ratios are multiplied by 100
		// so they read as percentages. The other indicators are returned as stored.
		String props = "org.name as orgname, org.id as orgid, accountyear, accountperiod, assetsdebtrate*100 assetsdebtrate,"
				+ "intdebtrate*100 intdebtrate,quickratio,flowratio,intcoverratio,duethreemonthamt,"
				+ "fundduethreemthratio,duethreemonthratio*100 duethreemonthratio";
		
		DataSet periodDatSet = QueryServiceHelper.queryDataSet(algoKey, "tda_liquiditybill", props, filter.toArray(),"accountyear,accountperiod");
		return periodDatSet;
	}
	
	private static QFilter getFilter(Map<String, Object> paramMap, List<Long> orgIds){
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		QFilter qFilter = new QFilter("orgview.id", "=", orgViewId);
		qFilter.and("org.id", "in", orgIds);
		return qFilter;
	}
	
	public static String getCacheKey(Map<String, Object> paramMap) {
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		// The key holds only the view and month, so one cached dataset serves every org selection
		// within that view.
		return "LiquidityIndicatorDetailHelper-cachekey-" + orgViewId + "-" + DateUtils.formatString(queryDate, "yyyyMM");
	}
}
