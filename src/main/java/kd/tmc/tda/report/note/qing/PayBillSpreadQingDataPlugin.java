/*
 * Supplies payable-bill term distribution data and links it to the tda_paybillperiodrpt report.
 * getDataSet tags paramMap with rptype "paybill" and passes the class name, base currency and map
 * to DraftBillSpreadHelper. fireLinkageInfo opens the period report from the current session's
 * view, and updateShowParam puts the same form id, caption and rptype on a given show parameter.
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
 * 应付票据期限分布
 *
 */
public class PayBillSpreadQingDataPlugin extends AbstractBillSpreadPlugin {

    /**
     * Shared so that the data query and both link paths send the same rptype value.
     */
    private static final String PAY_BILL = "paybill";

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // Set before the helper call, because the helper receives this map; any existing rptype is
        // overwritten.
        paramMap.put("rptype", PAY_BILL);
        // The "basecurrency" entry must be a Long or absent; any other type throws a
        // ClassCastException.
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        return DraftBillSpreadHelper.getDataSetByBillType(this.getClass().getName(), baseCurrency, paramMap);
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {

        // Looks up the view that fired the link by pageId in the current session.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        param.getCustomParams().put("rptype", PAY_BILL);
        param.setFormId("tda_paybillperiodrpt");
        param.setCaption(ResManager.loadKDString("应付票据期限分布表", "PayBillSpreadQingDataPlugin_0",
                "tmc-tda-report"));
        fireLinkageShowForm(view, param);

    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // Changes the caller's parameter in place rather than building a new one.
        Map<String, Object> customParams = param.getCustomParams();
        customParams.put("rptype", PAY_BILL);
        param.setFormId("tda_paybillperiodrpt");
        param.setCaption(ResManager.loadKDString("应付票据期限分布表", "PayBillSpreadQingDataPlugin_0",
                "tmc-tda-report"));
    }

    @Override
    protected List<String> getLinkReport() {
        // Names the period report that both link paths open.
        return Collections.singletonList("tda_paybillperiodrpt");
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton("amount");
    }
}
