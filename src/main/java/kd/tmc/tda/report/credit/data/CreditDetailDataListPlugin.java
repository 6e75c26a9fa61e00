/*
 * Builds a detail list of credit lines, one row per credit record returned by CreditLimitHelper.
 * getColumnItems declares the columns, and getDataSet fills them: it turns the domestic flag into
 * localized text, derives available amounts and a close flag in one select, then hands the result
 * to handleDataSet. handleDataSet swaps guarantee-way codes for display names, using a lookup
 * built from GuaranteeWayEnum. The remaining overrides supply the summed columns and the sort
 * order, and link creditno by id to the cfm_creditlimit entity.
 */
package kd.tmc.tda.report.credit.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.credit.helper.CreditLimitHelper;
import kd.tmc.tda.report.gm.helper.GuaranteeReportHelper;

public class CreditDetailDataListPlugin extends AbstractDetailDataPlugin {

    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry holds the field key, a localized caption, a field type and a boolean flag.
        // Combofield entries also carry a value map from getValueMapItemList. The keys must match
        // the aliases produced by the select in getDataSet, or the column has no data.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"orgname", ResManager.loadKDString("授信主体", "CreditDetailDataListPlugin_0", "tmc-tda-report", new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"creditno", ResManager.loadKDString("授信单号", "CreditDetailDataListPlugin_1", "tmc-tda-report", new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"contractno", ResManager.loadKDString("授信协议号", "CreditDetailDataListPlugin_2", "tmc-tda-report", new Object[0]), "text", Boolean.valueOf(false)});
        // The banktype combo only knows the FINORG and ORG values of CreditFinTypeEnum, shown by
        // their enum names.
        field.add(new Object[]{"banktype", ResManager.loadKDString("授信机构类型", "CreditDetailDataListPlugin_3", "tmc-tda-report", new Object[0]), "combofield", Boolean.valueOf(false),
                getValueMapItemList(CreditFinTypeEnum.FINORG.getValue(), CreditFinTypeEnum.getName(CreditFinTypeEnum.FINORG.getValue()), CreditFinTypeEnum.ORG.getValue(), CreditFinTypeEnum.getName(CreditFinTypeEnum.ORG.getValue()))});
        field.add(new Object[]{"bankname", ResManager.loadKDString("银行类别", "CreditDetailDataListPlugin_4", "tmc-tda-report", new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"bankorgname", ResManager.loadKDString("授信机构", "CreditDetailDataListPlugin_5", "tmc-tda-report", new Object[0]), "text", Boolean.valueOf(false)});
        // The isdomestic column is plain text because getDataSet has already rewritten the stored
        // flag to a localized label.
        field.add(new Object[]{"isdomestic", ResManager.loadKDString("境内外标识", "CreditDetailDataListPlugin_6", "tmc-tda-report", new Object[0]), "text", Boolean.valueOf(false)});
        // Stored creditprop codes "circle" and "fix" are shown with the labels from getCircle and
        // getFix.
        field.add(new Object[]{"creditprop", ResManager.loadKDString("授信性质", "CreditDetailDataListPlugin_7", "tmc-tda-report", new Object[0]), "combofield", Boolean.valueOf(false),
                getValueMapItemList("circle", getCircle(), "fix", getFix())});
        field.add(new Object[]{"credittypename", ResManager.loadKDString("授信类别", "CreditDetailDataListPlugin_8", "tmc-tda-report", new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "CreditDetailDataListPlugin_9", "tmc-tda-report", new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"rate", ResManager.loadKDString("汇率", "CreditDetailDataListPlugin_10", "tmc-tda-report", new Object[0]), "decimal", Boolean.valueOf(false)});
        field.add(new Object[]{"originaltotalamt", ResManager.loadKDString("总授信额度", "CreditDetailDataListPlugin_11", "tmc-tda-report", new Object[0]), "decimal", Boolean.valueOf(false)});
        field.add(new Object[]{"totalamt", ResManager.loadKDString("总授信额度折报告币", "CreditDetailDataListPlugin_12", "tmc-tda-report", new Object[0]), "decimal", Boolean.valueOf(false)});
        field.add(new Object[]{"originaluseamt", ResManager.loadKDString("已用额度", "CreditDetailDataListPlugin_13", "tmc-tda-report", new Object[0]), "decimal", Boolean.valueOf(false)});
        field.add(new Object[]{"useamt", ResManager.loadKDString("已用额度折报告币", "CreditDetailDataListPlugin_14", "tmc-tda-report", new Object[0]), "decimal", Boolean.valueOf(false)});
        field.add(new Object[]{"originalavaramt", ResManager.loadKDString("可用额度", "CreditDetailDataListPlugin_15", "tmc-tda-report", new Object[0]), "decimal", Boolean.valueOf(false)});
        field.add(new Object[]{"avaramt", ResManager.loadKDString("可用额度折报告币", "CreditDetailDataListPlugin_16", "tmc-tda-report", new Object[0]), "decimal", Boolean.valueOf(false)});
        field.add(new Object[]{"startdate", ResManager.loadKDString("生效日期", "CreditDetailDataListPlugin_17", "tmc-tda-report", new Object[0]), "date", Boolean.valueOf(false)});
        field.add(new Object[]{"enddate", ResManager.loadKDString("到期日期", "CreditDetailDataListPlugin_18", "tmc-tda-report", new Object[0]), "date", Boolean.valueOf(false)});
        // The guartype column is text because handleDataSet replaces stored codes with readable
        // names.
        field.add(new Object[]{"guartype", ResManager.loadKDString("担保方式", "CreditDetailDataListPlugin_19", "tmc-tda-report", new Object[0]), "text", Boolean.valueOf(false)});
        // This checkbox reads the '0'/'1' value computed from closedate in getDataSet.
        field.add(new Object[]{"close", ResManager.loadKDString("关闭", "CreditDetailDataListPlugin_20", "tmc-tda-report", new Object[0]), "checkbox", Boolean.valueOf(false)});
        field.add(new Object[]{"closedate", ResManager.loadKDString("关闭日期", "CreditDetailDataListPlugin_21", "tmc-tda-report", new Object[0]), "date", Boolean.valueOf(false)});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        paramMap.put("allorgids", orgIds);

        // The raw credit records come back here, and only the fields listed in props are kept.
        DataSet ds = CreditLimitHelper.query(paramMap);
        // The select also derives values per row. Available equals total minus used, in both
        // original and report currency: a total of 1000 with 300 used gives 700. close is '1'
        // whenever closedate is set, otherwise '0'. org is selected twice, once as orgname and
        // once as company.
        String props = "id, org orgname, org company, creditno, contractno, banktype, bankname, bankorgname, isdomestic," +
                "creditprop, credittypename, currencyname, rate, " +
                "originaltotalamt, totalamt, originaluseamt, useamt," +
                "originaltotalamt-originaluseamt originalavaramt, totalamt-useamt avaramt," +
                "startdate, enddate, guartype, closedate,case when closedate is null then '0' else '1' end as close";
        // Only the value '1' maps to the first label, %1$s. Any other isdomestic value, including
        // null, gets the second label.
        String isdomesticStr = String.format("case when isdomestic = '1' then '%1$s' else '%2$s' end",
                ResManager.loadKDString("境内", "CreditDetailDataListPlugin_22", "tmc-tda-report", new Object[0]),
                ResManager.loadKDString("境外", "CreditDetailDataListPlugin_23", "tmc-tda-report", new Object[0]));
        // The flag is rewritten on the raw set before the select, so props copies the localized
        // text through unchanged.
        ds = ds.updateField("isdomestic", isdomesticStr);
        //担保方式 toString
        return handleDataSet(ds.select(props));
    }

    /**
     * The input's row meta is reused as the result meta, so field order and count stay the same
     * and only guartype values change.
     */
    private DataSet handleDataSet(DataSet ds) {
        //第一次 先把担保方式的ValueMap进行解析
        Map<String, String> valueMapText = valueMapText();
        //第二次 对担保方式做替换操作
        RowMeta rowMetas = ds.getRowMeta();
        // rowMetas and valueMapText are built once, outside the function, and captured by it. Each
        // row reuses the same lookup instead of rebuilding it.
        ds = ds.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }

            @Override
            public Object[] map(Row row) {
                // The 64 is only an initial capacity. The array returned has exactly one entry per
                // field in rowMetas, in the same order.
                List<Object> rowInfo = new ArrayList<>(64);
                for (String fieldName : rowMetas.getFieldNames()) {
                    if ("guartype".equals(fieldName)) {
                        String guaranteeway = row.getString(fieldName);
                        // A null or empty guarantee way becomes an empty string and never reaches
                        // the helper.
                        if (EmptyUtil.isEmpty(guaranteeway)) {
                            rowInfo.add("");
                        } else {
                            // The stored guarantee-way value is converted to display text with the
                            // value-to-name map from valueMapText.
                            rowInfo.add(GuaranteeReportHelper.GuaranteewayValueMapText(guaranteeway, valueMapText));
                        }
                    } else {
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
        // Only the report-currency amounts are totalled. The original-currency columns are left
        // out, as rows may carry different currencies.
        return Arrays.asList("totalamt", "useamt", "avaramt");
    }

    @Override
    public Map<String, String> getHyperlinkMap() {
        // creditno is shown as a hyperlink, and the id column supplies the key of the record to
        // open.
        return Collections.singletonMap("creditno", "id");
    }

    @Override
    public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
        // Every click opens cfm_creditlimit, whatever the event holds.
        return (hyperLinkClickEvent -> "cfm_creditlimit");
    }

    @Override
    protected List<String> getOrderByList() {
        // Rows sort by bank type, then bank name, institution, credit property and credit type.
        // The 6 is only an initial capacity.
        List<String> orderList = new ArrayList<>(6);
        orderList.add("banktype");
        orderList.add("bankname");
        orderList.add("bankorgname");
        orderList.add("creditprop");
        orderList.add("credittypename");
        return orderList;
    }

    private String getCircle(){
        return ResManager.loadKDString("循环授信", "CreditDetailDataListPlugin_24", "tmc-tda-report", new Object[0]);
    }

    private String getFix() {
        return ResManager.loadKDString("非循环授信", "CreditDetailDataListPlugin_25", "tmc-tda-report", new Object[0]);
    }

    /**
     * Maps each enum's stored value to its display name. The name is looked up through the enum's
     * number value, not through its stored value.
     */
    private Map<String, String> valueMapText(){
        GuaranteeWayEnum[] entityEnums = GuaranteeWayEnum.values();
        Map<String, String> itemMap = new HashMap<>(8);
        for (GuaranteeWayEnum aEnum : entityEnums) {
            itemMap.put(aEnum.getValue(), GuaranteeWayEnum.getName(aEnum.getNumberValue()));
        }
        return itemMap;
    }
}
