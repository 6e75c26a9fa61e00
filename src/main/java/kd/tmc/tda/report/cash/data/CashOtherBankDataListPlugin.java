/*
 * Builds the report of funds held at banks outside the top-ranked ones. queryDataSet expands the
 * parent org into its subordinates and loads fund rows for them. It drops People's Bank
 * categories, keeps bank-type institutions only, and sums available plus restricted money per
 * company, bank, domestic flag and institution type. filterResultDataSet then narrows those rows
 * by display type and by the filter built from the top banks. It restricts them to the current
 * org's subordinates with a positive balance and regroups by bank in descending order. It appends
 * one total row, so detail rows carry sumlevel 0 and the total carries 1.
 */
package kd.tmc.tda.report.cash.data;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description: 主营银行外他行资金数据
 */
public class CashOtherBankDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Holds only the bank institution type; it is passed as the parameter of the "finorgtype in
     * finorgtypes" filter.
     */
    private static final List<String> FIN_ORG_TYPE_LIST = Collections.singletonList(FinOrgTypeEnum.BANK.getValue());

    private static final String DISPLAY_TYPE = "displayType";

    private static final String VALIBALANCE = "valibalance";

    private static final String COMPANY = "company";

    private static final String BANK_NAME = "bankname";

    /**
     * How many banks, ranked by summed balance, getNoTopBankDs collects before building its
     * filter.
     */
    private static final int TOP_NUMBER = 15;

    @Override
    protected DataSet queryDataSet(ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        DynamicObject orgView = (DynamicObject) paramMap.get("orgview");
        String orgViewNumber = orgView.getString("number");
        // Going through toString lets Long.valueOf accept the value whether it is stored as a
        // number or as text.
        Long orgId = Long.valueOf(paramMap.get("parent_id").toString());
        List<Long> allOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewNumber,
                Collections.singletonList(orgId), true, true);
        return getQueryDataSet(allOrgIds, queryDate, paramMap);
    }

    private DataSet getQueryDataSet(List<Long> orgIds, Date queryDate, Map<String, Object> paramMap) {
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // The selected org is dropped only when other ids remain, so a single-org query still has
        // one id. Because orgId is a Long, List.remove(Object) is called, not remove(int index).
        if(!EmptyUtil.isEmpty(orgIds) && orgIds.size() > 1){
            orgIds.remove(orgId);
        }
        DataSet fundDataSet = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, false, true);
        // 排除人民银行
        String filterBankString = String.format("bankcatename not like '%1$s%2$s%3$s'", "%", ResManager.loadKDString("人民银行",
                "CashBankQingAnlsPlugin_8", "tmc-tda-report"), "%");
        fundDataSet = fundDataSet.filter(filterBankString);
        // valibalance is rebuilt as available plus restricted, for example 100 + 20 = 120, and
        // bankcatename is renamed bankname for the later grouping.
        fundDataSet = fundDataSet.filter("finorgtype in finorgtypes", Collections.singletonMap("finorgtypes", FIN_ORG_TYPE_LIST))
                .updateField("valibalance", "realvalibalance + realrestrictedamt")
                .select(new String[]{"company", "bankcatename bankname", "isdomestic", "finorgtype", "valibalance"});
        // Yields one row per company, bank, domestic flag and institution type, with balances
        // summed.
        return fundDataSet.groupBy(new String[]{"company", "bankname", "isdomestic","finorgtype"}).sum("valibalance").finish();
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        String displayType = (String) paramMap.get(DISPLAY_TYPE);
        AcctDisplayByBankTypeEnum displayByBankTypeEnum = AcctDisplayByBankTypeEnum.getEnumByValue(displayType);
        ds = DecisionAnlsHelper.getAcctByType(ds, displayByBankTypeEnum);
        // The ranking runs before the org filter below, so the top banks are chosen across every
        // company in the data set, not just the current org's subtree.
        ds = getNoTopBankDs(ds);
        String currentOrgId = (String) paramMap.get("current_org_id");
        String orgViewNumber = ((DynamicObject) paramMap.get("orgview")).getString("number");
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewNumber,
                Collections.singletonList(Long.valueOf(currentOrgId)), true, true);
        Long orgId = Long.valueOf(paramMap.get("parent_id").toString());
        // The parent org is removed from the allowed companies only when the current org is the
        // parent itself; the ids are compared as strings.
        if (EmptyUtil.isNoEmpty(currentOrgId) && currentOrgId.equals("" + orgId)) {
            subOrgIds.remove(orgId);
        }
        // Zero and negative balances are dropped after the org restriction.
        ds = ds.filter("company in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds)).filter("valibalance>0");
        ds = ds.groupBy(new String[]{BANK_NAME}).sum(VALIBALANCE).finish().orderBy(new String[]{"valibalance DESC"});
        // The localized text already carries its own quotes, so it is used as a string literal
        // expression. Renaming every bank to it makes the group-by collapse the copy into one
        // grand-total row.
        DataSet sumDs = ds.copy().updateField(BANK_NAME, ResManager.loadKDString("'合计'", "CashCateFinanceDateListPlugin_0", "tmc-tda-report"))
                .groupBy(new String[]{BANK_NAME}).sum(VALIBALANCE).finish();
        // sumlevel tells detail rows (0) from the appended total (1).
        ds = ds.addField("0", "sumlevel");
        sumDs = sumDs.addField("1", "sumlevel");
        return ds.union(sumDs);
    }

    private DataSet getNoTopBankDs(DataSet ds) {
        // copy() leaves ds available for the filter below. Null bank names are kept out of the
        // ranking, which sorts summed balances descending and takes the first TOP_NUMBER.
        DataSet topBankTempDs = ds.copy().filter(BANK_NAME + " IS NOT NULL").groupBy(new String[]{BANK_NAME}).sum(VALIBALANCE).finish()
                .orderBy(new String[]{"valibalance DESC"}).top(TOP_NUMBER);
        Set<String> topBanks = DecisionAnlsHelper.getTopBanks(topBankTempDs, BANK_NAME);
        DataSet noTopBankDs = ds.filter(DecisionAnlsHelper.buildOtherFilter(topBanks, BANK_NAME));
        // Regrouping by company and bank only merges rows that differed just by domestic flag or
        // institution type.
        return noTopBankDs.groupBy(new String[]{COMPANY, BANK_NAME}).sum(VALIBALANCE).finish();
    }

    @Override
    protected Set<String> getAmountFields() {
        // valibalance is reported to the base class as the only amount field.
        return Collections.singleton(VALIBALANCE);
    }
}
