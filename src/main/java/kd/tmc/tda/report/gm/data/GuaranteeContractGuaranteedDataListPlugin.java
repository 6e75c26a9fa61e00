/*
 * Builds the per-organization guarantee balance list from guarantee contract data. queryDataSet
 * loads contracts for every org in allorgids, sums dutyamount per org, finance flag, inner flag
 * and guarantee way, and labels each row mortgagetype when the way is mortgage or pledge and
 * ensuretype otherwise. filterResultDataSet filters on the isfinance and ismortgagetype columns
 * that queryDataSet produces. It then spreads each amount into inner/noinner and per-way columns
 * and totals them per org as stat. It joins the result onto the org view tree, keeps the requested
 * orgs with a positive stat, and appends one total row.
 */
package kd.tmc.tda.report.gm.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.GuaranteeWayEntityEnum;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.gm.helper.GuaranteeReportHelper;

/**
 * 合同担保余额(列表)
 */
public class GuaranteeContractGuaranteedDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Sentinel filter value: when the finance or mortgage type parameter equals it, that filter is
     * skipped.
     */
    private static final String GUARANTEED_FINANCE_TYPE_ALL = "all";//融资类型全部

    private static final String ROWID = "rowid";

    @Override
    protected DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        Map<String, Object> paramMap = transQueryParam(reportQueryParam);
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        DataSet contractDs = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, orgIds);
        // Grouping before the label is added means later filters work on summed amounts, not
        // single contracts.
        contractDs = contractDs.groupBy(new String[]{"org", "isfinance", "isinner", "guaranteeway"}).sum("dutyamount").finish();
        //是否是物权担保  物权担保包括抵押和质押担保方式
        String ismortgageType = String.format("case when guaranteeway='%1$s' or guaranteeway='%2$s' then 'mortgagetype' else 'ensuretype' end",
                GuaranteeWayEntityEnum.MORTGAGE.getValue(), GuaranteeWayEntityEnum.PLEDGE.getValue());
        // guaranteeway is a group key, so each grouped row gets exactly one label.
        return contractDs.addField(ismortgageType, "ismortgagetype");
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam reportQueryParam) {
        Map<String, Object> paramMap = transQueryParam(reportQueryParam);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDs = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        String financeType = GuaranteeReportHelper.getFinanceType(paramMap);
        if (!GUARANTEED_FINANCE_TYPE_ALL.equals(financeType)) {
            ds = ds.filter("isfinance = '" + financeType + "'");
        }
        String mortgagetype = GuaranteeReportHelper.getMortgagetype(paramMap);
        if (!GUARANTEED_FINANCE_TYPE_ALL.equals(mortgagetype)) {
            ds = ds.filter("ismortgagetype = '" + mortgagetype + "'");
        }
        // isfinance and ismortgagetype are dropped here, so rows that differed only in those merge
        // into one.
        ds = ds.groupBy(new String[]{"org", "isinner", "guaranteeway"}).sum("dutyamount").finish();
        // Each row adds its dutyamount to at most one inner/noinner column and one way column, or
        // to none when the value matches no case. For example, inner/ensure 100 plus
        // noinner/pledge 50 gives inneramount 100, noinneramount 50, ensureamount 100,
        // pledgeamount 50.
        String props = "org,isinner,guaranteeway,dutyamount,case when isinner='inner' then dutyamount else 0 end as inneramount," +
                "case when isinner='noinner' then dutyamount else 0 end as noinneramount," +
                "case when guaranteeway='ensure' then dutyamount else 0 end as ensureamount," +
                "case when guaranteeway='ensuamt' then dutyamount else 0 end as ensuamtamount," +
                "case when guaranteeway='mortgage' then dutyamount else 0 end as mortgageamount," +
                "case when guaranteeway='pledge' then dutyamount else 0 end as pledgeamount";
        ds = ds.select(props);
        // The dutyamount total is renamed stat, so the example org gets stat 150.
        ds = ds.groupBy(new String[]{"org"}).sum("dutyamount", "stat").sum("inneramount").sum("noinneramount")
                .sum("ensureamount").sum("ensuamtamount").sum("mortgageamount").sum("pledgeamount").finish();
        List<String> sumFields = this.getSumField();
        // Starting from the org tree keeps every org in the view, with orgs that have no contracts
        // joined to no amounts.
        DataSet allDs = orgDs.leftJoin(ds).on(ROWID, "org").select(DecisionAnlsHelper.getSelectField(sumFields)).finish();
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) reportQueryParam.getFilter().getFilterItem("filter_company").getValue();
        DataSet sumDataSet = this.getSumDataSetByLevel(allDs, sumFields, "mixorgname,orgid,sortcode");
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        // With no sub-orgs, only the first company selected in filter_company is kept.
        if (EmptyUtil.isEmpty(subOrgIds)) {
            // stat > 0 removes orgs whose summed balance is zero or missing.
            sumDataSet = sumDataSet.filter(ROWID + "=" + parentOrgs.get(0).getString("id")).filter("stat > 0");
        } else {
            sumDataSet = sumDataSet.filter(ROWID + " in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds)).filter("stat > 0");
        }
        // A constant groupcol puts every kept row in one group, so the subtotal step yields a
        // single grand total in sortcode order.
        sumDataSet = sumDataSet.addField("'groupcol'", "groupcol").orderBy(new String[]{"sortcode"});
        DataSet totalSet = this.addSubTotalDataSet(sumDataSet, Collections.singletonList("groupcol"), sumFields, "mixorgname");
        // The total row is appended after the detail rows.
        sumDataSet = sumDataSet.union(totalSet);
        return sumDataSet;
    }

    @Override
    protected Set<String> getAmountFields() {
        // The amount columns are exactly the summed columns.
        return new HashSet<>(this.getSumField());
    }

    /**
     * The list order is the order the sum columns are passed to the select, roll-up and subtotal
     * steps.
     */
    private List<String> getSumField() {
        List<String> sumFields = new ArrayList<>(4);
        sumFields.add("inneramount");
        sumFields.add("noinneramount");
        sumFields.add("stat");
        sumFields.add("ensureamount");
        sumFields.add("ensuamtamount");
        sumFields.add("mortgageamount");
        sumFields.add("pledgeamount");
        return sumFields;
    }


}
