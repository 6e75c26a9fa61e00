/*
 * Builds an interest-bearing debt report with fixed columns for direct and indirect financing,
 * each split into in-group (_0) and out-of-group (_1) amounts with subtotals. queryDataSet keeps
 * non-equity finance rows. filterResultDataSet sums them per organization, labels each mode direct
 * or indirect, pivots them into the fixed columns and rolls them up the organization tree. It then
 * appends an offset row from getOffsetRow and recomputes every subtotal column. COUNT_FIELDS is
 * positional: indexes 0 to 5 are direct_0, indirect_0, total_0, direct_1, indirect_1, total_1, and
 * the subtotal formulas and the offset row address them by index.
 */
package kd.tmc.tda.report.finance.data;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description 融资总览-融资形式报表
 */
public class FinanceFormDataListPlugin extends AbstractDecisionAnlsDataPlugin {

	//融资形式
	private static String FINANCE_MODE = "financemode";
	private String REPAY_AMOUNT = "repayamount";
	//是否集团外
	private String IS_OUT_GROUP = "isoutgroup";
	//取非权益类
	private String UN_EQUITY = "isequity = false";
	//行转列分组
	private String GROUP_FORM = "group_mode";
	private String DIRECT = "direct";
	private String INDIRECT = "indirect";
	private String TOTAL = "total";
	/**
	 * Also returned by getAmountFields and used for rollup and totals.
	 */
	private List<String> COUNT_FIELDS = Arrays.asList(
			"direct_0","indirect_0","total_0",
			"direct_1","indirect_1","total_1",
			DIRECT,INDIRECT,TOTAL);

	@Override
	public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
		Map<String, Object> paramMap = transQueryParam(reportQueryParam);
		Long baseCurrency = (Long) paramMap.get("basecurrency");
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
		//查询融资分录分析数据
		DataSet query = FinanceDataHelper.getFinanceDataSet(createAlgoKey(""), (List<Long>) paramMap.get("allorgids"), DecisionAnlsHelper.getQueryDate(paramMap), baseCurrency, orgViewId, orgId);

