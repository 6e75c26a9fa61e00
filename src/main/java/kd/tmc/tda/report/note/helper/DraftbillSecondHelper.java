/*
 * Builds report DataSets of draft bill balances for an org view: it gathers the selected org and
 * all its subordinates, fetches balances through DraftBillDataHelper, groups them by company,
 * left-joins them onto the org tree and rolls sums up the hierarchy with DecisionAnlsHelper.
 * getQingReportdata returns summed amounts kept only for the second-level orgs under the selected
 * org, dropping totals that are not positive. query handles one report type, or, when none is
 * given, aggregates receive and pay bills separately and unions them with a literal rptype column.
 * queryRptData splits amounts and counts by bill type into totals and expiry-cutoff buckets and
 * appends per-type share columns. The column-list helpers build a new list on each call, so
 * callers may append to what they get.
 */
package kd.tmc.tda.report.note.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public class DraftbillSecondHelper {

    public static final String COMPANYID = "companyid";
    public static final String ORGID = "orgid";
    public static final String AMOUNT = "amount";
    public static final String COUNT = "count";
    /**
     * Day count passed with the query date to DateUtils.getNextDay to get the expiry cutoff used
     * by the near-expiry bucket columns.
     */
    private static final int DAYLIMIT = 10;
    /**
     * Key column of the org tree DataSet, matched against companyid in every join here.
     */
    public static final String ROWID = "rowid";

    private DraftbillSecondHelper() {

    }
    /**
     * Precondition: paramMap holds DynamicObjects under "orgview" and "org" and a Long under
     * "basecurrency"; the casts fail otherwise.
     */
    public static DataSet getQingReportdata(Map<String,Object> paramMap) {
        Long orgViewid = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long currentOrgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewid, Collections.singletonList(orgId), true);
        String rptype = (String) paramMap.get("rptype");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        DataSet groupByOrgData = DraftBillDataHelper.getBillBalanceDataSet(
                DraftbillSecondHelper.class.getName() + "_qing", allorgids,
                DecisionAnlsHelper.getQueryDate(paramMap), baseCurrency, orgViewid, rptype);
        // Copies orgid into companyid so sums are keyed by company and can be matched to the org
        // tree's rowid.
        groupByOrgData = groupByOrgData.addField(ORGID, COMPANYID)
                .groupBy(new String[]{COMPANYID}).sum(AMOUNT).finish();
        DataSet allOrgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewid);
        List<String> fieldList = getFieldList();
        // Safe to append because getFieldList returns a new list each time.
        fieldList.add(AMOUNT);
        // A left join keeps every org of the view, including those with no bills, so the level
        // roll-up has every node of the tree.
        DataSet bussinessJoinOrg = allOrgDataSet.leftJoin(groupByOrgData)
                .on(ROWID, COMPANYID).select(fieldList.toArray(new String[]{})).finish();
        // Rolls amount up the org hierarchy, grouping on companyid and companyname.
        DataSet sumDataSetByLevel = DecisionAnlsHelper.getSumDataSetByLevel(bussinessJoinOrg, Collections.singletonList(AMOUNT),
                COMPANYID + ",companyname");
        // 获取当前组织的二级组织
        List<Long> subOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewid, currentOrgId, true);
        // With no second-level orgs, an empty DataSet with the same field names and types is
        // returned, so callers still get the expected columns.
        if (CollectionUtils.isEmpty(subOrgIds)) {
            sumDataSetByLevel = DecisionAnlsHelper.createEmptyDataSet(sumDataSetByLevel.getRowMeta()
                    .getFieldNames(), sumDataSetByLevel.getRowMeta().getDataTypes());
        } else {
            // Keeps only the second-level rows, then drops rows whose rolled-up amount is zero or
            // negative.
            sumDataSetByLevel = sumDataSetByLevel.filter("companyid in orgidparam",
                    Collections.singletonMap("orgidparam", subOrgIds)).filter("amount > 0");
        }
        // amountrate is added as a constant 0.0 on every row.
        return sumDataSetByLevel.addField("0.0", "amountrate");
    }

    public static DataSet query(Map<String, Object> paramMap){
        Long orgViewid = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewid, Collections.singletonList(orgId), true);
        String rptype = (String) paramMap.get("rptype");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        String name = DraftbillSecondHelper.class.getName();
        // Renames orgid to companyid and draftbillcount to count, which are the names queryRptData
        // reads.
        String selectField = "orgid companyid, amount, expiredate, billtype, draftbillcount as count";
        // An empty rptype means both receivable and payable bills: each set is aggregated on its
        // own and tagged before the union, so a company can appear once per type.
        if(EmptyUtil.isEmpty(rptype)){
            // 应收票据
            DataSet receive = DraftBillDataHelper.getBillBalanceDataSet(name, allorgids, queryDate, baseCurrency, orgViewid, "receivebill");
            receive = receive.select(selectField);
            // 应付票据
            DataSet pay = DraftBillDataHelper.getBillBalanceDataSet(name, allorgids, queryDate, baseCurrency, orgViewid, "paybill");
            pay = pay.select(selectField);
            return queryRptData(receive, queryDate, orgViewid).addField("'receivebill'", "rptype")
                    .union(queryRptData(pay, queryDate, orgViewid).addField("'paybill'", "rptype"));
        }
        DataSet allDs = DraftBillDataHelper.getBillBalanceDataSet(name, allorgids, queryDate, baseCurrency, orgViewid, rptype);
        allDs = allDs.select(selectField);
        // The rptype is wrapped in quotes so the added field is a string literal, not a column
        // reference.
        return queryRptData(allDs, queryDate, orgViewid).addField("'" + rptype + "'", "rptype");
    }

    /**
     * Precondition: the input has count, companyid, amount, expiredate and billtype columns, as
     * query selects them.
     */
    public static DataSet queryRptData(DataSet allOrgBillData, Date queryDate, Long orgViewId){
        Date endDate = DateUtils.getNextDay(queryDate, DAYLIMIT);
        // A bill falls into the cutoff buckets when its expiry date is on or before the cutoff;
        // there is no lower bound, so already-expired bills count too.
        String sqlFilterStr = "expiredate <= to_date('" + DateUtils.formatString(endDate,
                "yyyy-MM-dd HH:mm:ss") + "','yyyy-MM-dd')";
        // Each row's amount and count are spread into columns by billtype: '6', '20' and '5' each
        // get a total pair and a cutoff pair, while other billtypes only reach receivableamountsum
        // and receivableqtysum. E.g. a billtype '20' bill of 500 expiring before the cutoff adds
        // 500 to finreceivableamount, fintenamount and receivableamountsum.
        allOrgBillData = allOrgBillData.select("count, companyid, case when billtype = '6' and "
                        + sqlFilterStr + " then amount else 0 end banktenamount ,"
                        + "case when billtype = '6' and " + sqlFilterStr
                        + " then count else 0 end banktenqty ,"
                        + "case when billtype = '20' and " + sqlFilterStr
                        + " then amount else 0 end fintenamount ,"
                        + "case when billtype = '20' and " + sqlFilterStr
                        + " then count else 0 end fintenqty ,"
                        + "case when billtype = '5' and " + sqlFilterStr
                        + " then amount else 0 end busstenmount ,"
                        + "case when billtype = '5' and " + sqlFilterStr + " then count else 0 end busstenqty, "
                        + "case when billtype = '6' then amount else 0 end bankreceivableamount, "
                        + "case when billtype = '6' then count else 0 end bankreceivableqty, "
                        + "case when billtype = '20' then amount else 0 end finreceivableamount, "
                        + "case when billtype = '20' then count else 0 end finreceivableqty, "
                        + "case when billtype = '5' then amount else 0 end bussreceivableamount, "
                        + "case when billtype = '5' then count else 0 end bussreceivableqty, amount")
                .groupBy(new String[]{COMPANYID})
                .sum("banktenamount").sum("banktenqty")
                .sum("fintenamount").sum("fintenqty")
                .sum("busstenmount").sum("busstenqty")
                .sum("bankreceivableamount").sum("bankreceivableqty")
                .sum("finreceivableamount").sum("finreceivableqty")
                .sum("bussreceivableamount").sum("bussreceivableqty")
                .sum("amount", "receivableamountsum").sum("count", "receivableqtysum")
                .finish();
        // Join projection: both report column groups, the org tree fields and sortcode, which the
        // level roll-up groups on.
        List<String> reportCommonCol = getReportCommonCol();
        reportCommonCol.addAll(getReportTenDayCol());
        reportCommonCol.addAll(getFieldList());
        reportCommonCol.add("sortcode");
        DataSet allOrgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // Left join keeps orgs without bills so every node of the hierarchy takes part in the
        // roll-up.
        allOrgBillData = allOrgDateSet.leftJoin(allOrgBillData).on(ROWID, COMPANYID).select(
                        reportCommonCol.toArray(new String[]{})).finish();
        List<String> resultCol = getReportCommonCol();
        resultCol.addAll(getReportTenDayCol());
        // Each rate is that type's amount over the grand total, forced to 0 when either is zero so
        // no division by zero occurs; e.g. 300 of 1200 gives 0.25. The three *ratestr columns
        // start as empty strings.
        return DecisionAnlsHelper
                .getSumDataSetByLevel(allOrgBillData, resultCol, "sortcode, " + COMPANYID +
                        ", companyname, companyid orgid")
                .addFields(new String[]{"case when receivableamountsum = 0 or bankreceivableamount = 0 then 0 else bankreceivableamount/receivableamountsum end",
                                "case when receivableamountsum = 0 or finreceivableamount = 0 then 0 else finreceivableamount/receivableamountsum end",
                                "case when receivableamountsum = 0 or bussreceivableamount = 0 then 0 else bussreceivableamount/receivableamountsum end",
                                "''", "''","''"},
                        new String[]{"bankrate", "finrate", "bussrate", "bankratestr", "finratestr", "bussratestr"});
    }

    /**
     * Returns a new mutable list each call; queryRptData appends to it, so a shared list would
     * grow across calls.
     */
    public static List<String> getReportCommonCol() {
        List<String> reportCol = new ArrayList<>(8);
        reportCol.add("bankreceivableamount");
        reportCol.add("bankreceivableqty");
        reportCol.add("finreceivableamount");
        reportCol.add("finreceivableqty");
        reportCol.add("bussreceivableamount");
        reportCol.add("bussreceivableqty");
        reportCol.add("receivableamountsum");
        reportCol.add("receivableqtysum");
        return reportCol;
    }

    public static List<String> getReportTenDayCol() {
        List<String> reportCol = new ArrayList<>(8);
        reportCol.add("banktenamount");
        reportCol.add("banktenqty");
        reportCol.add("fintenamount");
        reportCol.add("fintenqty");
        reportCol.add("busstenmount");
        reportCol.add("busstenqty");
        return reportCol;
    }

    /**
     * Org tree projection for the joins: org becomes companyid, mixorgname becomes companyname,
     * and sumlevel starts at 0 on every row.
     */
    private static List<String> getFieldList(){
        List<String> fieldList = new ArrayList<>(8);
        fieldList.add("org " + COMPANYID);
        fieldList.add(ORGID);
        fieldList.add(ROWID);
        fieldList.add("mixorgname companyname");
        fieldList.add("isgroupnode");
        fieldList.add("level");
        fieldList.add("pid");
        fieldList.add("0 as sumlevel");
        return fieldList;
    }
}
