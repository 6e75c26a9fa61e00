/*
 * Produces the per-org trend of available, restricted and subtotal funds by month. Fund rows are
 * loaded, offset rows are duplicated into their own group, and sums are taken per offset flag,
 * company and date. Dates are then pivoted into month_ columns. Non-offset results are joined onto
 * the org tree, summed up the hierarchy, limited to the selected orgs and ordered. A negated
 * consolidation-offset row and a grand-total row are appended. getColumns builds the matching
 * header groups, so its field keys must agree with the pivoted column names.
 */
package kd.tmc.tda.report.cash.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CashFundsTrendDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description: 近n月内资金情况
 */
public class CashTrendChartDataListPlugin extends AbstractDecisionAnlsDataPlugin{

	/**
	 * Output column holding the sum of every month's subtotal; it is used to drop and order orgs.
	 */
	private final static String STAT = "stat";

	/**
	 * These three fields are pivoted per month, and their order sets the order of child columns
	 * under each month header.
	 */
	private static List<String> amountFieldName = Arrays.asList("realvalibalance", "realrestrictedamt", "subtotal" );
	
	@Override
	public DataSet queryDataSet(ReportQueryParam param) {
		 Map<String,Object> paramMap = transQueryParam(param);
		 Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
         //获取组织id列表
         List<Long> allOrgids = (List<Long>) paramMap.get("allorgids");
         Long orgId=((DynamicObject)paramMap.get("org")).getLong("id");
         // The list is copied before removal so the list in paramMap stays intact; it is reused
         // below as the fallback org filter.
         if(!EmptyUtil.isEmpty(allOrgids) && allOrgids.size() > 1){
         	allOrgids = new ArrayList<>(allOrgids);
         	allOrgids.remove(orgId);
         }
         DataSet usageLimitDs = CashFundsTrendDataHelper.getFundDataSet(this.getClass().getName(), allOrgids, queryDate, paramMap,true);
		 
		 // With no fund data, an empty data set is returned that has the row layout plus the extra
		 // org columns.
		 if(usageLimitDs.copy().isEmpty())
		 {
			usageLimitDs = usageLimitDs.addFields(new String[] {"''","0","0","0"}, 
					new String[] {"mixorgname","orgid","isgroupnode","sumlevel"});
			return DecisionAnlsHelper.createEmptyDataSet(usageLimitDs.getRowMeta().getFieldNames(), 
					usageLimitDs.getRowMeta().getDataTypes());
		 }
		 
		 // 抵消数据另存一份，原数据全部视为非抵消
		 DataSet offsetResult = usageLimitDs.copy().filter("isoffset = '1'");
		 // After this, every original row counts as non-offset, and the union adds the offset rows
		 // back flagged '1'. An offset row of 50 therefore counts in its company's totals and also
		 // in the offset group.
		 usageLimitDs = usageLimitDs.updateField("isoffset", "'0'");
		 usageLimitDs = usageLimitDs.union(offsetResult);
		 //汇总到组织、日期粒度
		 usageLimitDs = usageLimitDs
							 .select("isoffset,company,bizdate,realvalibalance,realrestrictedamt")
							 .groupBy(new String[] {"isoffset","company","bizdate"})
							 .sum("realvalibalance")
							 .sum("realrestrictedamt")
							 .finish();
		 // subtotal is available plus restricted for each offset flag, company and date.
		 usageLimitDs = usageLimitDs.addField("realvalibalance+realrestrictedamt","subtotal");
		 usageLimitDs = AmountTransHelper.dealRowOtherValue(usageLimitDs, paramMap, new HashSet<>(amountFieldName));

		 // Each date becomes a set of month_ columns per company and offset flag, one per amount
		 // field, matching the keys getColumns builds.
		 DataSet changeRowData = DecisionAnlsHelper.ChangeMultRowToColDataSet(usageLimitDs, "bizdate", "company,isoffset", "month_", amountFieldName);
		 // Element 0 holds rows matching isoffset = '0'; element 1 holds the remainder, which are
		 // the offset rows.
		 DataSet[] splitDataSet = changeRowData.splitByFilter(new String[] { "isoffset = '0'" },true);
		 DataSet result = splitDataSet[0];
		 DataSet offsetData = splitDataSet[1];
		//汇总到所有层级
		// 财务组织
        Long orgview = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgview);

		// Collects every pivoted month column in row-meta order; the list is extended with STAT
		// later.
		List<String> sumField = getSumField(result);
		List<String> selectField = getSelectField(sumField);

		// The left join starts from the org tree, so orgs without fund rows are still present for
		// the level roll-up.
		DataSet orgJoinSet = orgDateSet.leftJoin(result).on("rowid", "company")
				.select(selectField.toArray(new String[0])).finish();
		DataSet sumDataSet = getSumDataSetByLevel(orgJoinSet, sumField,
				"orgid,orgname,mixorgname,sortcode");

