/*
 * Supplies chart data for interest-bearing liabilities grouped by remaining-term range. getDataSet
 * loads non-equity liability rows and folds their row and column offsets into the repayment
 * amount. It then maps each row to a term range and builds month, year and stock statistic
 * variants. Each variant is split into in-group and out-group rows, and also totalled under an
 * "ALL" financing nature. getFormPrimaryKey names param as the row key, and fireLinkageInfo passes
 * the first clicked id to the linked deadline report as its statistics type.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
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
import kd.tmc.tda.report.finance.helper.FinanceInterestBearLiaDisHelper;

/**
* @描述: 有息负债剩余期限分析-新版青苹果之-数据提供插件
*/
public class FinanceInterestBearLiaDisQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String DATARANGE = "datarange";

    private static final String AMOUNT = "repayamount";

    private static final String ORDER = "order";

    private static final String PARAM = "param";

    private static final String STATISTICS_TYPE = "statisticsType";
    private static final String FINANCINGNATURE = "financingnature";

    private static final String FINANCINGNATURENAME = "financingnaturename";

    private static final String STAT = "stat";

    private static final String STATNAME = "statname";

    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry holds the field key, a localized caption, a Qing field type code and a false
        // flag. The keys must match the column names in the dataset that getDataSet finally
        // returns, which they do one for one.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{DATARANGE, ResManager.loadKDString("期限","FinanceInterestBearLiaDisQingAnlsPlugin_0",
                "tmc-tda-report"), QingFieldType.String.toNumber(),false});
        field.add(new Object[]{AMOUNT, ResManager.loadKDString("金额","FinanceInterestBearLiaDisQingAnlsPlugin_2",
                "tmc-tda-report"), QingFieldType.Number.toNumber(),false});
        field.add(new Object[]{ORDER, ResManager.loadKDString("排序","FinanceInterestBearLiaDisQingAnlsPlugin_3",
                        "tmc-tda-report"),QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{STAT, ResManager.loadKDString("统计分类","FinanceInterestBearLiaDisQingAnlsPlugin_1",
                        "tmc-tda-report"),QingFieldType.String.toNumber(), false});
        field.add(new Object[]{STATNAME, ResManager.loadKDString("统计分类名称","FinanceInterestBearLiaDisQingAnlsPlugin_4",
                        "tmc-tda-report"),QingFieldType.String.toNumber(), false});
        field.add(new Object[]{FINANCINGNATURE, ResManager.loadKDString("融资性质","FinanceInterestBearLiaDisQingAnlsPlugin_5",
                        "tmc-tda-report"),QingFieldType.String.toNumber(), false});
        field.add(new Object[]{FINANCINGNATURENAME, ResManager.loadKDString("融资性质名称","FinanceInterestBearLiaDisQingAnlsPlugin_6",
                        "tmc-tda-report"),QingFieldType.String.toNumber(), false});
        field.add(new Object[]{PARAM, ResManager.loadKDString("参数","FinanceInterestBearLiaDisQingAnlsPlugin_10",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // Both casts assume paramMap holds DynamicObject values under orgview and org; a missing
        // entry fails with a NullPointerException.
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        String className = this.getClass().getName();

        DataSet ds = FinanceInterestBearLiaDisDatahelper.getInterstBearLiaDisDataSet(this.getClass().getName(), orgIds,
                queryDate, baseCurrency, orgViewId, orgId, null);
        // Equity rows are dropped here. The blank datarange and zero order are placeholders so
        // that the later range mapping and the unions all see the same columns.
        ds = ds.filter("isequity=false").select(
                "org,isoutgroup,residueterm,expiredate,startintdate,repayamount,repayamount as count,rowoffset,coloffset,'' as datarange,0 as order,perpetualbond");

        boolean enableoffsetshow = BasicParamHelper.getAppBooleamParameter("tda_finance_param", "enableoffsetshow");

        // With the flag on, in-group rows (isoutgroup = 0) take only rowoffset and out-group rows
        // take both offsets. For example, repayamount 100, rowoffset 5 and coloffset 3 give 105
        // in-group and 108 out-group. With the flag off, both kinds give 108.
        if(enableoffsetshow){
            ds = ds.updateField("repayamount", "case when isoutgroup = 0 then repayamount + rowoffset else repayamount + rowoffset + coloffset end");
        }else {
            ds = ds.updateField("repayamount", "repayamount + rowoffset + coloffset");
        }

        // 将期限转换成期限范围
        DataSet dataRangeSet = FinanceInterestBearLiaDisHelper.getDataByResidueterm(ds, paramMap, true);

        // 剩余期限分析，按照期限范围展示
        String selectStr = "org,isoutgroup,startintdate,repayamount,count,datarange,order,rowoffset,coloffset";

        //月统计数据
        DataSet monthDataSet = FinanceInterestBearLiaDisHelper.dealStartintdateByType(dataRangeSet.copy().select(selectStr),
                queryDate, FinanceStatisticTypeEnum.MONTH.getValue()).addFields(new String[] { "'" + FinanceStatisticTypeEnum.MONTH.getValue() + "'",
                "'" + FinanceStatisticTypeEnum.MONTH.getName() + "'" }, new String[] { STAT, STATNAME });

        //融资性质取全部
        DataSet monthDataAllFinnatureSet = monthDataSet.copy();
        // For the ALL nature total, in-group rows get coloffset added back. In the example above
        // this restores 108, so the overall total holds both offsets, while the in-group split row
        // keeps only rowoffset.
        if(enableoffsetshow) {
            monthDataAllFinnatureSet = monthDataAllFinnatureSet.updateField("repayamount", "case when isoutgroup = 0 then repayamount + coloffset else repayamount end ");
        }

        //年统计数据
        DataSet yearDataSet = FinanceInterestBearLiaDisHelper.dealStartintdateByType(dataRangeSet.copy().select(selectStr),
                queryDate, FinanceStatisticTypeEnum.YEAR.getValue()).addFields(new String[] { "'" + FinanceStatisticTypeEnum.YEAR.getValue() + "'",
                "'" + FinanceStatisticTypeEnum.YEAR.getName() + "'" }, new String[] { STAT, STATNAME });
        // A separate copy keeps the per-nature year rows untouched by the ALL adjustment below.
        DataSet yearDataAllFinnatureSet = yearDataSet.copy();
        if(enableoffsetshow) {
            // Same in-group coloffset add-back as for the month total.
            yearDataAllFinnatureSet = yearDataAllFinnatureSet.updateField("repayamount", "case when isoutgroup = 0 then repayamount + coloffset else repayamount end");
        }

        //存量统计数据
        DataSet stockDataSet = dataRangeSet.select(selectStr)
                .addFields(new String[] { "'" + FinanceStatisticTypeEnum.ALL.getValue() + "'",
                        "'" + FinanceStatisticTypeEnum.ALL.getName() + "'" }, new String[] { STAT, STATNAME });

        //融资性质取全部
        DataSet stockDataAllFinnatureSet = stockDataSet.copy();
        // Same add-back for the stock totals, so all three ALL variants share one offset rule.
        if(enableoffsetshow) {
            stockDataAllFinnatureSet = stockDataAllFinnatureSet.updateField("repayamount", "case when isoutgroup = 0 then repayamount + coloffset else repayamount end");
        }

        //融资性质为是全部，统计分类是年、月、累计，求和
        monthDataAllFinnatureSet = monthDataAllFinnatureSet.union(yearDataAllFinnatureSet, stockDataAllFinnatureSet).addFields(
                new String[] { "'ALL'", ResManager.loadKDString("'全部'", "FinanceInterestBearLiaDisQingAnlsPlugin_7",
                        "tmc-tda-report") }, new String[] {FINANCINGNATURE, FINANCINGNATURENAME });

        //统计分类为是月、年、累计，融资性质IN 集团内，融资性质OUT 集团外, 求和
        String financeNameStr = "case when isoutgroup = 1 then '%1$s' else '%2$s' end as financingnaturename";
        // Only isoutgroup = 1 counts as OUT; any other value, including 0, is labelled IN.
        monthDataSet = monthDataSet.union(yearDataSet, stockDataSet)
                .addFields(new String[] { "case when isoutgroup = 1 then 'OUT' else 'IN' end as financingnature",
                        String.format(financeNameStr, ResManager.loadKDString("集团外", "FinanceInterestBearLiaDisQingAnlsPlugin_9",
                                "tmc-tda-report"), ResManager.loadKDString("集团内", "FinanceInterestBearLiaDisQingAnlsPlugin_8",
                                "tmc-tda-report")) }, new String[] {FINANCINGNATURE, FINANCINGNATURENAME });

        // Both branches are cut to the same seven columns in the same order so that the union
        // lines up. param then joins stat and financingnature with a comma, giving one key per
        // statistic and nature pair.
        String selectField = "datarange,repayamount,order,stat,statname,financingnature,financingnaturename";
        monthDataSet = monthDataSet.select(selectField).union(monthDataAllFinnatureSet.select(selectField)).addField("CONCAT(stat + ',' +  financingnature)", PARAM);
        monthDataSet = FinanceInterestBearLiaDisHelper.addQingZeroDataRange(monthDataSet, className);
        // Grouping sums repayamount for each range, statistic and nature. Rows from different orgs
        // and start dates therefore collapse into one chart value.
        return monthDataSet.groupBy(new String[]{DATARANGE, ORDER,STAT,STATNAME,FINANCINGNATURE,FINANCINGNATURENAME,PARAM}).sum(AMOUNT).finish();
    }

    @Override
    protected Set<String> getAmountFields(){
        // Only repayamount is reported as an amount field.
        return Collections.singleton(AMOUNT);
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {

        super.fireLinkageInfo(ids, pageId, formId, appId);
        // The view is looked up in the current session by the page id the chart was opened from.
        IFormView view = SessionManager.getCurrent().getView(pageId);

        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("tda_intbearliadeadlinerpt");
        // Only the first id is forwarded, and an empty ids list would throw here.
        parameter.getCustomParams().put(STATISTICS_TYPE, ids.get(0));
        // 打开节点报表
        fireLinkageShowForm(view, parameter);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return PARAM;
    }

    @Override
    protected List<String> getLinkReport(){
        // Same form id as the one opened in fireLinkageInfo.
        return Collections.singletonList("tda_intbearliadeadlinerpt");
    }
}
