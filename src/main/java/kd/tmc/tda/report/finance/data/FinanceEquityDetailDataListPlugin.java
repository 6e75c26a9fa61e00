/*
 * Builds a detail report of equity-flagged financing records (loans, bonds, leases and so on) for
 * the selected organizations and query date. getColumnItems declares the displayed columns.
 * getDataSet takes rows from FinanceDataHelper, derives classification columns, and zeroes the
 * base-currency amounts of offset rows. It then rewrites guarantee codes into localized labels and
 * looks up the market reference rate in effect on each row's interest start date. It also attaches
 * a short/long term label. The remaining overrides tell the parent report which columns to sum,
 * sort, count, filter on and hyperlink, and which bill form opens for a clicked bill number.
 */
package kd.tmc.tda.report.finance.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinanceTermDateHelper;

/**
 * Supplies the column layout, data set and report settings that AbstractDetailDataPlugin uses to
 * render the equity financing detail list.
 */
public class FinanceEquityDetailDataListPlugin extends AbstractDetailDataPlugin {

    /**
     * Each entry is {field key, localized label, field type, Boolean.FALSE} and, for combofield
     * columns, a trailing value-to-label list from getValueMapItemList. The keys must match column
     * names produced by getDataSet, or the column shows no data.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new ArrayList(40);
        field.add(new Object[]{"orgname", ResManager.loadKDString("借款人/发行人", "FinanceDetailDataListPlugin_0", "tmc-tda-report", new Object[0]), "text", Boolean.FALSE});
        field.add(new Object[]{"billno", ResManager.loadKDString("单据编号", "FinanceDetailDataListPlugin_1", "tmc-tda-report", new Object[0]), "text", Boolean.FALSE});
        field.add(new Object[]{"contractno", ResManager.loadKDString("合同编号", "FinanceDetailDataListPlugin_2", "tmc-tda-report", new Object[0]), "text", Boolean.FALSE});
        field.add(new Object[]{"contractname", ResManager.loadKDString("合同名称", "FinanceDetailDataListPlugin_3", "tmc-tda-report", new Object[0]), "text", Boolean.FALSE});
        field.add(new Object[]{"finproductname", ResManager.loadKDString("融资品种", "FinanceDetailDataListPlugin_18", "tmc-tda-report", new Object[0]), "text", Boolean.FALSE});
        // The stored loantype codes (loan, sl, ec, entrust, bond, lease) are the same codes
        // getHyperlinkEntity uses to pick the bill form.
        field.add(new Object[]{"loantype", ResManager.loadKDString("贷款类型", "FinanceDetailDataListPlugin_11", "tmc-tda-report", new Object[0]), "combofield", Boolean.FALSE, this.getValueMapItemList("loan", ResManager.loadKDString("普通贷款", "FinanceDetailDataListPlugin_12", "tmc-tda-report", new Object[0]), "sl", ResManager.loadKDString("银团贷款", "FinanceDetailDataListPlugin_13", "tmc-tda-report", new Object[0]), "ec", ResManager.loadKDString("企业往来", "FinanceDetailDataListPlugin_14", "tmc-tda-report", new Object[0]), "entrust", ResManager.loadKDString("委托贷款", "FinanceDetailDataListPlugin_15", "tmc-tda-report", new Object[0]), "bond", ResManager.loadKDString("债券发行", "FinanceDetailDataListPlugin_16", "tmc-tda-report", new Object[0]), "lease", ResManager.loadKDString("融资租赁", "FinanceDetailDataListPlugin_17", "tmc-tda-report", new Object[0]))});
        field.add(new Object[]{"creditortype", ResManager.loadKDString("债权人类型", "FinanceDetailDataListPlugin_19", "tmc-tda-report", new Object[0]), "combofield", Boolean.FALSE, this.getValueMapItemList("innerunit", ResManager.loadKDString("内部单位", "FinanceDetailDataListPlugin_20", "tmc-tda-report", new Object[0]), "bank", ResManager.loadKDString("银行", "FinanceDetailDataListPlugin_21", "tmc-tda-report", new Object[0]), "finorg", ResManager.loadKDString("非银行金融机构", "FinanceDetailDataListPlugin_22", "tmc-tda-report", new Object[0]), "settlecenter", ResManager.loadKDString("结算中心", "FinanceDetailDataListPlugin_23", "tmc-tda-report", new Object[0]), "fincom", "", "custom", ResManager.loadKDString("客商", "FinanceDetailDataListPlugin_24", "tmc-tda-report", new Object[0]), "other", ResManager.loadKDString("其他", "FinanceDetailDataListPlugin_25", "tmc-tda-report", new Object[0]))});
        field.add(new Object[]{"textcreditor", ResManager.loadKDString("债权人", "FinanceDetailDataListPlugin_27", "tmc-tda-report", new Object[0]), "text", Boolean.FALSE});
        field.add(new Object[]{"realregion", ResManager.loadKDString("地域范围", "FinanceDetailDataListPlugin_28", "tmc-tda-report", new Object[0]), "combofield", Boolean.FALSE, this.getValueMapItemList("R1", ResManager.loadKDString("中国大陆", "FinanceDetailDataListPlugin_29", "tmc-tda-report", new Object[0]), "R2", ResManager.loadKDString("港澳台", "FinanceDetailDataListPlugin_30", "tmc-tda-report", new Object[0]), "R3", ResManager.loadKDString("境外", "FinanceDetailDataListPlugin_31", "tmc-tda-report", new Object[0]))});

        // Displays the derived isoutgroup1 column ('in'/'out' built in getDataSet) rather than the
        // raw isoutgroup flag.
        field.add(new Object[]{"isoutgroup1", ResManager.loadKDString("贷款性质", "FinanceDetailDataListPlugin_32", "tmc-tda-report", new Object[0]), "combofield", Boolean.FALSE, this.getValueMapItemList("in", ResManager.loadKDString("集团内", "FinanceDetailDataListPlugin_33", "tmc-tda-report", new Object[0]), "out", ResManager.loadKDString("集团外", "FinanceDetailDataListPlugin_34", "tmc-tda-report", new Object[0]))});
        field.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "FinanceDetailDataListPlugin_35", "tmc-tda-report", new Object[0]), "text", Boolean.FALSE});

        field.add(new Object[]{"rate", ResManager.loadKDString("汇率", "FinanceDetailDataListPlugin_36", "tmc-tda-report", new Object[0]), "decimal", Boolean.FALSE});
        field.add(new Object[]{"srcdrawamount", ResManager.loadKDString("借款/发行金额", "FinanceDetailDataListPlugin_37", "tmc-tda-report", new Object[0]), "decimal", Boolean.FALSE});
        field.add(new Object[]{"drawamount", ResManager.loadKDString("借款/发行金额折本位币", "FinanceDetailDataListPlugin_38", "tmc-tda-report", new Object[0]), "decimal", Boolean.FALSE});
        field.add(new Object[]{"srcrepayamount", ResManager.loadKDString("借款余额", "FinanceDetailDataListPlugin_39", "tmc-tda-report", new Object[0]), "decimal", Boolean.FALSE});
        field.add(new Object[]{"repayamount", ResManager.loadKDString("借款余额折本位币", "FinanceDetailDataListPlugin_40", "tmc-tda-report", new Object[0]), "decimal", Boolean.FALSE});

        field.add(new Object[]{"bizdate", ResManager.loadKDString("放款日期/发行日期", "FinanceDetailDataListPlugin_41", "tmc-tda-report", new Object[0]), "date", Boolean.FALSE});
        field.add(new Object[]{"startintdate", ResManager.loadKDString("起息日", "FinanceDetailDataListPlugin_42", "tmc-tda-report", new Object[0]), "date", Boolean.FALSE});
        field.add(new Object[]{"cleardate", ResManager.loadKDString("还清日期", "FinanceDetailDataListPlugin_44", "tmc-tda-report", new Object[0]), "date", Boolean.FALSE});


        field.add(new Object[]{"interesttype", ResManager.loadKDString("利率类型", "FinanceDetailDataListPlugin_46", "tmc-tda-report", new Object[0]), "combofield", Boolean.FALSE, this.getValueMapItemList("fixed", ResManager.loadKDString("固定利率", "FinanceDetailDataListPlugin_47", "tmc-tda-report", new Object[0]), "float", ResManager.loadKDString("浮动利率", "FinanceDetailDataListPlugin_48", "tmc-tda-report", new Object[0]))});
        field.add(new Object[]{"referenceratevalue", ResManager.loadKDString("参考利率", "FinanceDetailDataListPlugin_49", "tmc-tda-report", new Object[0]), "decimal", Boolean.FALSE});
        field.add(new Object[]{"ratefloatpoint", ResManager.loadKDString("浮动点数", "FinanceDetailDataListPlugin_50", "tmc-tda-report", new Object[0]), "decimal", Boolean.FALSE});
        field.add(new Object[]{"rateadjustdate", ResManager.loadKDString("首次利率重置日", "FinanceDetailDataListPlugin_51", "tmc-tda-report", new Object[0]), "date", Boolean.FALSE});
        field.add(new Object[]{"rateadjustcycletype", ResManager.loadKDString("利率重置周期符号", "FinanceDetailDataListPlugin_52", "tmc-tda-report", new Object[0]), "combofield", Boolean.FALSE, this.getValueMapItemList("D", ResManager.loadKDString("按天", "FinanceDetailDataListPlugin_53", "tmc-tda-report", new Object[0]), "W", ResManager.loadKDString("按周", "FinanceDetailDataListPlugin_54", "tmc-tda-report", new Object[0]), "M", ResManager.loadKDString("按月", "FinanceDetailDataListPlugin_55", "tmc-tda-report", new Object[0]))});
        field.add(new Object[]{"rateadjustcycle", ResManager.loadKDString("利率重置周期", "FinanceDetailDataListPlugin_56", "tmc-tda-report", new Object[0]), "integer", Boolean.FALSE});
        field.add(new Object[]{"startloanrate", ResManager.loadKDString("起息日利率", "FinanceDetailDataListPlugin_57", "tmc-tda-report", new Object[0]), "decimal", Boolean.FALSE});
        field.add(new Object[]{"loanrate", ResManager.loadKDString("最新利率", "FinanceDetailDataListPlugin_58", "tmc-tda-report", new Object[0]), "decimal", Boolean.FALSE});
        // The labels here are plain day-count convention names and are not localized, unlike the
        // other value maps.
        field.add(new Object[]{"basis", ResManager.loadKDString("计息基准", "FinanceDetailDataListPlugin_59", "tmc-tda-report", new Object[0]), "combofield", Boolean.FALSE,
                this.getValueMapItemList("Actual_360","Actual/360",
                        "Actual_365","Actual/365",
                        "Actual_actual","Actual/actual",
                        "SIA_30_360","30/360(SIA)",
                        "BMA_30_360","30/360(BMA)",
                        "ISDA_30_360","30/360(ISDA)",
                        "European_30_360","30/360(European)",
                        "Japanese_Actual_365","Actual/365(Japanese)",
                        "ICMA_Actual_actual","Actual/actual(ICMA)",
                        "ICMA_Actual_360","Actual/360(ICMA)",
                        "ICMA_Actual_365","Actual/365(ICMA)",
                        "ICMA_30_360","30/360E(ICMA)",
                        "ISDA_Actual_365","Actual/365(ISDA)",
                        "BUS_252","BUS/252")
        });

        // The two first-redemption columns are the only ones using
        // FinanceEquityDetailDataListPlugin resource keys. The rest share the
        // FinanceDetailDataListPlugin keys.
        field.add(new Object[]{"firstredeemterm", ResManager.loadKDString("首次赎回期限", "FinanceEquityDetailDataListPlugin_0", "tmc-tda-report", new Object[0]), "text", Boolean.FALSE});
        field.add(new Object[]{"firstredeemdate", ResManager.loadKDString("首次赎回日期", "FinanceEquityDetailDataListPlugin_1", "tmc-tda-report", new Object[0]), "date", Boolean.FALSE});



        field.add(new Object[]{"repaymentway", ResManager.loadKDString("还款方式", "FinanceDetailDataListPlugin_60", "tmc-tda-report", new Object[0]), "combofield", Boolean.FALSE, this.getValueMapItemList("bqhblsbq", ResManager.loadKDString("到期还本，利随本清", "FinanceDetailDataListPlugin_61", "tmc-tda-report", new Object[0]), "dqhblsbq", ResManager.loadKDString("定期还本，利随本清", "FinanceDetailDataListPlugin_62", "tmc-tda-report", new Object[0]), "bqhbdqhx", ResManager.loadKDString("到期还本，定期还息", "FinanceDetailDataListPlugin_63", "tmc-tda-report", new Object[0]), "dqhbdqhx", ResManager.loadKDString("定期还本，定期还息", "FinanceDetailDataListPlugin_64", "tmc-tda-report", new Object[0]), "debx", ResManager.loadKDString("等额本息", "FinanceDetailDataListPlugin_65", "tmc-tda-report", new Object[0]), "debj", ResManager.loadKDString("等额本金", "FinanceDetailDataListPlugin_66", "tmc-tda-report", new Object[0]), "dbdx", ResManager.loadKDString("等本等息", "FinanceDetailDataListPlugin_67", "tmc-tda-report", new Object[0]), "zdyhk", ResManager.loadKDString("自定义还款", "FinanceDetailDataListPlugin_68", "tmc-tda-report", new Object[0]))});
        field.add(new Object[]{"settleintmode", ResManager.loadKDString("结息方式", "FinanceDetailDataListPlugin_69", "tmc-tda-report", new Object[0]), "combofield", Boolean.FALSE, this.getValueMapItemList("ykx", ResManager.loadKDString("预扣息", "FinanceDetailDataListPlugin_70", "tmc-tda-report", new Object[0]), "lsbq", ResManager.loadKDString("利随本清", "FinanceDetailDataListPlugin_71", "tmc-tda-report", new Object[0]), "gdpljx", ResManager.loadKDString("固定频率结息", "FinanceDetailDataListPlugin_72", "tmc-tda-report", new Object[0]))});
        field.add(new Object[]{"guarantee", ResManager.loadKDString("担保方式", "FinanceDetailDataListPlugin_73", "tmc-tda-report", new Object[0]), "text", Boolean.FALSE});
        field.add(new Object[]{"drawway", ResManager.loadKDString("提款和发行方式", "FinanceDetailDataListPlugin_74", "tmc-tda-report", new Object[0]), "combofield", Boolean.FALSE, this.getValueMapItemList("once", ResManager.loadKDString("一次性", "FinanceDetailDataListPlugin_75", "tmc-tda-report", new Object[0]), "stage", ResManager.loadKDString("分期", "FinanceDetailDataListPlugin_76", "tmc-tda-report", new Object[0]))});
        field.add(new Object[]{"isrenewal", ResManager.loadKDString("是否展期", "FinanceDetailDataListPlugin_77", "tmc-tda-report", new Object[0]), "checkbox", Boolean.FALSE});
        field.add(new Object[]{"renewalexpiredate", ResManager.loadKDString("展期到期日期", "FinanceDetailDataListPlugin_78", "tmc-tda-report", new Object[0]), "date", Boolean.FALSE});

        return field;
    }

    /**
     * Reads allorgids, org view, org and basecurrency from paramMap. The org view and org entries
     * must be non-null DynamicObjects, because getLong("id") is called on them directly.
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = (List) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // Keeps only rows whose isequity is true. The select adds a constant termyearnumber of 0
        // so the column exists for FinanceTermDateHelper.parseTerm and the term label below.
        DataSet ds = FinanceDataHelper.getFinanceDataSet(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId, orgId)
                .filter("isequity=true")
                .select("id,company,billno,contractno,contractname,financemode,financetype,loantype,finproductname,creditortype,bankcatename,textcreditor,realregion,isoutgroup,currencyname,rate,srcdrawamount,drawamount,"
                        +
		"srcrepayamount,repayamount,bizdate,startintdate,expiredate,term,0 termyearnumber,cleardate,interesttype," +
                        "ratefloatpoint,rateadjustcycletype,rateadjustcycle,startloanrate,loanrate,basis,repaymentway,settleintmode,guarantee,drawway,isrenewal,renewalexpiredate," +
                        "rowoffset,coloffset,rateadjustdate,referencerate,referenceratevalue,firstredeemterm,firstredeemdate");
        // Derives financemode1 ('a' when financemode is 0, else 'b') and isoutgroup1 ('in'/'out').
        // isoffset is 0 only when both rowoffset and coloffset are 0.0, so a row with rowoffset
        // 0.0 and coloffset 2.5 gets 1. financetype1 maps 0/1/2 to bank/bond/company and anything
        // else to other.
        ds = ds.addFields(new String[]{"case when financemode = 0 then 'a' else 'b' end", "case when isoutgroup = 0 then 'in' else 'out' end", "case when rowoffset = 0.0 and coloffset = 0.0 then 0 else 1 end", "case when financetype = 0 then 'bank' else case when financetype = 1 then 'bond' else case when financetype = 2 then 'company' else 'other' end end end"}, new String[]{"financemode1", "isoutgroup1", "isoffset", "financetype1"});
        // Offset rows keep their source-currency amounts but get base-currency draw and balance
        // amounts of 0.0. Because those two columns are the summed ones, offset rows add nothing
        // to the totals.
        ds = ds.updateFields(new String[]{"drawamount", "repayamount"}, new String[]{"case when isoffset = 1 then 0.0 else drawamount end", "case when isoffset = 1 then 0.0 else repayamount end"});

        //查询市场利率参考利率数据
        QFilter mdRateFilter = new QFilter("enable","=","1");
        // Loads every enabled market rate row sorted by referrate, then bizdate, ascending. The
        // lookup below relies on this order to pick the latest rate by taking the last element.
        DataSet mdRateDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"md_datarate","referrate,bizdate,endprice",mdRateFilter.toArray(),"referrate asc,bizdate asc");
        List<Map<String,Object>> mdRateList = new ArrayList<>(10);
        for(Row row : mdRateDataSet){
            Map<String,Object> tempMap = new HashMap<>(4);
            tempMap.put("referrate",row.get("referrate"));
            tempMap.put("bizdate",row.get("bizdate"));
            tempMap.put("endprice",row.get("endprice"));
            mdRateList.add(tempMap);
        }
        // groupingBy keeps encounter order inside each list, so every list holds one reference
        // rate's quotes in ascending bizdate order.
        Map<Long, List<Map<String, Object>>> mdRateMap = mdRateList.stream().collect(Collectors.groupingBy(o3 -> (Long) o3.get("referrate")));
        // rowMeta is captured before mapping and also returned as the result meta, so the mapper
        // must keep the same columns in the same positions; it only overwrites values in place.
        RowMeta rowMeta = ds.getRowMeta(); ds = ds.map(new MapFunction() {public Object[] map(Row row) { Object[] data = RowUtil.toArray(row);

            // Guarantee holds comma-separated codes. Each digit 1 to 7 is replaced by its
            // localized label, then blank pieces are dropped and the rest re-joined. For example
            // "2,5" becomes the guarantee label and the pledge label, comma-separated.
            int guaranteeIndex = rowMeta.getFieldIndex("guarantee");
            if (StringUtils.isNotEmpty(row.getString("guarantee"))) {
                data[guaranteeIndex] = Arrays.stream(row.getString("guarantee")
                        .replace("1", ResManager.loadKDString("信用", "FinanceDetailDataListPlugin_80", "tmc-tda-report", new Object[0]))
                        .replace("7", ResManager.loadKDString("信用/无担保", "FinanceDetailDataListPlugin_81", "tmc-tda-report", new Object[0]))
                        .replace("6", ResManager.loadKDString("其他", "FinanceDetailDataListPlugin_82", "tmc-tda-report", new Object[0]))
                        .replace("5", ResManager.loadKDString("质押", "FinanceDetailDataListPlugin_83", "tmc-tda-report", new Object[0]))
                        .replace("4", ResManager.loadKDString("抵押", "FinanceDetailDataListPlugin_84", "tmc-tda-report", new Object[0]))
                        .replace("3", ResManager.loadKDString("保证金", "FinanceDetailDataListPlugin_85", "tmc-tda-report", new Object[0]))
                        .replace("2", ResManager.loadKDString("保证", "FinanceDetailDataListPlugin_86", "tmc-tda-report", new Object[0]))
                        .split(",")).filter(s -> !StringUtils.isBlank(s)).collect(Collectors.joining(","));
            }
            // Rows without a reference rate return here with only the guarantee rewritten, leaving
            // referenceratevalue as selected.
            int index = rowMeta.getFieldIndex("referenceratevalue");
            Long referencerate = row.getLong("referencerate");
            if(referencerate==null){return data;}
            Date startintdate = row.getDate("startintdate");

            List<Map<String, Object>> mdRateTempMap = (List<Map<String, Object>>) mdRateMap.get(referencerate);
            if(!EmptyUtil.isEmpty(mdRateTempMap)){

                // Keeps quotes dated on or before the interest start date. With quotes on days 1,
                // 10 and 20 and a start on day 15, the list is days 1 and 10, and the last element
                // (day 10) supplies endprice. If every quote is later than the start date, the
                // list is empty and the original value stays.
                List<Map<String, Object>> tempList = mdRateTempMap.stream().filter(m->m.get("bizdate")!=null && ((Date) m.get("bizdate")).getTime()<=startintdate.getTime()).collect(Collectors.toList());
                if(!EmptyUtil.isEmpty(tempList)){
                    Map<String, Object> rateRow = tempList.get(tempList.size()-1);
                    //取最接近起息日的利率
                    data[index] = rateRow.get("endprice");
                }
            }

            return data;
        }

            // The mapper declares the same meta it was built from, matching the unchanged column
            // layout of the arrays it returns.
            public RowMeta getResultRowMeta() { return rowMeta; }

        });
        // Copies isoffset into isoffsetNum, the column named by getCountField and checked in
        // getNotNullFilterStr.
        ds = ds.addField("isoffset", "isoffsetNum");
        ds = FinanceTermDateHelper.parseTerm(ds);
        // A termyearnumber of 1 or 2 yields the short-term label. Any other value, including the
        // initial 0 if left unchanged, yields the long-term label. %1$s and %2$s insert the two
        // localized texts into the SQL-like expression.
        String termYearText = String.format(
                "case when termyearnumber=1 or termyearnumber=2 then '%1$s' else '%2$s' end",
                ResManager.loadKDString("短期", "FinanceDetailDataListPlugin_89", "tmc-tda-report", new Object[0]),
                ResManager.loadKDString("长期", "FinanceDetailDataListPlugin_90", "tmc-tda-report", new Object[0]));
        return ds.addField(termYearText, "termyeartext");

    }

    /*  合计金额字段
     * repayamount   借款余额折本位币
     * drawamount    借款/发行金额折本位币
     * */
    @Override
    protected List<String> getSumLists() {
        // Both summed columns are the base-currency amounts that were zeroed for offset rows in
        // getDataSet.
        return Arrays.asList("repayamount", "drawamount");
    }
    /*  排序字段
     * */
    @Override
    protected List<String> getOrderByList() {
        // Sorts first by the derived financetype1 (bank, bond, company, other), then by loan type,
        // product and creditor details.
        return Arrays.asList("financetype1", "loantype", "finproductname", "creditortype", "bankcatename", "textcreditor");
    }

