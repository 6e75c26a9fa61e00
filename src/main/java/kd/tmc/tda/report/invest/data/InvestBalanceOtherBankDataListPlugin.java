/*
 * Ranks investment balances by counterpart for a decision-analysis report. queryDataSet expands
 * the chosen parent org into all its subordinate orgs and stores displayType in the query's custom
 * params, where getColumns reads it back to relabel the bankname column. getQueryDataSet does the
 * rest. In "finance" mode it keeps rows whose org type is none of bank, clearinghouse or finance
 * company, keyed by bank name. Otherwise it keeps bank rows keyed by bank category, and in "bank"
 * mode only banks outside the top ten by amount. It then limits rows to companies under the login
 * org, totals them per counterpart in descending order, and appends a total row, with amountrate
 * turned into the amount-weighted average rate.
 */
package kd.tmc.tda.report.invest.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class InvestBalanceOtherBankDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String AMOUNT = "amount";
    private static final String AMOUNTRATE = "amountrate";
    private static final String COMPANY = "company";
    private static final String BANK_NAME = "bankname";
    private static final int TOPNUMBER = 10;
    private static final String DISPLAYTYPE = "displayType";

    @Override
    protected DataSet queryDataSet(ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        DynamicObject orgView = ((DynamicObject) paramMap.get("orgview"));
        String orgViewNumber = orgView.getString("number");
        Long orgId = Long.valueOf(paramMap.get("parent_id").toString());
        List<Long> allOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewNumber,
                Collections.singletonList(orgId), true, true);
        String displayType = (String)paramMap.get("displayType");
        // Saved on the query param so that getColumns, which only sees getQueryParam, can learn
        // the display mode.
        param.getCustomParam().put("displayType", displayType);
        return getQueryDataSet(allOrgIds, queryDate, paramMap);
    }

    private DataSet getQueryDataSet(List<Long> orgIds, Date queryDate, Map<String, Object> paramMap) {
    	Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
    	long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
    	Long baseCurrency = (Long) paramMap.get("basecurrency");
        String displayType = (String)paramMap.get(DISPLAYTYPE);
        List<String> finorgtypeList = Collections.singletonList(FinOrgTypeEnum.BANK.getValue());
        DataSet fundDataSet;
        if("finance".equals(displayType)){
        	finorgtypeList = Arrays.asList(FinOrgTypeEnum.BANK.getValue(),FinOrgTypeEnum.CLEARINGHOUSE.getValue(), FinOrgTypeEnum.FINCOMP.getValue());
            fundDataSet = InvestDataHelper.getInvestBalanceDataSet(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId)
            						.filter("finorgtype not in finorgtypes", Collections.singletonMap("finorgtypes", finorgtypeList))
                                    .select(new String[]{COMPANY, AMOUNT, "frate", "bankname", "finorgtype"});
        }else{
        	//bank
            fundDataSet = InvestDataHelper.getInvestBalanceDataSet(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId)
            						.filter("finorgtype in finorgtypes", Collections.singletonMap("finorgtypes", finorgtypeList))
                                    .select(new String[]{COMPANY, AMOUNT, "frate", "bankcatename bankname", "finorgtype"});
        }
       
        // Adds amount times rate per row. After summing, amountrate divided by amount gives the
        // amount-weighted rate: 100 at 2 plus 300 at 4 gives 1400 / 400 = 3.5.
        fundDataSet = fundDataSet.addField(AMOUNT + " * " + "frate", AMOUNTRATE);
        // Totals are kept per company and counterpart here, so the top-ten step and the later
        // company filter both work on per-company rows.
        fundDataSet = fundDataSet.groupBy(new String[]{COMPANY, BANK_NAME})
                .sum(AMOUNT)
                .sum(AMOUNTRATE)
                .finish();
        // Only "bank" mode drops the ten largest banks.
        if("bank".equals(displayType))
        	fundDataSet = handleDataSet(fundDataSet);

        //获取当前登陆组织
        String currentOrgId = (String)paramMap.get("current_org_id");
        String orgViewNumber = ((DynamicObject) paramMap.get("orgview")).getString("number");
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewNumber,
                Collections.singletonList(Long.valueOf(currentOrgId)), true, true);
        // When the login org is the selected org, the org itself is removed so that only its
        // subordinates count.
        if(EmptyUtil.isNoEmpty(currentOrgId) && currentOrgId.equals(orgId+"")){
            subOrgIds.remove(orgId);
        }
        // If nothing is left, the selected org is added back so the company filter never runs on
        // an empty list.
        if(CollectionUtils.isEmpty(subOrgIds)){
            subOrgIds.add(orgId);
        }

        // The amount > 0 condition runs after the company filter and drops counterparts whose
        // per-company total is zero or negative.
        fundDataSet = fundDataSet.filter("company in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds)).filter(AMOUNT + ">0");
        
        // Regroups by counterpart alone, merging the companies, and sorts by total amount, largest
        // first.
        fundDataSet = fundDataSet.groupBy(new String[]{BANK_NAME})
                .sum(AMOUNT)
                .sum(AMOUNTRATE)
                .finish()
                .orderBy(new String[]{AMOUNT+" DESC"});  //排序
        
        // sumlevel 0 marks detail rows; the total row below gets 1.
        fundDataSet = fundDataSet.addField("0","sumlevel");
        
        // The copy has every bankname set to the same localized literal, so grouping collapses it
        // into one row holding the grand totals.
        DataSet sumDs = fundDataSet.copy()
                .updateField("bankname", ResManager.loadKDString("'合计'","CashCateFinanceDateListPlugin_0","tmc-tda-report",new Object[0]))
                .groupBy(new String[]{BANK_NAME})
                .sum(AMOUNT)
                .sum(AMOUNTRATE)
                .finish();
        sumDs = sumDs.addField("1","sumlevel");
        // Selecting the detail set's field names puts the total row's columns in the same order
        // before the union.
        fundDataSet = fundDataSet.union(sumDs.select(fundDataSet.getRowMeta().getFieldNames()));

        // Turns the summed amountrate into amountrate / amount. The total row thus gets the
        // overall weighted rate, and a zero or null amount gives 0.
        return fundDataSet.updateField(AMOUNTRATE, getCaseWhenSql(AMOUNTRATE, AMOUNT));
    }

    /**
     * 排除金额排名前十的银行，对其余银行的数据按公司和银行汇总。
     *
     * @return 返回处理后的dataSet
     */
    private DataSet handleDataSet(DataSet ds) {
        // 取金额排名前十的银行
        DataSet topBankTempDs = ds.copy()
                .filter(BANK_NAME+" IS NOT NULL")
                .groupBy(new String[]{BANK_NAME})
                .sum(AMOUNT)
                .sum(AMOUNTRATE)
                .finish()
                .orderBy(new String[]{(AMOUNT+" DESC")}) //降序排序
                .top(TOPNUMBER);
        //获取前十银行名称
        Set<String> topBanks = DecisionAnlsHelper.getTopBanks(topBankTempDs, BANK_NAME);
        //获取前十之外的其他银行
        DataSet noTopBankDs = ds.filter(DecisionAnlsHelper.buildOtherFilter(topBanks, BANK_NAME));

        // Regrouping keeps one row per company and bank, as the caller needs before its company
        // filter. The top ten were ranked on totals across all companies, not per company.
        return noTopBankDs.groupBy(new String[]{COMPANY,BANK_NAME})
                .sum(AMOUNT)
                .sum(AMOUNTRATE)
                .finish();
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(AMOUNT);
    }

    /**
     * 切换显示类型时，切换列名称
     *
     * @return 返回处理后的列
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // displayType is put here by queryDataSet.
        String displayType = (String) this.getQueryParam().getCustomParam().get(DISPLAYTYPE);
        for (AbstractReportColumn column : columns) {
            // The displayType check comes first, so the cast to ReportColumn only runs in
            // "finance" mode.
            if ("finance".equals(displayType) && ((ReportColumn) column).getFieldKey().equals(BANK_NAME)) {
                column.setCaption(new LocaleString(ResManager.loadKDString("合作金融机构类型", "InvestBalanceOtherBankDataListPlugin_0", "tmc-tda-report", new Object[0])));
            }
        }
        return columns;
    }

    /**
     * 安全除法
     */
    private String getCaseWhenSql(String dividend, String divisor) {
        // The divisor appears twice in the null or zero guard. For example, ("amountrate",
        // "amount") yields " case when (amount is null or amount = 0) then 0 else
        // (amountrate/amount) end ".
        return String.format(" case when (%s is null or %s = 0) then 0 else (%s) end ",
                divisor,
                divisor,
                dividend + "/" + divisor);
    }
}
