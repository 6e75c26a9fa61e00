/*
 * Builds the chart data for financing repayment amounts grouped into term buckets. Each bucket is
 * split three ways: by statistic scope (all, current month, current year) and by financing nature
 * (ALL, OUT, IN). getDataSet loads the interest-bearing liability rows, removes equity rows and
 * applies offsets. It then buckets the rows by expiry date through FinanceTermDateHelper and
 * derives month and year copies. Next it adds a nature label, sums per bucket, and fills any
 * missing combination with a zero row through dealEmptyRow. The resulting "stat,financingnature"
 * param column is the key that getFormPrimaryKey declares for linkage.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.FinanceStatisticTypeEnum;
import kd.tmc.tda.common.helper.BasicParamHelper;
import kd.tmc.tda.common.helper.FinanceInterestBearLiaDisDatahelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinanceTermDateHelper;

/**
 * 融资到期期限结构分析
 */
public class FinanceTermDateQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {
    /**
     * Column name that the offsets overwrite, that groupBy sums and that getAmountFields reports.
     */
    private static final String AMOUNT = "repayamount";
    private static final String PARAM = "param";
    private static final String STATISTICS_TYPE = "statisticsType";
    //融资性质
    private static final String FINANCING_NATURE = "financingnature";
    //融资性质名称
    private static final String FINANCING_NATURE_NAME = "financingnaturename";
    //统计分类
    private static final String STAT = "stat";
    //统计分类名称
    private static final String STAT_NAME = "statname";
    /**
     * Statistic scopes that dealEmptyRow checks for every order. They must match the values
     * written into the stat column in getDataSet.
     */
    private static final String[] financeStatisticTypeValues = new String[]{FinanceStatisticTypeEnum.ALL.getValue(),
            FinanceStatisticTypeEnum.MONTH.getValue(), FinanceStatisticTypeEnum.YEAR.getValue()};
    //融资类别 全部",ALL","集团外",OUT,集团内,IN,
    private static final String[] financingNatureArray = new String[]{"ALL", "OUT", "IN"};

