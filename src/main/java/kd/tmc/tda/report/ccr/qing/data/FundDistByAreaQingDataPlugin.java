/*
 * Builds the regional fund concentration data for a Qing analysis. Fund rows for the selected
 * organizations and query date are summed into collected and collectable amounts per area. The
 * areas are ranked into the ten largest countries and ten largest cities, and each is tagged with
 * its share of the overall collected total and a concentration ratio. getDataSet does this work
 * and falls back to createEmptySet when there is no total. The linkage methods pass the area type
 * (0 for countries, 1 for cities) to the linked report through the areatype custom parameter.
 */
package kd.tmc.tda.report.ccr.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.ccr.helper.CashConcentrationDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/** 
 * @Description: 资金集中度指标的区域分析
 *               
 */
public class FundDistByAreaQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

	private static final String COLLECT_AMOUNT = "collectamount";
	private static final String COLLECTABLE_AMOUNT = "collectableamount";
	private static final String AREA = "area";
	private static final String AREA_TYPE = "areatype";
	private static final String AREA_TYPE_NAME = "areatypename";
	private static final String FUND_RATIO = "colfundratio";
	private static final String FUND_CON_RATIO = "colfundconratio";
	/**
	 * This limit applies separately to the country ranking and to the city ranking, so at most
	 * twenty rows come back.
	 */
	private static final int TOP_NUMBER = 10;
	private static final String ISOFFSET = "isoffset";

	/**
	 * Entries are {field name, localized caption, Qing field type number, false} and describe the
	 * output columns to Qing.
	 */
	protected List<Object[]> getColumnItems() {
		
		List<Object[]> fields = new LinkedList<Object[]>();
		
		fields.add(new Object[] { COLLECT_AMOUNT,
		        ResManager.loadKDString("归集资金", "FundDistByAreaQingDataPlugin_0",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		
		fields.add(new Object[] { AREA,
		        ResManager.loadKDString("区域", "FundDistByAreaQingDataPlugin_1",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		
		fields.add(new Object[] { AREA_TYPE, 
		        ResManager.loadKDString("区域类型", "FundDistByAreaQingDataPlugin_2",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		
		fields.add(new Object[] { AREA_TYPE_NAME,
		        ResManager.loadKDString("区域类型名称", "FundDistByAreaQingDataPlugin_3",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		
		fields.add(new Object[] { FUND_RATIO,
		        ResManager.loadKDString("归集资金占比", "FundDistByAreaQingDataPlugin_4",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		
		fields.add(new Object[] { FUND_CON_RATIO,
		        ResManager.loadKDString("可归集集中度", "FundDistByAreaQingDataPlugin_5",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		
		fields.add(new Object[] { "qingsort",
		        ResManager.loadKDString("排序", "InvestBankAmtQingAnlsPlugin_6",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		
		return fields;
		
	}

	protected DataSet getDataSet(Map<String, Object> paramMap) {

		List<Long> orgIdSet = getOrgIds(paramMap);
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		
		// 先查询数据
		DataSet fundDataSet = CashConcentrationDataHelper
		        .getFundDataSet(this.getClass().getName(), orgIdSet, queryDate, paramMap, false)
		        .select("collectamount, collectableamount, countryname, cityname, isoffset");

		// This filter runs before the offset rule below. Offset rows with a positive collectable
		// amount therefore still pass, and afterwards they add only their collected amount.
		fundDataSet = fundDataSet.filter("collectableamount > 0");
		
		// 如果是冲销性质账户的归集，那么可归集金额默认为0
		fundDataSet = fundDataSet.updateField(COLLECTABLE_AMOUNT,
		        "case when isoffset = '1' then 0.0 else collectableamount end");
		
		// 先按照国家和城市分组
		fundDataSet = fundDataSet
		        .groupBy(new String[] { "countryname", "cityname" })
		        .sum(COLLECT_AMOUNT)
				.sum(COLLECTABLE_AMOUNT)
				.finish();
		
		// 一次复制出三个数据集：
		// 1.总的归集资金
		// 2.国家
		// 3.城市 
		DataSet[] dataSets = DataSetHelper.copy(fundDataSet, 3);
		// Grouping with no keys folds all rows into one sum row. If that yields no row, the
		// placeholder set is returned.
		DataSet sumSet = dataSets[0].groupBy().sum(COLLECT_AMOUNT).sum(COLLECTABLE_AMOUNT).finish();
		Row next;
		if(sumSet.hasNext()) {
			next = sumSet.next();
		} else {
			return createEmptySet();
		}
		BigDecimal totalCollectAmt = next.getBigDecimal(COLLECT_AMOUNT);// 总的归集金额
		// The total is the denominator of every share below. When EmptyUtil judges it empty, the
		// placeholder set is returned instead.
		if(EmptyUtil.isEmpty(totalCollectAmt)) {
			return createEmptySet();
		}
		
		 // 区域类型名称
		String countryStr = ResManager.loadKDString("按国家", "FundDistByAreaQingDataPlugin_6",
		        "tmc-tda-report", new Object[0]);
		String cityStr = ResManager.loadKDString("按城市", "FundDistByAreaQingDataPlugin_7",
		        "tmc-tda-report", new Object[0]);
		String country = ResManager.loadKDString("中国", "FundDistByAreaDataListPlugin_3",
		        "tmc-tda-report", new Object[0]);
		// Rows without a country are counted under the localized default-country label. Countries
		// are then summed again, sorted by collected amount in descending order and cut to
		// TOP_NUMBER.
		DataSet countrySet = dataSets[1].select(
		        "case when countryname is null then '" + country + "' else countryname end "
		        		+ "area, collectamount, collectableamount")
		        		.groupBy(new String[] { AREA }).sum(COLLECT_AMOUNT)
		        		.sum(COLLECTABLE_AMOUNT)
		        		.finish()
		        		.orderBy(new String[] { COLLECT_AMOUNT + " desc" })
		        		.top(TOP_NUMBER);
		// The total is written into the expression as a literal. For example, a total of 1000 and
		// a country with 250 collected and 500 collectable gives colfundratio 250/1000*100 = 25
		// and colfundconratio 250/500*100 = 50. A zero collected amount, or a zero collectable
		// amount for the second ratio, yields 0.00. Countries get areatype 0 and the by-country
		// label.
		countrySet = countrySet.addFields(
		        new String[] {
		                "case when collectamount is null or collectamount = 0 then 0.00 else collectamount/"
		                        + totalCollectAmt + "* 100 end",
		                "case when collectamount is null or collectamount = 0 or collectableamount = 0 then 0.00 else collectamount/collectableamount * 100 end",
		                "0", "'" + countryStr + "'" },
		        new String[] { FUND_RATIO, FUND_CON_RATIO, AREA_TYPE, AREA_TYPE_NAME });
		
		String otherCity = ResManager.loadKDString("其他城市", "FundDistByAreaDataListPlugin_2",
		        "tmc-tda-report", new Object[0]); // 其他城市
		// Rows without a city are grouped under the localized other-cities label and ranked like
		// the countries, so that bucket can take one of the ten places.
		DataSet citySet = dataSets[2].select(
		        "case when cityname is null then '" + otherCity + "' else cityname end "
		        		+ "area, collectamount, collectableamount")
		        		.groupBy(new String[] { AREA })
		        		.sum(COLLECT_AMOUNT)
		        		.sum(COLLECTABLE_AMOUNT)
		        		.finish()
		        		.orderBy(new String[] { COLLECT_AMOUNT + " desc" })
		        		.top(TOP_NUMBER);

		// Cities use the same formulas as countries, with areatype 1 and the by-city label.
		citySet = citySet.addFields(
		        new String[] {
		                "case when collectamount is null or collectamount = 0 then 0.00 else collectamount / "
		                        + totalCollectAmt + "*100 end",
		                "case when collectamount is null or collectamount = 0 or collectableamount = 0 then 0.00 else collectamount / collectableamount * 100 end",
		                "1", "'" + cityStr + "'" },
		        new String[] { FUND_RATIO, FUND_CON_RATIO, AREA_TYPE, AREA_TYPE_NAME });
		
		// The other-cities bucket is removed after the top-ten cut, so the city list can hold
		// fewer than ten entries.
		citySet = citySet.filter(AREA + " <> '" + otherCity + "'");
		
		// Country rows come first, then city rows, and any area whose collected sum is not
		// positive is dropped.
		return countrySet.union(citySet).filter(COLLECT_AMOUNT + " > 0");
		
	}

	@Override
	protected Set<String> getAmountFields() {

		// This hands collectamount to the base class as the amount field; the diagram subclasses
		// return an empty set instead.
		return Collections.singleton(COLLECT_AMOUNT);
		
	}
	
	@Override
	protected List<String> getLinkReport() {
		
		return Collections.singletonList("tda_collfunddistbyarearpt");
		
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {

		// Every report id maps to areatype as the key, which matches the custom parameter set in
		// fireLinkageInfo and updateShowParam.
		return AREA_TYPE;
		
	}
	
	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {

		super.fireLinkageInfo(ids, pageId, formId, appId);
		
		// The view is found by page id in the current session. ids must hold at least one entry,
		// because only the first one is forwarded as the area type.
		IFormView view = SessionManager.getCurrent().getView(pageId);
		
		ReportShowParameter param = new ReportShowParameter();
		param.getCustomParams().put(AREA_TYPE, ids.get(0));
		param.setFormId(formId);
		
		fireLinkageShowForm(view, param);
		
	}
	
	/**
	 * Returns two rows that both use the default-country area, area type 0 and zero amounts and
	 * ratios. They differ only in the area type name, one by country and one by city.
	 */
	private DataSet createEmptySet() {

		String countryStr = ResManager.loadKDString("按国家", "FundDistByAreaQingDataPlugin_6",
		        "tmc-tda-report", new Object[0]);
		String cityStr = ResManager.loadKDString("按城市", "FundDistByAreaQingDataPlugin_7",
		        "tmc-tda-report", new Object[0]);
		String country = ResManager.loadKDString("中国", "FundDistByAreaDataListPlugin_3",
		        "tmc-tda-report", new Object[0]);
		DataSet row = DecisionAnlsHelper.createRow(this.getClass().getName(),
				new String[] { AREA, AREA_TYPE, AREA_TYPE_NAME, COLLECT_AMOUNT, FUND_RATIO, FUND_CON_RATIO, "qingsort" }, 
		        new DataType[] { DataType.StringType, DataType.IntegerType, DataType.StringType, DataType.BigDecimalType, 
		        		DataType.BigDecimalType, DataType.BigDecimalType, DataType.IntegerType }, 
		        Collections.singletonList(new Object[] {country, "0", countryStr, "0.0", "0.0", "0.0", "0" }));
		
		return row.union(
		        DecisionAnlsHelper.createRow(
		                this.getClass().getName(), 
		        		new String[] { AREA, AREA_TYPE, AREA_TYPE_NAME, COLLECT_AMOUNT, FUND_RATIO, FUND_CON_RATIO, "qingsort" }, 
		                new DataType[] { DataType.StringType, DataType.IntegerType, DataType.StringType, DataType.BigDecimalType, 
		                		DataType.BigDecimalType, DataType.BigDecimalType, DataType.IntegerType }, 
		                Collections.singletonList(new Object[] {country, "0", cityStr, "0.0", "0.0", "0.0", "0" }))
		        );

	}
	
	@Override
	public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
		
		// 先获取被点击的那个值，如果是按城市
		JSONObject selectFilter = (JSONObject)clickArgs.get("selectFilter");
		// The method acts only when the click carried filter values, and it compares the first
		// value with the localized by-city label.
		if(selectFilter != null && selectFilter.values().size() > 0) {
			String[] value = selectFilter.values().toArray(new String[0]);
			if(value != null && value.length > 0 && 
					ResManager.loadKDString("按城市", "FundDistByAreaQingDataPlugin_7",
							"tmc-tda-report", new Object[0]).equals(value[0])) {
				// A match sets areatype to 1; any other click leaves the custom parameters
				// unchanged.
				param.getCustomParams().put(AREA_TYPE, "1");
			}
		}
		
	}
}
