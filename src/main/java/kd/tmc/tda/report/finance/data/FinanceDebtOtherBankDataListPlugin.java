/*
 * Reports loan balances held with banks outside the ten largest. queryDataSet loads non-equity
 * bank financing for the parent organization and its subordinates, names each bank category from
 * bd_bankcgsetting, and sums amounts per org, bank and region. filterResultDataSet then applies
 * the region choice and leaves out the top ten banks by amount. It keeps the current org's
 * subordinates and returns per-bank totals plus a total row.
 */
package kd.tmc.tda.report.finance.data;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 贷款按银行（前十名以外的其他银行）
 */
public class FinanceDebtOtherBankDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String BANK_NAME = "fbankname";
    private static final String AMOUNT = "drawamount";
    private static final String COMPANY = "orgid";
    /**
     * Size of the top-bank list whose banks are left out of this report.
     */
    private static final int TOP_NUMBER = 10;
    private static final String DEBT_QUANTITY_REGION_TYPE = "debtquantityregiontype";


    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        DynamicObject orgView = (DynamicObject) paramMap.get("orgview");
        long orgViewId = orgView.getLong("id");
        String orgViewNumber = orgView.getString("number");
        // parent_id is read through toString, so it may arrive as a number or a string.
        Long orgId = Long.valueOf(paramMap.get("parent_id").toString());
        List<Long> allOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewNumber, Collections.singletonList(orgId), true, true);
        DataSet ds = FinanceDataHelper.getFinanceDataSet(this.getClass().getName(), allOrgIds,
                queryDate, baseCurrency, orgViewId, orgId);
        // Only non-equity rows from bank creditors with a set bank category are kept.
        ds = ds.select("creditortype,bankcate,repayamount drawamount,region,org orgid,isequity")
                .filter("isequity=false and creditortype='bank' and bankcate>0");

        // The name lookup is limited to the bank category ids present in the data. getFinOrgIds
        // reads them from a copy so ds stays usable.
        QFilter filter = new QFilter("id", "in", getFinOrgIds(ds));

        DataSet finOrgDs = QueryServiceHelper.queryDataSet(this.createAlgoKey("bankcgsetting"),
                "bd_bankcgsetting", "id,name fbankname", filter.toArray(), null);

        // The left join keeps rows whose category has no setting, with a null fbankname; the top-N
        // ranking skips such rows.
        ds = ds.leftJoin(finOrgDs).on("bankcate", "id")
                .select(ds.getRowMeta().getFieldNames(), new String[]{"fbankname"})
                .finish();

        return ds.groupBy(new String[]{"orgid", "fbankname", "region"}).sum("drawamount").finish();
    }

    private Set<Long> getFinOrgIds(DataSet ds) {
        return DecisionCommonHelper.getFieldValues(ds.copy(), "bankcate", Long.class);
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);
        ds = handleDataSet(ds, paramMap);
        String currentOrgId = (String) paramMap.get("current_org_id");
        String orgViewNumber = ((DynamicObject) paramMap.get("orgview")).getString("number");
        // Lists the subordinates of the current org. When the current org is the parent, the
        // parent's own id is removed so only its subordinates count.
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewNumber, Collections.singletonList(Long.valueOf(currentOrgId)), true, true);
        Long orgId = Long.valueOf(paramMap.get("parent_id").toString());
        if(EmptyUtil.isNoEmpty(currentOrgId) && currentOrgId.equals(orgId + "")){
            subOrgIds.remove(orgId);
        }

        // Only positive amounts within those orgs are summed per bank, largest first.
        ds = ds.filter("orgid in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds)).filter("drawamount>0");
        ds = ds.groupBy(new String[]{"fbankname"})
                .sum("drawamount")
                .finish()
                .orderBy(new String[]{"drawamount DESC"});
        // The total row renames every bank to one label and regroups, giving a single row with the
        // sum of all listed banks.
        DataSet sumDs = ds.copy()
                .updateField("fbankname", ResManager.loadKDString("'合计'", "CashCateFinanceDateListPlugin_0", "tmc-tda-report", new Object[0]))
                .groupBy(new String[]{"fbankname"})
                .sum("drawamount").finish();
        return ds.select("fbankname,drawamount").union(sumDs);
    }

    private DataSet handleDataSet(DataSet ds, Map<String, Object> paramMap) {
        // Applies the region choice first, so the top ten are ranked within the chosen region
        // across all orgs. The region column is dropped by the final regrouping.
        ds = regionFilter(ds, paramMap);

        //topN
        DataSet topBankTempDs = ds.copy()
                .filter("fbankname IS NOT NULL")
                .groupBy(new String[]{BANK_NAME})
                .sum(AMOUNT)
                .finish()
                .orderBy(new String[]{AMOUNT + " DESC"})
                .top(TOP_NUMBER);
        Set<String> topBanks = DecisionAnlsHelper.getTopBanks(topBankTempDs, BANK_NAME);
        // The remaining rows are those passed by DecisionAnlsHelper.buildOtherFilter for the
        // top-bank names; they are regrouped by company and bank.
        DataSet noTopBankDs = ds.copy().filter(DecisionAnlsHelper.buildOtherFilter(topBanks, BANK_NAME));
        //构造其它
        return noTopBankDs.groupBy(new String[]{COMPANY, BANK_NAME})
                .sum(AMOUNT)
                .finish();
    }

    private DataSet regionFilter(DataSet ds, Map<String, Object> paramMap) {
        String regionType = getRegionType(paramMap);
        // With DOMESTIC, only region=1 rows stay. Any other non-ALL type, which getRegionType
        // limits to OVERSEAS, keeps region=0.
        if(AcctDisplayByBankTypeEnum.ALL.getValue().equals(regionType)){
            return ds;
        }
        if(AcctDisplayByBankTypeEnum.DOMESTIC.getValue().equals(regionType)){
            ds = ds.filter("region=1");
        }else {
            ds = ds.filter("region=0");
        }
        return ds;
    }

    private String getRegionType(Map<String, Object> paramMap) {
        JSONArray type = (JSONArray) paramMap.get(DEBT_QUANTITY_REGION_TYPE);
        // A single selected value of OVERSEAS or DOMESTIC is returned. No selection, two
        // selections or any other value mean ALL.
        if(type != null && type.size() == 1){
            String s = type.get(0).toString();
            if(AcctDisplayByBankTypeEnum.OVERSEAS.getValue().equals(s) || AcctDisplayByBankTypeEnum.DOMESTIC.getValue().equals(s)){
                return s;
            }
        }
        return AcctDisplayByBankTypeEnum.ALL.getValue();
    }

    /**
     * Only the summed amount counts as an amount field.
     */
    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(AMOUNT);
    }
}
