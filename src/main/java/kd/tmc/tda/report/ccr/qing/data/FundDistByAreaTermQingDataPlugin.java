/*
 * Builds the Qing chart data for collected funds broken down by country and by city for each term.
 * getDataSet loads fund rows for the selected orgs and query date, keeps rows with a positive
 * collectable amount, and sums them per country, city, offset flag and term. filterResultDataSet
 * applies the page-cache filter and passes the rows to handle, which adds per-term totals and
 * builds country rows and city rows with share and concentration percentages, then unions them.
 * Each row carries a click key ("0_" for country or "1_" for city, plus the term).
 * getFormPrimaryKey exposes that key, and fireLinkageInfo and updateShowParam hand it to the
 * linked report tda_collfundbyareaprpt.
 */
package kd.tmc.tda.report.ccr.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.tda.report.ccr.helper.CashConcentrationDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class FundDistByAreaTermQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin{

    private static final String COLLECT_AMOUNT = "collectamount";
    private static final String COLLECTABLE_AMOUNT = "collectableamount";
    private static final String TOTAL_COLLECT_AMOUNT = "totalcollamt";
    private static final String AREA = "area";
    private static final String AREA_TYPE_NAME = "areatypename";
    private static final String FUND_RATIO = "colfundratio";
    private static final String FUND_CON_RATIO = "colfundconratio";
    private static final String DATE_TYPE = "term";
    private static final String CLICK = "click";
    private static final String ISOFFSET = "isoffset";


    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry holds a field name, its localized caption, a Qing field type code and a
        // boolean flag; the field names must match the columns that handle outputs.
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{COLLECT_AMOUNT, ResManager.loadKDString("归集资金", "FundDistByAreaQingDataPlugin_0", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{AREA, ResManager.loadKDString("区域", "FundDistByAreaQingDataPlugin_1", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{AREA_TYPE_NAME, ResManager.loadKDString("区域类型名称", "FundDistByAreaQingDataPlugin_3", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{FUND_RATIO, ResManager.loadKDString("归集资金占比", "FundDistByAreaQingDataPlugin_4", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{FUND_CON_RATIO, ResManager.loadKDString("可归集集中度", "FundDistByAreaQingDataPlugin_5", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"qingsort", ResManager.loadKDString("排序", "InvestBankAmtQingAnlsPlugin_6", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{DATE_TYPE, ResManager.loadKDString("日期排序", "InvestAmtSumQingDataPlugin_5", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{CLICK, ResManager.loadKDString("穿透字段", "InvestAmtSumQingDataPlugin_6", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIdSet = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // Only the six columns used by the grouping below are kept.
        DataSet fundDataSet = CashConcentrationDataHelper.getFundDataSet(this.getClass().getName(), orgIdSet, queryDate, paramMap, true)
                .select("collectamount, collectableamount, countryname, cityname, isoffset, term");
        // Rows without a positive collectable amount are dropped before any sums, so they count
        // toward no total or ratio.
        fundDataSet = fundDataSet.filter("collectableamount > 0");
        // isoffset stays a group key so that handle can still zero the collectable amount of
        // offset rows after aggregation.
        return fundDataSet.groupBy(new String[]{"countryname", "cityname", "isoffset", "term"})
                .sum("collectamount").sum("collectableamount").finish();
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        String filter = CashConcentrationDataHelper.getFilterStringFromPageCache(getPageCache(), filterParam);
        // handle runs after this filter, so the per-term totals and the percentages only reflect
        // the rows that pass it.
        ds = ds.filter(filter);
        return handle(ds);
    }

    private DataSet handle(DataSet fundDataSet) {
        // Offset rows keep their collected amount but add nothing to the concentration
        // denominator; for example, an offset group with collect 50 and collectable 80 becomes
        // collect 50 and collectable 0.
        fundDataSet = fundDataSet.updateField("collectableamount", "case when isoffset = '1' then 0.0 else collectableamount end");

        // Three copies are made because the per-term sum, the country branch and the city branch
        // each consume their own DataSet.
        DataSet[] dataSets = DataSetHelper.copy(fundDataSet, 3);
        // 总归集资金用于计算占比
        DataSet sumSet = dataSets[0].groupBy(new String[]{DATE_TYPE})
                .sum(COLLECT_AMOUNT, TOTAL_COLLECT_AMOUNT).finish();

        // 按国家统计
        String countryStr = ResManager.loadKDString("按国家", "FundDistByAreaQingDataPlugin_6", "tmc-tda-report");
        String cityStr = ResManager.loadKDString("按城市", "FundDistByAreaQingDataPlugin_7", "tmc-tda-report");
        // Rows with no country name are grouped under this localized label rather than being left
        // null.
        String otherCountry = ResManager.loadKDString("中国", "FundDistByAreaDataListPlugin_3", "tmc-tda-report");
        DataSet countrySet = dataSets[1]
                .select("case when countryname is null then '"+otherCountry+"' else countryname end area, collectamount, term, collectableamount")
                .groupBy(new String[]{AREA, DATE_TYPE})
                .sum(COLLECT_AMOUNT).sum(COLLECTABLE_AMOUNT)
                .finish()
                .orderBy(new String[]{"collectamount desc"});
        // sumSet is copied here because it is consumed again by the city join below.
        countrySet = countrySet.leftJoin(sumSet.copy()).on(DATE_TYPE, DATE_TYPE)
                .select(new String[]{AREA, DATE_TYPE, COLLECT_AMOUNT, TOTAL_COLLECT_AMOUNT, COLLECTABLE_AMOUNT})
                .finish();
        // Share is the area's collected amount over the term total, and concentration is collected
        // over collectable. For example, collect 30, term total 120 and collectable 40 give 25 and
        // 75. A zero collected amount, or a zero collectable amount such as an offset-only area,
        // yields 0.00.
        countrySet = countrySet.addFields(new String[]{
                "case when collectamount is null or collectamount = 0 then 0.00 else collectamount / totalcollamt * 100 end",
                    "case when collectamount is null or collectamount = 0 or collectableamount = 0 then 0.00 else collectamount / collectableamount * 100 end",
                            "'"+countryStr+"'",
                            "concat('0_', term)"},
                new String[]{FUND_RATIO, FUND_CON_RATIO, AREA_TYPE_NAME, "click"});

        // 按城市统计
        String otherCity = ResManager.loadKDString("其他城市","FundDistByAreaDataListPlugin_2", "tmc-tda-report");
        // Same aggregation as for countries, but null city names fall into the other-city label.
        DataSet citySet = dataSets[2]
                .select("case when cityname is null then '"+otherCity+"' else cityname end area, collectamount, term, collectableamount")
                .groupBy(new String[]{AREA, DATE_TYPE})
                .sum(COLLECT_AMOUNT).sum(COLLECTABLE_AMOUNT)
                .finish()
                .orderBy(new String[]{"collectamount desc"});
        // This join is the last use of sumSet, so it is consumed directly without a copy.
        citySet = citySet.leftJoin(sumSet).on(DATE_TYPE, DATE_TYPE)
                .select(new String[]{AREA, DATE_TYPE, COLLECT_AMOUNT, TOTAL_COLLECT_AMOUNT, COLLECTABLE_AMOUNT})
                .finish();

        // The formulas are the same as for the country rows; only the type label and the "1_"
        // click prefix differ.
        citySet = citySet.addFields(new String[]{
                "case when collectamount is null or collectamount = 0 then 0.00 else collectamount / totalcollamt * 100 end",
                        "case when collectamount is null or collectamount = 0 or collectableamount = 0 then 0.00 else collectamount / collectableamount * 100 end",
                                "'"+cityStr+"'",
                                "concat('1_', term)"},
                new String[]{FUND_RATIO, FUND_CON_RATIO, AREA_TYPE_NAME, "click"});
        // The other-city bucket is removed after its share was computed, so the remaining city
        // shares for a term can sum to less than 100.
        citySet = citySet.filter("area <> '"+otherCity+"'");

        // Areas whose collected amount is not positive are dropped from both breakdowns at the
        // end.
        return countrySet.union(citySet)
                .select(new String[]{AREA, AREA_TYPE_NAME, DATE_TYPE, COLLECT_AMOUNT, FUND_RATIO, FUND_CON_RATIO, "click"})
                .filter(COLLECT_AMOUNT + " > 0");
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(COLLECT_AMOUNT);
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_collfundbyareaprpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // The click column ("0_"/"1_" plus term) serves as the row key that linkage passes on as
        // ids.
        return CLICK;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();

        // Only the first clicked id is forwarded to the linked report.
        param.getCustomParams().put(CLICK, ids.get(0));
        param.setFormId(formId);
        fireLinkageShowForm(view, param);
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        JSONObject selectFilter = (JSONObject) clickArgs.get("selectFilter");
        // The default is the country view for the query date. It switches to the "1_" city view
        // when the first selected filter value equals the localized "by city" label, which is the
        // same areatypename text that handle writes.
        param.getCustomParams().put("click", "0_" + paramMap.get("ccrdate"));
        if (selectFilter != null && selectFilter.values().size() > 0) {
            String[] value = selectFilter.values().toArray(new String[0]);
            if (value != null && value.length > 0) {
                if (ResManager.loadKDString("按城市", "FundDistByAreaQingDataPlugin_7", "tmc-tda-report").equals(value[0])) {
                    param.getCustomParams().put("click", "1_" + paramMap.get("ccrdate"));
                }
            }
        }
    }
}
