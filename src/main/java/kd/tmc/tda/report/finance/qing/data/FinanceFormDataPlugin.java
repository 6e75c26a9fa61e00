/*
 * Builds a Qing dataset of interest-bearing debt split by financing mode, indirect (mode 0) and
 * direct (mode 1), plus an overall weighted average cost. getDataSet loads finance rows, keeps
 * non-equity ones, and folds the row and column offsets into repayamount. It then groups by
 * financemode, summing repayamount and repayamount times loanrate. addTotalProfit computes the
 * average cost over all modes and writes it onto the first row only; after that, rows for missing
 * modes and the display columns are added. fireLinkageInfo uses the param column, a copy of
 * financemode, to choose which linked report opens.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class FinanceFormDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static String FINANCE_MODE = "financemode";
    private static String REPAY_AMOUNT = "repayamount";

    private String UN_EQUITY = "isequity = false";

    private static final String PARAM = "param";
    private static final String LOAN_RATE = "loanrate";
    private static final String RATE_AMOUNT = "rateamount";

    private static final String AVERAGE_COIST = "averagecost";
    private static final String INDIRECT_AMOUNT = "indirectamount";
    private static final String DIRECT_AMOUNT = "directamount";

    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        // The three *column fields are filled by getDataSet with fixed captions produced by
        // DecisionCommonHelper.stringFormat.
        fields.add(new Object[] {FINANCE_MODE, ResManager.loadKDString("融资形式", "FinanceFormDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
        fields.add(new Object[] {REPAY_AMOUNT, ResManager.loadKDString("有息负债总额", "FinanceFormDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        fields.add(new Object[] {"financemodename", ResManager.loadKDString("融资形式名称", "FinanceFormDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
        fields.add(new Object[] {PARAM, ResManager.loadKDString("参数", "FinanceFormDataPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
        fields.add(new Object[] {INDIRECT_AMOUNT, ResManager.loadKDString("间接融资", "FinanceFormDataPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        fields.add(new Object[] {DIRECT_AMOUNT, ResManager.loadKDString("直接融资", "FinanceFormDataPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        fields.add(new Object[] {AVERAGE_COIST, ResManager.loadKDString("平均成本", "FinanceFormDataPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        fields.add(new Object[] {"indirectcolumn", ResManager.loadKDString("间接融资列", "FinanceFormDataPlugin_11", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
        fields.add(new Object[] {"directcolumn", ResManager.loadKDString("直接融资列", "FinanceFormDataPlugin_12", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
        fields.add(new Object[] {"averagecostcolumn", ResManager.loadKDString("平均成本列", "FinanceFormDataPlugin_13", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
        return fields;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {

        List allorgids = this.getOrgIds(paramMap);
        // Stores the org id list in the caller's paramMap under allorgids; the query below reads
        // it back from there.
        paramMap.put("allorgids",allorgids);

        Long baseCurrency = (Long)paramMap.get("basecurrency");

        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
        // orgview and org must be DynamicObjects in paramMap; a missing entry throws
        // NullPointerException on getLong.
        DataSet financeDataSet = FinanceDataHelper.getFinanceDataSet(createAlgoKey(""), (List)paramMap.get("allorgids"), DecisionAnlsHelper.getQueryDate(paramMap), baseCurrency, orgViewId,orgId);
        //筛选无股权的
        financeDataSet = financeDataSet.filter(UN_EQUITY).select(new String[]{"org", FINANCE_MODE, REPAY_AMOUNT, MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME,LOAN_RATE});
        // repayamount becomes repayamount plus the row and column offset fields named by
        // MergeOffsetHandler, so every total below includes those offsets.
        financeDataSet = financeDataSet.updateField(REPAY_AMOUNT, String.join("+", REPAY_AMOUNT, MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME));

        //按融资形式汇总数据
        DataSet result = financeDataSet.groupBy(new String[]{FINANCE_MODE})
                .sum(REPAY_AMOUNT+"*"+LOAN_RATE,RATE_AMOUNT).sum(REPAY_AMOUNT)
                .finish();

        // Label expression: mode 0 gets the indirect caption, mode 1 the direct caption, and any
        // other value a blank.
        String typeName = String.format("case when financemode=0 then '%1$s' when financemode=1 then '%2$s' else ' ' end",
                ResManager.loadKDString("间接融资", "FinanceFormDataPlugin_5", "tmc-tda-report", new Object[0]),
                ResManager.loadKDString("直接融资", "FinanceFormDataPlugin_6", "tmc-tda-report", new Object[0]

                        ));

        //根据融资总额及加权利率求出平均成本 AVERAGE_COIST
        result = addTotalProfit(result);

        // Asks creatAbsentRow for modes 0 and 1 with a four-value default row matching
        // financemode, rateamount, repayamount and averagecost; because this runs after
        // addTotalProfit, the average is computed from real rows only.
        result = DecisionAnlsHelper.creatAbsentRow(result, FINANCE_MODE, Arrays.asList("0", "1"), 0, () -> new Object[]{"", "0", "0", "0.0"});
        // param repeats financemode for linkage. indirectamount and directamount copy repayamount
        // only on the row of the matching mode and are 0.0 elsewhere, so each row fills one of the
        // two columns.
        return result.addFields(new String[]{typeName, FINANCE_MODE, "case when financemode=0 then " + REPAY_AMOUNT + " " + "else 0.0 end", "case when financemode=1 then " + REPAY_AMOUNT + " " + "else 0.0 end", DecisionCommonHelper.stringFormat(ResManager.loadKDString("间接融资", "FinanceFormDataPlugin_5", "tmc-tda-report", new Object[0])), DecisionCommonHelper.stringFormat(ResManager.loadKDString("直接融资", "FinanceFormDataPlugin_6", "tmc-tda-report", new Object[0])), DecisionCommonHelper.stringFormat(ResManager.loadKDString("平均成本", "FinanceFormDataPlugin_7", "tmc-tda-report", new Object[0]))},
                new String[]{"financemodename", PARAM, INDIRECT_AMOUNT, DIRECT_AMOUNT, "indirectcolumn", "directcolumn", "averagecostcolumn"});

    }

    /**
     * 添加平均成本，仅首行有值，其余行为0
     */
    private DataSet addTotalProfit(DataSet ds) {

        // The total is computed from a copy because getTotalProfit closes the DataSet it receives.
        String profit = getTotalProfit(ds.copy());
        // The placeholder column puts averagecost into the row meta that map reuses as its result
        // meta.
        ds = ds.addField("0.0", AVERAGE_COIST);
        RowMeta rowMetas = ds.getRowMeta();
        // A one-element array serves as a mutable row counter inside the anonymous MapFunction.
        long[] i = {0};

        ds = ds.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>(16);
                for (String fieldName : rowMetas.getFieldNames()) {
                    if (AVERAGE_COIST.equals(fieldName)) {
                        // Only the first row mapped gets the overall average and later rows get
                        // zero, so the value appears once in the result.
                        if (i[0] == 0) {
                            rowInfo.add(new BigDecimal(profit));
                        } else {
                            rowInfo.add(BigDecimal.ZERO);
                        }
                        ++i[0];
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }
        });
        return ds ;

    }

    /**
     * 计算全部融资的加权平均成本
     */
    private String getTotalProfit(DataSet ds) {

        String profit = "0.0";
        try {
            // Overwriting financemode with a single constant puts all modes into one group, giving
            // grand totals of repayamount and rateamount.
            ds = ds.updateField(FINANCE_MODE,"1").groupBy(new String[]{FINANCE_MODE}).sum(REPAY_AMOUNT).sum(RATE_AMOUNT).finish();

            // Guards against a null or zero denominator. Example: rateamount 4400 over repayamount
            // 1000 gives 4.4, while a zero total gives 0.0.
            ds = ds.select("case when (repayamount is null or repayamount=0) then 0.0 else rateamount*1.0/repayamount end as profit");
            Iterator<Row> iterator = ds.iterator();
            if (iterator.hasNext()) {
                // If the iterator yields no row, profit stays at 0.0.
                profit = iterator.next().getString("profit");
            }
        } finally {
            ds.close();
        }
        return profit;
    }



    @Override
    protected List<String> getLinkReport() {
        return Arrays.asList("tda_financeformrpt", "tda_finformbydirrpt", "tda_finformbyindirrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return PARAM;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        // Unless the overall report was requested, the first selected id picks the target: 0 opens
        // the indirect report, 1 the direct one, and any other value or an empty list opens the
        // overall report.
        if(!"tda_financeformrpt".equals(formId)){
            if(EmptyUtil.isNoEmpty(ids) && "0".equals(ids.get(0))){
                formId = "tda_finformbyindirrpt";
            }else if(EmptyUtil.isNoEmpty(ids) && "1".equals(ids.get(0))){
                formId = "tda_finformbydirrpt";
            }else{
                formId = "tda_financeformrpt";
            }
        }
        // The direct and indirect reports get a localized caption; none is set for the overall
        // report.
        switch (formId){
            case "tda_financeformrpt":
                showParameter.setFormId("tda_financeformrpt");
                break;
            case "tda_finformbydirrpt":
                showParameter.setFormId("tda_finformbydirrpt");
                showParameter.setCaption(ResManager.loadKDString("融资形式-直融表", "FinanceFormDataPlugin_9", "tmc-tda-report", new Object[0]));
                break;
            case "tda_finformbyindirrpt":
                showParameter.setFormId("tda_finformbyindirrpt");
                showParameter.setCaption(ResManager.loadKDString("融资形式-间融表", "FinanceFormDataPlugin_10", "tmc-tda-report", new Object[0]));
                break;
            default:break;
        }
        this.fireLinkageShowForm(view, showParameter);
    }

    @Override
    protected Set<String> getAmountFields() {
        // averagecost is a rate and is not listed among the amount fields.
        Set<String> fields = new HashSet<>(8);
        fields.add(REPAY_AMOUNT);
        fields.add(INDIRECT_AMOUNT);
        fields.add(DIRECT_AMOUNT);
        return fields;
    }
}
