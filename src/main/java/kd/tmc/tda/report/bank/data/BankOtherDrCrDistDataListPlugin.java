/*
 * Lists deposits and loans per bank name for banks outside the ten largest, within the
 * organizations under a selected row. queryDataSet loads records for the parent organization and
 * all its subordinates. filterResultDataSet removes the top-ten banks and keeps the subordinates
 * of current_org_id, leaving out that org itself when it is the parent. It then groups by bank
 * name, orders by deposits and then loans, and appends one total row marked sumlevel 1.
 */
package kd.tmc.tda.report.bank.data;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.bank.helper.BankDrCrDistHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @类描述: 银行存贷款分布-其他银行明细-报表取数插件
 **/
public class BankOtherDrCrDistDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String COMPANY = "company";
    private static final String BANK_NAME = "bankname";
    private static final String VALIBALANCE = "valibalance";
    private static final String DRAWAMOUNT = "drawamount";

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);

        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        DynamicObject orgView = (DynamicObject) paramMap.get("orgview");
        String orgViewNumber = orgView.getString("number");
        Long orgId = Long.valueOf(paramMap.get("parent_id").toString());
        // 查询当前活动行组织的所有下级组织
        List<Long> allOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewNumber,
                Collections.singletonList(orgId), true, true);
        // Only company, bank name and the two amounts are kept, which is all the later grouping
        // uses.
        return BankDrCrDistHelper.getCommonDataSet(paramMap, allOrgIds, queryDate)
                .select(new String[] { COMPANY, BANK_NAME, VALIBALANCE, DRAWAMOUNT });
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);

        // The top ten is computed here over this subtree's data and ranked by bank name rather
        // than by category.
        ds = getNoTopBankDs(ds);

        // 获取当前行的组织，查询其所下级组织
        String currentOrgId = (String) paramMap.get("current_org_id");
        String orgViewNumber = ((DynamicObject) paramMap.get("orgview")).getString("number");
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewNumber,
                Collections.singletonList(Long.valueOf(currentOrgId)), true, true);
        Long orgId = Long.valueOf(paramMap.get("parent_id").toString());
        // When the current row is the parent organization, the parent is removed so only its
        // subordinates remain; otherwise the current org stays in the list.
        if (EmptyUtil.isNoEmpty(currentOrgId) && currentOrgId.equals(orgId + "")) {
            subOrgIds.remove(orgId);
        }
        // 只保留下级组织中存款与贷款之和大于0的数据
        ds = ds.filter("company in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds))
               .filter(VALIBALANCE + "+" + DRAWAMOUNT + ">0");

        ds = ds.groupBy(new String[] { BANK_NAME })
                .sum(VALIBALANCE)
                .sum(DRAWAMOUNT)
                .finish()
                .orderBy(new String[] {VALIBALANCE + " DESC", DRAWAMOUNT + " DESC" });
        // 添加合计行，并拼接到非合计行后
        DataSet sumDs = ds.copy()
                .updateField(BANK_NAME, ResManager.loadKDString("'合计'", "CashCateFinanceDateListPlugin_0",
                        "tmc-tda-report" , new Object[0]))
                .groupBy(new String[] {BANK_NAME})
                .sum(VALIBALANCE)
                .sum(DRAWAMOUNT)
                .finish();
        // sumlevel 0 marks detail rows and 1 marks the total row.
        ds = ds.addField("0", "sumlevel");
        sumDs = sumDs.addField("1", "sumlevel");
        return ds.union(sumDs);
    }

    /**
     * Ranks bank names by summed deposits, then loans, keeps ten, and returns the remaining rows
     * summed per company and bank name.
     */
    private DataSet getNoTopBankDs(DataSet ds) {
        DataSet topBankTempDs = ds.copy()
                .filter(BANK_NAME +" IS NOT NULL")
                .groupBy(new String[] { BANK_NAME })
                .sum(VALIBALANCE)
                .sum(DRAWAMOUNT)
                .finish()
                .orderBy(new String[] {VALIBALANCE + " DESC", DRAWAMOUNT + " DESC" })
                .top(10);
        Set<String> topBanks = DecisionAnlsHelper.getTopBanks(topBankTempDs, BANK_NAME);
        DataSet noTopBankDs = ds.copy()
                .filter(DecisionAnlsHelper.buildOtherFilter(topBanks, BANK_NAME));
        return  noTopBankDs.groupBy(new String[] { COMPANY, BANK_NAME })
                .sum(VALIBALANCE)
                .sum(DRAWAMOUNT)
                .finish();
    }

    /**
     * Amount fields declared to the base class; the offset column is not included here.
     */
    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(4);
        fields.add(VALIBALANCE);
        fields.add(DRAWAMOUNT);
        return fields;
    }
}