		//过滤用户所选组织
		List<Long> filterOrg = (List<Long>) paramMap.get("suborgids");
        // Falls back to allorgids when the user picked no sub-orgs; that list was not altered
        // because of the copy above.
        if(EmptyUtil.isEmpty(filterOrg)){
            filterOrg = (List<Long>) paramMap.get("allorgids");
        }
        if(EmptyUtil.isNoEmpty(filterOrg)){
        	sumDataSet = sumDataSet.filter("rowid in filterorg", Collections.singletonMap("filterorg", filterOrg));
        }
		// Joins the month subtotal column names with '+'. For two months with subtotals 300 and
		// 200, stat is 500; set order does not matter for a sum.
		String sumStr = String.join("+", sumField.stream().filter(f -> f.endsWith("subtotal")).collect(Collectors.toSet()));
		sumDataSet = sumDataSet.addField(sumStr, STAT);
		// Orgs whose total over all months is not positive are dropped. The rest are ordered by
		// sortcode, then by stat descending.
		sumDataSet = sumDataSet.filter(STAT + " > 0").orderBy(new String[]{
				"sortcode", STAT + " desc"
		});

		// A row with the same schema is labelled as the consolidation offset and given sumlevel 3.
		DataSet offsetRow = DecisionAnlsHelper.createRowByDefault(sumDataSet.getRowMeta().getFieldNames(),
				sumDataSet.getRowMeta().getDataTypes());
		offsetRow = offsetRow.updateField("mixorgname", ResManager.loadKDString("'合并抵消'",
				"CashTrendChartDataListPlugin_1", "tmc-tda-report"));
		offsetRow = offsetRow.updateField("sumlevel", "3");
		// The offset row is appended only when offset data exists.
		if (!offsetData.copy().isEmpty()) {
			offsetData = offsetData.select(sumField.stream().collect(Collectors.joining(",")));
			// Grouping with no keys sums all offset rows into a single row.
			GroupbyDataSet gdsTemp = offsetData.groupBy();
			for (String tempField : sumField) {
				gdsTemp.sum(tempField);
			}
			DataSet groupData = gdsTemp.finish();
			Row row = groupData.next();
			for (String tempField : sumField) {
				// A null sum becomes zero before the sign flip, so a sum of 50 is written as -50
				// in plain notation.
				offsetRow = offsetRow.updateField(tempField, Optional.ofNullable(row.getBigDecimal(tempField))
						.orElseGet(()-> BigDecimal.ZERO).multiply(new BigDecimal(-1)).toPlainString());
			}
			sumDataSet = sumDataSet.union(offsetRow);
		}

		// A constant grouping column makes addSubTotalDataSet fold every row, the offset row
		// included, into one total.
		sumDataSet = sumDataSet.addField("'groupcol'", "groupcol");
		// STAT is added only after the offset loop, so it is totalled but was not negated above.
		sumField.add(STAT);
		DataSet totalSet = addSubTotalDataSet(sumDataSet, Collections.singletonList("groupcol"), sumField, "orgname")
				.updateField("mixorgname", ResManager.loadKDString("'合计'", "CashTrendChartDataListPlugin_2", 
						"tmc-tda-report"));
		// The grand total is appended after the detail rows.
		return sumDataSet.union(totalSet);
	}
	
	private static List<String> getSumField(DataSet result) {
		List<String> sumField = new ArrayList<>(25);
		for(String fieldName:result.getRowMeta().getFieldNames())
		{
			if(fieldName.startsWith("month_"))
			{
				sumField.add(fieldName);
			}
		}

		return sumField;
	}

	/**
	 * Combines the month columns with the org-tree fields, and fixes sumlevel at 0 for the joined
	 * rows.
	 */
	private static List<String> getSelectField(List<String> sumField) {
		List<String> selectField = new ArrayList<>(30);
		selectField.addAll(sumField);
		selectField.add("orgname");
		selectField.add("mixorgname");
		selectField.add("rowid");
		selectField.add("orgid");
		selectField.add("pid");
		selectField.add("isgroupnode");
		selectField.add("level");
		selectField.add("0 sumlevel");
		selectField.add("sortcode");
		return selectField;
	}

    /**
     * Builds one column group per row of the date data set, each with three decimal child columns.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		Map<String,Object> paramMap = transQueryParam(getQueryParam());
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
    	DataSet dateDataSet = DecisionAnlsHelper.getDateDateSet(queryDate);
    	
        while(dateDataSet.hasNext()) {
        	Row date = dateDataSet.next();
        	ReportColumnGroup newColGroup = new ReportColumnGroup();
            // Child keys are month_ plus the date string plus the amount field, the same naming
            // the pivot produces.
            newColGroup.setFieldKey("month_"+date.getString("datestring"));
            newColGroup.setCaption(new LocaleString(date.getString("datestring")));
            for(String amountField:amountFieldName)
            {
            	// A field with no matching case would get an empty caption; all three listed
            	// fields have one.
            	String caption = "";
            	switch(amountField)
            	{
            	case "subtotal":
            		caption = ResManager.loadKDString("小计", "CashTrendChartDataListPlugin_3", "tmc-tda-report");
            		break;
            	case "realvalibalance":
            		caption = ResManager.loadKDString("可用资金", "CashTrendChartDataListPlugin_4", "tmc-tda-report");
            		break;
            	case "realrestrictedamt":
            		caption = ResManager.loadKDString("受限资金", "CashTrendChartDataListPlugin_5", "tmc-tda-report");
            		break;
            	}
            	ReportColumn newCol = new ReportColumn();
        		newCol.setFieldKey("month_"+date.getString("datestring")+amountField);
        		newCol.setFieldType("decimal");
        		newCol.setScale(2);
        		newCol.setZeroShow(true);
        		newCol.setCaption(new LocaleString(caption));
        		newColGroup.getChildren().add(newCol);
            }
    		columns.add(newColGroup);
        }
        
        return columns;
    }
}
