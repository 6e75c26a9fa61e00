/*
 * Supplies the column layout, row data, summed columns, sort order and drill-through targets for a
 * cash detail report built on AbstractDetailDataPlugin. getDataSet takes fund rows from
 * CashFundsDataHelper, projects them onto the column keys declared in getColumnItems, and applies
 * the optional finance and displayType filters. It then adds isoffsetNum and zeroes the
 * reporting-currency amounts of offset rows. getSumLists names exactly those zeroed columns, while
 * getCountField and getNotNullFilterStr use isoffsetNum so offset rows still count and still show.
 * The hyperlink methods open a document chosen by the row's fundtypevalue and keyed by its id.
 */
package kd.tmc.tda.report.cash.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.report.ReportList;
import kd.tmc.fbp.common.enums.CashTypeEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.enums.BankCatePropertyEnum;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.cash.helper.CashDistributionByAreaHelper;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class CashDetailDataListPlugin extends AbstractDetailDataPlugin {

    /**
     * Key read from paramMap; any non-empty value turns on the bank and domestic/foreign filtering
     * in getDataSet.
     */
    private static final String DISPLAY_TYPE = "displayType";

    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry holds the field key, a localized caption, a field type and a boolean flag;
        // combofield entries add a fifth element with the option list.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"orgname", ResManager.loadKDString("单位名称", "CashDetailDataListPlugin_0", "tmc-tda-report"), "text", false});
        field.add(new Object[]{"fundtypevalue", ResManager.loadKDString("存款类型", "CashDetailDataListPlugin_1", "tmc-tda-report"), "combofield", false, getValueMapItemList(CashTypeEnum.cashTypeEnumItemList())});
        field.add(new Object[]{"detailbillno", ResManager.loadKDString("单据编号", "CashDetailDataListPlugin_2", "tmc-tda-report"), "text", false});
        field.add(new Object[]{"productname", ResManager.loadKDString("存款品种", "CashDetailDataListPlugin_3", "tmc-tda-report"), "text", false});
        field.add(new Object[]{"bankcatename", ResManager.loadKDString("银行类别", "CashDetailDataListPlugin_4", "tmc-tda-report"), "text", false});
        field.add(new Object[]{"bankcateproperty", ResManager.loadKDString("银行性质", "CashDetailDataListPlugin_31", "tmc-tda-report"), "combofield", false, getValueMapItemList(BankCatePropertyEnum.itemList())});
        field.add(new Object[]{"finorgname", ResManager.loadKDString("合作金融机构", "CashDetailDataListPlugin_5", "tmc-tda-report"), "text", false});
        field.add(new Object[]{"bankaccountnumber", ResManager.loadKDString("存款账户", "CashDetailDataListPlugin_6", "tmc-tda-report"), "text", false});
        field.add(new Object[]{"acctpropertyname", ResManager.loadKDString("账户用途", "CashDetailDataListPlugin_7", "tmc-tda-report"), "text", false});
        field.add(new Object[]{"limitusage", ResManager.loadKDString("用途受限", "CashDetailDataListPlugin_8", "tmc-tda-report"), "text", false});
        field.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "CashDetailDataListPlugin_9", "tmc-tda-report"), "text", false});
        field.add(new Object[]{"rate", ResManager.loadKDString("汇率", "CashDetailDataListPlugin_10", "tmc-tda-report"), "decimal", false});
        // Combo values "1" and "0" map to the domestic and foreign captions from getDomesticType
        // and getForeignType.
        field.add(new Object[]{"isdomestic_fund", ResManager.loadKDString("境内外", "CashDetailDataListPlugin_11", "tmc-tda-report"), "combofield", false, getValueMapItemList("1", getDomesticType(), "0", getForeignType())});
        field.add(new Object[]{"countryname", ResManager.loadKDString("国家地区", "CashDetailDataListPlugin_30", "tmc-tda-report"), "text", false});
        field.add(new Object[]{"depositamountoriginal", ResManager.loadKDString("存款金额", "CashDetailDataListPlugin_12", "tmc-tda-report"), "decimal", false});
        // Amount columns come in pairs, one in original currency and one converted to the
        // reporting currency; only the converted ones are summed and zeroed for offset rows.
        field.add(new Object[]{"depositamountrpt", ResManager.loadKDString("存款金额折报告币", "CashDetailDataListPlugin_13", "tmc-tda-report"), "decimal", false});
        field.add(new Object[]{"amountoriginal", ResManager.loadKDString("存款余额", "CashDetailDataListPlugin_14", "tmc-tda-report"), "decimal", false});
        field.add(new Object[]{"amount", ResManager.loadKDString("存款余额折报告币", "CashDetailDataListPlugin_15", "tmc-tda-report"), "decimal", false});
        field.add(new Object[]{"realvalibalanceoriginal", ResManager.loadKDString("可用余额", "CashDetailDataListPlugin_16", "tmc-tda-report"), "decimal", false});
        field.add(new Object[]{"realvalibalance", ResManager.loadKDString("可用余额折报告币", "CashDetailDataListPlugin_17", "tmc-tda-report"), "decimal", false});
        field.add(new Object[]{"realrestrictedamtoriginal", ResManager.loadKDString("受限金额", "CashDetailDataListPlugin_18", "tmc-tda-report"), "decimal", false});
        field.add(new Object[]{"realrestrictedamt", ResManager.loadKDString("受限金额折报告币", "CashDetailDataListPlugin_19", "tmc-tda-report"), "decimal", false});
        field.add(new Object[]{"bizdate", ResManager.loadKDString("余额日期", "CashDetailDataListPlugin_20", "tmc-tda-report"), "date", false});
        field.add(new Object[]{"bizupdatedate", ResManager.loadKDString("余额更新时间", "CashDetailDataListPlugin_21", "tmc-tda-report"), "date", false});
        field.add(new Object[]{"startdate", ResManager.loadKDString("开始日期", "CashDetailDataListPlugin_22", "tmc-tda-report"), "date", false});
        field.add(new Object[]{"enddate", ResManager.loadKDString("结束日期", "CashDetailDataListPlugin_23", "tmc-tda-report"), "date", false});
        field.add(new Object[]{"deadline", ResManager.loadKDString("期限", "CashDetailDataListPlugin_24", "tmc-tda-report"), "text", false});
        field.add(new Object[]{"interestrate", ResManager.loadKDString("利率%", "CashDetailDataListPlugin_25", "tmc-tda-report"), "decimal", false});
        field.add(new Object[]{"recentlyrate", ResManager.loadKDString("最新利率%", "CashDetailDataListPlugin_26", "tmc-tda-report"), "decimal", false});
        field.add(new Object[]{"isoffset", ResManager.loadKDString("抵消标识", "CashDetailDataListPlugin_27", "tmc-tda-report"), "checkbox", false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        // Every filter below works on this one fund data set for the query date and all selected
        // organizations.
        DataSet usageLimitDs = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, false, true);
        // The projection renames bankname to finorgname and frate to recentlyrate to match the
        // column keys; the case expression replaces the bank category with a placeholder when
        // finorgtype is '1' or '3'.
        String selectStr = "id,company,fundtypevalue,fundtype,detailbillno,productname,bankname as finorgname,country,countryname," +
                "finorgtype,accountbank,bankcateproperty,case when finorgtype = '1' then '%1$s' when finorgtype = '3' then '%2$s' " +
                "else bankcatename end as bankcatename," +
                "bankaccountnumber,acctpropertyname,limitusage,currencyname,rate,isdomestic,isdomestic_fund,depositamountoriginal,depositamountrpt," +
                "amount,amountoriginal,realvalibalance,realvalibalanceoriginal,realrestrictedamt,realrestrictedamtoriginal," +
                "bizdate,bizupdatedate,startdate,enddate,deadline,interestrate,frate as recentlyrate,isoffset";
        // Fills %1$s with the clearing-house name and %2$s with the finance-company name, so those
        // rows carry a literal enum name as bankcatename.
        selectStr = String.format(selectStr, FinOrgTypeEnum.CLEARINGHOUSE.getName(), FinOrgTypeEnum.FINCOMP.getName());
        DataSet allDataSet = usageLimitDs.select(selectStr);
        String finance = (String) paramMap.get("finance");
        // Only the presence of "finance" matters, not its value; it narrows the rows to the
        // finance fund type.
        if (EmptyUtil.isNoEmpty(finance)) {
            allDataSet = allDataSet.filter("fundtypevalue='" + CashTypeEnum.FINANCE.getValue() + "'");
        }
        String displayType = (String) paramMap.get(DISPLAY_TYPE);
        if (EmptyUtil.isNoEmpty(displayType)) {
            // The percent signs are passed as arguments so String.format does not read them as
            // specifiers; the result is bankcatename not like '%<localized name>%', which drops
            // matching bank categories.
            String filterBankString = String.format("bankcatename not like '%1$s%2$s%3$s'", "%",
                    ResManager.loadKDString("人民银行", "CashBankQingAnlsPlugin_8", "tmc-tda-report"), "%");
            allDataSet = allDataSet.filter(filterBankString);
            List<String> finOrgTypeList = Arrays.asList(FinOrgTypeEnum.BANK.getValue(), FinOrgTypeEnum.FINCOMP.getValue(), FinOrgTypeEnum.CLEARINGHOUSE.getValue());
            // Keeps only bank, finance-company and clearing-house institutions, with the list
            // bound to the named parameter finorgtypes.
            allDataSet = allDataSet.filter("finorgtype in finorgtypes", Collections.singletonMap("finorgtypes", finOrgTypeList));
            // Only the DOMESTIC value selects domestic rows; any other non-empty displayType
            // selects foreign rows.
            if (AcctDisplayByBankTypeEnum.DOMESTIC.getValue().equals(displayType)) {
                allDataSet = allDataSet.filter("isdomestic = '1' ");
            } else {
                allDataSet = allDataSet.filter("isdomestic = '0' ");
            }
        }
        // isoffsetNum is 1 for offset rows and 0 otherwise; getCountField and getNotNullFilterStr
        // depend on this field.
        allDataSet = allDataSet.addField("case when isoffset = '1' then 1 else 0 end ", "isoffsetNum");
        allDataSet = CashDistributionByAreaHelper.updateCountry(allDataSet);
        // Offset rows keep their original-currency amounts but get 0.0 in the three
        // reporting-currency columns, so totals leave them out. For example, an offset row with
        // amount 500 and amountoriginal 500 ends with amount 0.0 and amountoriginal 500.
        return allDataSet.updateFields(new String[]{"amount", "realvalibalance", "realrestrictedamt"},
                new String[]{
                        "case when isoffset = '1' then 0.0 else amount end",
                        "case when isoffset = '1' then 0.0 else realvalibalance end",
                        "case when isoffset = '1' then 0.0 else realrestrictedamt end"
                });
    }

    @Override
    protected List<String> getSumLists() {
        // These are the same three columns that getDataSet zeroes for offset rows.
        return Arrays.asList("amount", "realvalibalance", "realrestrictedamt");
    }

    @Override
    public Map<String, String> getHyperlinkMap() {
        // A click on the detailbillno cell resolves the target record through the row's id field.
        return Collections.singletonMap("detailbillno", "id");
    }

    @Override
    protected List<String> getOrderByList() {
        return Arrays.asList("fundtype", "productname", "bankcatename");
    }

    @Override
    protected java.lang.Boolean getIsRemoveNoDataFlag() {
        return Boolean.FALSE;
    }

    @Override
    protected String getCountField() {
        // Counting isoffsetNum counts offset rows, which are the only rows with a value of 1.
        return "isoffsetNum";
    }

    @Override
    protected String getNotNullFilterStr() {
        // Group nodes always pass. Detail rows need a fundtypevalue, and then either the condition
        // built from the summed fields, a nonzero isoffsetNum, or the account fund type.
        String filterStr = getFilterStr(this.getSumLists());
        StringBuilder sb = new StringBuilder("(isgroupnode = '1' or (isgroupnode = '0' and fundtypevalue != null)) and ");
        // Without the isoffsetNum and account clauses, offset rows with zeroed amounts and account
        // rows with zero balance would be filtered out.
        sb.append("(").append(filterStr).append("or ").append("isoffsetNum != 0 ").append("or fundtypevalue = ").append("'").append(CashTypeEnum.ACCOUNT.getValue()).append("'").append(")");
        return sb.toString();
    }

    @Override
    public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
        // Reads the clicked row from the report model and maps fundtypevalue to an entity: finance
        // goes to cim_finsubscribe, account to bei_bankbalance and notice to cim_noticedeposit.
        // Any other value, including null, goes to cim_deposit.
        Function<HyperLinkClickEvent, String> hyperLinkFunction = (hyperLinkClickEvent -> {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            ReportList reportList = (ReportList) hyperLinkClickEvent.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject rowData = reportModel.getRowData(rowIndex);
            String fundTypeValue = rowData.getString("fundtypevalue");
            String linkEntity = "cim_deposit";
            if (CashTypeEnum.FINANCE.getValue().equals(fundTypeValue)) {
                linkEntity = "cim_finsubscribe";
            } else if (CashTypeEnum.ACCOUNT.getValue().equals(fundTypeValue)) {
                linkEntity = "bei_bankbalance";
            } else if (CashTypeEnum.NOTICE.getValue().equals(fundTypeValue)) {
                linkEntity = "cim_noticedeposit";
            }
            return linkEntity;
        });
        return hyperLinkFunction;
    }

    /**
     * Caption for combo value "1" of isdomestic_fund.
     */
    private String getDomesticType() {
        return ResManager.loadKDString("境内", "CashDetailDataListPlugin_28", "tmc-tda-report");
    }

    /**
     * Caption for combo value "0" of isdomestic_fund.
     */
    private String getForeignType() {
        return ResManager.loadKDString("境外", "CashDetailDataListPlugin_29", "tmc-tda-report");
    }
}
