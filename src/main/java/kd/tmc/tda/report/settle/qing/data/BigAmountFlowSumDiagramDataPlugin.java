/*
 * Turns the parent's per-window large-amount flow counts into chart data. Each row gets a
 * localized window label, rows are summed again per org name, short name and window, a total of
 * inflow plus outflow is added, and rows are ordered seven days, one month, two months, six
 * months. A chart click opens the same detail report with the clicked window code.
 */
package kd.tmc.tda.report.settle.qing.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;

public class BigAmountFlowSumDiagramDataPlugin extends BigAmountFlowSumDataPlugin{

	@Override
	protected List<Object[]> getColumnItems() {
		// The label and total columns come after the parent's five, so dateRange stays the fifth
		// column.
		List<Object[]> columnItems = super.getColumnItems();
		columnItems.add(new Object[] { "dateRangeStr", ResManager.loadKDString("日期范围名称","BigAmountFlowSumDiagramDataPlugin_4", "tmc-tda-report", new Object[0]),
				Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		columnItems.add(new Object[] { "totalnum", ResManager.loadKDString("总笔数","BigAmountFlowSumDiagramDataPlugin_5", "tmc-tda-report", new Object[0]),
				Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		return columnItems;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		DataSet originDs = super.getDataSet(paramMap);
		String expr = String.format("case dateRange when 'seven_day' then '%1$s' when 'one_month' then '%2$s' when 'two_month' then '%3$s' when 'six_month' then '%4$s' end",
				ResManager.loadKDString("七天内", "BigAmountFlowSumEchartDataPlugin_0", "tmc-tda-report", new Object[0]),
				ResManager.loadKDString("一个月", "BigAmountFlowSumEchartDataPlugin_1", "tmc-tda-report", new Object[0]),
				ResManager.loadKDString("两个月", "BigAmountFlowSumEchartDataPlugin_2", "tmc-tda-report", new Object[0]),
				ResManager.loadKDString("六个月", "BigAmountFlowSumEchartDataPlugin_3", "tmc-tda-report", new Object[0]));
		originDs = originDs.addField(expr, "dateRangeStr");
		// Regrouping merges rows that share org name, short name and window into one, summing
		// their counts.
		originDs = originDs.groupBy(new String[] {"orgname", "simplename", "dateRange", "dateRangeStr"})
				.sum("inflownum").sum("outflownum").finish();
		originDs = originDs.addField("inflownum + outflownum", "totalnum");
		// sort gives windows the order 0 to 3 used by orderBy; it is not listed in getColumnItems.
		originDs = originDs.addField("case dateRange when 'seven_day' then 0 when 'one_month' then 1 when 'two_month' then 2 when 'six_month' then 3 end", "sort");
		return originDs.orderBy(new String[] { "sort" });
	}
	
	@Override
	public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache,
			Map<String, Object> paramMap) {
		Map<String, Object> customParams = param.getCustomParams();
		JSONArray jsonArray = (JSONArray) clickArgs.get("data");
		// Element 4 of the clicked data is taken as the window code; dateRange is the fifth column
		// in getColumnItems.
		customParams.put("dateRange", jsonArray.get(4));
		param.setFormId("tda_bigamountflowsumrpt");
	}
}
