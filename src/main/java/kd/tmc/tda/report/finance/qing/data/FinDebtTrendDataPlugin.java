/*
 * Builds a trend dataset with one row per reporting date and that date's summed interest-bearing
 * debt, plus the link from a clicked date to a detail report. getDataSet walks the date rows
 * returned for the query date. For each date it fetches finance data, folds the merge offsets into
 * the amount, tags the rows with the date text and collapses them to one total. The per-date
 * totals are then unioned into one dataset.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinDebtTrendDataHelper;

public class FinDebtTrendDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String REPAYAMOUNT = "repayamount";
    private static final String DATE = "date";

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        // The repayamount column is numeric and date is text, matching the dateStr string that
        // getDataSet adds.
        fields.add(new Object[]{"repayamount", ResManager.loadKDString("有息负债", "FinDebtTrendDataPlugin_0", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"date", ResManager.loadKDString("日期", "InvestAmtSumQingDataPlugin_4", "tmc-tda-report"),QingFieldType.String.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {

        // paramMap must carry orgview, basecurrency and org; a missing orgview or org entry makes
        // getLong throw a NullPointerException.
        Long org = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long basicCurrency = (Long) paramMap.get("basecurrency");
        Long endCompany = ((DynamicObject) paramMap.get("org")).getLong("id");

        // 所有报表单位集合
        List<Long> orgIdSet = this.getOrgIds(paramMap);
        // 报表时点
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        DataSet dateDataSet = FinDebtTrendDataHelper.getDateDataSet("tda_findebttrendqingrpt", queryDate);
        DataSet financeDataset = null;
        while(dateDataSet.hasNext()){
            Row row = dateDataSet.next();
            // Each date is fetched on its own and equity rows are dropped. repayamount is
            // rewritten as itself plus the column and row offsets, so 100 with offsets -20 and -5
            // becomes 75.
            Date date = row.getDate("dateTime");
            // 取数
            DataSet trendDateDataset = FinanceDataHelper.getFinanceDataSet(this.getClass().getName(),
                    orgIdSet, date, basicCurrency, org, endCompany)
                    .filter("isequity = false")
                    .select("org, repayamount, rowoffset, coloffset")
                    .updateField(REPAYAMOUNT, String.join("+", REPAYAMOUNT, MergeOffsetHandler.COL_OFFSETFILENAME, MergeOffsetHandler.ROW_OFFSETFILENAME));

            // The date text is the same on every row here, so the groupBy below folds all orgs of
            // this date into one row with their summed repayamount.
            trendDateDataset = trendDateDataset.addField(row.getString("dateStr"), DATE);

            trendDateDataset = trendDateDataset.groupBy(new String[]{DATE}).sum(REPAYAMOUNT).finish();

            if(financeDataset != null){
                financeDataset = financeDataset.union(trendDateDataset);
            }else{
                financeDataset = trendDateDataset;
            }
        }
        return financeDataset;
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(REPAYAMOUNT);
    }

    @Override
    protected String getFormPrimaryKey(String reportId){
        return DATE;
    }

    @Override
    protected List<String> getLinkReport(){
        return Collections.singletonList("tda_findebttrendrpt");
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        // Because getFormPrimaryKey returns date, ids.get(0) is the clicked date text, which the
        // target report receives as the date custom parameter.
        param.getCustomParams().put(DATE, ids.get(0));
        param.setFormId(formId);
        this.fireLinkageShowForm(view, param);
    }



}
