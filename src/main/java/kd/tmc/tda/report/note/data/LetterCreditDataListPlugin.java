/*
 * Builds the letter-of-credit summary report by organisation, split into forward and spot amounts
 * and counts. queryDataSet loads accrued letter-credit rows for every org in scope. It puts each
 * amount into either the forward or the spot column, tags rows with a date range by bizdate, and
 * sums them per org and range. filterResultDataSet expects rows of that shape. It keeps one date
 * range, hangs the rows on the org view tree and rolls them up by level. It then adds totals,
 * keeps only chosen orgs that have letters, and appends a total row with spot and forward
 * percentages.
 */
package kd.tmc.tda.report.note.data;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.DraftBillLetterCreditDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @description 信用证报告数据插件
 */
public class LetterCreditDataListPlugin extends AbstractDecisionAnlsDataPlugin {

	protected static final String ORGID = "orgid";
	protected static final String ISFORWARD = "isforward";
	protected static final String FARAMOUNT = "faramount";
	protected static final String SPOTAMOUNT = "spotamount";
	protected static final String FARCOUNT = "farcount";
	protected static final String SPOTCOUNT = "spotcount";
	private static final String TOTALAMOUNT = "totalamount";
	private static final String TOTALCOUNT = "totalcount";
	/**
	 * Columns rolled up along the org tree; TOTAL_SUM_FIELD also lists totalamount and totalcount,
	 * which exist only after filterResultDataSet adds them, so it suits only the final total row.
	 */
	private static final List<String> SUM_FIELD = Arrays.asList(SPOTAMOUNT, FARAMOUNT, SPOTCOUNT, FARCOUNT);
	private static final List<String> TOTAL_SUM_FIELD = Arrays.asList(SPOTAMOUNT, FARAMOUNT, SPOTCOUNT, FARCOUNT, TOTALAMOUNT, TOTALCOUNT);
	
	@Override
	protected DataSet queryDataSet(ReportQueryParam queryParam) {
		// The map must carry orgview as a DynamicObject, plus basecurrency and allorgids; a
		// missing orgview makes getLong run on null and throw NullPointerException.
		Map<String, Object> paramMap = transQueryParam(queryParam);
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long baseCurrency = (Long) paramMap.get("basecurrency");
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
		// 获取信用证计提数据
		DataSet letterCreditDataSet = getLetterCreditDataSet(orgViewId, baseCurrency, queryDate, orgIds);
		// Grouping on both orgid and dateRange keeps one row per org per range, so a later step
		// can pick a single range with a plain filter.
		letterCreditDataSet = letterCreditDataSet.groupBy(new String[] { ORGID, "dateRange"}).sum(FARAMOUNT)
				.sum(SPOTAMOUNT).sum(FARCOUNT).sum(SPOTCOUNT).finish();
		return letterCreditDataSet;
	}
	 
	/**
	 * Reads accrued letter-credit rows in the report currency for the given orgs and query date,
	 * then derives the forward and spot amount columns and attaches a dateRange column.
	 */
	protected DataSet getLetterCreditDataSet(Long orgViewId, Long baseCurrency,Date queryDate, List<Long> orgIds) {
		DataSet billBalanceDataSet =  DraftBillLetterCreditDataHelper.getBillAccruedDataSet(createAlgoKey(""), orgIds, queryDate, baseCurrency, orgViewId);
		// A forward row keeps its amount in faramount and 0.0 in spotamount, and a spot row the
		// reverse; e.g. a forward row of 500 gives faramount 500, spotamount 0. farcount and
		// spotcount pass through as the helper supplies them.
		billBalanceDataSet = billBalanceDataSet.select(new String[]{ORGID,ISFORWARD,"bizdate","amount",FARCOUNT,SPOTCOUNT}).addFields(new String[] {
				"case when isforward = true then amount else 0.0 end",
				"case when isforward = false then amount else 0.0 end"},
				new String[] { FARAMOUNT,SPOTAMOUNT});
		// 日期区间数据集
		Map<String, Object> dateMap = DecisionCommonHelper.getDateRangeMap(queryDate);
		// The date-range map is built from queryDate, and each row is assigned to ranges by
		// comparing its bizdate with that map.
		billBalanceDataSet = DecisionCommonHelper.getDateRangeDataSets(billBalanceDataSet, dateMap, "bizdate");
		return billBalanceDataSet;
	}

