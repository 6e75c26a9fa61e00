/*
 * Builds an aging report of receivable or payable amounts per organization, with one column group
 * for each aging bucket found in the data. queryDataSet pre-aggregates the summary rows.
 * filterResultDataSet then calls handleDataSet, which narrows the rows to the subclass's bill type
 * and the chosen period, pivots aging buckets into a_ amount columns, attaches the organization
 * tree, and adds a sumamount total and r_ percentage columns. handleDataSet also fills columnsMap,
 * which getColumns, getAmountFields and the field-list helpers read, so those only work after a
 * result has been filtered on the same instance. Subclasses supply the bill type and the caption
 * of the total column.
 */
package kd.tmc.tda.report.arap.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.arap.helper.ArapDataSetHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
  *
  * <p><strong>功能描述:</strong><p/>
  * <p>《应收应付账龄分布统计表》数据查询插件<p/>
  */
public abstract class  AbstractArApAgingDataListPlugin extends AbstractDecisionAnlsDataPlugin{
	/**
	 * Field keys are built as a prefix plus a columnsMap key: a bucket keyed aging1 becomes the
	 * group g_aging1, with children a_aging1 (amount) and r_aging1 (percentage).
	 */
	private static final String AMOUNT_PREFIX = "a_";
	private static final String RATIO_PREFIX = "r_";
	private static final String GROUP_PREFIX = "g_";
	private static final String AGING = "aging";
	/**
	 * Insertion-ordered map from bucket key ("aging" plus agingseq) to the bucket's display name,
	 * filled by handleDataSet in ascending agingseq order; it fixes both the column order and the
	 * set of amount fields.
	 */
	private Map<String, String> columnsMap = null;

	/**
	 * Appends one two-column group per aging bucket in columnsMap order, then the sumamount column
	 * captioned by getName; columnsMap must already have been filled by handleDataSet.
	 */
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable{
		for(Map.Entry<String, String> entry : columnsMap.entrySet()){
			String key_gourp = GROUP_PREFIX + entry.getKey();
			String key_amount = AMOUNT_PREFIX + entry.getKey();
			String key_ratio = RATIO_PREFIX + entry.getKey();
			ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
			reportColumnGroup.setFieldKey(key_gourp);
			reportColumnGroup.setCaption(new LocaleString(entry.getValue()));
			reportColumnGroup.getChildren().add(createColumn(key_amount, ResManager.loadKDString("金额", "AbstractArApAgingDataListPlugin_0", "tmc-tda-report", new Object[0]), "decimal"));
			reportColumnGroup.getChildren().add(createColumn(key_ratio , ResManager.loadKDString("比例(%)", "AbstractArApAgingDataListPlugin_1", "tmc-tda-report", new Object[0]), "decimal"));
			columns.add(reportColumnGroup);
		}
		columns.add(createColumn("sumamount", getName(), "decimal"));

		return columns;
	}

	/**
	 * Each column is a two-decimal number that shows zeros and takes its currency from the
	 * currencyfield value added in filterResultDataSet.
	 */
	private ReportColumn createColumn(String fieldKey, String caption, String type){
		ReportColumn reportColumn = new ReportColumn();
		reportColumn.setFieldKey(fieldKey);
		reportColumn.setFieldType(type);
		reportColumn.setZeroShow(true);
		reportColumn.setScale(2);
		reportColumn.setCaption(new LocaleString(caption));
		reportColumn.setWidth(new LocaleString("100px"));
		reportColumn.setCurrencyField("currencyfield");
		return reportColumn;
	}
	@Override
	protected DataSet queryDataSet(ReportQueryParam param) {
		Map<String, Object> paramMap = transQueryParam(param);
		DataSet allDs = ArapDataSetHelper.queryArapSummaryData(this.getClass().getName(),paramMap,12);
		// Bill type, period and customer/supplier type stay as group keys so that handleDataSet
		// can filter on them later.
		DataSet dataset = allDs.groupBy(new String[]{"billtype", "custsupptype", "orgid", "orgname","agingname","paymentday","agingseq"})
				.sum("amount").finish();
		return dataset;
	}

