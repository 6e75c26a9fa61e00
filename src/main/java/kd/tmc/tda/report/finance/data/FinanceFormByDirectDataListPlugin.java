/*
 * Builds an interest-bearing debt report for one financing mode, with one column per financing
 * product, split into in-group and out-of-group debt. queryDataSet keeps the non-equity rows of
 * the chosen mode. filterResultDataSet sums them per organization and product, pivots products
 * into columns, rolls amounts up the organization tree, and appends a consolidation offset row and
 * a total row. The product columns it finds are stored in COUNT_FIELDS, which getAmountFields and
 * getColumns read afterwards, so filterResultDataSet must run first on the same instance.
 * Subclasses choose the mode through getFinanceForm.
 */
package kd.tmc.tda.report.finance.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description 融资形式报表(直融中按产品分组)
 */
public class FinanceFormByDirectDataListPlugin extends AbstractDecisionAnlsDataPlugin {

	private String DIRECT = "direct";
	//融资形式
	private static String FINANCE_MODE = "financemode";
	private static String FINANCE_PRODUCT = "finproduct";
	private static String REPAY_AMOUNT = "repayamount";
	//是否集团外
	private static String IS_OUT_GROUP = "isoutgroup";
	//取非权益类
	private static String UN_EQUITY = "isequity = false";
	//行转列分组
	private static String GROUP_FORM = "group_mode";
	private static String TOTAL = "total";
	/**
	 * Product amount fields found by the last non-empty filterResultDataSet call, plus total;
	 * rebuilt on each such call and read by getAmountFields and getColumns.
	 */
	private List<String> COUNT_FIELDS = new ArrayList<>();
	//表头字段前缀
	private static String PRODUCT_PREFIX = "product_";
	//集团内
	private static String IN_GROUP_SUFFIX = "_0";
	//集团外
	private static String OUT_GROUP_SUFFIX = "_1";
	/**
	 * Resolves to product_total_1, the out-of-group subtotal column; IN_GROUP_TOTAL resolves to
	 * product_total_0.
	 */
	private static String OUT_GROUP_TOTAL = PRODUCT_PREFIX + TOTAL + OUT_GROUP_SUFFIX;
	private static String IN_GROUP_TOTAL = PRODUCT_PREFIX + TOTAL + IN_GROUP_SUFFIX;

	/**
	 * Drives the financemode filter in queryDataSet: "direct" maps to 1 and any other value maps
	 * to 0; subclasses override it.
	 */
	protected String getFinanceForm() {
		return DIRECT;
	}