		//过滤选取所需字段
		return query.filter(UN_EQUITY)
				.select(new String[]{"org", IS_OUT_GROUP, FINANCE_MODE, REPAY_AMOUNT, MergeOffsetHandler.ROW_OFFSETFILENAME,MergeOffsetHandler.COL_OFFSETFILENAME});
	}

	@Override
	protected DataSet filterResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
		RowMeta rowMeta = dataSet.getRowMeta();
		if (dataSet.isEmpty()){
			// Replacing the list means getAmountFields reports no amount fields for this empty
			// result.
			COUNT_FIELDS = Collections.emptyList();
			return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
		}
		//合并合表金额+抵消金额
		dataSet =dataSet.groupBy(new String[]{"org", IS_OUT_GROUP, FINANCE_MODE})
				.sum(REPAY_AMOUNT)
				.sum(MergeOffsetHandler.ROW_OFFSETFILENAME)
				.sum(MergeOffsetHandler.COL_OFFSETFILENAME)
				.finish()
				.updateField(FINANCE_MODE,"case when financemode = 1 then 'direct' else 'indirect' end");
		Map<String, Object> paramMap = transQueryParam(queryParam);
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
		DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);

		/**拆分出抵消数据集财务组织不为当前组织**/
		DataSet[] dataSets = dataSet.splitByFilter(new String[]{"true", "true"}, false);
		// The amount is repayamount plus row offset; group_mode becomes, for example, "direct_1"
		// for direct financing outside the group.
		DataSet interestSet = dataSets[0]
				.select(new String[]{"org", REPAY_AMOUNT + "+"+ MergeOffsetHandler.ROW_OFFSETFILENAME+ " as " + "count", "concat(financemode, concat('_',isoutgroup)) as group_mode"});

		// An empty prefix keeps the pivoted column names identical to the COUNT_FIELDS entries.
		interestSet = DecisionAnlsHelper.ChangeRowToColDataSet(interestSet, GROUP_FORM, "org", "");
		//合表-补字段为0的列
		interestSet = DecisionAnlsHelper.addAbsentFields(interestSet, COUNT_FIELDS);
		interestSet = orgDateSet.leftJoin(interestSet).on("org", "org")
				.select(new String[]{"rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode"}, interestSet.getRowMeta().getFieldNames())
				.finish()
				.addField("0", "sumlevel");
		//行数据（各组织的合表金额，以及其下级行与组织层级对应行数据等于组织下所有下级行数据对应值之和）
		interestSet = DecisionAnlsHelper.getSumDataSetByLevel(interestSet, COUNT_FIELDS, "mixorgname,sortcode");
		//合并新增一行合并抵消行
		DataSet colOffsetSet = getOffsetRow(dataSets[1].filter("org != "+orgId), interestSet);
		// Subtotals are recomputed after the union so the offset row gets them too, and direct and
		// indirect are updated before total, which reads them. Example: direct_0=50,
		// indirect_0=20, direct_1=30 and indirect_1=0 give total_0=70, total_1=30, direct=80,
		// indirect=20, total=100.
		DataSet result = interestSet.orderBy(new String[]{"sortcode"}).union(colOffsetSet)
				//小计字段
				.updateField(COUNT_FIELDS.get(2),COUNT_FIELDS.get(0) + " + " + COUNT_FIELDS.get(1))
				.updateField(COUNT_FIELDS.get(5),COUNT_FIELDS.get(3) + " + " + COUNT_FIELDS.get(4))
				.updateField(DIRECT, COUNT_FIELDS.get(0) + " + " + COUNT_FIELDS.get(3))
				.updateField(INDIRECT, COUNT_FIELDS.get(1) + " + " + COUNT_FIELDS.get(4))
				.updateField(TOTAL, DIRECT + " + " + INDIRECT);
		List<Long> subOrgIds;
		if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
			subOrgIds = (List<Long>) paramMap.get("suborgids");
		} else {
			subOrgIds = (List<Long>) paramMap.get("allorgids");
		}
		if(CollectionUtils.isNotEmpty(subOrgIds)){
			// 0L is added so that rows whose rowid is 0 also pass the filter below.
			subOrgIds.add(0L);
			result = result.where("rowid in (" + TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
		}
		DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(result, COUNT_FIELDS, "mixorgname");
		result = result.union(totalDataSet);
		return result.addField("mixorgname", "org_name").addField("rowid", "orgid");
	}


	@Override
	protected Set<String> getAmountFields() {
		return new HashSet<>(COUNT_FIELDS);
	}

	/**
	 * Sums column offsets per financing mode over the passed rows, whatever their out-of-group
	 * flag, and writes them into a default row with interestSet's columns. The direct sum goes to
	 * direct_0 and direct, the indirect sum to indirect_0 and indirect, and mixorgname gets the
	 * quoted offset caption. With no rows it returns an empty set, so no offset row is added.
	 */
	private DataSet getOffsetRow(DataSet dataSet,DataSet interestSet) {
		if (dataSet.isEmpty()) {
			return DecisionAnlsHelper.createEmptyDataSet(interestSet.getRowMeta().getFieldNames(),interestSet.getRowMeta().getDataTypes());
		}
		//累加抵消金额
		DataSet colOffsetSet =dataSet.groupBy(new String[]{FINANCE_MODE})
				.sum(MergeOffsetHandler.COL_OFFSETFILENAME, "count")
				.finish()
				.addField("0", "org");
		// Every row carries org 0, so the pivot yields a single row; addAbsentFields then supplies
		// whichever mode column is missing.
		colOffsetSet = DecisionAnlsHelper.ChangeRowToColDataSet(colOffsetSet, FINANCE_MODE, "org", "");
		//合并抵消-补字段为0的列
		colOffsetSet = DecisionAnlsHelper.addAbsentFields(colOffsetSet, Arrays.asList(DIRECT, INDIRECT));
		String offsetName = ResManager.loadKDString("合并抵消","CashDistributionByAreaDataListPlugin_3", "tmc-tda-report");
		BigDecimal directValue = BigDecimal.ZERO;
		BigDecimal indirectValue = BigDecimal.ZERO;
		Iterator<Row> iterator = colOffsetSet.iterator();
		if (iterator.hasNext()){
			Row row = iterator.next();
			// A null cell leaves that mode's offset at zero.
			if (Objects.nonNull(row.getBigDecimal(DIRECT))){
				directValue = row.getBigDecimal(DIRECT);
			}
			if (Objects.nonNull(row.getBigDecimal(INDIRECT))){
				indirectValue = row.getBigDecimal(INDIRECT);
			}
		}
		colOffsetSet = DecisionAnlsHelper.createRowByDefault(interestSet.getRowMeta().getFieldNames(),interestSet.getRowMeta().getDataTypes()).updateFields(
				new String[]{"mixorgname",
						COUNT_FIELDS.get(0),
						COUNT_FIELDS.get(1),
						DIRECT,
						INDIRECT},
				new String[]{"'" + offsetName + "'",
						directValue.toPlainString(),
						indirectValue.toPlainString(),
						directValue.toPlainString(),
						indirectValue.toPlainString()});
		return colOffsetSet;
	}


}
