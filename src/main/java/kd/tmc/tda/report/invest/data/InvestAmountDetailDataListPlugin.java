/*
 * Builds a detail report of investment holdings and their revenue figures for the selected
 * organisations, in the report currency. getColumnItems describes the columns. getDataSet pulls
 * detail rows from InvestDataHelper for every date range, renames and derives columns, narrows
 * them to the chosen period type, zeroes offset amounts and relabels one kind of redemption
 * revenue before InvestReportDataHelper.parseDateType shapes them. The sum and order lists, the
 * hyperlink mapping and beforeReturn work on the column names produced there, so a renamed alias
 * must be changed in all of them. beforeReturn recomputes expectrate from the derived rateamount
 * and avgprinciple columns.
 */
package kd.tmc.tda.report.invest.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.enums.InvestRevenueSortEnum;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.invest.helper.InvestReportDataHelper;

/**
 * Report plugin whose column keys must match the aliases selected in getDataSet.
 */
public class InvestAmountDetailDataListPlugin extends AbstractDetailDataPlugin {
    @Override
    protected List<Object[]> getColumnItems() {
        // Each descriptor holds the column key, a localized caption, a field type and a boolean
        // flag. Combofield entries add a fifth element with their value map items. The list is
        // returned in the order the entries are added.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"orgname", ResManager.loadKDString("单位名称", "InvestAmountDetailDataListPlugin_0", "tmc-tda-report", new Object[0]), "text", false});
        // The investment type options come from investTypeEnumItemList as alternating value and
        // name strings.
        field.add(new Object[]{"investtype",ResManager.loadKDString("投资理财品种", "InvestAmountDetailDataListPlugin_1", "tmc-tda-report", new Object[0]), "combofield", false,getValueMapItemList(investTypeEnumItemList())});
        field.add(new Object[]{"investbillno", ResManager.loadKDString("单据编号", "InvestAmountDetailDataListPlugin_2", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"bankcatename", ResManager.loadKDString("银行类别", "InvestAmountDetailDataListPlugin_3", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"bankname", ResManager.loadKDString("合作金融机构", "InvestAmountDetailDataListPlugin_4", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"bankaccountnumber", ResManager.loadKDString("存款账户", "InvestAmountDetailDataListPlugin_5", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "InvestAmountDetailDataListPlugin_6", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"rate", ResManager.loadKDString("汇率", "InvestAmountDetailDataListPlugin_7", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"initialamount", ResManager.loadKDString("金额", "InvestAmountDetailDataListPlugin_8", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"initialamountrpt", ResManager.loadKDString("金额折报告币", "InvestAmountDetailDataListPlugin_9", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"originalamount", ResManager.loadKDString("余额", "InvestAmountDetailDataListPlugin_10", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"amount", ResManager.loadKDString("余额折报告币", "InvestAmountDetailDataListPlugin_11", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"bizdate", ResManager.loadKDString("余额日期", "InvestAmountDetailDataListPlugin_12", "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"intdate", ResManager.loadKDString("起息日期", "InvestAmountDetailDataListPlugin_13", "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"expiredate", ResManager.loadKDString("到期日期", "InvestAmountDetailDataListPlugin_14", "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"term", ResManager.loadKDString("期限", "InvestAmountDetailDataListPlugin_15", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"customtype",ResManager.loadKDString("期间类型", "InvestAmountDetailDataListPlugin_16", "tmc-tda-report", new Object[0]), "combofield", false,getValueMapItemList(DateRangeEnum.valueMapItemList())});
        field.add(new Object[]{"date", ResManager.loadKDString("期间", "InvestAmountDetailDataListPlugin_17", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"revenuesort",ResManager.loadKDString("收益类别", "InvestAmountDetailDataListPlugin_25", "tmc-tda-report", new Object[0]), "combofield", false,getValueMapItemList(InvestRevenueSortEnum.valueMapItemList())});
        field.add(new Object[]{"startdate", ResManager.loadKDString("收益计算开始日期", "InvestAmountDetailDataListPlugin_18", "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"enddate", ResManager.loadKDString("收益计算结束日期", "InvestAmountDetailDataListPlugin_19", "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"days", ResManager.loadKDString("天数", "InvestAmountDetailDataListPlugin_20", "tmc-tda-report", new Object[0]), "integer", false});
        field.add(new Object[]{"dayweight", ResManager.loadKDString("天数权重", "InvestAmountDetailDataListPlugin_27", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"principle", ResManager.loadKDString("计息本金折报告币", "InvestAmountDetailDataListPlugin_26", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"avgprinciple", ResManager.loadKDString("平均余额折报告币", "InvestAmountDetailDataListPlugin_22", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"expectprofit", ResManager.loadKDString("收益折报告币", "InvestAmountDetailDataListPlugin_21", "tmc-tda-report", new Object[0]), "decimal", false});
        // The per-row value is overwritten in beforeReturn by rateamount divided by avgprinciple.
        field.add(new Object[]{"expectrate", ResManager.loadKDString("收益率（%）", "InvestAmountDetailDataListPlugin_23", "tmc-tda-report", new Object[0]), "decimal", false});
        // Rows flagged here show zero amount and initialamountrpt, because getDataSet moves their
        // figures into the isoffset_* columns.
        field.add(new Object[]{"isoffset", ResManager.loadKDString("抵消标识", "InvestAmountDetailDataListPlugin_24", "tmc-tda-report", new Object[0]), "checkbox", false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = (List) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // orgview must be present as a DynamicObject, because its id is read without a null check.
        long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        String customType = (String) paramMap.get("customtype");
        String dateType = (String) paramMap.get("datetype");
        // DateRangeEnum.ALL fetches rows for every period type, and the customtype/datetype filter
        // below picks the requested one.
        DataSet ds = InvestDataHelper.getInvestDetailDataSet(this.getClass().getName(), orgIds,
                queryDate, baseCurrency, orgViewId, DateRangeEnum.ALL);
        // company is selected twice, once renamed to orgname for display and once as is. billno
        // becomes investbillno, the hyperlink column. rateamount is avgprinciple times expectrate,
        // for example 1000 × 3.5 = 3500. It is kept so a combined rate can be rebuilt later. The
        // isoffset_* columns copy amount and initialamountrpt before those are zeroed for offset
        // rows.
        String props = "id, company orgname, company, investtype, billno investbillno, bankcatename, bankname, bankaccountnumber,"
                + "currencyname, rate, originalamount, amount, initialamount, initialamountrpt, bizdate, intdate, expiredate,"
                + "term, initialrate, frate, isoffset,customtype,datetype,"+
                 "startdate,enddate,days,expectprofit,avgprinciple,expectrate,revenuesort,billtype,principle,dayweight,"
                 + "avgprinciple*expectrate rateamount,amount isoffset_amount, initialamountrpt isoffset_initialamountrpt";
        ds = ds.select(props);
        // The filter runs when at least one of the two parameters is given, and the expression
        // always compares both columns.
        if(EmptyUtil.isNoEmpty(customType)||EmptyUtil.isNoEmpty(dateType)){
            Map<String, Object> filterParams = new HashMap<>(2);
            filterParams.put("customTypeParam", customType);
            filterParams.put("dateTypeParam", dateType);
            ds = ds.filter("customtype = customTypeParam and datetype = dateTypeParam", filterParams);
        }
        // Offset rows keep their amounts only in the isoffset_* columns
        String exp = "case when isoffset='1' then 0.0 else amount end";
        // Row by row: for isoffset '1', amount and initialamountrpt become 0.0, otherwise they
        // stay unchanged. revenuesort is relabelled to deposit_redeem_revenue only when billtype
        // is '10' and the sort is redeem_revenue. The revenuesort combo column needs that value in
        // InvestRevenueSortEnum to show a caption.
        ds = ds.updateFields(new String[]{"amount","initialamountrpt","revenuesort"}, new String[]{exp,
                "case when isoffset='1' then 0.0 else initialamountrpt end","case when billtype='10' and revenuesort='redeem_revenue' then 'deposit_redeem_revenue' else revenuesort end"});
        return InvestReportDataHelper.parseDateType(ds, queryDate);
    }

    @Override
    protected List<String> getSumLists() {
        // expectrate is not listed here. Because rateamount and avgprinciple are listed, their
        // ratio gives a principal-weighted rate rather than a sum of rates.
        return Arrays.asList("amount", "initialamountrpt","expectprofit",
                "avgprinciple","rateamount","isoffset_amount","isoffset_initialamountrpt");
    }

    @Override
    public Map<String, String> getHyperlinkMap() {
        // A click on investbillno is resolved through the row's id column.
        return Collections.singletonMap("investbillno","id");
    }

    @Override
    public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
        // The target form depends on the row's investtype. FINANCE goes to cim_finsubscribe and
        // NOTICE to cim_noticedeposit. FIX, STRUCT and HUGE go to cim_deposit. Any other value,
        // including null, falls to cim_finsubscribe, because equals(null) is false in every
        // branch.
        Function<HyperLinkClickEvent,String> hyperLinkFunction = (hyperLinkClickEvent -> {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            ReportList reportList = (ReportList)hyperLinkClickEvent.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject rowData = reportModel.getRowData(rowIndex);
            String investType = rowData.getString("investtype");
            String linkEntity;
            if (CashTypeEnum.FINANCE.getValue().equals(investType)) {
                linkEntity = "cim_finsubscribe";
            } else if (CashTypeEnum.NOTICE.getValue().equals(investType)) {
                linkEntity = "cim_noticedeposit";
            } else if (!CashTypeEnum.FIX.getValue().equals(investType) &&
                        !CashTypeEnum.STRUCT.getValue().equals(investType) &&
                        !CashTypeEnum.HUGE.getValue().equals(investType)) {
                linkEntity = "cim_finsubscribe";
            } else {
                linkEntity = "cim_deposit";
            }
            return linkEntity;
            });
        return hyperLinkFunction;
    }

    @Override
    protected List<String> getOrderByList() {
        // Rows are ordered by investment type, then bill number, then revenue start date. Revenue
        // sort is descending within equal start dates.
        List<String> orderList = new ArrayList<>(4);
        orderList.add("investtype");
        orderList.add("investbillno");
        orderList.add("startdate");
        orderList.add("revenuesort DESC");
        return orderList;
    }

    @Override
    protected DataSet beforeReturn(DataSet result) {
        // Rows with no or zero average principal get 0.00, which avoids dividing by zero.
        // Otherwise the rate is rateamount/avgprinciple. For example, rows of 1000 at 3.5 and 3000
        // at 2.0 combine to (3500 + 6000) / 4000 = 2.375.
        return result.updateField("expectrate","case when avgprinciple is null or avgprinciple=0 then 0.00 else rateamount/avgprinciple end");
    }

    /**
     * Produces a flat array of 2n strings for n enum constants: even indexes hold each constant's
     * value and the following odd index holds its name. This is the pairing getValueMapItemList
     * receives in getColumnItems.
     */
    private String[] investTypeEnumItemList(){
        InvestTypeEnum[] entityEnums = InvestTypeEnum.values();
        String[] array = new String[entityEnums.length * 2];
        int i = 0;
        for (InvestTypeEnum investTypeEnum : entityEnums) {
            array[i] = investTypeEnum.getValue();
            array[i + 1] = investTypeEnum.getName();
            i += 2;
        }
        return array;
    }
}
