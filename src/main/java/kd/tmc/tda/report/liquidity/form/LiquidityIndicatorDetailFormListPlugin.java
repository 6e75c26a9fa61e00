/*
 * Rewrites each row of the liquidity indicator detail list into display values before it is shown.
 * Ratio fields in SRFIELDS become two-decimal text with a percent sign. The ratios in BIGFIELDS
 * become two-decimal numbers, and the amount due in three months loses its trailing zeros. Empty
 * values are shown as zero.
 */
package kd.tmc.tda.report.liquidity.form;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LiquidityIndicatorDetailFormListPlugin extends AbstractReportFormPlugin {
	public static final String[] SRFIELDS = new String[] { "assetsdebtrate", "assetsdebtrateyear", "assetsdebtratemonth",
			"intdebtrate", "intdebtrateyear", "intdebtratemonth", "quickratioyear", "quickratiomonth", "flowratioyear",
			"flowratiomonth", "intcoverratioyear", "intcoverratiomonth", "duethreemonthamtyear", 
			"duethreemonthamtmonth","fundduethreemthratioyear", "fundduethreemthratiomonth",
			"duethreemonthratio", "duethreemonthratioyear", "duethreemonthratiomonth" };
	public static final String BIGFIELDS[] = new String[] { "quickratio", "flowratio", "intcoverratio",
			"fundduethreemthratio" };

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		for (DynamicObject row : rowData) {
			for (String field : SRFIELDS) {
				String value = row.getString(field);
				// Null or empty text counts as zero, so a missing ratio shows "0.00%"; the value
				// is not multiplied by 100, so 12.345 becomes "12.35%".
				BigDecimal bigvalue=EmptyUtil.isEmpty(value)?BigDecimal.ZERO:(new BigDecimal(value));
				row.set(field, bigvalue.setScale(2,RoundingMode.HALF_UP) + "%");
			}
			for (String field : BIGFIELDS) {
				String value = row.getString(field);
				BigDecimal bigvalue=EmptyUtil.isEmpty(value)?BigDecimal.ZERO:(new BigDecimal(value));
				row.set(field, bigvalue.setScale(2,RoundingMode.HALF_UP));
			}
			String value = row.getString("duethreemonthamt");
			BigDecimal bigvalue=EmptyUtil.isEmpty(value)?BigDecimal.ZERO:(new BigDecimal(value));
			// stripTrailingZeros alone turns "1500.00" into 1.5E+3; toPlainString brings it back
			// to "1500".
			row.set("duethreemonthamt", bigvalue.stripTrailingZeros().toPlainString());
		}
	}
}
