/*
 * Supplies the data and column layout for the guaranteed-balance Qing chart. Guarantee contracts
 * for the queried orgs are summed per guaranteed-party type, financing type and guarantee way,
 * padded so every combination appears, and enriched with a mortgage flag, group-internal and
 * external duty amounts and localized labels. Each row carries a param key built from its
 * financing and mortgage codes. That key is declared as the form primary key and becomes the
 * drill-down filter that fireLinkageInfo passes to the linked reports.
 */
package kd.tmc.tda.report.gm.qing.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.GuaranteeWayEntityEnum;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.gm.helper.GuaranteeReportHelper;

/**
 * @Description 已担保余额表
 */
public class GuaranteeContractGuaranteedPlugin extends AbstractDecisionAnlsQingDataPlugin {
	
	/** 联查参数标识 */
	private static final String GUARANTEED_FINANCE_TYPE = "exceedstocktype";
	
	/** 参数列标识 */
	private static final String PARAM = "param";
	
	/**
	 * Each entry holds the field key, the localized caption, the Qing field type code and a false
	 * flag for period comparison. The keys are the column names that getDataSet produces.
	 */
	protected List<Object[]> getColumnItems() {
		List<Object[]> field = new LinkedList<>();
		// 1.字段标识，2.字段名称，3.字段类型，4.是否与上期比较
		field.add(new Object[] { "amount", ResManager.loadKDString("担保合同总额", "GuaranteeContractGuaranteedPlugin_1", "tmc-tda-report"),
				QingFieldType.Number.toNumber(), false });
		// 集团内担保责任总金额 等于担保责任总金额 如果为集团内
		field.add(new Object[] { "inneramount", ResManager.loadKDString("对集团内担保责任总额", "GuaranteeContractGuaranteedPlugin_2", "tmc-tda-report"),
				QingFieldType.Number.toNumber(), false });
		// 集团外担保责任总金额 等于担保责任总金额 如果为集团外
		field.add(new Object[] { "noinneramount", ResManager.loadKDString("对集团外担保责任总额", "GuaranteeContractGuaranteedPlugin_3", "tmc-tda-report"),
				QingFieldType.Number.toNumber(), false });
		// 是否融资类
		field.add(new Object[] { "isfinance", ResManager.loadKDString("是否融资类", "GuaranteeContractGuaranteedPlugin_4", "tmc-tda-report"), QingFieldType.String.toNumber(),
				false });
		// 被担保人类型
		field.add(new Object[] { "isinner", ResManager.loadKDString("被担保人类型", "GuaranteeContractGuaranteedPlugin_5", "tmc-tda-report"), QingFieldType.String.toNumber(),
				false });
		// 参数：qing主字段，用于下钻
		field.add(new Object[] { PARAM, ResManager.loadKDString("参数", "GuaranteeContractGuaranteedPlugin_6", "tmc-tda-report"), QingFieldType.String.toNumber(),
				false });
		// 担保责任总金额
		field.add(new Object[] { "dutyamount", ResManager.loadKDString("担保责任总额", "GuaranteeContractGuaranteedPlugin_7", "tmc-tda-report"), QingFieldType.Number.toNumber(),
				false });
		// 担保方式
		field.add(new Object[] { "guaranteeway", ResManager.loadKDString("担保方式", "GuaranteeContractGuaranteedPlugin_8", "tmc-tda-report"), QingFieldType.String.toNumber(),
				false });
		// 担保方式名称
		field.add(new Object[] { "guaranteewayname", ResManager.loadKDString("担保方式名称", "GuaranteeContractGuaranteedPlugin_9", "tmc-tda-report"), QingFieldType.String.toNumber(),
				false });

		// 是否含抵质押
		field.add(new Object[] { "ismortgagetype", ResManager.loadKDString("是否含抵质押", "GuaranteeContractGuaranteedPlugin_12", "tmc-tda-report"), QingFieldType.String.toNumber(),
				false });

		// 集团内列
		field.add(new Object[] { "incolumn", ResManager.loadKDString("集团内列", "GuaranteeContractGuaranteedPlugin_13", "tmc-tda-report"), QingFieldType.String.toNumber(),
				false });
		// 集团外列
		field.add(new Object[] { "outcolumn", ResManager.loadKDString("集团外列", "GuaranteeContractGuaranteedPlugin_14", "tmc-tda-report"), QingFieldType.String.toNumber(),
				false });
		// 担保责任列
		field.add(new Object[] { "dutycolumn", ResManager.loadKDString("担保责任列", "GuaranteeContractGuaranteedPlugin_15", "tmc-tda-report"), QingFieldType.String.toNumber(),
				false });

		return field;
	}