	@Override
	protected DataSet filterResultDataSet(DataSet sumDataSet, ReportQueryParam queryParam) {
		Map<String, Object> paramMap = transQueryParam(queryParam);
		// 日期区间过滤
		String dateRange = (String) paramMap.get("dateRange");
		// A missing or empty dateRange parameter falls back to one_month.
		if(EmptyUtil.isEmpty(dateRange)){
			dateRange = "one_month";
		}
		sumDataSet = sumDataSet.filter("dateRange ='"+ dateRange + "'");
		// 分析视图  -> 分析视图中辅助视图
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		// Left-joining from the org view keeps every org of the view, even ones with no
		// letter-credit rows; their sum fields come through as null, and every row gets sumlevel
		// 0.
		DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
		sumDataSet = orgDateSet.leftJoin(sumDataSet).on(ORGID, ORGID)
				.select(new String[] { ORGID, "rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode", FARAMOUNT, SPOTAMOUNT, FARCOUNT, SPOTCOUNT, "0  as sumlevel" }).finish();
		// Adds child sums into their parent nodes for the four SUM_FIELD columns, grouping on
		// orgid, mixorgname and sortcode.
		sumDataSet = getSumDataSetByLevel(sumDataSet, SUM_FIELD, ORGID +",mixorgname,sortcode");
		// 总计金额和数量字段添加
		sumDataSet = sumDataSet.addFields(
			new String[] { FARAMOUNT +" + " + SPOTAMOUNT ,FARCOUNT + " + " + SPOTCOUNT},
			new String[] {TOTALAMOUNT, TOTALCOUNT});
		// Sub-org ids win when given; otherwise all org ids of the query are used.
		List<Long> filterOrg;
		if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
			filterOrg = (List<Long>) paramMap.get("suborgids");
		} else {
			filterOrg = (List<Long>) paramMap.get("allorgids");
		}
		// 只查询有数据的组织
		if (CollectionUtils.isNotEmpty(filterOrg)) {
			// Filters on rowid, not orgid, and then drops rows whose spot plus forward count is 0.
			// If filterOrg is empty, neither filter runs and zero-count rows remain.
			sumDataSet = sumDataSet.filter("rowid in (" + TmcBusinessBaseHelper.idListToString(filterOrg) + ")").filter(TOTALCOUNT + " > 0");
		}
		// Sorting happens before the total row is built and unioned, so the sortcode order applies
		// to org rows only.
		sumDataSet = sumDataSet.orderBy(new String[] { "sortcode" });
		// 明细区间合计：依据组织分组求和
		DataSet totalSet = DecisionAnlsHelper.addAllTotalDataSet(sumDataSet, TOTAL_SUM_FIELD, "mixorgname");
		// 从分析组织和合计行区间合计合并
		DataSet resultSet = sumDataSet.union(totalSet).addFields(
				new String[] {"(" + SPOTAMOUNT +"*1.0/" + TOTALAMOUNT+")*100", "(" + FARAMOUNT +"*1.0/" + TOTALAMOUNT+")*100"}, 
				new String[] { "spotratio", "farratio"});
		// The ratios are percentages of totalamount, and *1.0 forces decimal division; e.g. spot
		// 300 and forward 900 give total 1200, spotratio 25 and farratio 75.
		return resultSet;
	}
	
	
	@Override
	protected Set<String> getAmountFields() {
		// Only money columns are listed here; the count columns are left out.
		Set<String> set = new HashSet<>(8);
		set.add(SPOTAMOUNT);
		set.add(FARAMOUNT);
		set.add(TOTALAMOUNT);
		return set;
	}
	
	/**
	 * Fixed to accrued, in line with the accrued source read by getLetterCreditDataSet.
	 */
	protected String getAmountType() {
		return "accrued";
	}
}
