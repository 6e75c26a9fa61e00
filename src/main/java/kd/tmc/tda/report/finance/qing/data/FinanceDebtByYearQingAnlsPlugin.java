/*
 * Builds the Qing dataset of financing amounts by term bucket, split into in-group, out-of-group
 * and an all-financing series. getDataSet loads finance rows, drops equity financing, lets
 * FinanceTermDateHelper assign term numbers, and sums repayment amounts and offsets per group flag
 * and term. The enableoffsetshow parameter decides which offsets each series includes.
 * dealEmptyRow then adds zero rows for missing term buckets, and the codes are turned into
 * localized text. getLinkReport names tda_findebtyearrpt as the linked report, and fireLinkageInfo
 * opens the form it is given.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.tda.common.enums.FinanceTermYearEnum;
import kd.tmc.tda.common.helper.BasicParamHelper;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinanceTermDateHelper;

public class FinanceDebtByYearQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String TERM_YEAR_TEXT = "termyeartext";
    private static final String AMOUNT = "drawamount";
    private static final String FINANCING_NATURE = "financingnature";
    /**
     * The six term buckets whose texts termYearText assigns to numbers 1 to 6; dealEmptyRow checks
     * each bucket's number for every nature.
     */
    private static final FinanceTermYearEnum[] TERM_YEAR_ENUM_ARRAY = {
            FinanceTermYearEnum.WITHIN_SIX_MONTH, FinanceTermYearEnum.SIX_MONTH_ONE_YEAR,
            FinanceTermYearEnum.ONE_THREE_YEAR, FinanceTermYearEnum.THREE_FIVE_YEAR,
            FinanceTermYearEnum.FIVE_TEN_YEAR, FinanceTermYearEnum.MORE_THEN_TEN_YEAR};

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{TERM_YEAR_TEXT, ResManager.loadKDString("期限", "FinanceDebtByYearQingAnlsPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"termyearnumber", ResManager.loadKDString("期限编号", "FinanceDebtByYearQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{AMOUNT, ResManager.loadKDString("金额", "FinanceDebtByYearQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{FINANCING_NATURE, ResManager.loadKDString("融资性质", "FinanceDebtByYearQingAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // Equity financing is filtered out next; repayamount is renamed drawamount and
        // termyearnumber starts at 0 for parseTerm to fill.
        DataSet ds = FinanceDataHelper.getFinanceDataSet(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId, orgId);
        // 融资类型不包含权益
        ds = ds.filter("isequity=false").select("term,repayamount drawamount,rowoffset,coloffset,isoutgroup,0 termyearnumber");
        ds = FinanceTermDateHelper.parseTerm(ds);
        // Grouping by isoutgroup keeps in-group and out-of-group totals apart, so each can take
        // its own offsets.
        ds = ds.groupBy(new String[]{"isoutgroup", "termyearnumber"}).sum("drawamount").sum("rowoffset").sum("coloffset").finish();
        boolean enableOffsetShow = BasicParamHelper.getAppBooleamParameter("tda_finance_param", "enableoffsetshow");
        if (enableOffsetShow) {
            // With the parameter on, in-group rows leave out coloffset and out-of-group rows keep
            // it; with it off, both take all three terms. drawamount is overwritten, so later
            // steps see the adjusted value.
            ds = ds.updateField(AMOUNT, "case when isoutgroup = 0 then drawamount + rowoffset else drawamount + rowoffset + coloffset end");
        } else {
            ds = ds.updateField(AMOUNT, "drawamount + rowoffset + coloffset");
        }
        DataSet[] dataSets = DataSetHelper.copy(ds);
        ds = dataSets[0];
        // This copy becomes the 'ALL' series and the other is labelled IN or OUT below, so the
        // union holds every row twice, once under each label.
        DataSet allFinNatureDs = dataSets[1].addField("'ALL'", FINANCING_NATURE);
        if (enableOffsetShow) {
            // drawamount already includes rowoffset here, so in-group ALL rows end up with all
            // three terms and out-of-group rows are unchanged. Example with the parameter on:
            // in-group draw 100, rowoffset -10, coloffset -20 shows 90 under IN but 70 under ALL.
            allFinNatureDs = allFinNatureDs.updateField(AMOUNT, "case when isoutgroup = 0 then drawamount + coloffset else drawamount end ");
        }
        ds = ds.addField(
                "case when isoutgroup = 1 then 'OUT' else 'IN' end as financingnature",
                FINANCING_NATURE
        );
        // Both sides have the same columns in the same order, with financingnature last, which the
        // union relies on.
        DataSet resultDs = allFinNatureDs.union(ds);
        // Grouping by nature folds ALL's in- and out-of-group rows into one total per term,
        // leaving financingnature, termyearnumber, drawamount.
        resultDs = resultDs.groupBy(new String[]{FINANCING_NATURE, "termyearnumber"}).sum(AMOUNT).finish();
        resultDs = dealEmptyRow(resultDs);
        // Codes become localized labels; any other value falls back to the 'all' label.
        String financingNature = String.format(
                "case when financingnature='ALL' then '%1$s' when financingnature='OUT' then '%2$s' when financingnature='IN' then '%3$s' else '%1$s' end",
                ResManager.loadKDString("全部", "FinanceDebtByYearQingAnlsPlugin_4", "tmc-tda-report", new Object[0]),
                ResManager.loadKDString("集团外", "FinanceDebtByYearQingAnlsPlugin_6", "tmc-tda-report", new Object[0]),
                ResManager.loadKDString("集团内", "FinanceDebtByYearQingAnlsPlugin_5", "tmc-tda-report", new Object[0])
        );
        resultDs = resultDs.updateField(FINANCING_NATURE, financingNature);
        // There is no else branch, so a term number outside 1 to 6 gets no text.
        String termYearText = String.format(
                "case when termyearnumber=1 then '%1$s' when termyearnumber=2 then '%2$s' when termyearnumber=3 then '%3$s' " +
                        "when termyearnumber=4 then '%4$s' when termyearnumber=5 then '%5$s' when termyearnumber=6 then '%6$s' end",
                FinanceTermYearEnum.WITHIN_SIX_MONTH.getText(), FinanceTermYearEnum.SIX_MONTH_ONE_YEAR.getText(),
                FinanceTermYearEnum.ONE_THREE_YEAR.getText(), FinanceTermYearEnum.THREE_FIVE_YEAR.getText(),
                FinanceTermYearEnum.FIVE_TEN_YEAR.getText(), FinanceTermYearEnum.MORE_THEN_TEN_YEAR.getText()
        );
        return resultDs.addField(termYearText, TERM_YEAR_TEXT);
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_findebtyearrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return TERM_YEAR_TEXT;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        // Opens the form id passed in, with no custom parameters added.
        param.setFormId(formId);
        fireLinkageShowForm(view, param);
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(AMOUNT);
    }

    /**
     * 处理空行
     * 如果出现没有数据的情况就将此行的金额设置为0
     *
     * @param ds 源数据集
     * @return 处理后的数据集
     */
    private DataSet dealEmptyRow(DataSet ds) {
        // Only natures present in the data are filled, so an empty set gains no rows.
        List<String> financingNatures = getFinancingNatures(ds);
        RowMeta rowMeta = ds.getRowMeta();
        for (String financingNature : financingNatures) {
            for (FinanceTermYearEnum yearEnum : TERM_YEAR_ENUM_ARRAY) {
                String filterConditions = String.format("financingnature='%1$s' and termyearnumber=%2$s", financingNature, yearEnum.getNumber());
                // A filtered copy is tested so ds itself stays readable.
                if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))) {
                    // Each missing nature and bucket pair is unioned in as one row in the grouped
                    // order financingnature, termyearnumber, drawamount, with a zero amount.
                    DataSet bizDs = DecisionAnlsHelper.createRow(this.getClass().getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(),
                            Collections.singletonList(new Object[]{financingNature, yearEnum.getNumber(), 0d}));
                    ds = ds.union(bizDs);
                }
            }
        }
        return ds;
    }

    /**
     * 获得数据集中的所有融资性质
     *
     * @param ds 源数据集
     * @return 融资性质列表
     */
    private List<String> getFinancingNatures(DataSet ds) {
        List<String> financingNatures = new ArrayList<>(4);
        DataSet copy = null;
        try {
            // Grouping on the single key yields each distinct nature once; a null nature is
            // skipped below.
            copy = ds.copy().groupBy(new String[]{"financingnature"}).finish();
            while (copy.hasNext()) {
                Row row = copy.next();
                String financeType = row.getString("financingnature");
                if (financeType != null) {
                    financingNatures.add(financeType);
                }
            }
            return financingNatures;
        } finally {
            if (copy != null) {
                copy.close();
            }
        }
    }
}
