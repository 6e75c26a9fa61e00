/*
 * Builds a report of settlement inflow, outflow and net amounts for each organisation, for the
 * current day, month and year. queryDataSet makes rows keyed by company and areaRange. Each source
 * fills only its own three period columns and sets the other six to zero, so the sets can be
 * unioned and later summed. filterResultDataSet applies the area filter and collapses the rows to
 * one per company. It then hangs them on the organisation tree of the chosen view, rolls the
 * amounts up by level, keeps only the requested organisations and appends one grand-total row.
 */
package kd.tmc.tda.report.settle.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.settle.common.SettleMgHelper;

/**
 * 账户流向金额查询类
 */
public class SettleAmtFlowDataListPlugin extends AbstractDecisionAnlsDataPlugin {
    private static final Log logger = LogFactory.getLog(SettleAmtFlowDataListPlugin.class);
   /**
    * These nine amount columns are summed per company, rolled up by level and totalled. The names
    * must match the aliases that queryDataSet produces.
    */
   private List<String> COUNT_FIELDS = Arrays.asList("intflow_currday", "intflow_currmonth", "intflow_curryear",
			"outflow_currday", "outflow_currmonth", "outflow_curryear",
			"currdaynetamt", "currmonthnetamt","curryearnetamt");


    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // The orgview parameter must be present, because its id is read without a null check.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");   // 组织视图
        Long baseCurrency = (Long) paramMap.get("basecurrency");    // 本位币
        // SettleMgHelper.getDateFilterStr fills this map with the parameters its filter strings
        // refer to. The month filter and the year filter both use it.
        Map<String, Object> dateMap = new HashMap<>(2);

        // 当日收支金额统计
        String currDaySic = "company, areaRange, creditamount as intflow_currday, debitamount as outflow_currday, "
                + "creditamount-debitamount as currdaynetamt, "
                + "0 as intflow_currmonth, 0 as outflow_currmonth, 0 as currmonthnetamt, "
                +"0 as intflow_curryear, 0 as outflow_curryear, 0 as curryearnetamt";
        // Only one-sided transactions are kept. For example, credit 100 with debit 0 gives
        // intflow_currday 100, outflow_currday 0 and currdaynetamt 100, while a row with credit 50
        // and debit 30 is dropped.
        DataSet currDayDs = SettleDataHelper.queryTransDetail(this.getClass().getName(), orgViewId, baseCurrency, queryDate, (List<Object>) paramMap.get("allorgids"), "queryCurrDayAmt")
                .filter("(creditamount <> 0 and debitamount = 0) or (debitamount <> 0 and creditamount = 0)").select(currDaySic);
        // 本月及本年收支汇总
        String currMonthSic = "org as company, areaRange, 0 as intflow_currday, 0 as outflow_currday, 0 as currdaynetamt, creditamount as intflow_currmonth, "
                + "debitamount as outflow_currmonth, creditamount-debitamount as currmonthnetamt, 0 as intflow_curryear, 0 as outflow_curryear, 0 as curryearnetamt";
        DataSet transDetails = SettleDataHelper.queryTransDetailsSummary(this.getClass().getName(), orgViewId, baseCurrency, (List<Object>) paramMap.get("allorgids"), queryDate);
        // copy() lets the same summary feed both the month branch here and the year branch below,
        // which consumes the original.
        DataSet currMonthDs = transDetails.copy().filter(SettleMgHelper.getDateFilterStr("currmonth", queryDate, dateMap), dateMap).select(currMonthSic);
        DataSet currYearDs = transDetails.filter(SettleMgHelper.getDateFilterStr("curryear", queryDate, dateMap), dateMap).select(currMonthSic);
        // Collapses the year's rows to one per company and area by summing each month-named column
        // under its year name.
        DataSet currYearGroupDs = currYearDs.groupBy(new String[]{"company", "areaRange"})
                .sum("intflow_currmonth", "intflow_curryear").sum("outflow_currmonth", "outflow_curryear")
                .sum("currmonthnetamt", "curryearnetamt")
                .finish();
        // Restores the full eleven-column list in the same order as the two selects above, so all
        // three sets line up for the union.
        currYearGroupDs = currYearGroupDs.select("company, areaRange, 0 as intflow_currday, 0 as outflow_currday, 0 as currdaynetamt, 0 as intflow_currmonth, 0 as outflow_currmonth, 0 as currmonthnetamt, intflow_curryear, outflow_curryear, curryearnetamt");
        DataSet allSet = currDayDs.union(currMonthDs).union(currYearGroupDs);
        return allSet;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        //区域范围过滤
        String type = SettleMgHelper.getAreaRange(paramMap);
        logger.info("SettleAmtFlowDataListPlugin filterResultDataSet areaRange: " + type);
        // The value "all" keeps every area. Any other value keeps only the rows whose areaRange
        // equals it, with the value placed between quotes in the filter expression.
        if(!"all".equals(type)){
            ds = ds.filter("areaRange = '" + type + "'");
        }
        // Drops areaRange and merges the day, month and year rows into one row per company. Each
        // source row is non-zero only in its own period columns, so each sum gives that period's
        // total.
        ds = ds.groupBy(new String[]{"company"})
                .sum(COUNT_FIELDS.get(0))
                .sum(COUNT_FIELDS.get(1))
                .sum(COUNT_FIELDS.get(2))
                .sum(COUNT_FIELDS.get(3))
                .sum(COUNT_FIELDS.get(4))
                .sum(COUNT_FIELDS.get(5))
                .sum(COUNT_FIELDS.get(6))
                .sum(COUNT_FIELDS.get(7))
                .sum(COUNT_FIELDS.get(8))
                .finish();
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");    	// 归属组织视图
        // 树形数据
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // The left join keeps every organisation of the view, including those without
        // transactions, and their amount columns are left empty. Every row gets a sumlevel of 0.
        DataSet leftJoinDs = orgDateSet.leftJoin(ds).on("org", "company").select(new String[]{"org", "orgid",
						"rowid", "pid", "isgroupnode", "level", "mixorgname org_name", "sortcode",
						"intflow_currday", "outflow_currday","currdaynetamt", "intflow_currmonth", "outflow_currmonth", "currmonthnetamt",
						"intflow_curryear", "outflow_curryear", "curryearnetamt"
            }).finish().addField("0","sumlevel");
        // 按级次求和
        DataSet sumResultSet = getSumDataSetByLevel(leftJoinDs, COUNT_FIELDS, "orgid,org_name,sortcode");
        //根据条件过滤组织范围
        List<Long> subOrgIds = (List<Long>)paramMap.get("suborgids");
        // When sub-organisations are selected, only their rows are kept. Otherwise the rows are
        // limited to the full organisation list from the query parameters.
        if(EmptyUtil.isNoEmpty(subOrgIds)) {
        		sumResultSet = sumResultSet.where("rowid in ids", Collections.singletonMap("ids", subOrgIds));
        }else {
        		sumResultSet = sumResultSet.where("rowid in ids", Collections.singletonMap("ids", paramMap.get("allorgids")));
        }
        
