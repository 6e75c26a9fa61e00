/*
 * Builds a guarantee contract analysis report that gives figures for each guarantor organization.
 * queryDataSet reads contracts for all queried organizations and copies them into three branches:
 * full and finance-split duty amounts, amounts of contracts ending in the query year, and amounts
 * of contracts begun on or after the year's first day. It unions the branches, sums them per
 * guarantor and guarantee way, and tags each group as mortgage or ensure type. filterResultDataSet
 * takes that grouped set and applies the type chosen in the query. It then rolls the rows up per
 * guarantor, hangs them on the organization view, sums by level, keeps the requested organizations
 * and appends a total.
 */
package kd.tmc.tda.report.gm.data;

import com.alibaba.fastjson.JSONArray;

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
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.GuaranteeWayEntityEnum;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.gm.helper.GuaranteeReportHelper;

/**
 * @Description: 担保合同情况分析表
 */
public class GuaranteeContractAnalysisDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Used both as the column name added in queryDataSet and as the query-parameter key read in
     * getType.
     */
    private static final String IS_MORTGAGE_TYPE = "ismortgagetype";//是否抵质押类型字段名
    private static final String ORG_NAME = "org_name";//组织名称字段名
    private static final String ROWID = "rowid";
    /**
     * The six measures summed at both grouping stages; each sum call picks them by index, so
     * reordering this list changes nothing but the order of the sums.
     */
    private static final List<String> SUM_FIELDS = Arrays.asList("totalamount", "financeamount", "nofinanceamount", "dutyamount", "endofcurryear", "beginofcurryear");

    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        DataSet ds = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, orgIds)
                .select("org guaranteeorg, guaranteeway, dutyamount, amount, begindate, enddate, isfinance");

        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // Three copies are needed because each branch below filters and reprojects the same
        // contracts independently.
        DataSet[] dataSets = DataSetHelper.copy(ds, 3);
        // Base branch: totalamount takes the contract amount, and dutyamount goes to financeamount
        // or nofinanceamount by isfinance, to neither for any other value; the year columns are
        // zero so the union does not count them twice.
        String sic = "guaranteeorg,guaranteeway,dutyamount,amount totalamount,0.0 as endofcurryear,0.0 as beginofcurryear,case when isfinance='finance' then dutyamount else 0.0 end as financeamount," +
                "case when isfinance='nofinance' then dutyamount else 0.0 end as nofinanceamount";
        ds = dataSets[0].select(sic);
        // All three branches emit the same eight columns in the same order, zeroing every measure
        // but their own, which lets union stack them and the sums add them column by column.
        // Example: a finance contract with amount 100 and duty 80 that ends this year and began
        // before it gives totalamount 100, dutyamount 80, financeamount 80, endofcurryear 100,
        // beginofcurryear 0.
        DataSet endOfCurrYearDs = endOfCurrYear(dataSets[1], queryDate)
                .select("guaranteeorg,guaranteeway,0.0 dutyamount,0.0 totalamount,amount endofcurryear,0.0 beginofcurryear,0.0 financeamount,0.0 nofinanceamount");
        DataSet beginOfCurrYearDs = beginOfCurrYear(dataSets[2], queryDate)
                .select("guaranteeorg,guaranteeway,0.0 dutyamount,0.0 totalamount,0.0 endofcurryear,amount beginofcurryear,0.0 financeamount,0.0 nofinanceamount");
        DataSet allSet = ds.union(endOfCurrYearDs, beginOfCurrYearDs);
        DataSet groupSet = allSet.groupBy(new String[]{"guaranteeorg", "guaranteeway"})
                .sum(SUM_FIELDS.get(0)).sum(SUM_FIELDS.get(1)).sum(SUM_FIELDS.get(2))
                .sum(SUM_FIELDS.get(3)).sum(SUM_FIELDS.get(4)).sum(SUM_FIELDS.get(5)).finish();
        // Mortgage and pledge ways become 'mortgagetype' and every other way 'ensuretype'; these
        // are the two values getType accepts.
        String ismortgageType = String.format("case when guaranteeway='%1$s' or guaranteeway='%2$s' then 'mortgagetype' else 'ensuretype' end",
                GuaranteeWayEntityEnum.MORTGAGE.getValue(), GuaranteeWayEntityEnum.PLEDGE.getValue());
        return groupSet.addField(ismortgageType,"ismortgagetype");
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDs = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // The first selected company is read only when no sub-organizations are given.
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) queryParam.getFilter().getFilterItem("filter_company").getValue();
        String mortgagetype = getType(paramMap);
        // "all" applies no filter, so rows of both types stay.
        if (!"all".equals(mortgagetype)) {
            ds = ds.filter(IS_MORTGAGE_TYPE + " = '" + mortgagetype + "'");
        }
        // Regroup by guarantor alone, merging the guarantee-way rows that survived the type
        // filter.
        ds = ds.groupBy(new String[]{"guaranteeorg"}).sum(SUM_FIELDS.get(0)).sum(SUM_FIELDS.get(1))
                .sum(SUM_FIELDS.get(2)).sum(SUM_FIELDS.get(3)).sum(SUM_FIELDS.get(4)).sum(SUM_FIELDS.get(5)).finish();
        // The left join starts from the organization view, so every organization is kept and
        // matched to contract sums by rowid equal to guaranteeorg.
        DataSet allDs = orgDs.leftJoin(ds).on("rowid", "guaranteeorg")
                .select(DecisionAnlsHelper.getSelectField(SUM_FIELDS)).finish();
        DataSet sumResultSet = getSumDataSetByLevel(allDs, SUM_FIELDS, "mixorgname,orgid,sortcode");
        List<Long> subOrgIds = (List<Long>)paramMap.get("suborgids");
        // Without sub-organizations only the selected company's row stays; otherwise only the
        // listed sub-organizations. Either way a row must have a positive total of the four main
        // measures; financeamount and nofinanceamount are left out, being parts of dutyamount.
        if (EmptyUtil.isEmpty(subOrgIds)) {
            sumResultSet = sumResultSet.filter("rowid=" + ((DynamicObject) parentOrgs.get(0)).getString("id"))
                    .filter("totalamount+dutyamount+endofcurryear+beginofcurryear > 0");
        }else{
            sumResultSet = sumResultSet.filter("rowid in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds))
                    .filter("totalamount+dutyamount+endofcurryear+beginofcurryear > 0");
        }
        // A constant groupcol puts every row in one group, so addSubTotalDataSet totals all
        // remaining rows; rows are ordered by sortcode first.
        sumResultSet = sumResultSet.addField("'groupcol'","groupcol")
                .orderBy(new String[]{"sortcode"});
        DataSet totalSet = addSubTotalDataSet(sumResultSet, Collections.singletonList("groupcol"), SUM_FIELDS, "mixorgname");
        return sumResultSet.union(totalSet).addField("mixorgname", ORG_NAME);
    }



    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(16);
        fields.addAll(SUM_FIELDS);
        return fields;
    }

    /**
     * One recognised choice selects that type; none, several or an unknown value gives "all".
     * Example: ["ensuretype"] gives "ensuretype", ["mortgagetype","ensuretype"] gives "all".
     */
    private String getType(Map<String, Object> paramMap){
        JSONArray array = (JSONArray) paramMap.get(IS_MORTGAGE_TYPE);
        if (array == null || array.isEmpty() || array.size() > 1) {
            return "all";
        }
        String type = array.get(0).toString();
        if ("mortgagetype".equals(type) || "ensuretype".equals(type)) {
            return type;
        }
        return "all";
    }

    /**
     * @param: ds 担保合同数据集
     * @Return: kd.bos.algo.DataSet
     * @Description: 本年年初数
     * @          begindate >= getFirstYearDate
     */
    private DataSet beginOfCurrYear(DataSet ds, Date queryDate){
        return ds.filter("begindate >= firstDay",Collections.singletonMap("firstDay", DateUtils.getFirstYearDate(queryDate)));
    }

    /**
     * @param: ds 担保合同数据集
     * @Return: kd.bos.algo.DataSet
     * @Description: 本年末数
     * enddate >= getFirstYearDate且 enddate < getNextDay(getLastYearDate,1)
     */
    private DataSet endOfCurrYear(DataSet ds, Date queryDate){
        // lastDay is one day after the year's last date, and the bound is exclusive, so any time
        // on that last date is still included.
        Map<String, Object> paramsMap = new HashMap<>(4);
        paramsMap.put("firstDay",  DateUtils.getFirstYearDate(queryDate));
        paramsMap.put("lastDay", DateUtils.getNextDay(DateUtils.getLastYearDate(queryDate), 1));
        return ds.filter("enddate >= firstDay and enddate < lastDay", paramsMap);
    }
}
