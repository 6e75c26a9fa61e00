/*
 * Builds the point-in-time fund-concentration compliance rows for a Qing analysis, all within
 * getDataSet. Fund rows for the chosen organizations and date are loaded, offset amounts are
 * zeroed and the amounts are summed per isdomestic value. A total row with area number '2' is
 * added, both concentration rates are derived, absent areas among '0', '1' and '2' are padded, and
 * the area caption is attached. A drill-down opens the fund distribution-by-organization report
 * and passes the selected area number as its dateRange parameter.
 */
package kd.tmc.tda.report.ccr.qing.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.report.ccr.helper.CashConcentrationDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 资金集中依从度分析表-按时点
 *
 */
public class FundCcrAnlsByPointQingPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String AREANUMBER = "areanumber";
    private static final String AREA = "area";
    private static final String COLLECTAMOUNT = "collectamount";
    private static final String FINANCEAMOUNT = "financeamount";
    private static final String COMPANYAMOUNT = "companyamount";
    private static final String AMOUNT = "amount";
    private static final String COLLECTABLEAMOUNT = "collectableamount";
    private static final String ISDOMESTIC = "isdomestic";
    private static final String COLLECTABLERATE = "collectablerate";
    private static final String ALLRATE = "allrate";

    /**
     * Each entry is {field key, localized caption, Qing field type number, false}. The layout
     * matches the by-period report except that it has no displaytype key column.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();

        fields.add(new Object[]{AREANUMBER,
                ResManager.loadKDString("区域编码", "FundCcrAnlsByPointQingPlugin_5", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});

        fields.add(new Object[]{AREA,
                ResManager.loadKDString("区域", "FundConcentrationQingPlugin_9", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});

        fields.add(new Object[]{COLLECTAMOUNT,
                ResManager.loadKDString("归集资金总额", "FundCcrAnlsByPointQingPlugin_0", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false});

        fields.add(new Object[]{FINANCEAMOUNT,
                ResManager.loadKDString("财司归集资金", "FundCcrAnlsByPointQingPlugin_1", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false});

        fields.add(new Object[]{COMPANYAMOUNT,
                ResManager.loadKDString("集团归集资金", "FundCcrAnlsByPointQingPlugin_2", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false});

        fields.add(new Object[]{COLLECTABLERATE,
                ResManager.loadKDString("可归集资金集中度", "FundCcrAnlsByPointQingPlugin_3", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false});

        fields.add(new Object[]{ALLRATE,
                ResManager.loadKDString("全口径资金集中度", "FundCcrAnlsByPointQingPlugin_4", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false});
        return fields;
    }

    /**
     * Unlike the by-period report, totals, rates, padding and captions are all produced here, so
     * subclasses such as the diagram plugin receive finished rows.
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> allorgids = getOrgIds(paramMap);
        paramMap.put("allorgids", allorgids); // 这个allorgids下面过滤函数需求

        // 获取数据
        DataSet fundCcrAnlsByPointDataSet = CashConcentrationDataHelper.getFundDataSet("FundCcrAnlsByPointQingPlugin", (List<Long>) paramMap.get("allorgids"), DecisionAnlsHelper.getQueryDate(paramMap), paramMap, false);
        // 区域为空的算到境内，isoffset的数据金额置为0
        fundCcrAnlsByPointDataSet = fundCcrAnlsByPointDataSet.updateFields(new String[] {ISDOMESTIC, AMOUNT, COLLECTABLEAMOUNT},
                new String[] {"case when isdomestic is null then '1' else isdomestic end",
                        "case when isoffset = '1' then 0.0 else amount end",
                        "case when isoffset = '1' then 0.0 else collectableamount end"
                });
        // 去掉不需要字段影响下面的分组
        fundCcrAnlsByPointDataSet = fundCcrAnlsByPointDataSet.select(new String[]{ISDOMESTIC, COLLECTAMOUNT, FINANCEAMOUNT, COMPANYAMOUNT, AMOUNT, COLLECTABLEAMOUNT});
        // isdomestic was defaulted to '1' just above, so rows without an area are summed into the
        // domestic group; the result has one row per area value.
        fundCcrAnlsByPointDataSet = fundCcrAnlsByPointDataSet.groupBy(new String[]{ISDOMESTIC}).sum(COLLECTAMOUNT).sum(FINANCEAMOUNT).sum(COMPANYAMOUNT).sum(AMOUNT).sum(COLLECTABLEAMOUNT).finish();

        // fundCcrAnlsByPointDataSet按区域分组，分一行[合计]，[境内，境外]二行
        DataSet[] fundCcrAnlsByPointDataSets = fundCcrAnlsByPointDataSet.splitByFilter(new String[]{"true", "true"}, false);
        // Both "true" filters give each output every grouped row. The first output is summed with
        // no key into a single total row tagged '2'; for example, domestic 100 and overseas 50
        // collected give 150.
        DataSet allAreaSet = fundCcrAnlsByPointDataSets[0].groupBy().sum(COLLECTAMOUNT).sum(FINANCEAMOUNT).sum(COMPANYAMOUNT).sum(AMOUNT).sum(COLLECTABLEAMOUNT).finish().addField("'2'", AREANUMBER);
        // Area rows reuse isdomestic as their area number, so they share the '0' and '1' codes
        // alongside the total's '2'.
        fundCcrAnlsByPointDataSet = fundCcrAnlsByPointDataSets[1].addField(ISDOMESTIC, AREANUMBER);
        // Selecting the total's field names puts the area rows in the same column order as the
        // total row so the union lines up; this also drops isdomestic.
        fundCcrAnlsByPointDataSet = fundCcrAnlsByPointDataSet.select(allAreaSet.getRowMeta().getFieldNames()).union(allAreaSet);

        // 可归集资金集中度=归集资金总额*100/可归集资金总额； 如果为空或零，则可归集资金集中度=0
        String collectableRateExpr =  "case when collectableamount is null or collectableamount = 0 then 0.0 else (collectamount * 100 / collectableamount) end";
        // A null or zero divisor gives 0.0; otherwise collectamount 30 over collectableamount 120
        // gives 25.0.
        fundCcrAnlsByPointDataSet = fundCcrAnlsByPointDataSet.addField(collectableRateExpr, COLLECTABLERATE);
        // 全口径资金集中度=归集资金总额*100/全口径资金总额
        String allRateExpr =  "case when amount is null or amount = 0 then 0.0 else (collectamount * 100 / amount) end";
        // The same guard applies to amount: collectamount 50 over amount 200 gives 25.0.
        fundCcrAnlsByPointDataSet = fundCcrAnlsByPointDataSet.addField(allRateExpr, ALLRATE);

        // 补齐缺失的区域行（境外、境内、全部）
        fundCcrAnlsByPointDataSet = DecisionAnlsHelper.creatAbsentRow(fundCcrAnlsByPointDataSet, AREANUMBER, Arrays.asList("0", "1", "2"), 5, () -> new Object[] {"0.0", "0.0", "0.0","0.0","0.0","0","0.0","0.0"});

        // 设置区域字段
        fundCcrAnlsByPointDataSet = addPullDownField(fundCcrAnlsByPointDataSet);
        return fundCcrAnlsByPointDataSet;
    }

    /**
     * 添加区域字段
     * */
    private DataSet addPullDownField(DataSet dataSet){
        // 添加区域字段
        dataSet = dataSet.addField("case when areanumber = '0' then '" + getMulText(0) + "' when areanumber = '1' then '" + getMulText(1) + "' else '" + getMulText(2) + "' end", AREA);
        // Area numbers other than '0' and '1' get the 'all' caption, which covers the '2' total
        // row.
        return dataSet;
    }

    /*
     * 区域类型: 0境外 1境内 2全部
     * */
    private String getMulText(int areaType) {
        // Any type other than 0 or 1 falls through to the 'all' caption.
        if(0 == areaType) {
            return ResManager.loadKDString("境外", "FundConcentrationQingPlugin_8", "tmc-tda-report", new Object[0]);
        }else if(1 == areaType) {
            return ResManager.loadKDString("境内", "FundConcentrationQingPlugin_7", "tmc-tda-report", new Object[0]);
        }else {
            return ResManager.loadKDString("全部", "FundConcentrationQingPlugin_6", "tmc-tda-report", new Object[0]);
        }
    }

    /**
     * Opens the report in a new main tab and passes only the first id, an areanumber value per
     * getFormPrimaryKey, under the dateRange key.
     */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
       super.fireLinkageInfo(ids, pageId, formId, appId);
       IFormView view = SessionManager.getCurrent().getView(pageId);
       ReportShowParameter showParameter = new ReportShowParameter();
       showParameter.setFormId("tda_collfunddistbyorgrpt");
       showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
       showParameter.setCaption(ResManager.loadKDString("归集资金总额表", "FundCcrAnlsByPointQingPlugin_6", "tmc-tda-report", new Object[0]));
       showParameter.getCustomParams().put("dateRange", ids.get(0));
       this.fireLinkageShowForm(view, showParameter);

    }

    /**
     * Lists only the three collected-amount columns; amount, collectableamount and the rates are
     * left out.
     */
    @Override
    protected Set<String> getAmountFields() {
      return new HashSet<>(Arrays.asList(COLLECTAMOUNT,FINANCEAMOUNT,COMPANYAMOUNT));
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_collfunddistbyorgrpt");
    }

    /**
     * Returns areanumber for every report id; fireLinkageInfo forwards that value as dateRange.
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        return AREANUMBER;
    }

}
