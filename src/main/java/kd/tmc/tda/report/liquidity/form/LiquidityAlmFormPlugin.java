/*
 * Formats and styles the liquidity report grids. packageData turns the ratio cells of the seven
 * period columns into percentage text, but only for the three listed report forms. It then removes
 * the drill-through link from every cell of the row that belongs to the organization chosen in the
 * query. setCellStyleRules gives every result column a highlight that applies only to rows whose
 * isgroupnode is '-1', which LiquidityIndexDataHelper sets on the selected organization's total
 * row.
 */
package kd.tmc.tda.report.liquidity.form;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.SnapDataHelper;

public class LiquidityAlmFormPlugin extends AbstractReportFormPlugin {
	/**
	 * Report entity ids whose period columns hold ratios to be shown as percentages.
	 */
	private static final List<String> FORMLIST = Arrays.asList("tda_liquidity_alm", "tda_liquidity_liability",
			"tda_liquidity_dtmr");
	/**
	 * The seven period columns built by LiquidityIndexDataHelper, from the analysis month
	 * (decimalfield) to December five years back (decimalfield6).
	 */
	private static final List<String> COLUMNLIST = Arrays.asList("decimalfield", "decimalfield1", "decimalfield2",
			"decimalfield3", "decimalfield4", "decimalfield5", "decimalfield6");
	public static final String ORGID = "orgid";

	@Override
	public void packageData(PackageDataEvent packageDataEvent) {
		String entityId = this.getView().getEntityId();
		ReportColumn column = (ReportColumn) packageDataEvent.getSource();
		if (FORMLIST.contains(entityId)) {
			if (COLUMNLIST.contains(column.getFieldKey())) {
				Object value = packageDataEvent.getFormatValue();
				// Only array-shaped format values are rewritten: slot 1 is read as the raw ratio
				// and slot 0 is replaced with the display text.
				if (value instanceof Object[]) {
					Object[] val = (Object[]) value;
					BigDecimal originVal = (BigDecimal) val[1];
					// movePointRight(2) multiplies by 100 and rounding mode 4 is HALF_UP, so
					// 0.12345 becomes 12.345, then 12.35, shown as "12.35%".
					val[0] = originVal.movePointRight(2).setScale(2, 4) + "%";
				}
			}
		}
		super.packageData(packageDataEvent);
		DynamicObject row = packageDataEvent.getRowData();
		long orgid = row.getLong(ORGID);
		Map<String, Object> map = SnapDataHelper.transQueryParam(this.getQueryParam());
		DynamicObject org = (DynamicObject) map.get("org");
		// The selected organization's own row gets no link; each call adds the key of the column
		// carried by the event.
		if (orgid == org.getLong("id")) {
			packageDataEvent.getNoLinkKey().add(((ReportColumn) packageDataEvent.getSource()).getFieldKey());

		}
	}

	@Override
	public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {

		ReportView reportView = (ReportView) this.getView();
		ReportListModel reportModel = (ReportListModel) reportView.getReportList().getReportModel();
		List<ReportColumn> reportColumnList = reportModel.getReportTaskResult().getReportColumnList();
		Set<String> columns = reportColumnList.stream().map(reportColumn -> reportColumn.getFieldKey())
				.collect(Collectors.toSet());
		// Matches only the total row marked by the data helper, so ordinary organization rows keep
		// the default look.
		String conditionStr = "isgroupnode = '-1'";
		if (CollectionUtils.isNotEmpty(columns)) {
			columns.stream().forEach(fieldKey -> {
				CellStyleRule cellStyleRule = createCellStyleRule("#eb743f", fieldKey, conditionStr);
				cellStyleRules.add(cellStyleRule);
			});
		}

		super.setCellStyleRules(cellStyleRules);
	}

	private CellStyleRule createCellStyleRule(String color, String fieldKey, String condition) {
		CellStyleRule cellStyleRule = new CellStyleRule();
		cellStyleRule.setFieldKey(fieldKey);
		cellStyleRule.setForeColor(color);
		cellStyleRule.setBackgroundColor("#f3f6db");
		cellStyleRule.setDegree(100);
		cellStyleRule.setCondition(condition);
		return cellStyleRule;
	}
}
