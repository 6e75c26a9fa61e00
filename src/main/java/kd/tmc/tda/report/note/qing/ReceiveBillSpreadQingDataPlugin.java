/*
 * Feeds the inherited bill spread chart with receivable-bill data by setting rptype to
 * "receivebill" before the shared spread helper builds the data set. Clicking the chart or linking
 * from it opens the tda_receivebillrpt report with the same rptype and a localized caption. amount
 * is the only field declared as an amount.
 */
package kd.tmc.tda.report.note.qing;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.report.note.helper.DraftBillSpreadHelper;

/**
 * @description 应收商票期限分布
 **/
public class ReceiveBillSpreadQingDataPlugin extends AbstractBillSpreadPlugin {

    /**
     * One type key used for the data query, the linkage and the click parameters, so all three
     * stay consistent.
     */
    private static final String RECEIVE_BILL = "receivebill";

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // Writes rptype into the caller's map before the helper call; the helper reads the bill
        // type from paramMap. basecurrency must be stored as a Long.
        paramMap.put("rptype", RECEIVE_BILL);
        Long baseCurrency = (Long)paramMap.get("basecurrency");
        return DraftBillSpreadHelper.getDataSetByBillType(this.getClass().getName(), baseCurrency, paramMap);
    }

    /**
     * Builds the show parameters itself, without calling the base implementation, and ignores ids,
     * formId and appId: it always opens tda_receivebillrpt with rptype.
     */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        param.getCustomParams().put("rptype", RECEIVE_BILL);
        param.setFormId("tda_receivebillrpt");
        param.setCaption(ResManager.loadKDString("应收票据期限分布表", "ReceiveBillSpreadQingDataPlugin_0",
                "tmc-tda-report", new Object[0]));
        fireLinkageShowForm(view, param);
    }

    /**
     * Overwrites any rptype already in the custom params. It sets the same form and caption as
     * fireLinkageInfo, so a chart click and a linkage open the same report.
     */
    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs,
                                IPageCache pageCache, Map<String, Object> paramMap) {
        Map<String, Object> customParams = param.getCustomParams();
        customParams.put("rptype", RECEIVE_BILL);
        param.setFormId("tda_receivebillrpt");
        param.setCaption(ResManager.loadKDString("应收票据期限分布表", "ReceiveBillSpreadQingDataPlugin_0",
                "tmc-tda-report", new Object[0]));
    }

    /**
     * The single drill-through target, matching the form id set in fireLinkageInfo and
     * updateShowParam.
     */
    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_receivebillrpt");
    }

    /**
     * Only the amount field is treated as an amount by the base class.
     */
    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton("amount");
    }
}
