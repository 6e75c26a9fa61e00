/*
 * Builds a report of settlement transaction counts for each organisation, split into inflow and
 * outflow for the current day, month and year. queryDataSet counts the one-sided current-day
 * transactions itself and takes the month and year counts from the transaction summary. Its rows
 * are keyed by company and areaRange, and only the columns of each row's own period are non-zero.
 * filterResultDataSet applies the area filter, merges the rows per company, attaches them to the
 * organisation tree and rolls the counts up by level. It then limits the rows to the requested
 * organisations, drops tree nodes without data and appends one grand-total row.
 */
package kd.tmc.tda.report.settle.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * 账户流向笔数查询类
 */
public class SettleCountFlowDataListPlugin extends AbstractDecisionAnlsDataPlugin {
    private static final Log logger = LogFactory.getLog(SettleCountFlowDataListPlugin.class);

    /**
     * These six count columns are summed per company, rolled up by level and totalled. The names
     * must match the aliases from queryDataSet.
     */
    private List<String> COUNT_FIELDS = Arrays.asList("intflow_currday", "intflow_currmonth", "intflow_curryear",
                "outflow_currday", "outflow_currmonth", "outflow_curryear");


    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");   // 组织视图
        Long baseCurrencyId =(Long) paramMap.get("basecurrency");    // 本位币
        Map<String, Object> dateMap = new HashMap<>(2);

        // 当日收支次数统计
        String currDaySic = "company, case when creditamount <> 0 and debitamount = 0 then 1 else 0 end as intflow_currday, "
                + "case when creditamount = 0 and debitamount <> 0 then 1 else 0 end as outflow_currday,"
                + "0 as intflow_currmonth, 0 as outflow_currmonth, 0 as intflow_curryear, 0 as outflow_curryear, areaRange";
        // Each remaining transaction counts once, on one side. For example, three rows for one
        // company with credit 100/debit 0, credit 0/debit 40 and credit 20/debit 0 become
        // intflow_currday 2 and outflow_currday 1 after the grouping below.
        DataSet currDayDs = SettleDataHelper.queryTransDetail(this.getClass().getName(), orgViewId, baseCurrencyId, queryDate, (List<Object>) paramMap.get("allorgids"), "queryCurrDayAmt")
                .filter("(creditamount <> 0 and debitamount = 0) or (debitamount <> 0 and creditamount = 0)").select(currDaySic);
        DataSet currDayCountDs = currDayDs.groupBy(new String[]{"company", "areaRange"})
                .sum("intflow_currday").sum("outflow_currday")
                .finish();
        // Zero month and year columns are appended after the day sums, so this layout matches
        // currMonthSic for the union.
        currDayCountDs = currDayCountDs.addFields(new String[] {"0", "0", "0", "0"}, new String[]{"intflow_currmonth", "outflow_currmonth", "intflow_curryear", "outflow_curryear"});

