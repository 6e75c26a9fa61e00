/*
 * Splits cash balances into domestic and foreign columns per organization, each with available,
 * restricted, subtotal and total figures. queryDataSet tags each fund row as domestic_ or foreign_
 * and pivots available and restricted amounts into four columns. It then sums them per company and
 * offset flag. filterResultDataSet turns the offset rows into one negated "合并抵消" row under the
 * first selected company. It joins the per-company sums onto the org view tree, rolls them up by
 * level and filters to the chosen organizations. It derives subtotal and total columns, drops rows
 * with a zero total and appends a grand total row. The private groupby serves both methods and
 * sums only the four pivoted columns.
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
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 按境内、境外分别统计现金余额
 */
public class CashDomesticAndForeignDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String CURRENCY = "currency";
    private static final String AREATYPE = "areatype";
    private static final String VALIBALANCE = "valibalance";
    /**
     * Holds "restricted", the alias given to realrestrictedamt in the select of queryDataSet.
     */
    private static final String REALRESTRICTEDAMT = "restricted";
    private static final String COMPANY = "company";
    private static final String ORG = "rowid";
    private static final String ORG_NAME = "mixorgname";
    private static final String ISOFFSET = "isoffset";
    /**
     * Row keys kept when amounts are pivoted from rows to columns by areatype.
     */
    private static String[] GROUP_FIELD_NAMES = new String[]{CURRENCY, COMPANY, ISOFFSET, AREATYPE};

    /**
     * These names are the areatype prefixes domestic_ and foreign_ joined to the aliases
     * valibalance and restricted.
     */
    private final static List<String> AMOUNT_FIELDS = Arrays.asList(
            "domestic_valibalance", "domestic_restricted",
            "foreign_valibalance", "foreign_restricted"
    );

    private final static List<String> TOTAL_FIELDS = Arrays.asList(
            "domestic_subtotal", "foreign_subtotal",
            "total_valibalance", "total_restricted", "total_subtotal"
    );

    /**
     * Localized label written into the org name column of the offset row.
     */
    private String getFinorgtype() {
        return ResManager.loadKDString("合并抵消"
                , "CashTotalAmountQingAnlsPlugin_6", "tmc-tda-report");
    }

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        List<Long> allOrgIds = (List<Long>) paramMap.get("allorgids");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // With more than one id, the current org is removed from a copy of the list, by value,
        // since orgId is a Long.
        if (!EmptyUtil.isEmpty(allOrgIds) && allOrgIds.size() > 1) {
            allOrgIds = new ArrayList<>(allOrgIds);
            allOrgIds.remove(orgId);
        }
        DataSet usageLimitDs = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), allOrgIds, queryDate, paramMap, false, true);
        // A fund counts as domestic when isdomestic_fund is '1' or null; any other value makes it
        // foreign.
        String sic = "company,isoffset,currency,realvalibalance as valibalance,realrestrictedamt as restricted," + "case when isdomestic_fund = '1' or isdomestic_fund is null then 'domestic_' else 'foreign_' end " + "  as areatype";
        DataSet allDataSet = usageLimitDs.select(sic);
        List<String> amountFieldName = Arrays.asList(VALIBALANCE, REALRESTRICTEDAMT);
        DataSet changeSet = DecisionAnlsHelper.ChangeMultRowToColDataSet(allDataSet, AREATYPE, String.join(",", GROUP_FIELD_NAMES), "", amountFieldName);
        // Run before grouping, which sums all four AMOUNT_FIELDS by name.
        changeSet = DecisionAnlsHelper.addAbsentFields(changeSet, AMOUNT_FIELDS);
        return this.groupby(changeSet, new String[]{COMPANY, ISOFFSET});
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        // At least one selected company is needed: the first one becomes the owner of all offset
        // rows.
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) queryParam.getFilter().getFilterItem("filter_company").getValue();
        DataSet offsetDs = ds.copy()
                .filter("isoffset='1'")
                .updateField("company", parentOrgs.get(0).getString("id"));

        // Groups by company alone, so all offset rows merge into one row for that company.
        offsetDs = this.groupby(offsetDs, new String[]{"company"});
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        String[] selectFields = DecisionAnlsHelper.getSelectField(AMOUNT_FIELDS);
        offsetDs = offsetDs.leftJoin(orgDateSet).on(COMPANY, ORG)
                .select(selectFields).finish();
        // Every amount is negated, e.g. domestic_valibalance 40 becomes -40. The row is labelled
        // "合并抵消" and marked as level 0 and a non-group node.
        offsetDs = offsetDs.updateFields(new String[]{"domestic_valibalance",
                    "domestic_restricted",
                    "foreign_valibalance",
                    "foreign_restricted",
                    ORG_NAME,
                    "sumlevel",
                    "isgroupnode"},
                new String[]{"domestic_valibalance * (-1)",
                        "domestic_restricted * (-1)",
                        "foreign_valibalance* (-1)",
                        "foreign_restricted* (-1)",
                        '\'' + this.getFinorgtype() + '\'',
                        "0",
                        "'0'"
                });
        // Sums all rows per company, offset rows included, before the join onto the org tree.
        DataSet allDs = this.groupby(ds, new String[]{"company"});
        DataSet leftJoinBankDataSet = orgDateSet.leftJoin(allDs)
                .on("rowid", "company")
                .select(selectFields)
                .finish();
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinBankDataSet, AMOUNT_FIELDS, "mixorgname,sortcode");
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        // Falls back to all org ids when no sub-orgs are chosen; the rowid filter below is applied
        // in either case.
        if (CollectionUtils.isEmpty(subOrgIds)) {
            subOrgIds = (List<Long>) paramMap.get("allorgids");
        }
        sumDataSet = sumDataSet.filter("rowid in suborgids", Collections.singletonMap("suborgids", subOrgIds)).orderBy(new String[]{"sortcode"});
        // The offset row is projected onto the rolled-up set's field names, so the two sets have
        // matching columns for the union.
        DataSet resultSet = sumDataSet.union(offsetDs.select(sumDataSet.getRowMeta().getFieldNames()));
        // Example: domestic 100 + 20 gives domestic_subtotal 120, and foreign 30 + 0 gives 30. The
        // next step then yields total_valibalance 130, total_restricted 20 and total_subtotal 150.
        resultSet = resultSet.addFields(new String[]{"domestic_valibalance + domestic_restricted", "foreign_valibalance + foreign_restricted"}, new String[]{"domestic_subtotal", "foreign_subtotal"});
        resultSet = resultSet.addFields(new String[]{"domestic_valibalance + foreign_valibalance", "domestic_restricted + foreign_restricted", "domestic_subtotal + foreign_subtotal"}, new String[]{"total_valibalance", "total_restricted", "total_subtotal"});
        // Rows with a zero or null overall total are removed, the offset row included.
        resultSet = resultSet.filter("total_subtotal != 0 and total_subtotal != null");
        // getAmountFields includes TOTAL_FIELDS, so the grand total row also carries the subtotal
        // and total columns.
        DataSet sDataSet = DecisionAnlsHelper.addAllTotalDataSet(resultSet, new ArrayList(getAmountFields()), "mixorgname");
        // orgid is a copy of rowid, added after the union so the total row gets it too.
        resultSet = resultSet.union(sDataSet)
                .addField("rowid", "orgid");
        return resultSet;
    }

    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(AMOUNT_FIELDS);
        fields.addAll(TOTAL_FIELDS);
        return fields;
    }

    /**
     * Sums only AMOUNT_FIELDS; the subtotal and total columns are derived later, after grouping.
     * The result is sorted by the group keys.
     */
    private DataSet groupby(DataSet ds, String[] groups) {
        GroupbyDataSet groupbyDs = ds.groupBy(groups);
        for (String amountField : AMOUNT_FIELDS) {
            groupbyDs = groupbyDs.sum(amountField);
        }
        return groupbyDs.finish()
                .orderBy(groups);
    }

}
