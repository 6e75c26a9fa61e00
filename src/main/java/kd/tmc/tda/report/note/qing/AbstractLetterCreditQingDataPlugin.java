/*
 * Serves as the shared data source for letter-of-credit issuance reports, covering either amounts
 * issued over date ranges or current balances, as getAmountType decides. getDataSet reads the data
 * for the org subtree, recodes credittype from the forward flag and sets a param column. It then
 * hands the rows to the subclass's tranDataSetRate for final shaping. The param column is the
 * click key, and fireLinkageInfo opens the issued-amount or balance drill-through report with a
 * caption chosen from the concrete class name.
 */
package kd.tmc.tda.report.note.qing;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.DraftBillLetterCreditDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public abstract class AbstractLetterCreditQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // Org ids of the chosen org's subtree in the selected org view.
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId, Collections.singletonList(orgId), true);
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        DataSet allDs;
        // Any amount type other than accrued takes the balance branch.
        if ("accrued".equals(getAmountType())) {
            allDs = DraftBillLetterCreditDataHelper.getBillAccruedDataSet(this.getClass().getName(), allorgids, queryDate, baseCurrency, orgviewId);
            Map<String, Object> dateMap = DecisionCommonHelper.getDateRangeMap(queryDate);
            // Rows are split into date ranges by bizdate. The dateRange field this yields is
            // copied into param below, which becomes the click key.
            allDs = DecisionCommonHelper.getDateRangeDataSets(allDs, dateMap, "bizdate");
            // credittype is dropped first so it can be added back as a derived field: spottype
            // when isforward is false, fartype otherwise.
            allDs = allDs.removeFields(new String[]{"credittype"});
            allDs = allDs.addFields(new String[]{"case when isforward = false then 'spottype' else 'fartype' end", "dateRange"}, new String[]{"credittype", "param"});
        } else {
            allDs = DraftBillLetterCreditDataHelper.getBillBalanceDataSet(this.getClass().getName(), allorgids, queryDate, baseCurrency, orgviewId);
            // amount is overwritten with balance, so both branches hand the same amount field to
            // tranDataSetRate.
            allDs = allDs.updateField("amount","balance");
            allDs = allDs.removeFields(new String[]{"credittype"});
            // Every balance row carries the fixed param one_month, so every balance click sends
            // the same key.
            allDs = allDs.addFields(new String[]{"case when isforward = false then 'spottype' else 'fartype' end", "'one_month'"}, new String[]{"credittype", "param"});
        }
        return tranDataSetRate(allDs,paramMap);
    }

    /**
     * Receives the prepared rows and the request parameters and returns the report's final
     * dataset.
     */
    protected abstract DataSet tranDataSetRate(DataSet allDs,Map<String, Object> paramMap);

    @Override
    protected List<String> getLinkReport() {
        return "accrued".equals(this.getAmountType()) ? Collections.singletonList("tda_lettercredit_amtnum") : Collections.singletonList("tda_lettercreditbalrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // param holds the date range for accrued rows, so the first clicked id is a date-range
        // value.
        return "param";
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        if ("accrued".equals(this.getAmountType())) {
            parameter.setFormId("tda_lettercredit_amtnum"); // 信用证开证发生额联查页面
            Map<String, Object> customParams = new HashMap<>(2);
            // The first clicked id is passed on as the dateRange parameter, so ids must not be
            // empty.
            customParams.put("dateRange", ids.get(0));
            parameter.setCustomParams(customParams);
            // The match is on the full class name, so only a class whose name contains that text
            // gets the per-unit caption.
            String caption = this.getClass().getName().contains("LetterCreditOrgDataPlugin") ?
                    ResManager.loadKDString("信用证开证发生额单位分布表", "AbstractLetterCreditQingDataPlugin_1", "tmc-tda-report")
                    : ResManager.loadKDString("信用证开证发生额分布表", "AbstractLetterCreditQingDataPlugin_2", "tmc-tda-report");
            parameter.setCaption(caption);
        } else {
            String caption = this.getClass().getName().contains("LetterCreditOrgBalanceDataPlugin") ?
                    ResManager.loadKDString("信用证开证余额单位分布表", "AbstractLetterCreditQingDataPlugin_3", "tmc-tda-report")
                    : ResManager.loadKDString("信用证开证余额分布表", "AbstractLetterCreditQingDataPlugin_4", "tmc-tda-report");
            parameter.setCaption(caption);
            // The balance report gets no custom parameters, since all balance rows share one
            // param.
            parameter.setFormId("tda_lettercreditbalrpt"); // 信用证开证余额联查页面
        }
        this.fireLinkageShowForm(view, parameter);
    }

    protected String getAmountType() {
        return "accrued";
    }
}
