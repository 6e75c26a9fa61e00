/*
 * Builds a liquidity indicator report for one field of tda_liquiditybill across seven periods: the
 * analysis month, the month before it, and December of each of the five prior years.
 * queryDataSetFromDb loads bill rows. It uses either the whole organization view through a
 * month-level cache, narrowed afterwards, or just the requested organizations. filterResultDataSet
 * joins them to the organization tree, makes the selected organization's row a total row and
 * pivots one row per period into decimalfield to decimalfield6. It then zero-fills absent periods
 * and drops rows without data.
 */
package kd.tmc.tda.report.liquidity.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.cache.CacheManager;
import kd.tmc.tda.common.helper.LiquidityDataCheckHelper;
import kd.tmc.tda.common.helper.SysParamHelper;
import kd.tmc.tda.report.common.helper.AbstractDecisionDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 流动性指标分析
 */
public class LiquidityIndexDataHelper extends AbstractDecisionDataHelper {
	private static final String ACCOUNTYEAR = "accountyear";
	private static final String ACCOUNTPERIOD = "accountperiod";
	/**
	 * 结果集中的组织相关字段
	 */
	protected static final List<String> ORG_SELECTFIELD = Arrays.asList("orgid", "rowid", "mixorgname", "orgname", "pid",
			"isgroupnode", "level", "0  as sumlevel", "sortcode");
	protected static final String SELECTFIELD = "orgid,rowid,mixorgname,orgname,pid,isgroupnode,level,sumlevel,sortcode";
	public static final String SORTCODE = "sortcode";
	private String indexName;

	public LiquidityIndexDataHelper(String indexName) {
		this.indexName = indexName;
	}

