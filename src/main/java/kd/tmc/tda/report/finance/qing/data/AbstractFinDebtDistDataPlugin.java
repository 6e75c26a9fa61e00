/*
 * Summarizes interest-bearing debt by a grouping field that each subclass names (org, currency or
 * region) into one fixed output shape for a Qing report. getDataSet loads finance rows and
 * collapses currency and region codes outside the known values to 99. It then sums non-equity debt
 * per group, adding row and column offsets, and for org grouping also sums equity instruments.
 * Missing categories get zero rows, codes are turned into display names, and absent columns are
 * filled with placeholders. handleDataSet then adds a display name and an equity amount per row,
 * and drill-through opens the subclass's entity.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.CurrencyTypeEnum;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 有息负债分布数据集
 */
public abstract class AbstractFinDebtDistDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

	protected static final String ORG = "org";

	protected static final String REGION = "region";

	protected static final String CURRENCY = "currency";

	protected static final String REPAY_AMOUNT = "repayamount";

	protected static final String TOTAL_DEBT = "totaldebt";

	/**
	 * Despite its name, this column holds the flag "0" for non-equity rows and "1" for
	 * equity-instrument rows.
	 */
	protected static final String IS_EQUITY = "totalequity";

	protected static final String ROW_OFFSET = "rowoffset";

	protected static final String COL_OFFSET = "coloffset";

	/**
	 * 获取各列的字段名、名称、类型
	 *
	 * @return List
	 */
	protected List<Object[]> getColumnItems() {
		// Each entry is field name, localized title, Qing field type code and a false flag. These
		// are the columns getDataSet and handleDataSet finally produce.
		List<Object[]> field = new LinkedList<>();
		field.add(new Object[] {TOTAL_DEBT, ResManager.loadKDString("有息负债总额", "AbstractFinDebtDistDataPlugin_0", "tmc-tda-report", new Object[0]), Integer.valueOf(QingFieldType.Number.toNumber()), false});
		field.add(new Object[] {IS_EQUITY, ResManager.loadKDString("权益工具", "AbstractFinDebtDistDataPlugin_1", "tmc-tda-report", new Object[0]), Integer.valueOf(QingFieldType.Number.toNumber()), false});
		field.add(new Object[] {CURRENCY, ResManager.loadKDString("币种", "AbstractFinDebtDistDataPlugin_2", "tmc-tda-report", new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), false});
		field.add(new Object[] {"currencynum", ResManager.loadKDString("币种编码", "AbstractFinDebtDistDataPlugin_7", "tmc-tda-report", new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), false});
		field.add(new Object[] {REGION, ResManager.loadKDString("地域范围", "AbstractFinDebtDistDataPlugin_3", "tmc-tda-report", new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), false});
		field.add(new Object[] {"showname", ResManager.loadKDString("展示名称", "AbstractFinDebtDistDataPlugin_9", "tmc-tda-report", new Object[0]), Integer.valueOf(QingFieldType.String.toNumber()), false});
		field.add(new Object[] {"equityamount", ResManager.loadKDString("金额", "AbstractFinDebtDistDataPlugin_10", "tmc-tda-report", new Object[0]), Integer.valueOf(QingFieldType.Number.toNumber()), false});
		return field;
	}

	/**
	 * 从有息负债中取出需要的字段
	 *
	 * @param paramMap
	 * @return DataSet
	 */
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		// paramMap must hold DynamicObjects under "orgview" and "org" and a Long under
		// "basecurrency".
		Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
		Long currencyId = (Long)paramMap.get("basecurrency");
		Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
		List<Long> orgIds = getOrgIds(paramMap);

		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		DataSet allDs = FinanceDataHelper.getFinanceDataSet(this.getClass().getName(), orgIds, queryDate, currencyId, orgViewId, orgId);
		// 取出需要的字段，地域和币种之外的取值归为 99
		String selectStr = "org, repayamount, isequity, isoutgroup, rowoffset, coloffset,case when region=1 then region else 99 end as region,case when currency=1 or currency=2 or currency=6 then currency else 99 end as currency";
		allDs = allDs.select(selectStr);

		String groupKey = getGroupFields();
		// With no grouping field, the raw selected rows are returned without the summary columns
		// or handleDataSet.
		if (EmptyUtil.isEmpty(groupKey)) {// 没有分组字段直接返回全部数据
			return allDs;
		}
		DataSet[] splitDataSet;
		// Only the org case later reads splitDataSet[1], using it as the equity-instrument rows.
		if (ORG.equals(groupKey)) {// 按组织分组时，按是否权益工具拆分并保留权益工具数据
			splitDataSet = allDs.splitByFilter(new String[] {"isequity=false"}, true);
		} else {// 其他分组只取非权益工具数据
			splitDataSet = allDs.splitByFilter(new String[] {"isequity=false"}, false);
		}
		// Non-equity total per group = sum(repayamount) + sum(rowoffset) + sum(coloffset). For
		// example, 100 + 5 + (-2) gives 103.
		DataSet debtSumSet = splitDataSet[0].groupBy(new String[] {groupKey}).sum(REPAY_AMOUNT, TOTAL_DEBT).sum(ROW_OFFSET).sum(COL_OFFSET).finish();
		debtSumSet = debtSumSet.updateField(TOTAL_DEBT, String.join("+", TOTAL_DEBT, ROW_OFFSET, COL_OFFSET)).select(new String[] {groupKey, TOTAL_DEBT});
		debtSumSet = debtSumSet.addField("0", IS_EQUITY);
		DataSet resultSet;
		switch (groupKey) {
			case ORG:
				// Equity totals are plain repay sums; the offsets are applied only to the
				// non-equity side.
				DataSet equitySumSet = splitDataSet[1].groupBy(new String[] {groupKey}).sum(REPAY_AMOUNT, TOTAL_DEBT).finish();
				equitySumSet = equitySumSet.addField("1", IS_EQUITY);
				// 权益工具，有息负债总额为0也需要显示
				resultSet = debtSumSet.union(equitySumSet);
				// Regrouping on the flag collapses all orgs into one non-equity total and one
				// equity total.
				resultSet = resultSet.groupBy(new String[] {IS_EQUITY}).sum(TOTAL_DEBT).finish();
				// Per the note above, a zero row is supplied for flag "0" or "1" when it is
				// missing, so both totals are shown.
				resultSet =
					DecisionAnlsHelper.creatAbsentRow(resultSet, IS_EQUITY, Arrays.asList("0", "1"), 0, () -> {
						return new Object[] {"", 0.0};
					});
				break;
			case CURRENCY:
				resultSet =
					DecisionAnlsHelper.creatAbsentRow(debtSumSet, CURRENCY, Arrays.asList("1", "2", "6", "99"), 0, () -> {
						return new Object[] {"", "0", "0"};
					});
				// The numeric code is copied to currencynum before currency is overwritten with
				// its display name, so this order matters.
				resultSet = resultSet.addField(CURRENCY, "currencynum");
				String currencyStr = String.format("case when currency=1 then '%1$s' when currency=2 then '%2$s' when currency=6 then '%3$s' else '%4$s' end",
					CurrencyTypeEnum.CNY.getName(), CurrencyTypeEnum.HKD.getName(), CurrencyTypeEnum.USD.getName(), getOtherCurrencyType());
				resultSet = resultSet.updateField(CURRENCY, currencyStr);
				break;
			case REGION:
				resultSet =
					DecisionAnlsHelper.creatAbsentRow(debtSumSet, REGION, Arrays.asList("1", "99"), 0, () -> {
						return new Object[] {"", "0", "0"};
					});
				// regionnum keeps the code here but is dropped by the final select.
				resultSet = resultSet.addField(REGION, "regionnum");
				String regionStr = String.format("case when region=1 then '%1$s' else '%2$s' end", getDomesticType(), getForeignType());
				resultSet = resultSet.updateField(REGION, regionStr);
				break;
			default:
				resultSet = debtSumSet;
				break;
		}
		// 部分分组方式可能少字段，如按组织汇总时，币种地域字段就不存在
		resultSet = updateRowMeta(resultSet).select(new String[] {IS_EQUITY, "currencynum", CURRENCY, REGION, TOTAL_DEBT});
		return handleDataSet(resultSet);
	}

	private DataSet handleDataSet(DataSet ds) {
		// One copy is consumed and closed by getEquityAmount, while the other goes on to be
		// mapped.
		DataSet[] dataSets = DataSetHelper.copy(ds);
		// 展示名称，权益工具（含权益工具）总金额
		ds = dataSets[0];
		// Index 0 is the total of the row flagged "1" and index 1 of a row flagged "0". Values are
		// assigned, not summed, so with several "0" rows (currency or region grouping) the last
		// one read wins and index 0 stays zero.
		BigDecimal[] equityAmount = getEquityAmount(dataSets[1]);
		ds = ds.addFields(new String[] {"' '", "0.0"}, new String[] {"showname", "equityamount"});

		RowMeta rowMetas = ds.getRowMeta();
		ds = ds.map(new MapFunction() {

			@Override
			public RowMeta getResultRowMeta() {
				return rowMetas;
			}

			@Override
			public Object[] map(Row row) {
				List<Object> rowInfo = new ArrayList<>(64);
				String isEquity = row.getString(IS_EQUITY);
				for (String fieldName : rowMetas.getFieldNames()) {
					if ("showname".equals(fieldName)) {
						// The flag-"1" row is labelled as debt including equity and carries equity
						// plus non-equity. Flag-"0" rows are labelled as equity instruments and
						// carry the equity amount alone.
						if ("1".equals(isEquity)) {
							rowInfo.add(ResManager.loadKDString("有息负债（含权益工具）", "AbstractFinDebtDistDataPlugin_8", "tmc-tda-report", new Object[0]));
						} else {
							rowInfo.add(ResManager.loadKDString("权益工具", "AbstractFinDebtDistDataPlugin_1", "tmc-tda-report", new Object[0]));
						}
					} else if ("equityamount".equals(fieldName)) {
						if ("1".equals(isEquity)) {// 权益工具行
							rowInfo.add(equityAmount[0].add(equityAmount[1]));
						} else {
							rowInfo.add(equityAmount[0]);
						}
					} else {
						rowInfo.add(row.get(fieldName));
					}
				}
				return rowInfo.toArray();
			}
		});

		return ds;
	}

	private BigDecimal[] getEquityAmount(DataSet ds) {
		BigDecimal equityAmount = BigDecimal.ZERO;
		BigDecimal noEquityAmount = BigDecimal.ZERO;
		try {
			for (Row row : ds) {
				if ("1".equals(row.getString(IS_EQUITY))) {
					equityAmount = row.getBigDecimal(TOTAL_DEBT);
				} else {
					noEquityAmount = row.getBigDecimal(TOTAL_DEBT);
				}
			}
		} finally {
			ds.close();
		}

		return new BigDecimal[] {equityAmount, noEquityAmount};
	}

	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList("cfm_loanbill");
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		// The currency key is returned for every reportId.
		return "currency";
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		super.fireLinkageInfo(ids, pageId, formId, appId);
		// The view is looked up in the current session by pageId, and the opened form is the
		// entity each subclass supplies.
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.setFormId(getPenetrateEntityName());
		fireLinkageShowForm(view, parameter);
	}

	@Override
	protected Set<String> getAmountFields() {
		// Reports the two numeric summary columns to the base class as amount fields.
		Set<String> fields = new HashSet<>(4);
		fields.add(TOTAL_DEBT);
		fields.add("equityamount");
		return fields;
	}

	protected abstract String getPenetrateEntityName();

	protected abstract String getGroupFields();

	public static String getDomesticType() {
		return ResManager.loadKDString("境内有息负债", "AbstractFinDebtDistDataPlugin_4", "tmc-tda-report", new Object[0]);
	}

	public static String getForeignType() {
		return ResManager.loadKDString("境外有息负债", "AbstractFinDebtDistDataPlugin_5", "tmc-tda-report", new Object[0]);
	}

	// 币种编码：1 人民币，2 港币，6 美元，99 其他
	private String getOtherCurrencyType() {
		return ResManager.loadKDString("其他", "AbstractFinDebtDistDataPlugin_6", "tmc-tda-report", new Object[0]);
	}

	private DataSet updateRowMeta(DataSet dataSet) {
		String[] fieldNames = dataSet.getRowMeta().getFieldNames();
		if (!ArrayUtils.contains(fieldNames, CURRENCY)) {
			// Both the name and the code get placeholders, "Not Selected" and 0, because the final
			// select needs currency as well as currencynum.
			dataSet = dataSet.addFields(new String[] {"'Not Selected'", "0"}, new String[] {CURRENCY, "currencynum"});
		}
		if (!ArrayUtils.contains(fieldNames, REGION)) {
			dataSet = dataSet.addField("'Not Selected'", REGION);

		}
		return dataSet;
	}
}
