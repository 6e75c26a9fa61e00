/*
 * Builds chart data that counts large-amount inflows and outflows per organization over four time
 * windows ending at the query date. getDataSet loads big-amount records and keeps only the source
 * type chosen in the large-amount settings. It counts inflow and outflow rows per org name and
 * business date, splits those counts into four date windows, and pivots each window into one row
 * per org name. getSumDataSetAndSort then joins each window onto the org tree, rolls child counts
 * up into their parents level by level, and keeps the selected org's sub-units that have activity.
 * The four tagged windows are unioned, and a click opens the detail report for the chosen window.
 */
package kd.tmc.tda.report.settle.qing.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class BigAmountFlowSumDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

	private static final String ORG_ID = "orgid";
	private static final String ROW_ID = "rowid";
	private static final String ORG_NAME = "orgname";
	private static final String SIMPLE_NAME = "simplename";
	private static final String DATE_RANGE = "dateRange";
	private static final String INFLOW_NUM = "inflownum";
	private static final String OUTFLOW_NUM = "outflownum";
	
	/**
	 * These count columns are pivoted, rolled up the org tree and added into stat; getSumFields,
	 * the roll-up sums and stat all loop over this list, so a name added here reaches all three.
	 */
	private static final List<String> SUM_FIELD = Arrays.asList(INFLOW_NUM, OUTFLOW_NUM);
	/**
	 * Org tree columns kept after the join: pid and level drive the roll-up, rowid is matched by
	 * the org filter, and sumlevel is a constant 0.
	 */
	private static final List<String> ORG_SELECTFIELD = Arrays.asList(ORG_ID, ROW_ID, ORG_NAME, SIMPLE_NAME, "pid", "isgroupnode", "level", "0  as sumlevel");
	
	@Override
	protected List<Object[]> getColumnItems() {
		// Each entry holds a field key, a localized caption, a Qing field type code and a false
		// flag; the keys match the five columns selected at the end of getDataSet.
		List<Object[]> field = new LinkedList<>();
		field.add(new Object[] { ORG_NAME,
				ResManager.loadKDString("二级单位", "BigAmountFlowSumDataPlugin_0", "tmc-tda-report", new Object[0]),
				Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		field.add(new Object[] { SIMPLE_NAME,
				ResManager.loadKDString("二级单位简称", "BigAmountFlowSumDataPlugin_1", "tmc-tda-report", new Object[0]),
				Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		field.add(new Object[] { INFLOW_NUM,
				ResManager.loadKDString("流入笔数", "BigAmountFlowSumDataPlugin_2", "tmc-tda-report", new Object[0]),
				Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		field.add(new Object[] { OUTFLOW_NUM,
				ResManager.loadKDString("流出笔数", "BigAmountFlowSumDataPlugin_3", "tmc-tda-report", new Object[0]),
				Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		field.add(new Object[] { DATE_RANGE,
				ResManager.loadKDString("日期范围", "BigAmountFlowSumDataPlugin_4", "tmc-tda-report", new Object[0]),
				Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		return field;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Date queryDate = DateUtils.getDataFormat(DecisionAnlsHelper.getQueryDate(paramMap), false);
		DataSet allDs = SettleDataHelper.queryBigAmtSet(this.getClass().getName(), orgViewId, getOrgIds(paramMap), queryDate)
				.select(new String[] { "orgname", "orgid", "creditamount", "debitamount", "' ' as dateRange", "bizdate", "entityname" });
		// 获取大额资金分析设置
		DynamicObject bigAmountSet = BusinessDataServiceHelper.loadSingle("tda_bigamountset", "bigamountgetterway",
				new QFilter[0]);
		// loadSingle with no filter reads one settings record; its value is compared as a string
		// with the sourcetype codes below, so only '0' or '1' lets any rows through.
		String sourceType = bigAmountSet.getString("bigamountgetterway");
		// Payment and receipt bills map to '0' and bank transaction details to '1'; any other
		// entityname gets no code and matches neither value in the next filter.
		allDs = allDs.addField("case entityname when 'cas_paybill' then '0' when 'cas_recbill' then '0' when 'bei_transdetail' then '1' end", "sourcetype");
		allDs = allDs.filter("sourcetype = '" + sourceType+"'");

		// Rows with zero debit count as inflows and rows with zero credit as outflows; indexes 0
		// and 1 of the result follow the order of these two filters.
		DataSet[] flowNumSets = allDs.splitByFilter(new String[] { "debitamount = 0", "creditamount = 0" }, false);
		// Each group gives one row per org name and business date, with the record count in field
		// count and the target column name in distribute, ready for the pivot.
		DataSet inFlowNumDs = flowNumSets[0].select(new String[] { "orgname", "'inflownum' distribute", "bizdate" })
				.groupBy(new String[] { "orgname", "distribute", "bizdate" }).count().finish();
		DataSet outFlowNumDs = flowNumSets[1].select(new String[] { "orgname", "'outflownum' distribute", "bizdate" })
				.groupBy(new String[] { "orgname", "distribute", "bizdate" }).count().finish();
		DataSet flowNumSet = inFlowNumDs.union(outFlowNumDs);

		// Window start dates are seven days back and the month starts from
		// getFirstDayTimeOfAnyMonth with offsets 0, -1 and -5; the filters in FILTER_EXPRS read
		// them by these map keys, and the four results are used below in the order seven days, one
		// month, two months, six months.
		Date last7Day = DateUtils.getLastDay(queryDate, 7);
		Date lastMonth = SettleDataHelper.getFirstDayTimeOfAnyMonth(queryDate, 0);
		Date last2Month = SettleDataHelper.getFirstDayTimeOfAnyMonth(queryDate, -1);
		Date last6Month = SettleDataHelper.getFirstDayTimeOfAnyMonth(queryDate, -5);
		Map<String, Object> dateParamsMap = new HashMap<>(8);
		dateParamsMap.put("queryDate", queryDate);
		dateParamsMap.put("last7Day", last7Day);
		dateParamsMap.put("lastMonth", lastMonth);
		dateParamsMap.put("last2Month", last2Month);
		dateParamsMap.put("last6Month", last6Month);
		DataSet[] dataSets = DataSetHelper.splitByFilter(flowNumSet, SettleDataHelper.FILTER_EXPRS, dateParamsMap,
				false);

		// The pivot only creates columns for distribute values that occur, so a window with no
		// inflows or no outflows gets the missing column from updateRowMeta before the select.
		DataSet sevenDayNumSet = changeRowToColDataSet(dataSets[0], "distribute", "orgname", "");
		sevenDayNumSet = updateRowMeta(sevenDayNumSet).select(new String[] { "orgname", "inflownum", "outflownum" });

		DataSet oneMonthNumSet = changeRowToColDataSet(dataSets[1], "distribute", "orgname", "");
		oneMonthNumSet = updateRowMeta(oneMonthNumSet).select(new String[] { "orgname", "inflownum", "outflownum" });

		DataSet twoMonthNumSet = changeRowToColDataSet(dataSets[2], "distribute", "orgname", "");
		twoMonthNumSet = updateRowMeta(twoMonthNumSet).select(new String[] { "orgname", "inflownum", "outflownum" });

		DataSet sixMonthNumSet = changeRowToColDataSet(dataSets[3], "distribute", "orgname", "");
		sixMonthNumSet = updateRowMeta(sixMonthNumSet).select(new String[] { "orgname", "inflownum", "outflownum" });
		// Each window is rolled up and filtered on its own, then labelled with a fixed dateRange
		// code that also serves as the linkage key.
		DataSet sevenDaySumSet = getSumDataSetAndSort(paramMap, sevenDayNumSet).addField("'seven_day'", DATE_RANGE)
				.select(new String[] { ORG_NAME, SIMPLE_NAME, INFLOW_NUM, OUTFLOW_NUM, DATE_RANGE });
		DataSet oneMonthSumSet = getSumDataSetAndSort(paramMap, oneMonthNumSet).addField("'one_month'", DATE_RANGE)
				.select(new String[] { ORG_NAME, SIMPLE_NAME, INFLOW_NUM, OUTFLOW_NUM, DATE_RANGE });
		DataSet twoMonthSumSet = getSumDataSetAndSort(paramMap, twoMonthNumSet).addField("'two_month'", DATE_RANGE)
				.select(new String[] { ORG_NAME, SIMPLE_NAME, INFLOW_NUM, OUTFLOW_NUM, DATE_RANGE });
		DataSet sixMonthSumSet = getSumDataSetAndSort(paramMap, sixMonthNumSet).addField("'six_month'", DATE_RANGE)
				.select(new String[] { ORG_NAME, SIMPLE_NAME, INFLOW_NUM, OUTFLOW_NUM, DATE_RANGE });

		// The result has one row per kept org for each window, told apart by dateRange.
		return sevenDaySumSet.union(oneMonthSumSet, twoMonthSumSet, sixMonthSumSet);
	}

	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList("tda_bigamountflowsumrpt");
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		// dateRange is the key column, so fireLinkageInfo reads its first id as a window code such
		// as seven_day.
		return DATE_RANGE;
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		// Only the first id is passed on, so ids must not be empty; the detail report receives it
		// as its dateRange custom parameter.
		super.fireLinkageInfo(ids, pageId, formId, appId);
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.setFormId("tda_bigamountflowsumrpt");
		parameter.setCaption(ResManager.loadKDString("大额资金流入流出分析表","BigAmountFlowSumDataPlugin_5", "tmc-tda-report", new Object[0]));
		parameter.getCustomParams().put(DATE_RANGE, ids.get(0));
		fireLinkageShowForm(view, parameter);
	}

	/**
	 * Adds a constant 0 column for whichever count column the pivot did not create.
	 */
	private DataSet updateRowMeta(DataSet dataSet) {
		String[] fieldNames = dataSet.getRowMeta().getFieldNames();
		if (!ArrayUtils.contains(fieldNames, INFLOW_NUM)) {
			dataSet = dataSet.addField("0", INFLOW_NUM);
		}
		if (!ArrayUtils.contains(fieldNames, OUTFLOW_NUM)) {
			dataSet = dataSet.addField("0", OUTFLOW_NUM);
		}
		return dataSet;
	}

	/**
	 * Returns the sub-unit ids of the selected org in the chosen org view; they restrict the rows
	 * and set the size used for the top-25 cut.
	 */
	private List<Long> getSubOrgIds(Map<String, Object> paramMap) {
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
		return TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, orgId, true);
	}

	/**
	 * Rolls counts up the tree from the deepest level down to level 2: the rows of each level are
	 * summed by pid and added to the parent row whose rowid matches. Deeper levels go first, so a
	 * parent already holds its children's counts when it is added to its own parent. For example,
	 * a level-3 node with 2 inflows under a level-2 node with 1 inflow gives the level-2 node 3,
	 * and its level-1 parent then gains 3.
	 */
	private DataSet getSumDataSetByLevel(DataSet treeData) {
		// One copy is used to read the levels and the other carries the data; each pass copies
		// again because the same data is both filtered and joined.
		DataSet[] treeDsCopy = DataSetHelper.copy(treeData);
		Set<Integer> levels = getLevels(treeDsCopy[0]);
		List<Integer> levelList = levels.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		treeData = treeDsCopy[1];
		for (Integer level : levelList) {
			// Level-1 rows are never added to a parent.
			if (level == 1) {
				continue;
			}
			String filter = "level=" + level;
			String sumFieldSts = getSumFields(false);
			DataSet[] treeDsCp = DataSetHelper.copy(treeData);
			GroupbyDataSet groupbyDataSet = treeDsCp[0].filter(filter).select(sumFieldSts.split(",")).groupBy(new String[] { "pid" });
			SUM_FIELD.forEach(field -> {
				groupbyDataSet.sum("p" + field);
			});
			DataSet detailSm = groupbyDataSet.finish();
			String joinFieldSts = getSumFields(true);
			// The left join keeps every tree row, and field + pfield replaces each count with its
			// own value plus its children's sum.
			treeData = treeDsCp[1].leftJoin(detailSm).on(ROW_ID, "pid").select(joinFieldSts.split(",")).finish();
		}
		return treeData;
	}

	/**
	 * Builds the select list for the roll-up. Without join it is "pid,inflownum as
	 * pinflownum,outflownum as poutflownum,", and the trailing comma adds no element because
	 * String.split drops trailing empty strings. With join it lists the tree columns, then
	 * "inflownum+ pinflownum as inflownum" and its outflow twin, then orgid, orgname and
	 * simplename.
	 */
	private String getSumFields(boolean isJoin) {
		StringBuilder fieldStrs = new StringBuilder();
		String str = "pid,";
		if (isJoin) {
			str = ROW_ID + ", pid, isgroupnode, level, sumlevel,";
		}
		fieldStrs.append(str);
		for (String field : SUM_FIELD) {
			String expStr = field + " as p" + field;
			if (isJoin) {
				expStr = field + "+ p" + field + " as " + field;
			}
			fieldStrs.append(expStr).append(",");
		}
		if (isJoin) {
			return fieldStrs.append(ORG_ID + ", " + ORG_NAME + ", " + SIMPLE_NAME).toString();
		}
		return fieldStrs.substring(0, fieldStrs.length());
	}

	/**
	 * Grouping on level yields its distinct values, and null levels are skipped.
	 */
	private Set<Integer> getLevels(DataSet treeData) {
		Set<Integer> levels = new HashSet<>();
		DataSet levelDs = treeData.groupBy(new String[] { "level" }).finish();
		levelDs.forEach(o -> {
			if (o.getInteger("level") != null) {
				levels.add(o.getInteger("level"));
			}
		});
		return levels;
	}

	/**
	 * Joins one window's counts onto the org tree and rolls them up, then adds stat = inflownum +
	 * outflownum. Only the getSubOrgIds units with stat above 0 are kept, or the selected org
	 * alone when that list is empty. When there are more than 25 sub-units, only the 25 with the
	 * largest stat remain.
	 */
	private DataSet getSumDataSetAndSort(Map<String, Object> paramMap, DataSet dataSet) {
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
		DataSet orgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
		List<String> filterOrg = getSubOrgIds(paramMap).stream().map(String::valueOf).collect(Collectors.toList());
		String orgFilter = "";
		if (CollectionUtils.isNotEmpty(filterOrg)) {
			orgFilter = "rowid in (" + String.join(",", filterOrg) + ")";
		} else {
			orgFilter = "rowid in (" + orgId + ")";
		}
		
		// The pivoted counts carry only orgname, so the match is by name, and orgs that share a
		// name all receive the same counts.
		DataSet resultSet = orgDataSet.leftJoin(dataSet).on(ORG_NAME, ORG_NAME)
				.select(ORG_SELECTFIELD.toArray(new String[0]), SUM_FIELD.toArray(new String[0])).finish();
		DataSet sumDataSet = getSumDataSetByLevel(resultSet).addField(String.join("+", SUM_FIELD), "stat");
		if(StringUtils.isNotEmpty(orgFilter)){
			sumDataSet = sumDataSet.filter(orgFilter).filter("stat > 0");
		}
		// The limit depends on the number of sub-units, not on how many rows remain after the stat
		// filter.
		if (filterOrg.size() > 25) {
			sumDataSet = sumDataSet.orderBy(new String[] { "stat desc" }).top(25);
		}
		return sumDataSet;
	}

	/**
	 * Pivots rows into columns: for each distinct changeField value, count is summed per
	 * groupFieldName into a column named beginChangeField plus that value, and the results are
	 * left-joined onto the distinct group keys. Example: (A, inflownum, 2), (A, inflownum, 1) and
	 * (A, outflownum, 3) become one row A with inflownum 3 and outflownum 3.
	 */
	private DataSet changeRowToColDataSet(DataSet ds, String changeField, String groupFieldName,
			String beginChangeField) {
		DataSet tempDs = ds.copy();
		Set<DataSet> dsSet = new HashSet<>(10);
		// 过滤重复需要转换字段
		Map<String, String> dsFieldName = new HashMap<>(10);
		while (tempDs.hasNext()) {
			Row row = tempDs.next();
			DataType dateType = tempDs.getRowMeta().getField(changeField).getDataType();
			String fieldValue = row.getString(changeField);
			String fieldName = beginChangeField + fieldValue;
			// The value is quoted only for string-typed fields, so the filter compares with the
			// field's own type.
			String filter = changeField + " = '" + fieldValue + "'";
			if (!dateType.equals(DataType.StringType)) {
				filter = changeField + " = " + fieldValue;
			}
			// dsFieldName records the values already pivoted, so each distinct value builds one
			// summed set.
			if (dsFieldName.get(fieldValue) == null) {
				DataSet ds1 = ds.copy().filter(filter).groupBy(new String[] { groupFieldName }).sum("count", fieldName)
						.finish();
				dsSet.add(ds1);
				dsFieldName.put(fieldValue, "");
			}
		}
		// 对数据进行合并
		DataSet result = ds.copy().select(groupFieldName).groupBy(groupFieldName.split(",")).finish();
		for (DataSet dsTemp : dsSet) {
			if (result == null) {
				result = dsTemp;
				continue;
			}
			// The pivoted set's columns come first, then base columns not already present, so the
			// joined select list has no duplicate names.
			List<String> fieldNameList = new ArrayList<>();
			Collections.addAll(fieldNameList, dsTemp.getRowMeta().getFieldNames());
			for (String str : result.getRowMeta().getFieldNames()) {
				if (!fieldNameList.contains(str)) {
					fieldNameList.add(str);
				}
			}

			JoinDataSet temp = result.join(dsTemp, JoinType.LEFT);
			for (String groupField : groupFieldName.split(",")) {
				temp = temp.on(groupField.trim(), groupField.trim());
			}
			result = temp.select(fieldNameList.toArray(new String[fieldNameList.size()])).finish();
		}
		return result;
	}
}
