/*
 * Handles hyperlinks in a fund inflow/outflow trend report list so that the org-name cell drills
 * down one organization level. registerListener attaches this plugin as the link listener of the
 * reportlistap control. packageData decides which cells stay clickable. hyperLinkClick opens a
 * fresh tda_fundflowtrendrpt tab for the clicked organization. The new tab is given the current
 * filter, the org id, the cached orgViewNumber and a next flag.
 */
package kd.tmc.tda.report.settle.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

/**
 * @description 资金流入流出趋势分析
 */
public class FundFlowTrendFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Custom-parameter key under which the current filter travels, Base64-serialized, to the
     * drill-down report.
     */
    private String FILTER = "filter";
    private String ORGID = "orgid";

    /**
     * Row column that holds the organization id used as the drill-down target.
     */
    private String ORG = "rowid";
    private String ORG_NAME = "orgname";
    /**
     * Row column whose text value "1" marks a group row and "0" marks an organization with no
     * subordinate to open.
     */
    private String IS_GROUP_NODE = "isgroupnode";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportlistap = (ReportList)this.getControl("reportlistap");
        // Without this registration hyperLinkClick would never be called for the report grid.
        reportlistap.addHyperClickListener(this);
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        DynamicObject row = packageDataEvent.getRowData();
        String isGroupNode = row.getString("isgroupnode");
        Object formatValue = packageDataEvent.getFormatValue();
        // For any row whose isgroupnode is not "1", a cell with a formatted value has its column
        // key put into the no-link set, so the cell shows no hyperlink. Only group rows keep
        // clickable cells.
        if (formatValue!= null && !"1".equals(isGroupNode)) {
            packageDataEvent.getNoLinkKey().add(((ReportColumn)packageDataEvent.getSource()).getFieldKey());
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if (this.ORG_NAME.equals(fieldName)) {
           // The cast requires the rowid column to hold a Long; an empty id ends the click with no
           // action.
           Long org = (Long)hyperLinkClickEvent.getRowData().get(ORG);
           String isgroupnode = (String)hyperLinkClickEvent.getRowData().get(IS_GROUP_NODE);
           if (EmptyUtil.isEmpty(org)) {
               return;
           } else {
               // An isgroupnode of "0" shows a notice that there is no subordinate organization
               // instead of opening a report.
               if ("0".equals(isgroupnode)){
                   this.getView().showTipNotification(ResManager.loadKDString("无下级组织。", "CreditTotalDataPlugin_4",
                           "tmc-tda-report", new Object[0]));
                   return;
               }else {
                   ReportQueryParam queryParam = this.getQueryParam();
                   FilterInfo filter = queryParam.getFilter();
                   ReportShowParameter param = new ReportShowParameter();
                   // Serializing the FilterInfo lets the new page rebuild the same query
                   // conditions from a plain string parameter.
                   param.getCustomParams().put(this.FILTER, SerializationUtils.serializeToBase64(filter));
                   param.getCustomParams().put(this.ORGID, org);
                   param.getCustomParams().put("orgViewNumber", this.getPageCache().get("orgViewNumber"));
                   // The next flag marks the opened report as a drill-down from this one.
                   param.getCustomParams().put("next", Boolean.TRUE);
                   param.setFormId("tda_fundflowtrendrpt");
                   param.setCaption(ResManager.loadKDString("资金流入流出趋势分析表", "FundFlowTrendDataPulgin_5", "tmc-tda-report", new Object[0]));
                   param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                   // The home-page helper gets the parameter before showForm so it can adjust it
                   // when the click came from the home page.
                   HomeOverviewHelper.hyperLinkClickFromHome(this.getView(), param);
                   this.getView().showForm(param);
               }
           }


        }
    }
}