	/**
	 * Step order matters here. The mortgage flag, the internal and external amounts and the param
	 * key are all computed from raw codes such as inner and finance, so they have to run before
	 * updateFields replaces those codes with display text.
	 */
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		DataSet allDs = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, getOrgIds(paramMap));
		// 根据：isinner,isfinance,guaranteeway 分组 汇总金额
		allDs = allDs.groupBy(new String[] { "isinner", "isfinance", "guaranteeway" }).sum("amount").sum("dutyamount").finish();
		// 处理空行：isinner,isfinance,guaranteeway 的组合不存在时，新增一条金额为0的记录
		allDs = dealEmptyRow(allDs);
		// 拼接抵质押类标识字段
		String ismortgageType = String.format(
				"case when guaranteeway='%1$s' or guaranteeway='%2$s' then 'mortgagetype' else 'ensuretype' end", GuaranteeWayEntityEnum.MORTGAGE.getValue(),
				GuaranteeWayEntityEnum.PLEDGE.getValue());
		// Mortgage and pledge ways become mortgagetype; every other way, including ENSURE and
		// ENSUAMT, becomes ensuretype.
		allDs = allDs.addField(ismortgageType, "ismortgagetype");
		// guaranteewayname starts as a blank placeholder that updateFields fills later. The duty
		// amount goes to inneramount when isinner is inner and to noinneramount when it is
		// noinner; the other column gets 0.
		String props = "isinner,isfinance,guaranteeway,ismortgagetype,amount,dutyamount,' ' guaranteewayname," + "case when isinner='inner' then dutyamount else 0 end as inneramount,"
				+ "case when isinner='noinner' then dutyamount else 0 end as noinneramount";
		allDs = allDs.select(props);

		// 新增参数列，用于联查
		allDs = allDs.addField("CONCAT(isfinance + ',' +  ismortgagetype)", PARAM);

		String isinnerStr = String.format("case when isinner='inner' then '%1$s' when isinner='noinner' then '%2$s' end", getInnerType(), getNoInnerType());
		String isfinanceStr = String.format("case when isfinance='finance' then '%1$s' when isfinance='nofinance' then '%2$s' end", GuaranteeReportHelper.getFinanceType(),
				GuaranteeReportHelper.getNoFinanceType());

		// A guarantee way that matches none of the four codes falls back to the ENSURE text
		// through the else branch.
		String guaranteeWayName = String.format(
				"case when guaranteeway='%1$s' then '%2$s' when guaranteeway='%3$s' then '%4$s' when guaranteeway='%5$s' then '%6$s' when guaranteeway='%7$s' then '%8$s' else '%2$s' end",
				GuaranteeWayEntityEnum.ENSURE.getValue(), GuaranteeWayEntityEnum.ENSURE.getText(), GuaranteeWayEntityEnum.ENSUAMT.getValue(),
				GuaranteeWayEntityEnum.ENSUAMT.getText(), GuaranteeWayEntityEnum.MORTGAGE.getValue(), GuaranteeWayEntityEnum.MORTGAGE.getText(),
				GuaranteeWayEntityEnum.PLEDGE.getValue(), GuaranteeWayEntityEnum.PLEDGE.getText());
		allDs = allDs.updateFields(new String[] { "isinner", "isfinance", "guaranteewayname" }, new String[] { isinnerStr, isfinanceStr, guaranteeWayName });

		// Constant localized captions, identical on every row.
		allDs = allDs.addFields(new String[] { DecisionCommonHelper.stringFormat(ResManager.loadKDString("集团内", "GuaranteeContractGuaranteedPlugin_16", "tmc-tda-report")),
				DecisionCommonHelper.stringFormat(ResManager.loadKDString("集团外", "GuaranteeContractGuaranteedPlugin_17", "tmc-tda-report")),
				DecisionCommonHelper.stringFormat(ResManager.loadKDString("担保责任", "GuaranteeContractGuaranteedPlugin_18", "tmc-tda-report")) }, new String[] { "incolumn", "outcolumn",
						"dutycolumn" });
		// 不展示 ENSUAMT 担保方式的数据
		allDs = allDs.filter("guaranteeway != '" + GuaranteeWayEntityEnum.ENSUAMT.getValue() + "'");

		// ENSUAMT rows are dropped only at this point, after padding, so the zero rows that
		// dealEmptyRow adds for ENSUAMT never reach the chart.
		return allDs;
	}

	/**
	 * 联查报表
	 */
	@Override
	protected List<String> getLinkReport() {
		// Ids of the linked reports; fireLinkageInfo gives tda_guaranteedwayrpt only the financing
		// part of each key.
		List<String> list = new ArrayList<>(2);
		list.add("tda_gmguaranteedrpt");
		list.add("tda_guaranteedwayrpt");
		return list;
	}

	/**
	 * Whatever the report, the drill-down key is the param column, for example
	 * nofinance,ensuretype.
	 */
	@Override
	protected String getFormPrimaryKey(String reportId) {
		return PARAM;
	}

	/**
	 * The clicked param keys become the exceedstocktype custom parameter of the target form. For
	 * tda_guaranteedwayrpt each key is cut before its first comma, so finance,mortgagetype becomes
	 * finance; the ids are expected to contain a comma, as the param column builds them. Other
	 * forms receive the full pairs.
	 */
	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		super.fireLinkageInfo(ids, pageId, formId, appId);
		IFormView view = SessionManager.getCurrent().getView(pageId);

		ReportShowParameter parameter = new ReportShowParameter();
		parameter.setFormId(formId);
		// 提取value为isFinance
		if ("tda_guaranteedwayrpt".equals(formId) && EmptyUtil.isNoEmpty(ids)) {
			List<String> list = new ArrayList<>(ids.size());
			for (String id : ids) {
				list.add(id.substring(0, id.indexOf(",")));
			}
			ids = list;
		}
		Map<String, Object> customParams = new HashMap<>(4);
		customParams.put(GUARANTEED_FINANCE_TYPE, ids);

		parameter.setCustomParams(customParams);

		fireLinkageShowForm(view, parameter);
	}

	/**
	 * Only these four numeric columns are reported as amount fields; the string columns are left
	 * out.
	 */
	@Override
	protected Set<String> getAmountFields() {
		Set<String> fields = new HashSet<>(8);
		fields.add("amount");
		fields.add("inneramount");
		fields.add("noinneramount");
		fields.add("dutyamount");
		return fields;
	}
	
	/**
	 * Display text that replaces the isinner code inner; getNoInnerType gives the text for
	 * noinner.
	 */
	private String getInnerType() {
		return ResManager.loadKDString("对集团内", "GuaranteeContractGuaranteedPlugin_10", "tmc-tda-report");
	}

	private String getNoInnerType() {
		return ResManager.loadKDString("对集团外", "GuaranteeContractGuaranteedPlugin_11", "tmc-tda-report");
	}

	/**
	 * 处理空行
	 */
	private DataSet dealEmptyRow(DataSet ds) {

		// Pads the grouped dataset so that each of the 2 × 2 × 4 = 16 combinations of isinner
		// code, isfinance code and guarantee way has a row.
		List<String> isinner = Arrays.asList("inner", "noinner");

		List<String> isfinance = Arrays.asList("finance", "nofinance");

		List<String> guaranteeway = Arrays.asList(GuaranteeWayEntityEnum.ENSURE.getValue(), GuaranteeWayEntityEnum.ENSUAMT.getValue(), GuaranteeWayEntityEnum.MORTGAGE.getValue(),
				GuaranteeWayEntityEnum.PLEDGE.getValue());

		// 获取table各列
		RowMeta rowMeta = ds.getRowMeta();

		// 判断表中是否存在某一行
		for (int i = 0; i < isinner.size(); i++) {
			for (int j = 0; j < isfinance.size(); j++) {
				for (int k = 0; k < guaranteeway.size(); k++) {
					String filterConditions = String.format("isinner='%1$s' and isfinance='%2$s' and guaranteeway='%3$s'", isinner.get(i), isfinance.get(j), guaranteeway.get(k));
					// Filtering a copy leaves ds intact for the later checks and the union. A
					// missing combination gets one row whose values follow the grouped column
					// order: the three keys, then amount and dutyamount, both 0.0.
					if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))) {
						// 重新合并数据 如果不存在
						DataSet bizDs = DecisionAnlsHelper.createRow(this.getClass().getName(), rowMeta.getFieldNames(),
								rowMeta.getDataTypes(), Collections.singletonList(new Object[]{isinner.get(i), isfinance.get(j), guaranteeway.get(k), 0.0, 0.0}));
						
						// Each union adds at most one row, so the result holds at least 16 rows.
						ds = ds.union(bizDs);
					}

				}

			}

		}

		return ds;

	}

}
