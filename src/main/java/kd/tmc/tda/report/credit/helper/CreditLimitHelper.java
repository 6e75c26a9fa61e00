/*
 * Loads credit limits for an organisation and its subordinates, then reshapes them for the area
 * reports. query fetches the raw limits and drops the clearing-house org type. processDataSet
 * groups the rows by org and by domestic or overseas area, turns the areas into six amount columns
 * and joins them onto the org tree. It then rolls the amounts up the tree and derives the
 * available amounts. filterResultDataSet narrows the result to chosen orgs and adds cross-area
 * totals; all three steps read COUNT_FIELDS by position.
 */
package kd.tmc.tda.report.credit.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CreditDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class CreditLimitHelper {
	
	private static String ORG = "org";
	private static String ORG_NAME = "org_name";
	private static String MIX_ORGNAME = "mixorgname";
	private static String ROWID = "rowid";
	private static String PID = "pid";
	private static String ISGROUPNODE = "isgroupnode";
	private static String LEVEL = "level";
	private static String AREAS = "areas";
	private static String DOMESTIC = "domestic";
	private static String OVERSEAS = "overseas";

	/**
	 * Positions 0-2 are domestic total, used and available, and 3-5 are the overseas ones; later
	 * code picks them by index, so the order must not change.
	 */
	private static List<String> COUNT_FIELDS = Arrays.asList("totalamt_" + DOMESTIC,"useamt_" + DOMESTIC, "avaramt_" + DOMESTIC, 
			"totalamt_" + OVERSEAS,"useamt_" + OVERSEAS, "avaramt_" + OVERSEAS);

	/**
	 * 按当前授信主体+下级主体和币种查询授信数据
	 * @param paramMap
	 * @return
	 */
	public static DataSet query(Map<String, Object> paramMap) {
		// The caller must already have put allorgids into the map.
		List<Long> allorgids = (List<Long>) paramMap.get("allorgids");
		
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long baseCurrency = (Long) paramMap.get("basecurrency");
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		DataSet creditDataSet = CreditDataHelper.getAllCreditLimit("CreditLimitByAreaDataHelper", orgViewId, allorgids, queryDate, baseCurrency)
				.filter(getCreditFilter().toString());
		
		return creditDataSet;
	}
	
	/**
	 * 汇总数据 + 结果行处理
	 * @param ds
	 * @param reportQueryMap 查询参数
	 * @return
	 */
	public static DataSet processDataSet(DataSet ds, Map<String,Object> reportQueryMap) {
		Long orgViewId = ((DynamicObject) reportQueryMap.get("orgview")).getLong("id");
		DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
		// 查询结果按组织和区域汇总分组
		DataSet creditDataSet = ds;
		// An isdomestic of '1' becomes area domestic, and every other value falls into overseas.
		creditDataSet = creditDataSet.select(new String[] {ORG, "totalamt", "useamt", "case when isdomestic = '1' then 'domestic' else 'overseas' end as " + AREAS});
		// Gives one row per org and area with summed amounts; for example, domestic limits of 100
		// and 50 for one org become one domestic row with totalamt 150.
		DataSet groupByOrgSet = creditDataSet.groupBy(new String[] {ORG, AREAS})
				.sum("totalamt")
				.sum("useamt")
				.finish();
		
		// 查询结果保证所有数据都有同行
		DataSet changeColSetByArea = getChangeColSetByArea(groupByOrgSet);
		// The pivot carries only totalamt and useamt, so this step supplies the avaramt columns
		// and the columns of an area with no rows.
		changeColSetByArea = DecisionAnlsHelper.addAbsentFields(changeColSetByArea, COUNT_FIELDS);
		
		// 左连接组织树和查询结果
		DataSet leftJoinDataSet = orgDateSet
		.leftJoin(changeColSetByArea)
		.on(ORG, ORG)
		.select(new String[]{ORG,ROWID, PID, ISGROUPNODE, LEVEL, "orgname org_name", "sortcode", MIX_ORGNAME}, 
			COUNT_FIELDS.toArray(new String[0])
		).finish();
		leftJoinDataSet = leftJoinDataSet.addField("0", "sumlevel");
				
		// 树形结构汇总数据
		DataSet sumResultSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinDataSet, 
				COUNT_FIELDS, 
				ORG + "," + ORG_NAME + "," + MIX_ORGNAME + ",sortcode");
		
		// 将树形结构数据为空的赋值为0
		sumResultSet = DecisionAnlsHelper.updateValueWhenNull(sumResultSet, COUNT_FIELDS);
		
		// Available amounts are computed per area only after nulls are zeroed; for example,
		// totalamt_domestic 150 minus useamt_domestic 40 gives avaramt_domestic 110.
		DataSet resultDataSet =
		sumResultSet
		.updateField(COUNT_FIELDS.get(2), COUNT_FIELDS.get(0) + "-" + COUNT_FIELDS.get(1))
		.updateField(COUNT_FIELDS.get(5), COUNT_FIELDS.get(3) + "-" + COUNT_FIELDS.get(4));
	     // 去除无数据的树形节点
		 resultDataSet = DecisionAnlsHelper.removeNoDataTreeDs(resultDataSet,COUNT_FIELDS, false);
		return resultDataSet;
	}
	
	/**
	 * Uses suborgids when present and allorgids otherwise, and applies no org filter if that list
	 * is empty. It then adds cross-area sums, such as totalamt = totalamt_domestic +
	 * totalamt_overseas.
	 */
	public static DataSet filterResultDataSet(DataSet sumResultSet, Map<String, Object> paramMap) {
		List<Long> subOrgIds;
		// 存在子组织，则按照子组织过滤,否则按所有组织过滤
		if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
			subOrgIds = (List<Long>) paramMap.get("suborgids");
		} else {
			subOrgIds = (List<Long>) paramMap.get("allorgids");
		}
		
		if (CollectionUtils.isNotEmpty(subOrgIds)) {
			sumResultSet = sumResultSet.where("org in (" + TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
		}		
		
		sumResultSet = sumResultSet.addField(COUNT_FIELDS.get(0) + " + " + COUNT_FIELDS.get(3), "totalamt");
		sumResultSet = sumResultSet.addField(COUNT_FIELDS.get(1) + " + " + COUNT_FIELDS.get(4), "useamt");
		sumResultSet = sumResultSet.addField(COUNT_FIELDS.get(2) + " + " + COUNT_FIELDS.get(5), "avaramt");
		
		return sumResultSet;
	}
	
	public static QFilter getCreditFilter() {
		return new QFilter("finorgtype", "!=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
	}
	
	
	/**
	 * 多行转列
	 * @param dataSet
	 * @return
	 */
	private static DataSet getChangeColSetByArea(DataSet dataSet) {
		DataSet changeColSetByArea = DecisionAnlsHelper.ChangeMultRowToColDataSet(dataSet, 
				AREAS, 
				ORG, 
				"", 
				Arrays.asList("totalamt", "useamt"));
		
		// 变换区域列位置
		String[] fieldNames = changeColSetByArea.getRowMeta().getFieldNames();
		
		List<String> select = new ArrayList<>(10);
		for (String fieldName : fieldNames) {
			if (ORG.equals(fieldName)) {
				select.add(fieldName);
			} else {
				// This works for names made of the area followed directly by the measure:
				// domestictotalamt becomes domestic_totalamt, splits into domestic and totalamt,
				// and is selected as totalamt_domestic to match COUNT_FIELDS.
				String[] splits = fieldName.replace(DOMESTIC, DOMESTIC + "_").replace(OVERSEAS, OVERSEAS + "_").split("_");
				select.add(fieldName + " as " + splits[1]+"_"+splits[0]);
			}
		}
		DataSet resultSet = changeColSetByArea.select(select.toArray(new String[0]));
		
		return resultSet;
	}
	
	
	
}