        // 汇总
        sumResultSet = sumResultSet.addField("'groupcol'","groupcol");
        // The name of the first company in the filter labels the total row, so at least one
        // company must be selected.
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection)queryParam.getFilter().getFilterItem("filter_company").getValue();
        // The constant groupcol puts every remaining row in one group, so addSubTotalDataSet
        // yields a single total row. Its org_name becomes the company name followed by the
        // localised total label in full-width brackets.
        DataSet totalSet = addSubTotalDataSet(sumResultSet.copy(), Collections.singletonList("groupcol"), COUNT_FIELDS, "org_name")
        							.updateField("org_name",  "'" + parentOrgs.get(0).getString("name") + "（" + getLoadKDString() + "）'");
        // Detail rows are ordered by sortcode, and the total row is appended after them.
        sumResultSet = sumResultSet.orderBy(new String[]{"sortcode"});
        return sumResultSet.union(totalSet);
    }

    private static String getLoadKDString() {
        // Looks up the localised total label under this class's own resource key.
        return ResManager.loadKDString("合计", "SettleAmtFlowDataListPlugin_1", "tmc-tda-report", new Object[0]);
    }

    /**
     * Returns a set of the same nine amount column names as COUNT_FIELDS.
     */
    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(10);
        fields.addAll(getSumFieldNames());
        return fields;
    }


    private List<String> getSumFieldNames() {
        List<String> fields = new ArrayList<>(10);
        fields.add("intflow_currday");
        fields.add("intflow_currmonth");
        fields.add("intflow_curryear");
        fields.add("outflow_currday");
        fields.add("outflow_currmonth");
        fields.add("outflow_curryear");
        fields.add("currdaynetamt");
        fields.add("currmonthnetamt");
        fields.add("curryearnetamt");
        return fields;
    }

}
