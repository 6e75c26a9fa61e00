/*
 * Builds a monthly trend of the collectable-fund concentration rate for a Qing analysis.
 * getDataSet loads daily-average fund rows for the chosen organizations, query date, base currency
 * and organization view, and zeroes the collectable amount of offset rows. It then sums both
 * averages per month and derives the rate. The rows are padded against the months built by
 * getNeedMonth and sorted by month. A drill-down opens the concentration trend report.
 */
package kd.tmc.tda.report.ccr.qing.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.report.ccr.helper.FundConcentrateTrendHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 资金集中度趋势
 */
public class FundCcrTrendQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * 表格列标识
     */
    private static final String MONTH = "month";
    private static final String  AVG_COLLECT_AMOUNT = "avgcollectamount";
    private static final String  AVG_COLLECT_ABLE_AMOUNT = "avgcollectableamount";
    /**
     * 可归集资金集中度 = avgcollectamount / avgcollectableamount * 100
     */
    private static final String  COLLECT_ABLE_RATE = "collectablerate";

    /**
     * Each entry is {field key, localized caption, Qing field type number, false}; month is a text
     * column and the other three are numeric.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{MONTH,
                ResManager.loadKDString("月份", "FundCcrTrendQingAnlsPlugin_00", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{AVG_COLLECT_AMOUNT,
                ResManager.loadKDString("日均归集资金", "FundCcrTrendQingAnlsPlugin_01", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{AVG_COLLECT_ABLE_AMOUNT,
                ResManager.loadKDString("日均可归集资金", "FundCcrTrendQingAnlsPlugin_02", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{COLLECT_ABLE_RATE,
                ResManager.loadKDString("可归集资金集中度", "FundCcrTrendQingAnlsPlugin_03", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        return fields;
    }

    /**
     * orgview must be a DynamicObject and basecurrency a Long, or the casts throw. The rate is
     * computed after the monthly sums: avgcollectamount 80 over avgcollectableamount 200 gives
     * 40.0, and a zero collectable sum gives 0.00.
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // 组织结构
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        // 报表币种
        Long baseCurrency = (Long)paramMap.get("basecurrency");
        // 查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        List<Long> orgIds = getOrgIds(paramMap);
        // 源数据
        DataSet resourceDs = FundConcentrateTrendHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId);
        // isoffset的数据可归集资金置为0
        resourceDs = resourceDs.updateField(AVG_COLLECT_ABLE_AMOUNT, "case when isoffset = '1' then 0.0 else avgcollectableamount end");
        // 按月分组汇总
        resourceDs = resourceDs.groupBy(new String[]{MONTH}).sum(AVG_COLLECT_AMOUNT).sum(AVG_COLLECT_ABLE_AMOUNT).finish();
        // 计算可归集资金集中度
        String collectAbleRateExpr = "case when avgcollectableamount = 0.0 then 0.00 else (avgcollectamount / avgcollectableamount) * 100 end as " + COLLECT_ABLE_RATE;
        // 要返回的字段
        resourceDs = resourceDs.select(new String[]{MONTH, AVG_COLLECT_AMOUNT, AVG_COLLECT_ABLE_AMOUNT, collectAbleRateExpr});
        // 获取需要的月份
        List<String> needMonthList = getNeedMonth(queryDate);
        // Pads the result against the twelve months from getNeedMonth, using {"", 0.0, 0.0, 0.0}
        // as filler values. It runs after the rate is derived and before the sort.
        resourceDs = DecisionAnlsHelper.creatAbsentRow(resourceDs, MONTH, needMonthList, 0, () -> new Object[] {"", 0.0, 0.0, 0.0});
        // Padded months are yyyyMM strings, so text order is also chronological order.
        return resourceDs.orderBy(new String[]{MONTH});
    }

    /**
     * Lists only the two average amount columns; the rate is left out.
     */
    @Override
    protected Set<String> getAmountFields() {
        return Stream.of(AVG_COLLECT_AMOUNT, AVG_COLLECT_ABLE_AMOUNT).collect(Collectors.toSet());
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_fundccrtrendrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
      return MONTH;
    }

    /**
     * Opens the trend report without any custom parameter or the selected ids, and without setting
     * a show type.
     */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId("tda_fundccrtrendrpt");
        this.fireLinkageShowForm(view, param);
    }


    /**
     * 获取需要的月份
     */

    private List<String> getNeedMonth(Date queryDate){
        // Calls DateUtils.getLastDateOfAnyMonth with offsets -1 through -12 and formats each
        // result as yyyyMM, giving twelve entries in that offset order.
        List<String> result = new ArrayList<>(12);
        for (int i = 1; i <= 12; i++) {
            Date date = DateUtils.getLastDateOfAnyMonth(queryDate, -i);
            String yyyyMMStr = DateUtils.formatString(date, "yyyyMM");
            result.add(yyyyMMStr);
        }
        return result;
    }
}