	@Override
	protected DataSet queryDataSetFromDb(Map<String, Object> paramMap, String algoKey) {
		boolean isQueryCache = SysParamHelper.getQueryCacheFlag();
		String cacheKey = this.getCacheKey(paramMap, algoKey);
		// 是否用缓存查询，true表示用缓存，false表示不用缓存，只查询所选组织
		boolean useCache = isQueryCache && !DataSetCacheManagerHelper.isNoCache(cacheKey);
		List<Long> allorgids = (List<Long>) paramMap.get("allorgids");
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		List<Long> orgIds = useCache ? TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId) : allorgids;
		DataSet result = CacheManager.getCacheOrElseGet(orgViewId, algoKey, cacheKey,
				() -> queryLiquidityBill(paramMap, orgIds, algoKey));
		if (useCache) {
			result = result.filter("orgid in allorgids", Collections.singletonMap("allorgids", allorgids));
		}
		return result;
	}

	/**
	 * 查询账单数据
	 */
	private DataSet queryLiquidityBill(Map<String, Object> paramMap, List<Long> orgIds, String algoKey) {
		QFilter qFilter = getFilter(paramMap, orgIds);
		// The period text must equal the keys built by getAliasMap, such as "20244" for year 2024
		// and period 4, or the pivot cannot place the value.
		String selectFields = "org.id as rowid,org.id as orgid,org.name as orgname," + this.indexName
				+ ",concat(accountyear,accountperiod) as period";
		return QueryServiceHelper.queryDataSet(algoKey, "tda_liquiditybill", selectFields, qFilter.toArray(), null);
	}

	/**
	 * 组装组织及期间过滤条件
	 */
	private QFilter getFilter(Map<String, Object> paramMap, List<Long> orgIds) {
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		// Example: a May 2024 query date gives year 2024, month 4 and last month 3, so the periods
		// are 2024/4, 2024/3 and December of 2023 down to 2019. For a February date the previous
		// period is 2023/12, the same as yearFilter1.
		Map<String, Integer> periodMap = LiquidityDateHelper.getYearAndMonth(queryDate);
		Integer year = periodMap.get("year");
		Integer month = periodMap.get("month");
		Integer lastMonth = periodMap.get("lastmonth");
		// 查询当期
		QFilter curPeriodFilter = new QFilter(ACCOUNTYEAR, "=", year).and(ACCOUNTPERIOD, "=", month);
		// 查询上期
		QFilter lastPeriodFilter = new QFilter(ACCOUNTYEAR, "=", LiquidityDateHelper.getLastPeriodYear(periodMap))
				.and(ACCOUNTPERIOD, "=", lastMonth);
		// 查询上年12月
		QFilter yearFilter1 = new QFilter(ACCOUNTYEAR, "=", year - 1).and(ACCOUNTPERIOD, "=", 12);
		// 查询上上年12月
		QFilter yearFilter2 = new QFilter(ACCOUNTYEAR, "=", year - 2).and(ACCOUNTPERIOD, "=", 12);
		// 查询上3年12月
		QFilter yearFilter3 = new QFilter(ACCOUNTYEAR, "=", year - 3).and(ACCOUNTPERIOD, "=", 12);
		// 查询上4年12月
		QFilter yearFilter4 = new QFilter(ACCOUNTYEAR, "=", year - 4).and(ACCOUNTPERIOD, "=", 12);
		// 查询上5年12月
		QFilter yearFilter5 = new QFilter(ACCOUNTYEAR, "=", year - 5).and(ACCOUNTPERIOD, "=", 12);
		// 根据视图id和组织限制范围
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		QFilter qFilter = new QFilter("orgview.id", "=", orgViewId);
		qFilter.and("org.id", "in", orgIds);
		// A bill row is kept only if it is in the view, belongs to a listed organization and falls
		// in one of the seven ORed periods.
		qFilter.and(curPeriodFilter.or(lastPeriodFilter).or(yearFilter1).or(yearFilter2).or(yearFilter3).or(yearFilter4)
				.or(yearFilter5));
		return qFilter;

	}

	/**
	 * 期间和临时字段映射
	 */
	private Map<String, String> getAliasMap(Date queryDate) {
		Map<String, Integer> periodMap = LiquidityDateHelper.getYearAndMonth(queryDate);
		Integer year = periodMap.get("year");
		Integer month = periodMap.get("month");
		Integer lastMonth = periodMap.get("lastmonth");
		Map<String, String> aliasMap = new HashMap<>(8);
		// 设置选中月份
		aliasMap.put(year.toString() + month.toString(), "decimalfield");
		aliasMap.put(LiquidityDateHelper.getLastPeriodYear(periodMap).toString() + (lastMonth), "decimalfield1");
		// For a February date the previous period key is also (year - 1) + "12", so this put
		// replaces the decimalfield1 entry and the map ends with six entries, which
		// filterResultDataSet checks.
		aliasMap.put((year - 1) + "12", "decimalfield2");
		aliasMap.put((year - 2) + "12", "decimalfield3");
		aliasMap.put((year - 3) + "12", "decimalfield4");
		aliasMap.put((year - 4) + "12", "decimalfield5");
		aliasMap.put((year - 5) + "12", "decimalfield6");
		return aliasMap;
	}

	@Override
	protected DataSet filterResultDataSet(DataSet allAcctSet, ReportQueryParam queryParam) {
		Map<String, Object> paramMap = transQueryParam(queryParam);
		// 获取实际分析日期
		Date realQueryDate = LiquidityDataCheckHelper.getRealQueryDate(paramMap);
		// The real date is written back under querydate before paramMap is handed on, including to
		// DecisionAnlsHelper.getQueryDate for the column mapping.
		paramMap.put("querydate", realQueryDate);
		// 获取组织视图id
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		// 获取组织视图中的组织数据集
		DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
		DynamicObject org = (DynamicObject) paramMap.get("org");
		long orgId = org.getLong("id");
		List<Long> filterOrg;
		// With sub-organizations chosen, only they and the selected organization are kept, and the
		// selected id is appended to the list held in paramMap itself; otherwise all requested
		// organizations are kept.
		if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
			filterOrg = (List<Long>) paramMap.get("suborgids");
			filterOrg.add(orgId);
		} else {
			filterOrg = (List<Long>) paramMap.get("allorgids");
		}
		// Attaches the organization tree fields to each bill row by matching rowid to orgid,
		// keeping the indicator value and period text.
		DataSet ds = allAcctSet.leftJoin(orgDateSet).on("rowid", "orgid")
				.select(ORG_SELECTFIELD.toArray(new String[0]), new String[] { this.indexName, "period" }).finish();
		if (CollectionUtils.isNotEmpty(filterOrg)) {
			ds = ds.filter("rowid in (" + TmcBusinessBaseHelper.idListToString(filterOrg) + ")");
			Object sortcode = genTotalSortCode(ds);
			if (sortcode != null) {
				// The selected organization's row gets a sort code after all others and
				// isgroupnode '-1', so the sort below puts it last and the form plugin styles it
				// as the total.
				ds = ds.updateFields(new String[] { SORTCODE, "isgroupnode" },
						new String[] { "case when rowid = " + orgId + " then " + sortcode + " else sortcode end",
								"case when rowid = " + orgId + " then '-1' else isgroupnode end" });
			}
		}
		// 将指标值复制为count字段
		DataSet assetsDebtDs = ds.addField(this.indexName, "count");
		Map<String, String> aliasMap = getAliasMap(DecisionAnlsHelper.getQueryDate(paramMap));
		// Example: one organization's rows with period "20244" at 0.5 and "20243" at 0.4 become a
		// single row with decimalfield 0.5 and decimalfield1 0.4.
		DataSet changResult = changeRowToColDataSet(assetsDebtDs, "period", SELECTFIELD, aliasMap);
		// 缺失期间的列补0
		List<String> fieldName = Arrays.stream(changResult.getRowMeta().getFieldNames()).collect(Collectors.toList());
		for (String value : aliasMap.values()) {
			if (!fieldName.contains(value)) {
				changResult = changResult.addField("0.0", value);
			}
		}
		// 上期为上年12月时，上期数据取上年12月数据
		if (aliasMap.size() == 6) {
			// Here the map holds no decimalfield1, so the zero fill above does not add it; it is
			// created as a copy of decimalfield2, since both stand for December of the prior year.
			changResult = changResult.addField("decimalfield2", "decimalfield1");
		}
		changResult = changResult.orderBy(new String[] { "sortcode" });
		DataSet result = changResult.updateField("orgname", "mixorgname");
		return filterEmptyRow(result);
	}

	private DataSet filterEmptyRow(DataSet result) {
		// 获取数据集中的列名
		String[] fieldNames = result.getRowMeta().getFieldNames();
		// 对数据集中列针对是否为空过滤
		List<String> colList = new ArrayList<>(10);
		for (String colName : fieldNames) {
			// Only the pivoted period columns decide whether a row is empty.
			if (colName != null && colName.indexOf("decimalfield") != -1) {
				colList.add(colName);
			}
		}
		if (CollectionUtils.isNotEmpty(colList)) {
			result = DecisionAnlsHelper.removeNoDataTreeDs(result, colList, false);
		}
		return result;
	}

	/**
	 * 将一列转为多列
	 * 
	 * @param ds
	 *            数据集
	 * @param changeField
	 *            待行转列的字段 period
	 * @param groupFieldName
	 *            分组字段名称
	 * @param map
	 *            指标和期间对应的map映射
	 * 
	 * @return DataSet 转换后的数据集
	 */
	private DataSet changeRowToColDataSet(DataSet ds, String changeField, String groupFieldName,
			Map<String, String> map) {
		// The loop consumes a copy so that ds stays available for the per-period filters and the
		// grouping below.
		DataSet tempDs = ds.copy();
		Set<DataSet> dsSet = new HashSet<>(16);
		Set<String> dsFieldName = new HashSet<>(16);
		while (tempDs.hasNext()) {
			Row row = tempDs.next();
			String fieldValue = row.getString(changeField);
			String fieldName = map.get(fieldValue);
			// 过滤设置新指标名的Filter
			String filter = changeField + " = '" + fieldValue + "'";
			// Only the first row of each period value builds a filtered set, so each period yields
			// one set with the group fields and count renamed to its column.
			if (dsFieldName.add(fieldValue)) {
				DataSet ds1 = ds.copy().filter(filter).select(groupFieldName + ", count as " + fieldName);
				dsSet.add(ds1);
			}
		}
		// One row per distinct set of group fields, i.e. per organization row; each period set is
		// then left-joined on all those fields, so a period with no bill row stays null.
		DataSet result = ds.select(groupFieldName).groupBy(groupFieldName.split(",")).finish();
		for (DataSet dsTemp : dsSet) {
			if (result == null) {
				result = dsTemp;
				continue;
			}
			List<String> fieldNameList = new ArrayList<>();
			Collections.addAll(fieldNameList, dsTemp.getRowMeta().getFieldNames());
			for (String fieldName : result.getRowMeta().getFieldNames()) {
				if (!fieldNameList.contains(fieldName)) {// 补充未包含的字段
					fieldNameList.add(fieldName);
				}
			}
			JoinDataSet temp = result.join(dsTemp, JoinType.LEFT);
			// 同分组字段进行左连接
			for (String groupField : groupFieldName.split(",")) {
				temp = temp.on((groupField.trim()), groupField.trim());
			}
			// Selects the period set's fields plus any result fields it lacks, so each join adds
			// one period column and keeps those added before.
			result = temp.select(fieldNameList.toArray(new String[fieldNameList.size()])).finish();
		}
		return result;
	}

	/**
	 * 快照缓存key
	 */

	private String getCacheKey(Map<String, Object> paramMap, String algoKey) {
		// 主体范围为组织视图id和分析日期确定
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		// Month precision means every date in the same month shares a key, such as algoKey "liq",
		// view 100 and 10 May 2024 giving "liq-100-202405".
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		// 当前仅支持按精确到月查询，所以设置分析日期的年月
		return algoKey + "-" + orgViewId + "-" + DateUtils.formatString(queryDate, "yyyyMM");
	}

	/**
	 * 生成排在所有SortCode之后的合计节点排序码
	 */
	private Object genTotalSortCode(DataSet ds) {
		// An empty set yields null, and the caller then skips the total-row update.
		DataSet dsCopy = ds.copy();
		if (!dsCopy.hasNext()) {
			return null;
		}
		Object totalSortCode = dsCopy.next().get(SORTCODE);
		DataType sortcodeType = ds.getRowMeta().getField(SORTCODE).getDataType();
		// The first row's code decides the form: a numeric string gets Long.MAX_VALUE as text, any
		// other string nine 'z' characters, and a non-string type the plain number. Strings are
		// quoted because they are spliced into the case expressions in filterResultDataSet.
		if (sortcodeType instanceof StringType) {
			if (totalSortCode != null && StringUtils.isNumeric(totalSortCode.toString())) {
				totalSortCode = "'" + Long.MAX_VALUE + "'";
			} else {
				totalSortCode = "'" + StringUtils.rightPad("z", 9, "z") + "'";
			}
		} else {
			totalSortCode = Long.MAX_VALUE;
		}
		return totalSortCode;
	}
}
