/*
 * Counts, for one parent organization, the accounts each bank holds outside the top split, and
 * adds a total row. queryDataSet resolves the parent's subordinate organizations and stores them
 * under allorgids. It then returns the accounts of the chosen display type that fall outside the
 * top 15. filterResultDataSet reads allorgids back, keeps the accounts opened by those
 * organizations and counts them per bank name.
 */
package kd.tmc.tda.report.bankacct.data;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 其他银行账户统计
 */
public class AcctDisplayByOtherBankDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    public static final String DISPLAY_TYPE = "displayType";
    public static final String PARENT_ORG = "parentorg";
    public static final String BANKNAME = "bankname";
    public static final String ACCTNUM = "acctnum";
    public static final String GROUPCOL = "groupcol";

    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        // 0 获取参数
        Map<String, Object> paramMap = transQueryParam(param);
        // Unlike the by-bank report, the display type and parent organization are read from the
        // transformed parameter map.
        String displayType = (String) paramMap.get(DISPLAY_TYPE);
        String parentorg = (String) paramMap.get(PARENT_ORG);

        // 1 获取上级组织的所有下级组织id
        String orgViewNumber = ((DynamicObject)paramMap.get("orgview")).getString("number");
        // parentorg must be a numeric id string, otherwise Long.valueOf throws
        // NumberFormatException.
        List<Long> orgIds = Collections.singletonList(Long.valueOf(parentorg));
        List<Long> parentAllOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewNumber, orgIds, true);
        // Stored in the map so that filterResultDataSet can read the organization list back.
        paramMap.put("allorgids", parentAllOrgIds);

        // 2 获取是否国内国外账户的筛选
        AcctDisplayByBankTypeEnum displayByBankTypeEnum = AcctDisplayByBankTypeEnum.getEnumByValue(displayType);

        // 3 获取账户 (银行帐号,金融机构类型,企业,行别编码,银行名称)
        DataSet allAcctSet = BankAcctHelper.query(getClass().getName(), paramMap)
                .select("bankaccountnumber,finorgtype,org openorg,bankcate,bankname, " +
                        "case when areas = 'domestic' then '1' else '0' end as isdomestic");
        
        // 4 获取前台显示的国内或国外账户
        DataSet bankAcctSet = DecisionAnlsHelper.getAcctByType(allAcctSet, displayByBankTypeEnum);

        // 5 获取非Top15的其他银行的账户
        Pair<DataSet,DataSet> splitDataSet = DecisionAnlsHelper.splitTopBank(bankAcctSet, 15);
        // Uses the same count 15 as TOP_NUMBER in the by-bank report, and returns the second,
        // non-top value of the pair.
        DataSet nonTopBankAcctSet = splitDataSet.getValue1();
        
        return nonTopBankAcctSet;
    }

    /**
     * Returns one row per bank name with its account count and istotal '0', followed by one total
     * row whose bankname is the localized total label and whose istotal is '1'.
     */
    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        // 6 按组织过滤账户，上级组织为所选公司且有下级组织时不含上级组织本身
        Map<String, Object> paramMap = transQueryParam(queryParam);
        List<Long> allOrgIds = (List<Long>) paramMap.get("allorgids");
        String parentorg = (String) paramMap.get(PARENT_ORG);
        DynamicObject company = ((DynamicObjectCollection)paramMap.get("filter_company")).get(0);

        // The parent is dropped only when it is the first selected company and has subordinates.
        // For example, company 100 with [100, 101, 102] filters on [101, 102], while [100] alone
        // is kept. Long.valueOf makes remove match the element rather than an index.
        if(parentorg.equals(company.getString("id")) && allOrgIds.size() > 1) {
            allOrgIds.remove(Long.valueOf(parentorg));
        }
        ds = ds.filter("openorg in filterOrg", Collections.singletonMap("filterOrg", allOrgIds));
        
        // 7 按银行统计账户数
        DataSet groupSet = ds.select(BANKNAME).groupBy(new String[]{BANKNAME}).count(ACCTNUM)
                .finish().addField("'groupcol'", GROUPCOL);

        // 8.1 统计合计数
        DataSet totalSet = addSubTotalDataSet(groupSet, Collections.singletonList(GROUPCOL), Collections.singletonList(ACCTNUM), BANKNAME)
                .updateField(BANKNAME, ResManager.loadKDString("'合计'","AcctDisplayByOtherBankDataListPlugin_1", "tmc-tda-report",new Object[0]));
        // 8.2 标记是否为合计行
        return groupSet.addField("'0'","istotal").union(totalSet.addField("'1'","istotal"));
    }
}