	@Override
	public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
		String financeForm = DIRECT.equals(getFinanceForm())?"1":"0";
		Map<String, Object> paramMap = transQueryParam(reportQueryParam);
		Long baseCurrency = (Long) paramMap.get("basecurrency");
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
		DataSet query = FinanceDataHelper.getFinanceDataSet(createAlgoKey(""), (List<Long>) paramMap.get("allorgids"), DecisionAnlsHelper.getQueryDate(paramMap), baseCurrency, orgViewId, orgId);
		// Both offset columns are kept so that filterResultDataSet can add row offsets into the
		// amounts and build the separate offset row from column offsets.
		return query.filter(UN_EQUITY)
				.filter(FINANCE_MODE+"="+financeForm)
				.select(new String[]{"org", IS_OUT_GROUP, FINANCE_PRODUCT, REPAY_AMOUNT, MergeOffsetHandler.ROW_OFFSETFILENAME,MergeOffsetHandler.COL_OFFSETFILENAME});
	}

	@Override
	protected DataSet filterResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
		RowMeta rowMeta = dataSet.getRowMeta();
		// With no rows, an empty set with the same columns is returned and all pivoting and totals
		// are skipped.
		if (dataSet.isEmpty()){
			return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
		}
		//合并合表金额+抵消金额
		dataSet =dataSet.groupBy(new String[]{"org", IS_OUT_GROUP, FINANCE_PRODUCT})
				.sum(REPAY_AMOUNT)
				.sum(MergeOffsetHandler.ROW_OFFSETFILENAME)
				.sum(MergeOffsetHandler.COL_OFFSETFILENAME)
				.finish();
		Map<String, Object> paramMap = transQueryParam(queryParam);
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
		DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
		// Index 0 feeds the per-organization amounts and index 1 feeds the column-offset row; both
		// filters are "true".
		DataSet[] dataSets = dataSet.splitByFilter(new String[]{"true", "true"}, false);
		// Each amount is repayamount plus row offset, keyed by product id and out-of-group flag;
		// for example, product 12 outside the group gives group_mode "12_1".
		DataSet interestSet = dataSets[0]
				.select(new String[]{"org", REPAY_AMOUNT + "+"+ MergeOffsetHandler.ROW_OFFSETFILENAME+ " as " + "count", "concat(finproduct, concat('_',isoutgroup)) as group_mode"});
		// Pivots group_mode values into columns with the product_ prefix; getColumns later splits
		// names such as product_12_1 back into the product id and flag.
		interestSet = DecisionAnlsHelper.ChangeRowToColDataSet(interestSet, GROUP_FORM, "org", PRODUCT_PREFIX);
		// Left-joining onto the organization set keeps every organization of the view, including
		// those with no finance rows.
		interestSet = orgDateSet.leftJoin(interestSet).on("org", "org")
				.select(new String[]{"rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode"}, interestSet.getRowMeta().getFieldNames())
				.finish()
				.addField("0", "sumlevel");
		// 合表行数据
		interestSet = DecisionAnlsHelper.getSumDataSetByLevel(interestSet, getCountFields(interestSet), "mixorgname,sortcode");
		// Reset here and refilled below once the subtotal columns exist.
		COUNT_FIELDS.clear();
		List<String> totalFields = new ArrayList<>(2);
		// 集团外合计
		List<String> outGroupFields = getCountFields(interestSet).stream().filter(s -> s.endsWith(OUT_GROUP_SUFFIX)).collect(Collectors.toList());
		// The _1 suffix marks out-of-group columns; for example, product_7_1 and product_9_1 give
		// product_total_1 = product_7_1+product_9_1, added only when such columns exist.
		if (CollectionUtils.isNotEmpty(outGroupFields)) {
			interestSet = interestSet.addField(String.join("+",outGroupFields), OUT_GROUP_TOTAL);
			totalFields.add(OUT_GROUP_TOTAL);
		}
		// 集团内合计
		List<String> inGroupFields = getCountFields(interestSet).stream().filter(s -> s.endsWith(IN_GROUP_SUFFIX)).collect(Collectors.toList());
		// Re-reading the fields picks up product_total_1, but its _1 suffix keeps it out of the
		// in-group sum.
		if (CollectionUtils.isNotEmpty(inGroupFields)) {
			interestSet = interestSet.addField(String.join("+",inGroupFields), IN_GROUP_TOTAL);
			totalFields.add(IN_GROUP_TOTAL);
		}

		// 合计字段
		String totalValue = totalFields.size() == 0 ? "0" : totalFields.size() == 1 ? totalFields.get(0) : String.join("+", totalFields);
		// The total is 0 with no product columns, the single subtotal when only one exists, or
		// product_total_1+product_total_0 when both exist.
		interestSet = interestSet.addField(totalValue, TOTAL);
		// In getCountFields order, with total appended last; this list drives the total row, the
		// amount fields and the column layout.
		COUNT_FIELDS = getCountFields(interestSet);
		COUNT_FIELDS.add(TOTAL);
		DataSet colOffsetSet = getColOffsetSet(dataSets[1], orgId, interestSet);
		// Organization rows are ordered by sortcode, and the offset row is appended after them.
		DataSet result = interestSet.orderBy(new String[]{"sortcode"}).union(colOffsetSet);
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
		// Exposes mixorgname and rowid again under the names org_name and orgid.
		return result.addField("mixorgname", "org_name").addField("rowid", "orgid");
	}


	/**
	 * Builds one offset row shaped like interestSet. In-group column offsets of organizations
	 * other than the selected one are collapsed to org 0, summed per product and pivoted, then
	 * copied into a default row with the offset caption as mixorgname. product_total_0 and total
	 * both get the sum of all offset columns; for example, offsets 30 and 20 give 50. With no
	 * matching offsets the default row is returned unchanged.
	 */
	private DataSet getColOffsetSet(DataSet dataSet,Long orgId,DataSet interestSet) {
		// 本级合并抵消
		dataSet =dataSet
				.filter(IS_OUT_GROUP + " = 0 AND org != "+orgId)
				.updateField("org", "0L")
				.groupBy(new String[]{"org", IS_OUT_GROUP, FINANCE_PRODUCT})
				.sum(MergeOffsetHandler.COL_OFFSETFILENAME,"count")
				.finish()
				.select(new String[]{"org", "count", "concat(finproduct, concat('_',isoutgroup)) as group_mode"});
		// 行转列
		dataSet = DecisionAnlsHelper.ChangeRowToColDataSet(dataSet, GROUP_FORM, "org", PRODUCT_PREFIX);
		String[] fieldNames = dataSet.getRowMeta().getFieldNames();
		Iterator<Row> iterator = dataSet.iterator();
		DataSet colOffsetSet = DecisionAnlsHelper.createRowByDefault(interestSet.getRowMeta().getFieldNames(),interestSet.getRowMeta().getDataTypes());
		// Every row was set to org 0, so the pivot yields at most one row.
		if(iterator.hasNext()){
			Map<String,String> valueMap = new LinkedHashMap<>();
			String offsetName = ResManager.loadKDString("合并抵消","CashDistributionByAreaDataListPlugin_3", "tmc-tda-report");
			BigDecimal totalOffset = BigDecimal.ZERO;
			Row next = iterator.next();
			for (int i=0;i<fieldNames.length;i++){
				String fieldName = fieldNames[i];
				if (!"org".equals(fieldName)){
					// Null pivot cells count as zero, both in the row and in the sum.
					BigDecimal value = Objects.nonNull(next.getBigDecimal(fieldName))?next.getBigDecimal(fieldName):BigDecimal.ZERO;
					totalOffset = totalOffset.add(value);
					valueMap.put(fieldNames[i],value.toPlainString());
				}
			}
			// Values go to updateFields as expressions, so the caption is quoted to form a string
			// literal while numbers stay bare.
			valueMap.put("mixorgname", "'" + offsetName + "'");
			valueMap.put(IN_GROUP_TOTAL,totalOffset.toPlainString());
			valueMap.put(TOTAL,totalOffset.toPlainString());
			colOffsetSet = colOffsetSet.updateFields(valueMap.keySet().toArray(new String[0]), valueMap.values().toArray(new String[0]));
		}
		return colOffsetSet;
	}

	/**
	 * Returns a copy of COUNT_FIELDS, so it reflects the most recent filterResultDataSet call.
	 */
	@Override
	protected Set<String> getAmountFields() {
		return new HashSet<>(COUNT_FIELDS);
	}

	/**
	 * Adds out-of-group and in-group column groups, fills them from the product fields in
	 * COUNT_FIELDS, then appends the overall total column; product names come from cached
	 * financing varieties loaded with only id and name.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		//查询融资品种数据-品种不存在时无法展示名称
		Map<Object, DynamicObject> productsMap = BusinessDataServiceHelper.loadFromCache(
				"cfm_financingvarieties",
				String.join(",", "id", "name"),
				null);
		ReportColumnGroup groupOutGroup = new ReportColumnGroup();
		groupOutGroup.setFieldKey("groupout");
		groupOutGroup.setCaption(new LocaleString(ResManager.loadKDString("集团外有息负债","FinanceFormByDirectDataListPlugin_1", "tmc-tda-report")));
		columns.add(groupOutGroup);
		ReportColumnGroup groupInGroup = new ReportColumnGroup();
		groupInGroup.setFieldKey("groupin");
		groupInGroup.setCaption(new LocaleString(ResManager.loadKDString("集团内有息负债","FinanceFormByDirectDataListPlugin_0", "tmc-tda-report")));
		columns.add(groupInGroup);
		COUNT_FIELDS.stream().forEach(fieldName -> {
			if (fieldName.startsWith(PRODUCT_PREFIX)) {
				String productName = "";
				// product_total_0 and product_total_1 receive the subtotal caption rather than a
				// product name.
				if (fieldName.contains(TOTAL)) {
					productName = ResManager.loadKDString("小计","FinanceFormByDirectDataListPlugin_4", "tmc-tda-report");
				}else {
					String[] names = fieldName.split("_");
					// For product_12_1 the split gives [product, 12, 1], so names[1] is the
					// product id.
					Long productId = Long.valueOf(names[1]);
					// Id 0 gets a fixed finance-lease caption without a lookup; an id missing from
					// the cache leaves the caption empty.
					if (productId.equals(0L)) {
						productName = ResManager.loadKDString("融资租赁","FinanceFormByDirectDataListPlugin_3", "tmc-tda-report");
					}else {
						DynamicObject product = productsMap.get(productId);
						if (Objects.nonNull(product)) {
							productName = product.getString("name");
						}
					}
				}
				// Fields ending in 1 go under the out-of-group header and all others go under the
				// in-group header.
				if (fieldName.endsWith("1")) {
					groupOutGroup.getChildren().add(createColumn(fieldName, productName));
				} else {
					groupInGroup.getChildren().add(createColumn(fieldName, productName));
				}
			}
		});
		columns.add(createColumn(TOTAL, ResManager.loadKDString("有息负债合计","FinanceFormByDirectDataListPlugin_2", "tmc-tda-report")));
		return columns;
	}


	/**
	 * Every amount column is a two-decimal number, 100px wide, that shows zero values.
	 */
	private ReportColumn createColumn(String fieldKey, String caption) {
		ReportColumn reportColumn = new ReportColumn();
		reportColumn.setFieldKey(fieldKey);
		reportColumn.setFieldType("decimal");
		reportColumn.setZeroShow(true);
		reportColumn.setScale(2);
		reportColumn.setCaption(new LocaleString(caption));
		reportColumn.setWidth(new LocaleString("100px"));
		reportColumn.setHideSingleColumnRow(false);
		return reportColumn;
	}

	/**
	 * Keeps the product_ fields and sorts them by their last character, so _0 (in-group) fields
	 * come before _1 fields; the sort is stable, so row-meta order holds within each flag.
	 */
	public List<String> getCountFields(DataSet dataSet) {
		return Arrays.stream(dataSet.getRowMeta().getFieldNames())
				.filter(fieldName -> fieldName.startsWith(PRODUCT_PREFIX))
				.sorted(Comparator.comparing(fieldName -> fieldName.substring(fieldName.length() - 1)))
				.collect(Collectors.toList());
	}

}