    /**
     * Each entry holds a field key, a localized caption, a Qing field type number and a boolean
     * flag.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"datarange", ResManager.loadKDString("期限", "FinanceTermDateQingAnlsPlugin_0", "tmc-tda-report"), (int) QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"repayamount", ResManager.loadKDString("金额", "FinanceTermDateQingAnlsPlugin_1", "tmc-tda-report"), (int) QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"order", ResManager.loadKDString("排序", "FinanceTermDateQingAnlsPlugin_2", "tmc-tda-report"), (int) QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{STAT, ResManager.loadKDString("统计分类", "FinanceTermDateQingAnlsPlugin_3", "tmc-tda-report"), (int) QingFieldType.String.toNumber(), false});
        field.add(new Object[]{STAT_NAME, ResManager.loadKDString("统计分类名称", "FinanceTermDateQingAnlsPlugin_4", "tmc-tda-report"), (int) QingFieldType.String.toNumber(), false});
        field.add(new Object[]{FINANCING_NATURE, ResManager.loadKDString("融资性质", "FinanceTermDateQingAnlsPlugin_5", "tmc-tda-report"), (int) QingFieldType.String.toNumber(), false});
        field.add(new Object[]{FINANCING_NATURE_NAME, ResManager.loadKDString("融资性质名称", "FinanceTermDateQingAnlsPlugin_6", "tmc-tda-report"), (int) QingFieldType.String.toNumber(), false});
        field.add(new Object[]{PARAM, ResManager.loadKDString("参数", "FinanceTermDateQingAnlsPlugin_7", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        //原始数据
        List<Long> orgIds = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // paramMap must hold DynamicObjects under orgview and org; otherwise the cast or getLong
        // fails.
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        DataSet ds = FinanceInterestBearLiaDisDatahelper.getInterstBearLiaDisDataSet(createAlgoKey(""), orgIds, queryDate, baseCurrency,
                orgViewId, orgId, null);
        // The empty datarange and zero order placeholders keep both columns in the row shape that
        // the later grouping and groupBy use.
        ds = ds.filter("isequity=false").select("startintdate,isoutgroup,residueterm,exrepaymentdate,repayamount," +
                "rowoffset,coloffset,'' as datarange,0 as order,perpetualbond");
        boolean enableOffsetShow = BasicParamHelper.getAppBooleamParameter("tda_finance_param", "enableoffsetshow");
        // Example with repayamount 100, rowoffset 5 and coloffset -3. With the flag on, an
        // in-group row (isoutgroup 0) becomes 105 and an out-group row becomes 102. With the flag
        // off, both rows become 102.
        if (enableOffsetShow) {
            ds = ds.updateField(AMOUNT, "case when isoutgroup = 0 then repayamount + rowoffset else repayamount + rowoffset + coloffset end");
        } else {
            ds = ds.updateField(AMOUNT, "repayamount + rowoffset + coloffset");
        }
        ds = FinanceTermDateHelper.groupByExpireDate(ds, paramMap);
        // Base rows are tagged with the ALL scope first, so the month and year copies only need to
        // relabel stat.
        ds = ds.addField("'" + FinanceStatisticTypeEnum.ALL.getValue() + "'", STAT);
        //本月数据
        DataSet monthDs = FinanceTermDateHelper.filterCurrentMonthOrYear(
                ds.copy(),
                queryDate,
                FinanceStatisticTypeEnum.MONTH.getValue()
        ).updateField(STAT, "'" + FinanceStatisticTypeEnum.MONTH.getValue() + "'");
        //本年数据
        DataSet yearDs = FinanceTermDateHelper.filterCurrentMonthOrYear(
                ds.copy(),
                queryDate,
                FinanceStatisticTypeEnum.YEAR.getValue()
        ).updateField(STAT, "'" + FinanceStatisticTypeEnum.YEAR.getValue() + "'");
        //本月本年数据
        DataSet allDs = ds.union(monthDs, yearDs);
        //拼接数据，全部类型和全部分类
        DataSet allFinNatureDs = allDs.copy().addField("'ALL'", FINANCING_NATURE);
        if (enableOffsetShow) {
            // Continuing the example with the flag on: the in-group row of 105 gets coloffset
            // added again, so it shows 102 under ALL but stays 105 under IN. Out-group rows are
            // unchanged.
            allFinNatureDs = allFinNatureDs.updateField(AMOUNT, "case when isoutgroup = 0 then repayamount + coloffset else repayamount end ");
        }
        // isoutgroup 1 maps to OUT, and every other value, including 0, maps to IN.
        allDs = allDs.addField("case when isoutgroup = 1 then 'OUT' else 'IN' end as " + FINANCING_NATURE, FINANCING_NATURE);
        DataSet resultDs = allFinNatureDs.union(allDs);
        // Only order, datarange, stat, financingnature and the summed amount remain, in that
        // order. dealEmptyRow builds its rows against this layout.
        resultDs = resultDs.groupBy(new String[]{"order", "datarange", STAT, FINANCING_NATURE}).sum(AMOUNT).finish();
        //处理空位、给默认值
        resultDs = dealEmptyRow(resultDs, paramMap);
        // Any stat value outside the three known ones falls back to the ALL name.
        String statName = String.format(
                "case when stat='%1$s' then '%2$s' when stat='%3$s' then '%4$s' when stat='%5$s' then '%6$s' else '%2$s' end",
                FinanceStatisticTypeEnum.ALL.getValue(),
                FinanceStatisticTypeEnum.ALL.getName(),
                FinanceStatisticTypeEnum.MONTH.getValue(),
                FinanceStatisticTypeEnum.MONTH.getName(),
                FinanceStatisticTypeEnum.YEAR.getValue(),
                FinanceStatisticTypeEnum.YEAR.getName()
        );
        String financingNatureName = String.format(
                "case when financingnature='ALL' then '%1$s' when financingnature='OUT' then '%2$s' when financingnature='IN' then '%3$s' else '%1$s' end",
                ResManager.loadKDString("全部", "FinanceTermDateQingAnlsPlugin_8", "tmc-tda-report"),
                ResManager.loadKDString("集团外", "FinanceTermDateQingAnlsPlugin_9", "tmc-tda-report"),
                ResManager.loadKDString("集团内", "FinanceTermDateQingAnlsPlugin_10", "tmc-tda-report")
        );
        //组合维度处理
        return resultDs.addFields(
                new String[]{statName,financingNatureName,"CONCAT(stat + ',' +  financingnature)"},
                new String[]{STAT_NAME,FINANCING_NATURE_NAME,PARAM}
        );
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(AMOUNT);
    }

    /**
     * ids must not be empty, because only the first id is read and passed on as statisticsType.
     */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(formId);
        parameter.getCustomParams().put(STATISTICS_TYPE, ids.get(0));
        fireLinkageShowForm(view, parameter);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return PARAM;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_fintermdaterpt");
    }

    /**
     * Checks each order in orderArray against 3 scopes and 3 natures, which is 9 checks per order.
     * An orderArray of {0,1,2} gives 27 checks, and each missing combination gets one zero-amount
     * row. dataRangeArray is indexed by the order value itself, so every order must be a valid
     * index into it.
     */
    private DataSet dealEmptyRow(DataSet ds, Map<String, Object> paramMap) {
        //检查更新空行数据，给默认值
        String[] dataRanges = (String[]) paramMap.get("dataRangeArray");
        int[] orders = (int[]) paramMap.get("orderArray");
        RowMeta rowMeta = ds.getRowMeta();
        for (int order : orders) {
            for (String stat : financeStatisticTypeValues) {
                for (String financingNature : financingNatureArray) {
                    String filterConditions = String.format("order=%1$s and stat='%2$s' and financingnature='%3$s'", order, stat, financingNature);
                    // The filter runs on a copy so that ds stays usable for the next check and for
                    // the union.
                    if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))) {
                        // The value array follows the grouped field order: order, datarange, stat,
                        // financingnature, amount.
                        DataSet bizDs = DecisionAnlsHelper.createRow(
                                this.getClass().getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(),
                                Collections.singletonList(new Object[]{order, dataRanges[order], stat, financingNature, 0D})
                        );
                        // ds grows with each added row, so later checks also see the rows added
                        // earlier.
                        ds = ds.union(bizDs);
                    }
                }
            }
        }
        return ds;
    }
}
