/*
 * Turns a query type and date into a parameterised date filter, and turns an area-range selection
 * into a single value.
 */
package kd.tmc.tda.report.settle.common;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;

public class SettleMgHelper {
	
    public static final String AREA_RANGE_TYPE_ALL = "all";
	
	public static String getDateFilterStr(String queryType, Date queryDate, Map<String, Object> dateMap) {
		
		QFilter filter = null;
		
		// Every other queryType gets year to date: from the first day of the query date's year
		// through the query date.
		if("currmonth".equals(queryType)) {
			
			filter = new QFilter("monthdate", "=", "currmonth");
			
			dateMap.put("currmonth", DateUtils.getFirstDayOfMonth(queryDate));
			
		} else {
			
			filter = new QFilter("monthdate", "<=", "querydate").and("monthdate", ">=", "curryear");
			
			dateMap.put("querydate", queryDate);
			
			dateMap.put("curryear", DateUtils.getFirstYearDate(queryDate));
		}
		
		// Single quotes are stripped so the right-hand names read as parameters, bound from the
		// values just put into dateMap.
		return filter.toString().replace("'", "");
	}
	

	/**
	 * 如果是多个地区一起，默认查询全部
	 */
	public static String getAreaRange(Map<String,Object> paramMap) {
        JSONArray areaRangeType = (JSONArray)paramMap.get(SettleConst.DISPLAY_TYPE);
        // Zero or several selected areas fall back to all; only a single choice is returned, as
        // its string.
        if (areaRangeType!=null  && areaRangeType.size() == 1)
            return areaRangeType.get(0).toString();
        return AREA_RANGE_TYPE_ALL;
    }
}
