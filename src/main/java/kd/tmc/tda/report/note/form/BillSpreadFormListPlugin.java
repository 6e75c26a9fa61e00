/*
 * Drives a bill term distribution report for receivable or payable bills, with "receivebill" as
 * the default type when the form gets none. Each query carries the type and the page-cached org
 * view number. Clicking a link on a row opens the receivable or payable term period report in a
 * new tab, passing the serialized filter, the row's organization and the "next" flag. The toolbar
 * detail button opens the shared detail report in the same three-way way as the bill amount
 * plugin, and packageData removes links from non-group rows.
 */
package kd.tmc.tda.report.note.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.tda.common.constant.MetaToDetailPluginMap;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

public class BillSpreadFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    private static final String ORGID = "orgid";
    private static final String RPT_TYPE = "rptype";
    /**
     * Default report type: getRptType returns it whenever the form's rptype parameter is empty, so
     * this plugin never sends an empty type.
     */
    private static final String RECEIVE_BILL = "receivebill";
    private static final String FILTER = "filter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportlist = (ReportList) this.getView().getControl("reportlistap");
        this.addItemClickListeners(new String[]{"toolbarap"});
        reportlist.addHyperClickListener(this);
    }


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        String type = getRptType();
        queryParam.getFilter().addFilterItem(RPT_TYPE, type);
        // The org view number is read from the page cache at query time and is later passed on by
        // hyperLinkClick under the same key.
        queryParam.getFilter().addFilterItem("orgViewNumber", this.getPageCache().get("orgViewNumber"));
        return super.verifyQuery(queryParam);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_showdetail".equals(key)) {
            ReportShowParameter param = new ReportShowParameter();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Opened by a drill-down: orgid arrives as a string and is parsed to Long for the
            // detail form. Unlike the branches below, this passes the organization along with the
            // filter.
            if (formShowParameter.getCustomParam("next") != null) {
                ReportQueryParam queryParam = this.getQueryParam();
                FilterInfo filter = queryParam.getFilter();
                Long orgId = Long.valueOf((String) formShowParameter.getCustomParam(ORGID));
                param.getCustomParams().put(ORGID, orgId);
                param.getCustomParams().put("next", true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
            } else if (formShowParameter.getCustomParam("home") != null) {
                // Opened from the home overview: only the home flag is passed.
                param.getCustomParams().put("home", Boolean.TRUE); // 标记是在经营概览打开的详情表单
            } else {
                // Opened at top level: the current filter is passed under the "next" flag.
                param.getCustomParams().put("next", true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(this.getQueryParam().getFilter()));
            }
            String entity = this.getView().getEntityId();
            // Entities that share a detail plugin are mapped to one id, which is used for the
            // caption lookup and passed on as "entity".
            if (MetaToDetailPluginMap.getSamePluginMap().get(entity) != null) {
                entity = (String) MetaToDetailPluginMap.getSamePluginMap().get(entity);
            }
            Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);
            if (pluginInfo.get("plugin") != null) {
                Pair<String, String> pluginPair = (Pair) pluginInfo.get("plugin");
                param.setCaption(pluginPair.getValue1());
            }
            // Unlike the bill amount plugin, no customtype or datetype is passed to the detail
            // form.
            param.getCustomParams().put("entity", entity);
            param.setFormId("tda_treedetailcommonrpt");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        ReportList rptList = (ReportList) hyperLinkClickEvent.getSource();
        DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
        // The organization comes from the row's "rowid" column as a string; a "0" row returns
        // early and opens nothing.
        String orgId = row.getString("rowid");
        if("0".equals(orgId)){
            return;
        }
        ReportQueryParam queryParam = this.getQueryParam();
        FilterInfo filter = queryParam.getFilter();
        // An empty map is still serialized, so the target form always receives a commFilters
        // parameter.
        Map<String, QFilter> commFilters = new HashMap<>();

        ReportShowParameter param = new ReportShowParameter();
        Map<String, Object> customParams = param.getCustomParams();
        customParams.put(FILTER, SerializationUtils.serializeToBase64(filter));
        customParams.put(ORGID, orgId);
        customParams.put("orgViewNumber", this.getPageCache().get("orgViewNumber"));
        customParams.put("commFilters", SerializationUtils.serializeToBase64(commFilters));
        String type = getRptType();
        customParams.put(RPT_TYPE, type);
        String formId;
        // Exactly "receivebill" opens the receivable term report; every other type opens the
        // payable term period report.
        if (RECEIVE_BILL.equals(type)) {
            formId = "tda_receivebillrpt";
            param.setCaption(ResManager.loadKDString("应收票据期限分布表", "ReceiveBillSpreadQingDataPlugin_0", "tmc-tda-report"));
        } else {
            formId = "tda_paybillperiodrpt";
            param.setCaption(ResManager.loadKDString("应付票据期限分布表", "PayBillSpreadQingDataPlugin_0", "tmc-tda-report"));
        }
        // The "next" flag marks the opened form as a drilled view.
        customParams.put("next", true);
        param.setFormId(formId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        HomeOverviewHelper.hyperLinkClickFromHome(getView(), param);
        this.getView().showForm(param);
    }

    private String getRptType() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The type comes from the rptype custom parameter and falls back to RECEIVE_BILL when null
        // or empty.
        String type = (String) customParams.get(RPT_TYPE);
        if (StringUtil.isEmpty(type)) {
            type = RECEIVE_BILL;
        }
        return type;
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // 明细行不能钻取报表列表表单
        DynamicObject rowData = evt.getRowData();
        // Group rows are marked by "1" in isgroupnode. Any other row with a formatted cell has
        // that column added to the no-link keys, so its link is not shown.
        String isGroupNode = rowData.getString("isgroupnode");
        Object formatValue = evt.getFormatValue();
        if (formatValue != null && !"1".equals(isGroupNode)) {
            evt.getNoLinkKey().add(((ReportColumn) evt.getSource()).getFieldKey());
        }

    }
}
