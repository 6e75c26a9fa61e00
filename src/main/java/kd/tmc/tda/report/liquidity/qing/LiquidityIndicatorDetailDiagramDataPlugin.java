/*
 * Supplies chart data for the per-unit liquidity indicators. It reuses the parent list plugin's
 * query, then drops every row that LiquidityDataCheckHelper.isEmptyRow reports as empty. It
 * replaces the parent's column list with its own captions and order. Every BigDecimal cell is
 * rounded for display, not only the debt amount.
 */
package kd.tmc.tda.report.liquidity.qing;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.tda.common.helper.LiquidityDataCheckHelper;

/**
 * <p>描述：单位指标明细图表数据插件</p>
 */
public class LiquidityIndicatorDetailDiagramDataPlugin extends LiquidityIndicatorDetailQingDataListPlugin {
	
	/**
	 * Each entry holds the field key, a caption loaded through ResManager by resource key and
	 * project, the Qing field type number, and a flag. Compared with the parent, the rate captions
	 * carry a percent unit and interest coverage comes before the quick ratio.
	 */
	protected List<Object[]> getColumnItems() {  
        List<Object[]> field = new LinkedList<Object[]>();   
        field.add(new Object[] { "orgname", ResManager.loadKDString("公司名称", "LiquidityIndicatorDetailDiagramDataPlugin_0","tmc-tda-report",
        		new Object[0]), QingFieldType.String.toNumber(), false });
        field.add(new Object[] { "assetsdebtrate", ResManager.loadKDString("资产负债率（%）", "LiquidityIndicatorDetailDiagramDataPlugin_1","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "intdebtrate", ResManager.loadKDString("有息负债率（%）", "LiquidityIndicatorDetailDiagramDataPlugin_2","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "intcoverratio", ResManager.loadKDString("利息保障倍数", "LiquidityIndicatorQingDataListPlugin_5","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "quickratio", ResManager.loadKDString("速动比例", "LiquidityIndicatorQingDataListPlugin_3","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "flowratio", ResManager.loadKDString("流动比例", "LiquidityIndicatorQingDataListPlugin_4","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "duethreemonthamt", ResManager.loadKDString("3个月内到期有息债务", "LiquidityIndicatorQingDataListPlugin_6","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "duethreemonthratio", ResManager.loadKDString("3个月内到期债务占比", "LiquidityIndicatorQingDataListPlugin_8","tmc-tda-report",
        		new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "fundduethreemthratio",ResManager.loadKDString("货币资金对3个月内到期债务覆盖倍数", "LiquidityIndicatorQingDataListPlugin_7","tmc-tda-report",
        		new Object[0]),QingFieldType.Number.toNumber(), false });
        return field;
    }
	
	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		// The parent call puts the query date and org ids into paramMap and keeps only rows for
		// the selected org and its subordinates, so the empty-row filter sees only those rows.
		DataSet ds = super.getDataSet(paramMap);
		return removeAllZeroRow(ds);
	}
	
	@Override
	protected Object translateCellDisplay(String Field, Object value, Row rs) {
        // The debt amount keeps six decimals with HALF_UP, so 1.2345675 becomes 1.234568. Any
        // other BigDecimal is cut to two, so 0.125 becomes 0.13. Values that are not BigDecimal
        // pass through unchanged.
        if("duethreemonthamt".equals(Field)) {
        	return ((BigDecimal) value).setScale(6,BigDecimal.ROUND_HALF_UP);
        } else if(value instanceof BigDecimal) {
        	return ((BigDecimal) value).setScale(2,BigDecimal.ROUND_HALF_UP);
        }
        
        return value;
    }
	
	// 去掉空数据行
	private DataSet removeAllZeroRow(DataSet dataSet) {
		return dataSet.filter(new FilterFunction() {
			public boolean test(Row row) {
				return !(LiquidityDataCheckHelper.isEmptyRow(row));
			}
		});
	}
	
}