	private DataSet handleDataSet(DataSet allDs, Map<String, Object> paramMap) {
		String paymentDay = (String)paramMap.get("paymentDay");
		// Rows with a blank agingname are dropped here, so buckets come only from named aging
		// ranges.
		DataSet filter = allDs.filter("billtype = '"+getBillType()+"' and paymentday = '"+paymentDay+"'"+" and agingname != ' '");
		String custSuppType = (String) paramMap.get("custsupptype");
		// An empty type or "allside" means both customers and suppliers, so no further filter is
		// applied.
		if (EmptyUtil.isNoEmpty(custSuppType) && !"allside".equals(custSuppType)){
			filter = filter.filter("custsupptype = '" + custSuppType+"'");
		}
		DataSet sumResultSet = filter.groupBy(new String[]{"orgid", "orgname", "agingname","paymentday","agingseq"}).sum("amount", "amount").finish()
				.orderBy(new String[]{"agingseq"});
		Long orgview = ((DynamicObject)paramMap.get("orgview")).getLong("id");
		DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgview);
		// The buckets are grouped on a copy, so iterating them below leaves sumResultSet available
		// for the pivot.
		DataSet columnsGroup = sumResultSet.copy().groupBy(new String[]{"agingname","agingseq"}).finish().orderBy(new String[]{"agingseq"});
		columnsMap = new LinkedHashMap(6);
		while (columnsGroup.hasNext()) {
			Row row = columnsGroup.next();
			columnsMap.put(AGING+row.getString("agingseq"), row.getString("agingname"));
		}
		StringBuilder sumFields = new StringBuilder();
		if(!CollectionUtils.isEmpty(columnsMap)){
			// Builds a CASE expression that renames each bucket name to its key, e.g. "case when
			// agingname= 'N' then 'aging1' ... else agingname end", so the pivot yields fields
			// a_aging1 and so on; sumFields collects "a_aging1+a_aging2+" for the total.
			StringBuilder updateFileds = new StringBuilder("case");
			String when = " when agingname= '";
			String then = "' then '";
			String split = "'";
			String plus = "+";
			for (Map.Entry<String, String> entry : columnsMap.entrySet()) {
				updateFileds.append(when).append(entry.getValue()).append(then).append(entry.getKey()).append(split);
				sumFields.append(AMOUNT_PREFIX).append(entry.getKey()).append(plus);
			}
			updateFileds.append(" else agingname end");
			sumResultSet = sumResultSet.updateField("agingname", updateFileds.toString())
					.addField("amount", "count");
		}else {
			// With no buckets, every row gets the same blank agingname before the pivot.
			sumResultSet = sumResultSet.updateField("agingname","' '").addField("amount", "count");
		}
		// Pivots from one row per organization and bucket to one row per organization, with an
		// a_-prefixed amount column for each bucket key.
		sumResultSet = DecisionAnlsHelper.ChangeRowToColDataSet(sumResultSet, "agingname", "orgid,orgname", AMOUNT_PREFIX);
		// Left-joining from the organization tree keeps every tree node, even nodes without
		// amounts; orgid and orgname are then overwritten with the tree's rowid and mixorgname, so
		// nodes without data still carry an identity.
		sumResultSet = orgDateSet.leftJoin(sumResultSet)
				.on("rowid", "orgid")
				.select(new String[]{"rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode"}, sumResultSet.getRowMeta().getFieldNames())
				.finish()
				.addField("0", "sumlevel")
				.updateFields(new String[]{"orgid", "orgname"}, new String[]{"rowid", "mixorgname"});
		List<String> amoutFields = getAFields();
		// Rolls the a_ amounts up the organization levels; tree nodes without data are then
		// removed, a step that is skipped when no bucket fields exist.
		sumResultSet = DecisionAnlsHelper.getSumDataSetByLevel(sumResultSet, amoutFields, TmcBusinessBaseHelper.listToString(Arrays.asList("orgid", "orgname", "sortcode")));
		if (!CollectionUtils.isEmpty(amoutFields)){
			sumResultSet = DecisionAnlsHelper.removeNoDataTreeDs(sumResultSet, amoutFields, false);
		}
		// The trailing plus is cut, so "a_aging1+a_aging2+" becomes "a_aging1+a_aging2"; with no
		// buckets, sumamount is the constant 0.
		String sumamountStr = EmptyUtil.isEmpty(sumFields.toString())?"0":sumFields.substring(0, sumFields.toString().length() - 1);
		sumResultSet = sumResultSet.addField(sumamountStr, "sumamount");
		String[] ratioFields = new String[amoutFields.size()];
		String[] ratioValues = new String[amoutFields.size()];
		// Each ratio is the bucket's share of the row total in percent, e.g. a_aging1 = 30 and
		// sumamount = 120 give r_aging1 = 25.
		for (int i=0;i<amoutFields.size();i++){
			ratioFields[i] = amoutFields.get(i).replace(AMOUNT_PREFIX,RATIO_PREFIX);
			ratioValues[i] = amoutFields.get(i)+"/sumamount*100";
		}
		sumResultSet = sumResultSet.addFields(ratioValues,ratioFields);
		return sumResultSet;
	}

	@Override
	protected DataSet filterResultDataSet(DataSet sumResultSet, ReportQueryParam queryParam) {
		Map<String, Object> paramMap = transQueryParam(queryParam);
		sumResultSet = handleDataSet(sumResultSet,paramMap);
		// Restricts rows to the selected sub-organizations, or to allorgids when no
		// sub-organizations are given.
		List<Long> subOrgIds = (List<Long>)paramMap.get("suborgids");
		if (EmptyUtil.isNoEmpty(subOrgIds)){
			sumResultSet = sumResultSet.where("orgid in (" +  TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
		}else{
			List<Long> allOrgIds = (List<Long>)paramMap.get("allorgids");
			sumResultSet = sumResultSet.where("orgid in (" +  TmcBusinessBaseHelper.idListToString(allOrgIds) + ")");
		}
		//处理查询结果，并汇总数据
		//排序
		if (sumResultSet.getRowMeta().getFieldIndex("sortcode", false) >= 0) {
			sumResultSet = sumResultSet.orderBy(new String[]{"sortcode"});
		}
		//求出合计行
		DataSet totalDS = DecisionAnlsHelper.addAllTotalDataSet(sumResultSet, getSumFields(), "orgname");
		List<String> ratioList = new ArrayList(16);
		List<String> totalList = new ArrayList(16);
		for (Map.Entry<String, String> entry : columnsMap.entrySet()) {
			ratioList.add(RATIO_PREFIX+entry.getKey());
			totalList.add(AMOUNT_PREFIX+entry.getKey()+"/sumamount*100");
		}
		totalDS = totalDS.updateFields(ratioList.toArray(new String[0]), totalList.toArray(new String[0]));
		DynamicObject reportCurrency = (DynamicObject)paramMap.get("currency");
		// The report currency's primary key is added as a constant column, which is the value each
		// column's currency field points to.
		DataSet dataSet = sumResultSet.union(totalDS).addField(String.valueOf(reportCurrency.getPkValue()), "currencyfield");
		return dataSet;
	}
	//需要处理金额单位的字段
	@Override
	protected Set<String> getAmountFields() {
		// The r_ percentage fields are not included, so only the bucket amounts and sumamount are
		// returned.
		HashSet<String> fields = new HashSet(6);
		fields.addAll(getAFields());
		fields.add("sumamount");
		return fields;
	}

	/**
	 * Returns a_ field names in bucket order, e.g. [a_aging1, a_aging2], or an empty list when
	 * columnsMap is empty.
	 */
	private List<String> getAFields(){
		List<String> list = new ArrayList(6);
		for (Map.Entry<String, String> entry : columnsMap.entrySet()) {
			list.add(AMOUNT_PREFIX+entry.getKey());
		}
		return list;
	}

	/**
	 * Same as getAFields with sumamount appended; these are the fields summed into the total row.
	 */
	private List<String> getSumFields(){
		List<String> list = new ArrayList(12);
		for (Map.Entry<String, String> entry : columnsMap.entrySet()) {
			list.add(AMOUNT_PREFIX+entry.getKey());
		}
		list.add("sumamount");
		return list;
	}

	/**
	 * Bill type value matched against the billtype field in handleDataSet.
	 */
	protected abstract String getBillType();

	/**
	 * Caption of the sumamount column.
	 */
	protected abstract String getName();
}
