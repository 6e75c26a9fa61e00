/*
 * Produces the guarantee exceed-stock card. Guarantee contracts of the selected orgs are reduced
 * to duty amounts split into exceed-stock and by-stock parts, then summed per finance class and
 * per mortgage or ensure class. Each group is tagged with a param key and given display labels. A
 * click opens the contract exceed-guarantee summary report with the clicked param keys as a custom
 * parameter.
 */
package kd.tmc.tda.report.gm.qing.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.GuaranteeWayEntityEnum;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.gm.helper.GuaranteeReportHelper;

/**
 * 已担保合约超股比例分析：担保责任按是否融资类、是否含抵质押分为超股比担保与按股比担保，联查合同超额担保表
 */
public class GuaranteeExceedStockQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

	/** 联查参数标识 */
	private static final String GUARANTEED_FINANCE_TYPE = "exceedstocktype";

	/** 参数列标识：是否融资类,是否含抵质押 */
	private static final String PARAM = "param";

	@Override
	protected List<Object[]> getColumnItems() {
		List<Object[]> field = new LinkedList<>();
		field.add(new Object[] { "dutyamount", ResManager.loadKDString("担保责任总额", "GuaranteeExceedStockQingDataPlugin_0", "tmc-tda-report"),
				QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "exceedstock", ResManager.loadKDString("超股比担保金额", "GuaranteeExceedStockQingDataPlugin_1", "tmc-tda-report"),
				QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "stockamount", ResManager.loadKDString("按股比担保金额", "GuaranteeExceedStockQingDataPlugin_2", "tmc-tda-report"),
				QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "isfinance", ResManager.loadKDString("是否融资类", "GuaranteeExceedStockQingDataPlugin_3", "tmc-tda-report"),
				QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "ismortgagetype", ResManager.loadKDString("是否含抵质押", "GuaranteeExceedStockQingDataPlugin_4", "tmc-tda-report"),
				QingFieldType.String.toNumber(), false });
		field.add(new Object[] { PARAM, ResManager.loadKDString("参数", "GuaranteeExceedStockQingDataPlugin_5", "tmc-tda-report"),
				QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "exceedcolumn", ResManager.loadKDString("超股比列", "GuaranteeExceedStockQingDataPlugin_6", "tmc-tda-report"),
				QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "stockcolumn", ResManager.loadKDString("按股比列", "GuaranteeExceedStockQingDataPlugin_7", "tmc-tda-report"),
				QingFieldType.String.toNumber(), false });
		return field;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		DataSet allDs = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, getOrgIds(paramMap));
		// Mortgage and pledge guarantees are classed as mortgagetype; every other guarantee way,
		// including null, is classed as ensuretype.
		String ismortgageType = String.format("case when guaranteeway='%1$s' or guaranteeway='%2$s' then 'mortgagetype' else 'ensuretype' end",
				GuaranteeWayEntityEnum.MORTGAGE.getValue(), GuaranteeWayEntityEnum.PLEDGE.getValue());
		// Each duty amount goes to exactly one of the two parts by isexceedstock, e.g. a duty of
		// 100 with the flag true adds 100 to exceedstock and 0 to stockamount. A null flag adds to
		// neither part.
		allDs = allDs.select("isfinance," + ismortgageType + " as ismortgagetype,dutyamount,"
				+ "case when isexceedstock=true then dutyamount else 0.0 end as exceedstock,"
				+ "case when isexceedstock=false then dutyamount else 0.0 end as stockamount");
		allDs = allDs.groupBy(new String[] { "isfinance", "ismortgagetype" }).sum("dutyamount").sum("exceedstock").sum("stockamount").finish();
		// param is built from the raw isfinance value before the next step replaces it with
		// display text, so the key keeps raw values such as finance,mortgagetype; reversing these
		// two steps would change the keys.
		allDs = allDs.addField("CONCAT(isfinance + ',' + ismortgagetype)", PARAM);
		String isfinanceStr = String.format("case when isfinance='finance' then '%1$s' else '%2$s' end", GuaranteeReportHelper.getFinanceType(),
				GuaranteeReportHelper.getNoFinanceType());
		// Any isfinance other than 'finance', null included, receives the non-finance label.
		allDs = allDs.updateField("isfinance", isfinanceStr);
		// The two localized labels are added as constant columns on every row.
		return allDs.addFields(new String[] {
				DecisionCommonHelper.stringFormat(ResManager.loadKDString("超股比", "GuaranteeExceedStockQingDataPlugin_8", "tmc-tda-report")),
				DecisionCommonHelper.stringFormat(ResManager.loadKDString("按股比", "GuaranteeExceedStockQingDataPlugin_9", "tmc-tda-report")) },
				new String[] { "exceedcolumn", "stockcolumn" });
	}

	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList("tda_exceedstocksumrpt");
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		return PARAM;
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		super.fireLinkageInfo(ids, pageId, formId, appId);
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.setFormId(formId);
		// The clicked ids are the param values named by getFormPrimaryKey and are passed as a list
		// under exceedstocktype.
		parameter.setCustomParam(GUARANTEED_FINANCE_TYPE, ids);
		fireLinkageShowForm(view, parameter);
	}

	@Override
	protected Set<String> getAmountFields() {
		// All three amounts are money and are given for conversion.
		Set<String> fields = new HashSet<>(4);
		fields.add("dutyamount");
		fields.add("exceedstock");
		fields.add("stockamount");
		return fields;
	}
}
