/*
 * Formats the three headline ratios of the liquidity indicator list as two-decimal percentage text
 * before display; empty values count as zero, and the sign is appended without scaling, so 45.678
 * becomes "45.68%".
 */
package kd.tmc.tda.report.liquidity.form;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LiquidityIndicatorFormListPlugin extends AbstractReportFormPlugin {
	public static final String[] FIELDS = new String[] { "assetsdebtrate", "intdebtrate", "duethreemonthratio" };

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		for (DynamicObject row : rowData) {
			for (String field : FIELDS) {
				String value = row.getString(field);
				// A null or empty value becomes "0.00%" instead of reaching the BigDecimal
				// constructor.
				BigDecimal bigvalue=EmptyUtil.isEmpty(value)?BigDecimal.ZERO:(new BigDecimal(value));
				row.set(field, bigvalue.setScale(2,RoundingMode.HALF_UP)+ "%");
			}
		}
	}
}
