/*
 * Builds the letter-of-credit detail list. getColumnItems declares the columns and their captions.
 * getDataSet loads letter-credit balance rows, overwrites amount with balance, copies orgid into
 * company and gives each row a lettercount of 1. The remaining overrides name the count field, the
 * summed field, the sort order, and a billno hyperlink that opens the lc_lettercredit record by
 * id. getAmountType decides only the caption of the amount column.
 */
package kd.tmc.tda.report.note.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.tmc.tda.common.helper.DraftBillLetterCreditDataHelper;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @description 信用证明细
 */
public class LetterCreditDetailDataListPlugin extends AbstractDetailDataPlugin {

	@Override
	protected List<Object[]> getColumnItems() {
		// Each entry is {field key, localized caption, field type, boolean flag}, and the flag is
		// false for every column here; the creditstatus entry adds a fifth element holding its
		// enum items.
		List<Object[]> field = new LinkedList<>();
		field.add(new Object[] { "orgname",
				ResManager.loadKDString("开证人", "LetterCreditDetailDataListPlugin_0", "tmc-tda-report", new Object[0]), "text", false });
		field.add(new Object[] { "billno",
				ResManager.loadKDString("单据编号", "LetterCreditDetailDataListPlugin_1", "tmc-tda-report", new Object[0]), "text", false });
		field.add(new Object[] { "creditno",
				ResManager.loadKDString("信用证号", "LetterCreditDetailDataListPlugin_2", "tmc-tda-report", new Object[0]), "text", false });
		field.add(new Object[] { "lettercount", ResManager.loadKDString("信用证笔数", "LetterCreditDetailDataListPlugin_18", "tmc-tda-report", new Object[0]),
				"integer", false });
		field.add(new Object[] { "applydate",
				ResManager.loadKDString("登记日期", "LetterCreditDetailDataListPlugin_3", "tmc-tda-report", new Object[0]), "date", false });
		field.add(new Object[] { "credittypename",
				ResManager.loadKDString("信用证类型", "LetterCreditDetailDataListPlugin_4", "tmc-tda-report", new Object[0]), "text", false });
		field.add(new Object[] { "bizdate",
				ResManager.loadKDString("开证日期", "LetterCreditDetailDataListPlugin_5", "tmc-tda-report", new Object[0]), "date", false });
		field.add(new Object[] { "isforward",
				ResManager.loadKDString("是否远期", "LetterCreditDetailDataListPlugin_6", "tmc-tda-report", new Object[0]), "checkbox", false });
		field.add(new Object[] { "forwarddays",
				ResManager.loadKDString("远期天数", "LetterCreditDetailDataListPlugin_7", "tmc-tda-report", new Object[0]), "integer", false });
		field.add(new Object[] { "currency", ResManager.loadKDString("币种", "LetterCreditDetailDataListPlugin_8", "tmc-tda-report", new Object[0]), "text", false });
		field.add(new Object[] { "bankname",
				ResManager.loadKDString("开证行", "LetterCreditDetailDataListPlugin_10", "tmc-tda-report", new Object[0]), "text", false });
		// A type of balance selects the balance caption, and any other value selects the amount
		// caption, both converted to report currency; a subclass that returns accrued therefore
		// changes only the caption here.
		field.add(new Object[] { "amount",
				"balance".equals(getAmountType())
						? ResManager.loadKDString("开证余额折报告币", "LetterCreditDetailDataListPlugin_20", "tmc-tda-report", new Object[0])
						: ResManager.loadKDString("开证发生额折报告币", "LetterCreditDetailDataListPlugin_12", "tmc-tda-report", new Object[0]),
				"decimal", false});
		field.add(new Object[] { "noticebank",
				ResManager.loadKDString("通知行", "LetterCreditDetailDataListPlugin_13", "tmc-tda-report", new Object[0]), "text", false });
		field.add(new Object[] { "benefiterother",
				ResManager.loadKDString("受益人", "LetterCreditDetailDataListPlugin_14", "tmc-tda-report", new Object[0]), "text", false });
		field.add(new Object[] { "amountscalelow",
				ResManager.loadKDString("溢短装下限%", "LetterCreditDetailDataListPlugin_15", "tmc-tda-report", new Object[0]), "decimal", false });
		field.add(new Object[] { "amountscaleupper",
				ResManager.loadKDString("溢短装上限%", "LetterCreditDetailDataListPlugin_16", "tmc-tda-report", new Object[0]), "decimal", false });
		// Declared as a combo field whose options come from the creditstatus enum of
		// lc_lettercredit, so stored status values display as their labels.
		field.add(new Object[] { "creditstatus",
				ResManager.loadKDString("信用证状态", "LetterCreditDetailDataListPlugin_17", "tmc-tda-report", new Object[0]), "combofield", false, 
				DecisionAnlsHelper.getEnumItemsByProperty("lc_lettercredit", "creditstatus")});

		return field;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		// 获取计提余额数据集
		List<Long> allOrgIds = (List<Long>) paramMap.get("allorgids");
		// The same parameter keys as the summary report are used; a missing orgview throws
		// NullPointerException at getLong.
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long baseCurrency = (Long) paramMap.get("basecurrency");
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		// 日期区间字段
		String dateRange = (String) paramMap.get("dateRange");
		DataSet dataSet = getLetterCreditDataSet(allOrgIds, queryDate, baseCurrency, orgViewId, dateRange);
		// lettercount is the literal 1 on every row, so summing it counts letters; e.g. three rows
		// for one bank sum to 3. company is a copy of orgid.
		DataSet resultSet = dataSet.addFields(new String[] { "orgid", "1" }, new String[] { "company", "lettercount" });
		return resultSet;
	}

	/**
	 * The algo key is the runtime simple class name, so a subclass runs under its own name. amount
	 * is replaced by balance, so the summed column and the caption both refer to balance.
	 */
	protected DataSet getLetterCreditDataSet(List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId, String dateRange) {
		return DraftBillLetterCreditDataHelper
				.getBillBalanceDataSet(this.getClass().getSimpleName(), orgIds, queryDate, baseCurrency, orgViewId)
				.updateFields(new String[] { "amount" }, new String[] { "balance" });
	}

	@Override
	protected String getCountField() {
		// Must match the column added in getDataSet, or there is nothing to count.
		return "lettercount";
	}

	@Override
	protected List<String> getSumLists() {
		// Only amount is summed; lettercount is handled through getCountField.
		return Collections.singletonList("amount");
	}

	@Override
	protected List<String> getOrderByList() {
		// Rows sort by letter-credit type first, then by issuing bank name.
		return Arrays.asList("credittypename", "bankname");
	}

	@Override
	public Map<String, String> getHyperlinkMap() {
		// A click on billno uses the row's id value to locate the target record.
		return Collections.singletonMap("billno", "id");
	}

	@Override
	public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
		// The entity is lc_lettercredit whatever the click event holds.
		return hyperlinkEntity -> "lc_lettercredit";
	}

	/**
	 * Makes getColumnItems show the balance caption for the amount column.
	 */
	protected String getAmountType() {
		return "balance";
	}
}
