/*
 * Supplies a guarantee contract detail list. getColumnItems describes the columns, and getDataSet
 * loads contracts for all queried organizations and reshapes them to match. The remaining
 * overrides tell the base detail plugin which columns to sum, which to convert to reporting
 * currency, how to sort and where the bill number links. getDataSet first rewrites reguaranteetype
 * into an in-group or out-group label. It then projects and renames fields, turning flags into
 * '0'/'1' strings for the checkbox columns. Last, handleDataSet replaces guarantee way codes with
 * their display text.
 */
package kd.tmc.tda.report.gm.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.GuaranteeTypeEntityEnum;
import kd.tmc.tda.common.enums.GuaranteeWayEntityEnum;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.gm.helper.GuaranteeReportHelper;

/**
 * @Description:担保合同明细
 */
public class GuaranteeContractDetailDataListPlugin extends AbstractDetailDataPlugin {

    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry holds a field key, a caption loaded from the tmc-tda-report resources, a
        // control type and a boolean flag, plus an item list for combo columns; the keys must
        // match the aliases produced by getDataSet, and the LinkedList keeps them in insertion
        // order.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"orgname", ResManager.loadKDString("担保人", "GuaranteeContractDetailDataListPlugin_0",
                "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"gmbillno", ResManager.loadKDString("单据编号", "GuaranteeContractDetailDataListPlugin_1",
                "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"guaranteeno", ResManager.loadKDString("担保合同号", "GuaranteeContractDetailDataListPlugin_2",
                "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"guaranteename", ResManager.loadKDString("担保品种", "GuaranteeContractDetailDataListPlugin_3",
                "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"guaranteeway", ResManager.loadKDString("担保方式", "GuaranteeContractDetailDataListPlugin_4",
                "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"ischange", ResManager.loadKDString("已调整", "GuaranteeContractDetailDataListPlugin_5",
                "tmc-tda-report", new Object[0]), "checkbox", false});
        field.add(new Object[]{"isexceedstock", ResManager.loadKDString("超股比", "GuaranteeContractDetailDataListPlugin_6",
                "tmc-tda-report", new Object[0]), "checkbox", false});
        field.add(new Object[]{"isfinance", ResManager.loadKDString("融资性", "GuaranteeContractDetailDataListPlugin_25",
                "tmc-tda-report", new Object[0]), "checkbox", false});
        field.add(new Object[]{"guaranteedorgtext", ResManager.loadKDString("被担保人", "GuaranteeContractDetailDataListPlugin_7",
                "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"reguaranteetype", ResManager.loadKDString("被担保人类型", "GuaranteeContractDetailDataListPlugin_8",
                "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"countorguaway", ResManager.loadKDString("反担保类型", "GuaranteeContractDetailDataListPlugin_9",
                "tmc-tda-report", new Object[0]), "text", false});
        // The only combo column: its options come from GuaranteeTypeEntityEnum, so the stored
        // creditortype value is shown through that item list.
        field.add(new Object[]{"creditortype", ResManager.loadKDString("债权人类型", "GuaranteeContractDetailDataListPlugin_10",
                "tmc-tda-report", new Object[0]), "combofield", false, getValueMapItemList(GuaranteeTypeEntityEnum.valueMapItemList())});
        field.add(new Object[]{"creditortext", ResManager.loadKDString("债权人", "GuaranteeContractDetailDataListPlugin_11",
                "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "GuaranteeContractDetailDataListPlugin_12",
                "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"rate", ResManager.loadKDString("汇率", "GuaranteeContractDetailDataListPlugin_13",
                "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"totalamount", ResManager.loadKDString("单据担保合约金额", "GuaranteeContractDetailDataListPlugin_26",
                "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"gm_rate", ResManager.loadKDString("担保比例", "GuaranteeContractDetailDataListPlugin_27",
                "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"originalamount", ResManager.loadKDString("担保合约金额", "GuaranteeContractDetailDataListPlugin_14", "tmc-tda-report", new Object[0]),
                "decimal", false});
        field.add(new Object[]{"amount", ResManager.loadKDString("担保合约折报告币", "GuaranteeContractDetailDataListPlugin_15", "tmc-tda-report", new Object[0]),
                "decimal", false});
        field.add(new Object[]{"begindate", ResManager.loadKDString("担保开始日期", "GuaranteeContractDetailDataListPlugin_16", "tmc-tda-report", new Object[0]),
                "date", false});
        field.add(new Object[]{"enddate", ResManager.loadKDString("担保结束日期", "GuaranteeContractDetailDataListPlugin_17",
                "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"isexpire", ResManager.loadKDString("担保超期", "GuaranteeContractDetailDataListPlugin_28",
                "tmc-tda-report", new Object[0]), "checkbox", false});
        field.add(new Object[]{"bizdate", ResManager.loadKDString("合同登记日期", "GuaranteeContractDetailDataListPlugin_18",
                "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"originaldutyamount", ResManager.loadKDString("担保责任金额", "GuaranteeContractDetailDataListPlugin_19",
                "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"dutyamount", ResManager.loadKDString("担保责任金额折报告币", "GuaranteeContractDetailDataListPlugin_20",
                "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"close", ResManager.loadKDString("关闭", "GuaranteeContractDetailDataListPlugin_21",
                "tmc-tda-report", new Object[0]), "checkbox", false});
        field.add(new Object[]{"closetime", ResManager.loadKDString("关闭日期", "GuaranteeContractDetailDataListPlugin_22",
                "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"originalguaranteeamount", ResManager.loadKDString("担保费", "GuaranteeContractDetailDataListPlugin_29",
                "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"guaranteeamount", ResManager.loadKDString("担保费折报告币", "GuaranteeContractDetailDataListPlugin_30",
                "tmc-tda-report", new Object[0]), "decimal", false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        // Unlike the analysis report, this passes an extra true argument to the shared contract
        // query.
        DataSet ds = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, orgIds, true);
        // org is selected twice, as orgname and company, and total_amount_rate is renamed gm_rate
        // to match the column keys. Checkbox columns get strings: isexceedstock FALSE gives '0'
        // and anything else '1'; isfinance is '1' only for 'finance'; close is '1' only when
        // bizstatus is 'closed'.
        String props = "id, org orgname, org company, billno gmbillno, guaranteeno, guaranteename, guaranteeway, ischange, guaranteedorgtext,reguaranteetype, " +
                "countorguaway, creditortype, creditortext, currencyname, rate, originalamount, amount, totalamount, total_amount_rate gm_rate," +
                "begindate, enddate, bizdate, originaldutyamount, dutyamount, closetime, isexpire, guaranteeamount, originalguaranteeamount," +
                "case when isexceedstock=FALSE then '0' else '1' end as isexceedstock," +
                "case when isfinance='nofinance' then '0' when isfinance='finance' then '1' else '0' end as isfinance," +
                "case when bizstatus='closed' then '1' else '0' end as close";
        // Registered-organization types bos_org and tmc_org get the in-group label, and every
        // other type gets the out-group label.
        String reguaranteeTypeStr = String.format("case when reguaranteetype='bos_org' or reguaranteetype='tmc_org' then '%1$s' else '%2$s' end",
                ResManager.loadKDString("集团内担保", "GuaranteeContractDetailDataListPlugin_23", "tmc-tda-report",
                        new Object[0]), ResManager.loadKDString("集团外担保", "GuaranteeContractDetailDataListPlugin_24",
                        "tmc-tda-report", new Object[0]));
        // This must run before select(props), which reads reguaranteetype by name, so the label
        // text is what reaches the list.
        ds = ds.updateField("reguaranteetype", reguaranteeTypeStr);
        return handleDataSet(ds.select(props));
    }

    private DataSet handleDataSet(DataSet ds){

        // The code-to-text map is loaded once, outside the map function, so it is not fetched
        // again for each row.
        Map<String, String> valueMapText = GuaranteeWayEntityEnum.valueMapText();
        // The input row meta is captured and returned as the result meta, so the output keeps the
        // same columns in the same order.
        RowMeta rowMetas = ds.getRowMeta();
        ds = ds.map(new MapFunction() {
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }
            public Object[] map(Row row) {
                List<Object>  rowInfo = new ArrayList<>(64);
                // Values are added in rowMetas order so each array position lines up with the
                // reused meta.
                for (String fieldName : rowMetas.getFieldNames()) {
                    if ("guaranteeway".equals(fieldName) || "countorguaway".equals(fieldName)){
                        String guaranteeway = row.getString(fieldName);
                        // Empty codes become an empty string instead of being passed to the helper
                        // lookup.
                        if (EmptyUtil.isEmpty(guaranteeway)){
                            rowInfo.add("");
                        }else{
                            rowInfo.add(GuaranteeReportHelper.GuaranteewayValueMapText(guaranteeway, valueMapText));
                        }
                    }else{
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }
        });
        return ds;
    }

    @Override
    protected List<String> getSumLists() {
        // Only the reporting-currency contract and duty amounts are handed to the base plugin for
        // summing.
        return Arrays.asList("amount", "dutyamount");
    }

    @Override
    protected Set<String> getCovertList() {
        // 将源币值转换成报告币
        Set<String> set = new HashSet<>(8);
        // Only the guarantee fee is listed for conversion.
        set.add("guaranteeamount");
        return set;
    }

    @Override
    public Map<String, String> getHyperlinkMap() {
        // The gmbillno cell becomes a link keyed by the row's id value.
        return Collections.singletonMap("gmbillno", "id");
    }

    @Override
    public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
        // Every click opens gm_guaranteecontract, whatever the event carries.
        return hyperLinkClickEvent -> "gm_guaranteecontract";
    }

    @Override
    protected List<String> getOrderByList() {
        // Rows sort by guaranteename ascending; within a name, isexceedstock DESC puts '1' before
        // '0'. Bill numbers then sort descending as strings, and guaranteed party and creditor
        // texts sort ascending.
        List<String> orderList = new ArrayList<>(6);
        orderList.add("guaranteename");
        orderList.add("isexceedstock DESC");
        orderList.add("gmbillno DESC");
        orderList.add("guaranteedorgtext");
        orderList.add("creditortext");
        return orderList;
    }
}