        // 本月及本年收支次数汇总
        String currMonthSic = "org as company, areaRange, 0 as intflow_currday, 0 as outflow_currday, creditcount as intflow_currmonth, "
                + "debitcount as outflow_currmonth, 0 as intflow_curryear, 0 as outflow_curryear";
        DataSet transDetails = SettleDataHelper.queryTransDetailsSummary(this.getClass().getName(), orgViewId, baseCurrencyId, (List<Object>) paramMap.get("allorgids"), queryDate);
        // copy() lets both the month and the year branch read the summary. Month rows take
        // creditcount and debitcount directly as counts.
        DataSet currMonthDs = transDetails.copy().filter(SettleMgHelper.getDateFilterStr("currmonth", queryDate, dateMap), dateMap).select(currMonthSic);
        DataSet currYearDs = transDetails.filter(SettleMgHelper.getDateFilterStr("curryear", queryDate, dateMap), dateMap).select(currMonthSic);
        // Year rows are summed per company and area, with each month-named count landing in its
        // year column. The select below sets the other columns to zero.
        DataSet currYearGroupDs = currYearDs.groupBy(new String[]{"company", "areaRange"})
        							.sum("intflow_currmonth","intflow_curryear").sum("outflow_currmonth","outflow_curryear").finish();
        currYearGroupDs =currYearGroupDs.select("company, areaRange, 0 as intflow_currday, 0 as outflow_currday,"
        		+ "0 as intflow_currmonth, 0 as outflow_currmonth, intflow_curryear, outflow_curryear");
        DataSet allSet = currDayCountDs.union(currMonthDs).union(currYearGroupDs);
        return allSet;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        //区域范围过滤
        String type = SettleMgHelper.getAreaRange(paramMap);
        logger.info("SettleCountFlowDataListPlugin filterResultDataSet areaRange: " + type);
        // The value "all" keeps every area. Any other value keeps only the rows whose areaRange
        // equals it, with the value quoted into the filter expression.
        if(!"all".equals(type)){
            ds = ds.filter("areaRange = '" + type + "'");
        }
        // Drops areaRange and adds the day, month and year rows of each company into one row. This
        // works because each source row fills only its own period.
        ds = ds.groupBy(new String[]{"company"})
                .sum(COUNT_FIELDS.get(0))
                .sum(COUNT_FIELDS.get(1))
                .sum(COUNT_FIELDS.get(2))
                .sum(COUNT_FIELDS.get(3))
                .sum(COUNT_FIELDS.get(4))
                .sum(COUNT_FIELDS.get(5))
                .finish();
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");    	// 归属组织视图
        // 树形数据
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // Organisations with no transactions stay in the tree with empty counts. sumlevel starts
        // at 0 on every row.
        DataSet leftJoinDs = orgDateSet.leftJoin(ds).on("org", "company").select(new String[]{"org", "orgid",
            "rowid", "pid", "isgroupnode", "level", "mixorgname org_name", "sortcode",
            "intflow_currday", "outflow_currday","intflow_currmonth", "outflow_currmonth",
            "intflow_curryear", "outflow_curryear"
            }).finish().addField("0","sumlevel");
        // 按级次求和
        DataSet sumResultSet = getSumDataSetByLevel(leftJoinDs, COUNT_FIELDS, "orgid,org_name,sortcode");
        // The first selected company names the total row, so the filter must hold at least one
        // company.
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection)queryParam.getFilter().getFilterItem("filter_company").getValue();

      	//根据条件过滤组织范围
        List<Long> subOrgIds = (List<Long>)paramMap.get("suborgids");
       
        // When sub-organisations are selected, only their rows are kept. Otherwise the rows are
        // limited to all organisation ids from the query parameters.
        if(EmptyUtil.isNoEmpty(subOrgIds)) {
        		//根据组织ID过滤
        		sumResultSet = sumResultSet.filter("rowid in ids", Collections.singletonMap("ids", subOrgIds));
        }else {
        		sumResultSet = sumResultSet.filter("rowid in ids", Collections.singletonMap("ids", paramMap.get("allorgids")));
        }
        // 汇总
        sumResultSet = sumResultSet.addField("'groupcol'","groupcol");
        // 本期无流水的节点过滤掉
        sumResultSet = DecisionAnlsHelper.removeNoDataTreeDs(sumResultSet, getSumFieldNames(), false);
        // The total is built after the nodes without data have been removed, so it covers only the
        // rows shown. It is built from a copy so that sumResultSet can still be ordered and
        // returned.
        DataSet totalSet = addSubTotalDataSet(sumResultSet.copy(), Collections.singletonList("groupcol"), COUNT_FIELDS, "org_name")
                            .updateField("org_name",  "'" + parentOrgs.get(0).getString("name") + "（" + getLoadKDString() + "）'");
        // Detail rows are sorted by sortcode, and the total row follows them.
        sumResultSet = sumResultSet.orderBy(new String[]{"sortcode"});
        return sumResultSet.union(totalSet);
    }

    private static String getLoadKDString() {
        // Looks up the localised total label under this class's own resource key.
        return ResManager.loadKDString("合计", "SettleCountFlowDataListPlugin_1", "tmc-tda-report", new Object[0]);
    }

    /**
     * Holds the same six names as COUNT_FIELDS. It is passed to removeNoDataTreeDs as the columns
     * that decide whether a node has data.
     */
    private List<String> getSumFieldNames() {
        List<String> fields = new ArrayList<>(8);
        fields.add("intflow_currday");
        fields.add("intflow_currmonth");
        fields.add("intflow_curryear");
        fields.add("outflow_currday");
        fields.add("outflow_currmonth");
        fields.add("outflow_curryear");
        return fields;
    }

}
