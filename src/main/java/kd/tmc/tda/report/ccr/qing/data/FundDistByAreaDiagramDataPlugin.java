/*
 * Produces the rows for the area chart. It takes the parent's country and city rows and converts
 * the collected amount using the request's conversion and unit settings. It then turns both ratios
 * into percent text and the amount into grouped text with two decimals. getColumnItems declares
 * the chart columns and getDataSet reshapes the data. getAmountFields returns nothing, so the base
 * class is given no amount field to process.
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
 * @Description: 资金集中度指标的区域分析echart图
 *               归集金额按千分位格式化，占比字段带%
 */
public class FundDistByAreaDiagramDataPlugin extends FundDistByAreaQingDataPlugin {

	/**
	 * Each entry is {field name, localized caption, Qing field type number, false}, and the field
	 * names must match the columns that getDataSet returns.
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
		
		fields.add(new Object[] { "areatype", 
		        ResManager.loadKDString("区域类型", "FundDistByAreaQingDataPlugin_2",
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
		
		fields.add(new Object[] { "areatypename", 
		        ResManager.loadKDString("区域类型名称", "FundDistByAreaQingDataPlugin_3",
		                "tmc-tda-report", new Object[0]),
		        Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		
		return fields;
		
	}
	
	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {

		// The parent returns up to ten country rows and ten city rows, or two zero placeholder
		// rows when no collected total exists.
		DataSet originDs = super.getDataSet(paramMap);
		
		Set<String> amountFields = new HashSet<>();
		amountFields.add("collectamount");
		// Both helpers must run while collectamount is still numeric, because the rewrite below
		// turns it into text.
		originDs = AmountTransHelper.dealAmountConvert(originDs, paramMap, amountFields);
		originDs = AmountTransHelper.dealAmountUnit(originDs, paramMap, amountFields);
		
		// A ratio of 33.3333 becomes text built from 33.33 with '%' appended. The amount is
		// rounded to two places and turned into text, which the loop below parses back.
		originDs = originDs.updateFields(
		        new String[] { "colfundratio", "colfundconratio", "collectamount" },
		        new String[] { "concat(round(colfundratio, 2), '%')",
		                "concat(round(colfundconratio, 2), '%')",
		                "concat(round(collectamount, 2), '')" });
		
		RowMeta rowMeta = originDs.getRowMeta();
		Field[] fields = rowMeta.getFields();
		// The builder reuses the updated row meta, so each rebuilt row keeps the same columns in
		// the same order and only the value of collectamount changes.
		DataSetBuilder builder =
		        Algo.create("FundDistByAreaEchartDataPlugin")
		        		.createDataSetBuilder(rowMeta);
		
		for(Row row : originDs) {
			List<Object> appendRow = new ArrayList<>(fields.length);
			for(Field field : fields) {
				String fieldName = field.getName();
				if("collectamount".equals(fieldName)) {
					// The rounded text is parsed back to an exact BigDecimal. Under a locale that
					// groups thousands with commas, '1234567.5' formats as 1,234,567.50; grouping
					// and separators follow the JVM default locale, and a new formatter is made
					// for each row.
					BigDecimal amount = new BigDecimal(row.getString(fieldName));
					// 处理千分位
					NumberFormat formatter = NumberFormat.getNumberInstance();
					formatter.setMinimumFractionDigits(2);// 最小显示两位小数
					formatter.setMaximumFractionDigits(2);// 最大显示两位小数
					appendRow.add(formatter.format(amount));
				} else {
					// Every other column, including the percent text, is copied unchanged.
					appendRow.add(row.get(fieldName));
				}
			}
			builder.append(appendRow.toArray());
		}
		
		return builder.build();
		
	}

	/**
	 * 归集金额已在getDataSet中自行转换和格式化，这里不再交由父类处理金额字段
	 */
	@Override
	protected Set<String> getAmountFields() {
		return Collections.emptySet();
	}

}