    @Override
    public Map<String, String> getHyperlinkMap() {
        // Makes the billno column clickable, using the row's id column as the link key;
        // getHyperlinkEntity chooses which form that id opens in.
        return Collections.singletonMap("billno", "id");
    }

    @Override
    protected String getCountField() {
        // Uses isoffsetNum, which is 1 for offset rows and 0 otherwise.
        return "isoffsetNum";
    }

    @Override
    protected Boolean getIsRemoveNoDataFlag() {
        // Returns FALSE so the parent does not drop rows it considers empty. Rows are kept or
        // filtered through getNotNullFilterStr instead.
        return Boolean.FALSE;
    }

    @Override
    protected String getNotNullFilterStr() {
        // Extends the parent's condition on the summed columns with an OR on isoffsetNum. An
        // offset row, whose base-currency amounts are now 0.0, still matches through its non-zero
        // isoffsetNum.
        String filterStr = getFilterStr(getSumLists());
        return filterStr + " or (isoffsetNum != 0)";
    }

    @Override
    public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
        // Reads the clicked row from the report model by its row index and maps its loantype to a
        // bill form entity.
        Function<HyperLinkClickEvent, String> hyperLinkFunction = (hyperLinkClickEvent -> {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            ReportList reportList = (ReportList) hyperLinkClickEvent.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject rowData = reportModel.getRowData(rowIndex);
            String loantype = rowData.getString("loantype");
            // loan and sl open the bank-loan form, ec and entrust open the entrusted-loan form,
            // and bond opens the bond form. Any other type, such as lease or a null loantype,
            // falls back to cfm_loanbill.
            String linkEntity = "cfm_loanbill";
            if ("loan".equals(loantype) || "sl".equals(loantype))
                linkEntity = "cfm_loanbill_b_l";
            else if ("ec".equals(loantype) || "entrust".equals(loantype))
                linkEntity = "cfm_loanbill_e_l";
            else if ("bond".equals(loantype)) {
                linkEntity = "cfm_loanbill_bond";
            }
            return linkEntity;
        });
        return hyperLinkFunction;
    }

}
