/*
 * Supplies a Qing chart with the credit-limit totals for the selected organisations, split into a
 * used slice and a remaining slice. getDataSet queries credit limits through CreditLimitHelper and
 * sums total, used and remaining amounts into one row. handleDataSet then turns that row into two
 * rows tagged type 1 (used) and 0 (remaining), and labels plus a constant click value are appended
 * so every column named in getColumnItems is present. A click on the chart opens the
 * tda_totalcreditrpt report, keyed by the click column, through fireLinkageInfo or
 * updateShowParam.
 */
package kd.tmc.tda.report.credit.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.credit.helper.CreditLimitHelper;

public class CreditTotalDataPlugin extends AbstractDecisionAnlsQingDataPlugin {


    /**
     * Name of the drill-through column; getFormPrimaryKey returns it, and getDataSet fills it with
     * the same literal text on every row.
     */
    protected String CLICK = "click";

    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry is {column name, localised label, Qing field type, flag}, and the names must
        // match the columns getDataSet outputs.
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"totalamt", ResManager.loadKDString("总授信额度", "CreditTotalDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"useamt", ResManager.loadKDString("已用额度", "CreditTotalDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"avaramt", ResManager.loadKDString("剩余额度", "CreditTotalDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{CLICK, ResManager.loadKDString("点击穿透字段", "FundFlowTrendDataPulgin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"type", ResManager.loadKDString("额度类型", "CreditTotalDataPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"typename", ResManager.loadKDString("额度类型名称", "CreditTotalDataPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"usecolumn", ResManager.loadKDString("已用额度列", "CreditTotalDataPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"avaramtcolumn", ResManager.loadKDString("剩余额度列", "CreditTotalDataPlugin_8", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // Resolved organisation ids are put into the shared parameter map under allorgids before
        // the query, which receives the same map.
        paramMap.put("allorgids", getOrgIds(paramMap));
        DataSet creditDataSet = CreditLimitHelper.query(paramMap);
        // Remaining amount is derived per credit record as total minus used, e.g. 100 total with
        // 30 used gives 70.
        creditDataSet = creditDataSet.select(new String[]{"totalamt", "useamt", "totalamt-useamt as avaramt"});
        // groupBy with no key collapses all records into one summed row; handleDataSet checks
        // whether anything came back.
        DataSet resultSet = creditDataSet.groupBy().sum("totalamt").sum("useamt").sum("avaramt").finish();
        resultSet = handleDataSet(resultSet);
        // Columns at this point are totalamt, useamt, avaramt and type, so index 3 is the type
        // column and the supplier gives one value per column; type values 0 and 1 are the two
        // slices the chart uses.
        resultSet = DecisionAnlsHelper.creatAbsentRow(resultSet, "type", Arrays.asList(new String[]{"0", "1"}), 3,
                () -> {
                    return new Object[]{0.0, 0.0, 0.0, ""};
                });
        // Expression labelling type 0 as remaining and type 1 as used; any other type gets a
        // blank.
        String typeName = String.format("case when type=0 then '%1$s' when type=1 then '%2$s' else ' ' end", new Object[]{ResManager.loadKDString("剩余额度", "CreditTotalDataPlugin_3", "tmc-tda-report", new Object[0]), ResManager.loadKDString("已用额度", "CreditTotalDataPlugin_2", "tmc-tda-report", new Object[0])});
        // Appends columns named CLICK, typename, usecolumn and avaramtcolumn; the first expression
        // is a quoted literal, so every row carries the text click.
        return resultSet.addFields(new String[]{"'" + "click" + "'", typeName, DecisionCommonHelper.stringFormat(ResManager.loadKDString("已用额度", "CreditTotalDataPlugin_2", "tmc-tda-report", new Object[0])), DecisionCommonHelper.stringFormat(ResManager.loadKDString("剩余额度", "CreditTotalDataPlugin_3", "tmc-tda-report", new Object[0]))}, new String[]{CLICK, "typename", "usecolumn", "avaramtcolumn"});
    }

    /**
     * Takes the summed set and returns a two-row set, or the input with a type column of 0 when it
     * is empty.
     */
    private DataSet handleDataSet(DataSet ds) {
        // The emptiness check runs on a copy, so ds itself can still be iterated afterwards.
        if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy())) {
            return ds.addField("0", "type");
        } else {
            try {
                // Only the first row is read because the ungrouped sum yields one row.
                Row row = ds.iterator().next();
                String useamt = row.getString("useamt");
                String avaramt = row.getString("avaramt");
                // type is added before reading the row meta so the rows built below have the
                // fields totalamt, useamt, avaramt, type in that order.
                ds = ds.addField("0", "type");

                //获取datasSet的元数据信息
                RowMeta rowMeta = ds.getRowMeta();

                // 将数据集拆成两行，type:1：使用，0：剩余
                DataSet useDs = DecisionAnlsHelper.createRow(getClass().getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(), Collections.singletonList(new Object[]{useamt, useamt, 0.0, 1}));
                // Example: sums of 100 total and 30 used give a used row (30, 30, 0, 1) and a
                // remaining row (70, 0, 70, 0), so each row's totalamt is the size of its own
                // slice.
                DataSet avaDs = DecisionAnlsHelper.createRow(getClass().getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(), Collections.singletonList(new Object[]{avaramt, 0.0, avaramt, 0}));

                // union stacks the two single-row sets, which are built from copied values rather
                // than from ds.
                return useDs.union(avaDs);
            } finally {
                ds.close();
            }
        }
    }

    @Override
    protected List<String> getLinkReport() {
        // The single linked report id, the same one the linkage and show-parameter methods open.
        ArrayList<String> objects = new ArrayList<>();
        objects.add("tda_totalcreditrpt");
        return objects;
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Every report id maps to the click column as its key.
        return CLICK;
    }


    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // Base linkage handling runs first, then the view found for pageId in the current session
        // opens the total credit report.
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_totalcreditrpt");
        showParameter.setCaption(ResManager.loadKDString("授信总额分析表", "CreditTotalDataPlugin_0", "tmc-tda-report", new Object[0]));
        fireLinkageShowForm(view, showParameter);
    }

    @Override
    protected Set<String> getAmountFields() {
        // The three summed columns are the amount fields.
        return Arrays.asList("totalamt", "useamt", "avaramt").stream().collect(Collectors.toSet());
    }

    @Override
    protected Object translateCellDisplay(String Field, Object value, Row rs) {
        // Only BigDecimal values are rounded, to four places half-up, e.g. 12.34565 shows as
        // 12.3457; other values pass through unchanged.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).setScale(4, BigDecimal.ROUND_HALF_UP);
        }
        return value;
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // clickArgs, pageCache and paramMap are not read, so every click opens the same report
        // with the same caption.
        param.setFormId("tda_totalcreditrpt");
        param.setCaption(ResManager.loadKDString("授信总额分析表", "CreditTotalDataPlugin_0", "tmc-tda-report", new Object[0]));
    }

}
