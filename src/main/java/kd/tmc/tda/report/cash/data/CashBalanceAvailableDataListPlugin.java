/*
 * Produces a list of available and restricted cash balances per company, split into CNY, USD, HKD
 * and an "other" bucket, with subtotals and a grand total. queryDataSet loads fund rows for the
 * subordinate orgs and buckets each row by currency prefix. It pivots the buckets into eight
 * amount columns, summed per company and offset flag. filterResultDataSet then rolls the amounts
 * up the org view and filters to the requested companies. It also appends a negated
 * consolidation-offset row under the first selected company, and adds subtotal, currency-total and
 * overall-total rows.
 */
package kd.tmc.tda.report.cash.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class CashBalanceAvailableDataListPlugin extends AbstractDecisionAnlsDataPlugin {

	private static final String CURRENCY = "currency";
	private static final String CURRENCYNUMBER = "currencynumber";
	private static final String VALIBALANCE = "valibalance";
	private static final String REALRESTRICTEDAMT = "restricted";
	private static final String COMPANY = "company";

	/**
	 * The org-tree set names its org ID column rowid, so joins pair COMPANY with ORG.
	 */
	private static final String ORG = "rowid";
	private static final String ORG_NAME = "org_name";
	private static final String PID = "pid";
	private static final String LEVEL = "level";
	private static final String ISGROUPNODE = "isgroupnode";
	private static final String ISOFFSET = "isoffset";


	/**
	 * Each name is a currency prefix built in queryDataSet plus an amount alias, for example usd_
	 * + valibalance.
	 */
	private static final List<String> AMOUNT_FIELDS = Arrays.asList(
			"cny_valibalance", "usd_valibalance", "hkd_valibalance", "other_valibalance",
			"cny_restricted", "usd_restricted", "hkd_restricted", "other_restricted");

	/**
	 * These are derived columns that filterResultDataSet computes after the union.
	 */
	private static final List<String> TOTAL_FIELDS = Arrays.asList("subtotal_valibalance", "subtotal_restricted",
			"cny_total", "usd_total", "hkd_total", "other_total", "subtotal_total");

	// 合并抵消行显示的名称
	private String getFinorgtype() {
		return ResManager.loadKDString("合并抵消", "CashTotalAmountQingAnlsPlugin_6", "tmc-tda-report", new Object[]{});
	}

	@Override
	protected DataSet queryDataSet(ReportQueryParam queryParam) {
		Map<String, Object> paramMap = this.transQueryParam(queryParam);
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		List<Long> allOrgids = (List)paramMap.get("allorgids");
		Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
		// The selected org is removed only when other ids remain; a one-element list keeps it. The
		// list is copied first, so the list stored in paramMap is left intact.
		if (!EmptyUtil.isEmpty(allOrgids) && allOrgids.size() > 1) {
			allOrgids = new ArrayList<>(allOrgids);
			allOrgids.remove(orgId);
		}
		DataSet usageLimitDs = CashFundsDataHelper.getFundDataSet(getClass().getName(), allOrgids, queryDate, paramMap, false, true);
		// Prefixes look like this: USD becomes usd_, CNY becomes cny_, and any other code such as
		// EUR becomes other_.
		String selectStr = COMPANY + ',' + CURRENCY + ",isoffset,realvalibalance as valibalance," +
						"realrestrictedamt as restricted," +
						"case when currencynumber != 'CNY' and currencynumber != 'HKD' and currencynumber != 'USD'" +
						"then 'other_' else concat(lower(currencynumber),'_') " +
						"end as currencynumber";
		DataSet allDataSet = usageLimitDs.select(selectStr);
		List<String> groupFieldNames = Arrays.asList(CURRENCYNUMBER,"currency", COMPANY, ISOFFSET);
		List<String> amountFieldName = Arrays.asList(VALIBALANCE, REALRESTRICTEDAMT);
		// Rows are grouped by currency prefix, currency, company and isoffset, and the prefix is
		// combined with each amount alias to form columns such as cny_restricted.
		DataSet changeSet = DecisionAnlsHelper.ChangeMultRowToColDataSet(allDataSet, CURRENCYNUMBER, String.join(",", groupFieldNames.toArray(new String[groupFieldNames.size()])), "", amountFieldName);
		// This pads any of the eight columns that no fund row produced, so the sums below always
		// find them.
		changeSet = DecisionAnlsHelper.addAbsentFields(changeSet, AMOUNT_FIELDS);
		// Grouping without currency merges every currency in the other_ bucket; for example, EUR
		// and JPY balances add into other_valibalance.
		return  changeSet.groupBy(new String[]{COMPANY, ISOFFSET}).sum(AMOUNT_FIELDS.get(0))
				.sum(AMOUNT_FIELDS.get(1)).sum(AMOUNT_FIELDS.get(2)).sum(AMOUNT_FIELDS.get(3)).sum(AMOUNT_FIELDS.get(4)).sum(AMOUNT_FIELDS.get(5))
				.sum(AMOUNT_FIELDS.get(6)).sum(AMOUNT_FIELDS.get(7)).finish();
	}

	@Override
	protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
		//将合并抵消的数据缓存公司字段和当前报表公司过滤筛选字段一致
		DynamicObjectCollection parentOrgs = (DynamicObjectCollection)queryParam.getFilter().getFilterItem("filter_company").getValue();
		//copy数据集，避免后面使用时ds的状态为close,复制后的数据集每个只能使用一次
		DataSet[] dataSets = DataSetHelper.copy(ds);
		// The first copy keeps the offset rows as well, so they stay in their companies' totals,
		// while the second copy yields a separate negated offset row.
		ds = dataSets[0];
		// Offset rows are reassigned to the first company in filter_company, so the offset line
		// sits under the selected company.
		DataSet offsetDs = dataSets[1].filter("isoffset='1'").updateField("company", ((DynamicObject)parentOrgs.get(0)).getString("id"));
		offsetDs = groupby(offsetDs,new String[]{COMPANY});

		Map<String, Object> paramMap = this.transQueryParam(queryParam);
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
		List<String> fieldList = getOrgFieldList();
		fieldList.addAll(AMOUNT_FIELDS);
		String[] selectFields = fieldList.toArray(new String[fieldList.size()]);
		offsetDs = offsetDs.leftJoin(orgDateSet).on(COMPANY, ORG).select(selectFields).finish();
		// Amounts are negated, for example 100 becomes -100; the row is labelled with
		// getFinorgtype, sumlevel is set to 0 and isgroupnode to '0'.
		offsetDs = offsetDs.updateFields(new String[]{"cny_valibalance", "usd_valibalance","hkd_valibalance", "other_valibalance","cny_restricted"
						, "usd_restricted", "hkd_restricted", "other_restricted","org_name", "sumlevel", "isgroupnode"},
				new String[]{"cny_valibalance * (-1)", "usd_valibalance * (-1)","hkd_valibalance* (-1)", "other_valibalance* (-1)","cny_restricted* (-1)"
						, "usd_restricted* (-1)", "hkd_restricted* (-1)", "other_restricted* (-1)" ,'\'' + getFinorgtype() + '\'',"0","'0'"});

		//分组求和
		DataSet allDs = groupby(ds,new String[]{COMPANY});

		//再添加各级汇总数  利用配置的组织视图将行权限的组织全部查询出来，再left join过滤后的数据集
		//这样左侧所有一级公司，至少有一个根节点，其他节点才能正常汇总上级行
		DataSet leftJoinBankDataSet = orgDateSet.leftJoin(allDs).on(ORG, COMPANY).select(selectFields).finish();
		// Amounts are summed up the org tree using rowid and pid; org_name and sortcode are passed
		// as the text fields.
		DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinBankDataSet, AMOUNT_FIELDS, String.join(",", ORG_NAME, "sortcode"));

		//添加过滤条件,如果选择父公司，就只展示父公司以下的数据
		List<Long> subOrgIds = (List)paramMap.get("suborgids");
		// Falls back to allorgids when the selected org has no direct children.
		if (CollectionUtils.isEmpty(subOrgIds)) {
			subOrgIds = (List)paramMap.get("allorgids");
		}
		//根据公司过滤
		sumDataSet = sumDataSet.filter("rowid in suborgids",
				Collections.singletonMap("suborgids",subOrgIds)).orderBy(new String[]{"sortcode"});
		//第一列的名字必须为org_name
		fieldList.set(0, ORG_NAME);
		// The union needs the same columns in the same order as offsetDs, which used selectFields;
		// the first entry becomes plain org_name because the summed set already has that column.
		DataSet resultSet = sumDataSet.select(fieldList.toArray(new String[0])).union(offsetDs);
		// The two subtotals are each the sum of the four currency buckets.
		resultSet = resultSet.addFields(new String[]{"cny_valibalance + usd_valibalance + hkd_valibalance + " +
						"other_valibalance", "cny_restricted + usd_restricted + hkd_restricted + other_restricted"},
				new String[]{"subtotal_valibalance", "subtotal_restricted"});
		// For example, cny_valibalance 10 and cny_restricted 5 give cny_total 15; subtotal_total
		// adds the two subtotals.
		resultSet = resultSet.addFields(new String[]{"cny_valibalance + cny_restricted", "usd_valibalance + usd_restricted",
						"hkd_valibalance + hkd_restricted","other_valibalance + other_restricted", "subtotal_valibalance + subtotal_restricted"},
				new String[]{"cny_total", "usd_total", "hkd_total","other_total", "subtotal_total"});
		// These are the fifteen columns summed into the grand-total row: eight amounts and seven
		// totals.
		List<String> sumFields = new ArrayList<String>() {{
			addAll(AMOUNT_FIELDS);
			addAll(TOTAL_FIELDS);
		}};

		// With only cny 10 and 5, the currency totals sum to 15 and subtotal_total adds another
		// 15, giving totalamount 30; only zero versus non-zero matters for the filter.
		resultSet = resultSet.addField("cny_total + usd_total + hkd_total + other_total + subtotal_total","totalamount");
		//过滤掉不需要展示的公司
		resultSet = resultSet.filter("totalamount != 0 and totalamount != null");
		// The grand-total row is built from the filtered rows over sumFields, with ORG_NAME as the
		// label column.
		DataSet sDataSet = DecisionAnlsHelper.addAllTotalDataSet(resultSet, sumFields, ORG_NAME);
		//将rowid复制为orgid字段

		return resultSet.union(sDataSet).addField(ORG,"orgid");
	}

	/**
	 * A new list is built on each call, because callers append amount fields and overwrite the
	 * first entry.
	 */
	private List<String> getOrgFieldList() {
		List<String> fieldList = new ArrayList<>(10);
		fieldList.add("mixorgname org_name");
		fieldList.add("0 sumlevel");
		fieldList.add("rowid");
		fieldList.add(PID);
		fieldList.add(LEVEL);
		fieldList.add(ISGROUPNODE);
		fieldList.add("sortcode");

		return fieldList;
	}

	@Override
	protected Set<String> getAmountFields() {
		// Returns the eight amounts and seven totals; totalamount and orgid are not included.
		Set<String> fields = new HashSet<>(AMOUNT_FIELDS);
		fields.addAll(TOTAL_FIELDS);

		return fields;
	}

	private DataSet groupby(DataSet ds, String[] groups) {

		// The eight amount columns are summed per group key, and the result is sorted by those
		// keys.
		ds = ds.groupBy(groups).sum("cny_valibalance").sum("usd_valibalance").sum("hkd_valibalance").sum("other_valibalance")
				.sum("cny_restricted").sum("usd_restricted").sum("hkd_restricted").sum("other_restricted").finish()
				.orderBy(groups);
		return ds;
	}
}
