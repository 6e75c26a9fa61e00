/*
 * Builds a term-based detail report of interest-bearing financing. It declares the report columns
 * with localized labels and combo options, then loads rows through
 * FinanceInterestBearLiaDisDatahelper for the chosen organizations, query date and base currency.
 * From those rows it derives combo keys, an offset flag and an overdue label. On offset rows the
 * principal survives only in isoffset_repayamount, which is summed alongside repayamount. Clicking
 * a bill or contract number opens a form chosen from the row's loan type, and a final pass
 * rebuilds the source-currency repayment from the base-currency amount and the rate.
 */
package kd.tmc.tda.report.finance.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.report.ReportList;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.FinanceInterestBearLiaDisDatahelper;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class FinanceTermDetailPlugin extends AbstractDetailDataPlugin {

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new ArrayList<Object[]>(40);
        // Each entry holds the field key, the localized label, the field type and a false flag.
        // Combo columns add a fifth element that pairs each value key with its label.
        field.add(new Object[]{"orgname", ResManager.loadKDString("借款人/发行人", "FinanceTermDetailPlugin_0", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"billno", ResManager.loadKDString("单据编号", "FinanceTermDetailPlugin_1", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"contractno", ResManager.loadKDString("合同编号", "FinanceTermDetailPlugin_2", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"contractname", ResManager.loadKDString("合同名称", "FinanceTermDetailPlugin_3", "tmc-tda-report", new Object[0]), "text", false});
        // The keys bank, bond, company and other are exactly the strings that getDataSet writes
        // into financetype1 from the numeric financetype.
        field.add(new Object[]{"financetype1", ResManager.loadKDString("融资类型", "FinanceTermDetailPlugin_4", "tmc-tda-report", new Object[0]), "combofield", false
                , getValueMapItemList("bank", ResManager.loadKDString("银行借款", "FinanceTermDetailPlugin_5", "tmc-tda-report", new Object[0])
                        , "bond", ResManager.loadKDString("债券发行", "FinanceTermDetailPlugin_6", "tmc-tda-report", new Object[0])
                        , "company", ResManager.loadKDString("企业借款", "FinanceTermDetailPlugin_7", "tmc-tda-report", new Object[0])
                        , "other", ResManager.loadKDString("其他", "FinanceTermDetailPlugin_8", "tmc-tda-report", new Object[0]))});
        // These keys are also what the hyperlink function compares against loantype when it picks
        // the form to open.
        field.add(new Object[]{"loantype", ResManager.loadKDString("贷款类型", "FinanceTermDetailPlugin_9", "tmc-tda-report", new Object[0]), "combofield", false
                , getValueMapItemList("loan", ResManager.loadKDString("普通贷款", "FinanceTermDetailPlugin_10", "tmc-tda-report", new Object[0])
                        , "sl", ResManager.loadKDString("银团贷款", "FinanceTermDetailPlugin_11", "tmc-tda-report", new Object[0])
                        , "ec", ResManager.loadKDString("企业往来", "FinanceTermDetailPlugin_12", "tmc-tda-report", new Object[0])
                        , "entrust", ResManager.loadKDString("委托贷款", "FinanceTermDetailPlugin_13", "tmc-tda-report", new Object[0])
                        , "bond", ResManager.loadKDString("债券发行", "FinanceTermDetailPlugin_14", "tmc-tda-report", new Object[0])
                        , "lease", ResManager.loadKDString("融资租赁", "FinanceTermDetailPlugin_15", "tmc-tda-report", new Object[0]))});
        field.add(new Object[]{"creditortype", ResManager.loadKDString("债权人类型", "FinanceTermDetailPlugin_16", "tmc-tda-report", new Object[0]), "combofield", false
                , getValueMapItemList("innerunit", ResManager.loadKDString("内部单位", "FinanceTermDetailPlugin_17", "tmc-tda-report", new Object[0])
                        , "bank", ResManager.loadKDString("银行", "FinanceTermDetailPlugin_18", "tmc-tda-report", new Object[0])
                        , "finorg", ResManager.loadKDString("非银行金融机构", "FinanceTermDetailPlugin_19", "tmc-tda-report", new Object[0])
                        , "settlecenter",ResManager.loadKDString("结算中心", "FinanceTermDetailPlugin_20", "tmc-tda-report", new Object[0])
                        , "fincom", ""
                        , "custom", ResManager.loadKDString("客商", "FinanceTermDetailPlugin_21", "tmc-tda-report", new Object[0])
                        , "other", ResManager.loadKDString("其他", "FinanceTermDetailPlugin_22", "tmc-tda-report", new Object[0]))});
        field.add(new Object[]{"bankcatename",ResManager.loadKDString("银行类别", "FinanceTermDetailPlugin_39", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"textcreditor",ResManager.loadKDString("债权人", "FinanceTermDetailPlugin_40", "tmc-tda-report", new Object[0]), "text", false});
        // Only in and out can occur, because getDataSet maps isoutgroup 0 to in and every other
        // value, null included, to out.
        field.add(new Object[]{"isoutgroup1", ResManager.loadKDString("贷款性质", "FinanceTermDetailPlugin_23", "tmc-tda-report", new Object[0]), "combofield", false
                , getValueMapItemList("in", ResManager.loadKDString("集团内", "FinanceTermDetailPlugin_24", "tmc-tda-report", new Object[0])
                        , "out", ResManager.loadKDString("集团外", "FinanceTermDetailPlugin_25", "tmc-tda-report", new Object[0]))});
        field.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "FinanceTermDetailPlugin_26", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"rate", ResManager.loadKDString("汇率", "FinanceTermDetailPlugin_27", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"srcdrawamount", ResManager.loadKDString("借款/发行金额", "FinanceTermDetailPlugin_28", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"drawamount", ResManager.loadKDString("借款/发行金额折本位币", "FinanceTermDetailPlugin_29", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"srcrepayamount", ResManager.loadKDString("预计还本金", "FinanceTermDetailPlugin_30", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"repayamount", ResManager.loadKDString("预计还本金折本位币", "FinanceTermDetailPlugin_31", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"exrepaymentdate", ResManager.loadKDString("预计还款日期", "FinanceTermDetailPlugin_32", "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"residueterm", ResManager.loadKDString("剩余期限", "FinanceTermDetailPlugin_33", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"startintdate", ResManager.loadKDString("起息日", "FinanceTermDetailPlugin_34", "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"expiredate", ResManager.loadKDString("到期日", "FinanceTermDetailPlugin_35", "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"loanrate", ResManager.loadKDString("最新利率", "FinanceTermDetailPlugin_36", "tmc-tda-report", new Object[0]), "decimal", false});
        // Bound to the 0/1 isoffset column computed in getDataSet, so an offset row shows as
        // checked.
        field.add(new Object[]{"isoffset", ResManager.loadKDString("是否抵消", "FinanceTermDetailPlugin_37", "tmc-tda-report", new Object[0]), "checkbox", false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // The parameter map must carry allorgids as a list of Long, orgview and org as
        // DynamicObject, and basecurrency as Long. A missing orgview or org makes getLong run on
        // null and throw NullPointerException.
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId =  ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId =  ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // Rows flagged as equity are dropped before any column is selected, so they never reach
        // the report or its sums.
        DataSet ds = FinanceInterestBearLiaDisDatahelper.getInterstBearLiaDisDataSet( this.getClass().getName(),orgIds, queryDate, baseCurrency, orgViewId, orgId, null).filter("isequity=false");
        // repayamount is selected twice. The alias isoffset_repayamount keeps the original
        // principal, because the update below clears repayamount on offset rows. org is copied
        // into both orgname and company.
        ds = ds.select("id, billno, org orgname, org company, financetype, creditortype, currencyname, drawamount, startintdate, expiredate, residueterm," +
                "repayamount, perpetualbond, loantype, exrepaymentdate, loanrate, isoutgroup, contractno, contractname, bankcatename, textcreditor," +
                "rowoffset, coloffset ,rate, srcdrawamount, srcrepayamount, repayamount isoffset_repayamount");
        // isoffset is 0 only when rowoffset and coloffset are both 0.0. For example, rowoffset 0.0
        // and coloffset 2.0 give isoffset 1. financetype 0, 1 and 2 become bank, bond and company,
        // and any other value, null included, becomes other.
        ds = ds.addFields(new String[]{"case when isoutgroup = 0 then 'in' else 'out' end", "case when rowoffset = 0.0 and coloffset = 0.0 then 0 else 1 end", "case when financetype = 0 then 'bank' else case when financetype = 1 then 'bond' else case when financetype = 2 then 'company' else 'other' end end end"}
                , new String[]{"isoutgroup1", "isoffset","financetype1"});
        // A residueterm of '-1d' is replaced by the localized overdue label, and every other term
        // passes through unchanged.
        String residueTermStr = String.format("case when residueterm='-1d' then '%s' else residueterm end",  ResManager.loadKDString("逾期", "FinanceTermDetailPlugin_38", "tmc-tda-report", new Object[0]));
        // This update reads the isoffset column, so it must run after addFields. For example, a
        // row with repayamount 500 and isoffset 1 ends with repayamount 0.0 and drawamount 0.0,
        // while isoffset_repayamount stays 500.
        ds = ds.updateFields(new String[]{"drawamount", "repayamount", "residueterm"}, new String[]{"case when isoffset = 1 then 0.0 else drawamount end", "case when isoffset = 1 then 0.0 else repayamount end", residueTermStr});
        return ds;
    }

    @Override
    protected List<String> getSumLists() {
        // Both principal columns are totalled: repayamount excludes offset rows and
        // isoffset_repayamount includes them.
        return Arrays.asList("repayamount", "isoffset_repayamount");
    }

    @Override
    protected Set<String> getCovertList(){
        // Only drawamount is listed. repayamount and the source-currency amounts are not.
        Set<String> set = new HashSet(8);
        set.add("drawamount");
        return set;
    }

    @Override
    protected List<String> getOrderByList(){
        // Rows are ordered first by the derived financing key and then by bill, contract, creditor
        // and expected repayment date.
        return Arrays.asList("financetype1", "billno", "contractno", "textcreditor", "exrepaymentdate");
    }

    @Override
    public Map<String, String> getHyperlinkMap() {
        // Both link columns map to the row's id column, so bill and contract links lead to the
        // same record.
        Map<String, String>  map = new HashMap(4);
        map.put("billno", "id");
        map.put("contractno","id");
        return map;
    }

    @Override
    public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
        // Reads loantype from the clicked row's model data and returns the entity to open for it.
        Function<HyperLinkClickEvent, String> hyperLinkFunction = (hyperLinkClickEvent) -> {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            ReportList reportList = (ReportList) hyperLinkClickEvent.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject rowData = reportModel.getRowData(rowIndex);
            String loantype = rowData.getString("loantype");
            String linkEntity = "cfm_loanbill";
            // loan and sl open cfm_loanbill_b_l, ec and entrust open cfm_loanbill_e_l, bond opens
            // cfm_loanbill_bond, and lease uses the form id from FinanceDataHelper. Any other
            // value, null included, keeps the default cfm_loanbill.
            if (!"loan".equals(loantype) && !"sl".equals(loantype)) {
                if (!"ec".equals(loantype) && !"entrust".equals(loantype)) {
                    if ("bond".equals(loantype)) {
                        linkEntity = "cfm_loanbill_bond";
                    } else if ("lease".equals(loantype)) {
                        linkEntity = FinanceDataHelper.getLeaseFormId();
                    }
                } else {
                    linkEntity = "cfm_loanbill_e_l";
                }
            } else {
                linkEntity = "cfm_loanbill_b_l";
            }
            return linkEntity;
        };
        return hyperLinkFunction;
    }

    @Override
    protected DataSet beforeReturn(DataSet result) {
        // srcrepayamount is recomputed from the result's repayamount, overwriting the selected
        // value. For example, 700 at rate 7 gives 100. A null or zero rate yields 0.00 instead of
        // dividing, and an offset row whose repayamount was zeroed also yields 0.
        return result.updateField("srcrepayamount", "case when rate is null or rate=0 then 0.00 else repayamount/rate end");
    }
}
