/*
 * Prepares the rows for the area trend chart. It takes the parent's filtered result and converts
 * the collected amount using the request's conversion and unit settings. It then turns the two
 * ratios into percent text and rewrites the amount as grouped text with two decimals.
 * getColumnItems lists the chart columns, including term and click. getAmountFields returns an
 * empty set, so the amount is handled in filterResultDataSet and not passed to the base class.
 */
package kd.tmc.tda.report.ccr.qing.data;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.fbp.common.helper.AmountTransHelper;

/** 
 * @Description: 区域资金变化趋势echart图插件
 *               
 */
public class FundDistByAreaTermDiagramDataPlugin extends FundDistByAreaTermQingDataPlugin {

	/**
	 * Each entry is {field name, localized caption, Qing field type number, false}, and term and
	 * click are declared as string columns.
	 */
	@Override
	protected List<Object[]> getColumnItems() {
		
		List<Object[]> fields = new LinkedList<Object[]>();

		fields.add(new Object[] { "area",
		        ResManager.loadKDString("国家/城市", "FundDistByAreaDiagramDataPlugin_0",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		
		fields.add(new Object[] { "collectamount",
		        ResManager.loadKDString("归集资金", "FundDistByAreaQingDataPlugin_0",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		
		fields.add(new Object[] { "colfundratio", 
		        ResManager.loadKDString("占比", "FundDistByAreaDiagramDataPlugin_1",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		
		fields.add(new Object[] { "colfundconratio", 
		        ResManager.loadKDString("可归集集中度", "FundDistByAreaQingDataPlugin_5",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		
		fields.add(new Object[] { "qingsort",
		        ResManager.loadKDString("排序", "InvestBankAmtQingAnlsPlugin_6",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		
		fields.add(new Object[] { "term",
		        ResManager.loadKDString("日期排序", "InvestAmtSumQingDataPlugin_5",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		
		fields.add(new Object[] { "click",
		        ResManager.loadKDString("穿透字段", "InvestAmtSumQingDataPlugin_6",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		
		fields.add(new Object[] { "areatypename", 
		        ResManager.loadKDString("区域类型名称", "FundDistByAreaQingDataPlugin_3",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		
		return fields;
	}
	
	@Override
	protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> paramMap) {
		
		// Filtering is left to the parent, and the formatting below runs on whatever it returns.
		DataSet originDs = super.filterResultDataSet(ds, paramMap);
		
		Set<String> amountFields = new HashSet<>();
		amountFields.add("collectamount");
		// Both helpers run while collectamount is still numeric, because after the rewrite below
		// it is text.
		originDs = AmountTransHelper.dealAmountConvert(originDs, paramMap, amountFields);
		originDs = AmountTransHelper.dealAmountUnit(originDs, paramMap, amountFields);
		
		// Each ratio is rounded to two places and gets '%' appended. The amount is rounded and
		// turned into text, which the loop below formats again.
		originDs = originDs.updateFields(
		        new String[] { "colfundratio", "colfundconratio", "collectamount"},
		        new String[] { "concat(round(colfundratio, 2), '%')", "concat(round(colfundconratio, 2), '%')" ,"concat(round(collectamount, 2), '')" });
		RowMeta rowMeta = originDs.getRowMeta();
		Field[] fields = rowMeta.getFields();
		// The builder reuses the updated row meta, so each rebuilt row keeps the same column order
		// and only the value of collectamount changes.
		DataSetBuilder builder =
		        Algo.create("FundDistByAreaTermEchartDataPlugin")
		        		.createDataSetBuilder(rowMeta);
		
		for(Row row : originDs) {
			List<Object> appendRow = new ArrayList<>(fields.length);
			for(Field field : fields) {
				String fieldName = field.getName();
				if("collectamount".equals(fieldName)) {
					// Unlike the area chart, this reads the value with getBigDecimal rather than
					// parsing the string. The formatter groups thousands by the JVM default
					// locale, so 1234567.5 becomes 1,234,567.50 where commas group.
					BigDecimal amount = row.getBigDecimal(fieldName);
					// 处理千分位
					NumberFormat formatter = NumberFormat.getNumberInstance();
					formatter.setMinimumFractionDigits(2);// 最小显示两位小数
					formatter.setMaximumFractionDigits(2);// 最大显示两位小数
					appendRow.add(formatter.format(amount));
				} else {
					// Other columns, including term, click and the percent text, are copied as
					// they are.
					appendRow.add(row.get(fieldName));
				}
			}
			builder.append(appendRow.toArray());
		}
		
		return builder.build();
		
	}
	
	@Override
	protected Set<String> getAmountFields() {
		
		// Returns no amount fields, so the conversion of collectamount stays in
		// filterResultDataSet.
		return Collections.emptySet();
		
	}
}
