/*
 * Builds a cash balance report per organisation, split into all institutions, financial
 * institutions and settlement centres, each in CNY, USD, HKD and other currencies. queryDataSet
 * loads fund balances for the selected organisations and pivots them into twelve amount columns
 * per company and offset flag. filterResultDataSet then joins those amounts onto the organisation
 * view and rolls them up by level. It appends negated consolidation-offset rows under the first
 * chosen company, adds per-category subtotals, drops rows whose overall subtotal is zero, and
 * appends a grand total row.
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

/**
 * @description: 金融机构与清算机构款余额汇总
 * @title: CashBalanceFinAndSettleDataListPlugin
 */
public class CashBalanceFinAndSettleDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Grouping key that joins against ORG (rowid) in the organisation data set.
     */
    private static final String COMPANY = "company";
    private static final String ORG = "rowid";
    private static final String ORG_NAME = "org_name";
    private static final String PID = "pid";
    private static final String LEVEL = "level";
    private static final String ISGROUPNODE = "isgroupnode";
    private static final String ISOFFSET = "isoffset";

    /**
     * Order matters: indexes 0-3 are the all-institution columns, 4-7 financial institution, 8-11
     * settlement centre, each as CNY, USD, HKD, other; the subtotal expressions and the negation
     * of offset rows pick columns by these positions.
     */
    private static final List<String> AMOUNT_FIELDS = Arrays.asList("cny_total", "usd_total", "hkd_total","other_total",
                        "cny_fincom", "usd_fincom", "hkd_fincom", "other_fincom",
                        "cny_settle", "usd_settle","hkd_settle", "other_settle");

    /**
     * Each subtotal is the sum of one block of four AMOUNT_FIELDS, in the same block order.
     */
    private static final List<String> TOTAL_FIELDS = Arrays.asList("subtotal_total", "subtotal_fincom", "subtotal_settle");

    /**
     * Localised label placed in the name column of the consolidation-offset row.
     */
    private String getFinorgtype() {
        return ResManager.loadKDString("合并抵消", "CashTotalAmountQingAnlsPlugin_6",
                "tmc-tda-report", new Object[0]);
    }

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        // 转换入参
        Map<String,Object> paramMap = transQueryParam(queryParam);
        // Balance date for the query, read from the converted parameters.
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        List<Long> allOrgids = (List<Long>)paramMap.get("allorgids");
        Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
        // When several organisations are selected, the top organisation is dropped from the query
        // list; the list is copied first so the parameter map's list is untouched, and because
        // orgId is a Long, remove matches by value rather than by index.
        if(!EmptyUtil.isEmpty(allOrgids) && allOrgids.size()>1){
            allOrgids = new ArrayList<>(allOrgids);
            allOrgids.remove(orgId);
        }
        DataSet ds = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), allOrgids, queryDate,
                paramMap,false,true);
        // Every currency other than CNY, HKD and USD collapses into 'other', and the three kept
        // ones are lowercased to match the pivot conditions below.
        ds = ds.updateField("currencynumber", "case when currencynumber != 'CNY' and currencynumber != 'HKD' and currencynumber != 'USD' " +
                "then 'other' else lower(currencynumber) end");
        // A row's amount is its available balance plus its restricted amount.
        ds = ds.select("company,finorgtype,currencynumber,isoffset,realvalibalance + realrestrictedamt as totalamount");

        ds = ds.groupBy(new String[]{"company","finorgtype","currencynumber","isoffset"}).sum("totalamount").finish();

        // The "true" filter keeps every row for the totals block, while the other two filters take
        // settlement centres (type 1) and financial institutions (type 3); any other type only
        // reaches the totals.
        DataSet[] splitDs = ds.splitByFilter(new String[]{"true","finorgtype = '1'","finorgtype = '3'"},false);

        DataSet totalDataSet = splitDs[0];
        DataSet settleDataSet = splitDs[1];
        DataSet finDataSet = splitDs[2];

        // 全部类型置为0
        totalDataSet = totalDataSet.updateField("finorgtype","'0'");
        // 清算中心置为0
        settleDataSet = settleDataSet.updateField("isoffset","'0'");
        // 金融机构置为0
        finDataSet = finDataSet.updateField("isoffset","'0'");

        DataSet allDataSet = totalDataSet.union(finDataSet,settleDataSet);
        allDataSet = allDataSet.groupBy(new String[]{"company","finorgtype","currencynumber","isoffset"}).sum("totalamount").finish();

        // Pivot: e.g. a company with CNY 100 at a type 3 institution and HKD 50 at type 1 yields
        // cny_total 100, hkd_total 50, cny_fincom 100 and hkd_settle 50, with the remaining
        // columns 0.
        allDataSet = allDataSet.select("company,isoffset,"+
                // 总计
                "case when finorgtype = '0' and currencynumber='cny'  then totalamount else 0 end as cny_total," +
                "case when finorgtype = '0' and currencynumber='usd' then totalamount else 0 end as usd_total," +
                "case when finorgtype = '0' and currencynumber='hkd' then totalamount else 0 end as hkd_total," +
                "case when finorgtype = '0' and currencynumber='other' then totalamount else 0 end as other_total," +
                // 金融机构
                "case when finorgtype = '3' and currencynumber='cny' then totalamount else 0 end as cny_fincom," +
                "case when finorgtype = '3' and currencynumber='usd' then totalamount else 0 end as usd_fincom," +
                "case when finorgtype = '3' and currencynumber='hkd' then totalamount else 0 end as hkd_fincom," +
                "case when finorgtype = '3' and currencynumber='other' then totalamount else 0 end as other_fincom," +
                // 清算中心
                "case when finorgtype = '1' and currencynumber='cny' then totalamount else 0 end as cny_settle," +
                "case when finorgtype = '1' and currencynumber='usd' then totalamount else 0 end as usd_settle," +
                "case when finorgtype = '1' and currencynumber='hkd' then totalamount else 0 end as hkd_settle," +
                "case when finorgtype = '1' and currencynumber='other' then totalamount else 0 end as other_settle"
        );
        // Collapses the pivoted rows to one row per company and offset flag.
        return allDataSet.groupBy(new String[]{"company", "isoffset"}).sum(AMOUNT_FIELDS.get(0))
                .sum(AMOUNT_FIELDS.get(1)).sum(AMOUNT_FIELDS.get(2)).sum(AMOUNT_FIELDS.get(3))
                .sum(AMOUNT_FIELDS.get(4)).sum(AMOUNT_FIELDS.get(5)).sum(AMOUNT_FIELDS.get(6)).sum(AMOUNT_FIELDS.get(7))
                .sum(AMOUNT_FIELDS.get(8)).sum(AMOUNT_FIELDS.get(9)).sum(AMOUNT_FIELDS.get(10)).sum(AMOUNT_FIELDS.get(11))
                .finish();
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
       // 解析入参
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection)queryParam.getFilter().getFilterItem("filter_company").getValue();

        // Two copies are made because one is consumed to build the offset rows and the other for
        // the organisation rollup.
        DataSet[] dataSets = DataSetHelper.copy(ds);
        ds = dataSets[0];

        // Every offset row is reassigned to the first company chosen in the filter; an empty
        // selection would fail here.
        DataSet offsetDs = dataSets[1].filter(ISOFFSET + "='1'").updateField("company",((DynamicObject)parentOrgs.get(0)).getString("id"));

        // 按照组织汇总
        offsetDs = groupby(offsetDs,new String[]{COMPANY});

        Map<String,Object> paramMap = transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");

        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);

        List<String> fieldList = getOrgFieldList();
        fieldList.addAll(AMOUNT_FIELDS);
        String[] selectFields = fieldList.toArray(new String[fieldList.size()]);
        // Joining gives the offset rows the organisation columns in the same order as the rollup
        // rows, which the later union relies on.
        offsetDs = offsetDs.leftJoin(orgDateSet).on(COMPANY,ORG).select(selectFields).finish();

        // Only the total columns are negated; the fincom and settle columns are already zero for
        // offset rows.
        offsetDs = offsetDs.updateFields(
                new String[]{"cny_total","usd_total","hkd_total","other_total",ORG_NAME,"sumlevel",ISGROUPNODE},
                new String[]{"cny_total * (-1)","usd_total * (-1)","hkd_total* (-1)","other_total* (-1)",
                        '\''+getFinorgtype()+'\'',"0","'0'"});

        // Grouping by company alone merges offset and non-offset amounts into each organisation's
        // row.
        DataSet allDs = groupby(ds, new String[]{COMPANY});

        // Starting from the organisation view keeps organisations without balances, with null
        // amounts.
        DataSet leftJoinBankDataSet = orgDateSet.leftJoin(allDs)
                .on(ORG,COMPANY)
                .select(selectFields)
                .finish();

        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinBankDataSet, AMOUNT_FIELDS, ORG_NAME + ",sortcode");
        List<Long> subOrgIds = (List<Long>)paramMap.get("suborgids");
        // Without explicit sub-organisations, the rows are limited to all selected organisations.
        if (CollectionUtils.isEmpty(subOrgIds)){
            subOrgIds = (List<Long>)paramMap.get("allorgids");
        }
        sumDataSet = sumDataSet.filter(ORG + " in suborgids", Collections.singletonMap("suborgids", subOrgIds)).orderBy(new String[]{"sortcode"});

        // The first entry held the expression aliasing mixorgname; by now the column is already
        // named org_name, so the plain name is selected.
        fieldList.set(0, ORG_NAME);
        DataSet resultSet = sumDataSet.select(fieldList.toArray(new String[0])).union(offsetDs);
        // 补充合计 字段
        resultSet = resultSet.addFields(new String[]{
                AMOUNT_FIELDS.get(0)+"+" + AMOUNT_FIELDS.get(1) + "+" + AMOUNT_FIELDS.get(2) + "+" + AMOUNT_FIELDS.get(3) ,
                AMOUNT_FIELDS.get(4)+"+" + AMOUNT_FIELDS.get(5) + "+" + AMOUNT_FIELDS.get(6) + "+" + AMOUNT_FIELDS.get(7),
                AMOUNT_FIELDS.get(8)+"+" + AMOUNT_FIELDS.get(9) + "+" + AMOUNT_FIELDS.get(10) + "+" + AMOUNT_FIELDS.get(11)
        }, TOTAL_FIELDS.toArray(new String[0]));

        // Sum columns for the grand total: the twelve amounts followed by the three subtotals.
        List<String> sumFields = new ArrayList<String>(){{
            addAll(AMOUNT_FIELDS);
            addAll(TOTAL_FIELDS);
        }};

        // Organisations whose overall subtotal is zero or null are hidden; the offset row
        // disappears too when its totals net to zero.
        resultSet = resultSet.filter("subtotal_total != 0 and subtotal_total != null");

        DataSet sDataSet = DecisionAnlsHelper.addAllTotalDataSet(resultSet, sumFields, ORG_NAME);

        // The grand total row is added after the filter, and rowid is also exposed as orgid.
        return resultSet.union(sDataSet).addField(ORG,"orgid");
    }

    /**
     * Returns a new mutable list on each call, since the caller appends the amount fields and
     * later replaces index 0.
     */
    private List<String> getOrgFieldList() {
        List<String> fieldList = new ArrayList<>(10);
        fieldList.add("mixorgname org_name");
        fieldList.add("0 sumlevel");
        fieldList.add(ORG);
        fieldList.add(PID);
        fieldList.add(LEVEL);
        fieldList.add(ISGROUPNODE);
        fieldList.add("sortcode");

        return fieldList;
    }

    @Override
    protected Set<String> getAmountFields() {
        // Exposes all fifteen amount and subtotal columns to the base class.
        final Set<String> fields = new HashSet<String>(AMOUNT_FIELDS);
        fields.addAll(TOTAL_FIELDS);
        return fields;
    }

    /**
     * Sums all twelve amount columns by the given keys; any column not in the keys or the amount
     * list is dropped.
     */
    private DataSet groupby(DataSet ds,String[] groups){
        ds = ds.groupBy(groups).sum(AMOUNT_FIELDS.get(0))
                .sum(AMOUNT_FIELDS.get(1)).sum(AMOUNT_FIELDS.get(2)).sum(AMOUNT_FIELDS.get(3))
                .sum(AMOUNT_FIELDS.get(4)).sum(AMOUNT_FIELDS.get(5)).sum(AMOUNT_FIELDS.get(6)).sum(AMOUNT_FIELDS.get(7))
                .sum(AMOUNT_FIELDS.get(8)).sum(AMOUNT_FIELDS.get(9)).sum(AMOUNT_FIELDS.get(10)).sum(AMOUNT_FIELDS.get(11))
                .finish();
        return ds;

    }

}
