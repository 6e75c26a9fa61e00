/*
 * Report list plugin that adds a bill-type filter to each query, drills from a group-node row into
 * the same report scoped to that row's org, and opens a shared tree detail report from the
 * toolbar. The type comes from the "rptype" custom parameter and falls back to receivebill, so
 * every branch here sends the same type. hyperLinkClick marks the child view with "next", a string
 * orgid and the serialized filter, and itemClick in that child reads them back. packageData
 * removes links from cells that hyperLinkClick would ignore anyway.
 */
package kd.tmc.tda.report.note.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;
import kd.tmc.tda.common.constant.MetaToDetailPluginMap;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

public class DraftBillAccepterBankListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    private static final String ORGID = "orgid";
    private static final String RPT_TYPE = "rptype";
    private static final String RECEIVE_BILL = "receivebill";
    private static final String FILTER = "filter";
    private static final String ISGROUPNODE = "isgroupnode";
    /**
     * Value of isgroupnode that enables drilling; the comparison is made on this constant, so a
     * null isgroupnode simply counts as not a group node.
     */
    private static final String GROUPNODEVALUE = "1" ;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hyperlink clicks and toolbar clicks reach this plugin only after these registrations.
        ReportList reportlist = (ReportList)this.getView().getControl("reportlistap");
        this.addItemClickListeners("toolbarap");
        reportlist.addHyperClickListener(this);
    }
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The query side gets the bill type as a filter item, e.g. "receivebill" when no rptype
        // was passed in.
        queryParam.getFilter().addFilterItem("rptype", getRptType());
        return super.verifyQuery(queryParam);
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_showdetail".equals(key)) {
            ReportShowParameter param = new ReportShowParameter();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Three cases: a drilled-down view (next set) passes on its own org and filter, a view
            // opened from home passes only the home flag, and a top-level view marks next and
            // passes its current filter.
            if (formShowParameter.getCustomParam("next") != null) {
                ReportQueryParam queryParam = this.getQueryParam();
                FilterInfo filter = queryParam.getFilter();
                // When next is set, orgid must be a numeric string, as hyperLinkClick stores it;
                // otherwise Long.valueOf throws.
                Long orgId = Long.valueOf((String) formShowParameter.getCustomParam(ORGID));
                param.getCustomParams().put(ORGID, orgId);
                param.getCustomParams().put("next", true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
            } else if (formShowParameter.getCustomParam("home") != null) {
                param.getCustomParams().put("home", Boolean.TRUE);
            } else {
                param.getCustomParams().put("next", true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(this.getQueryParam().getFilter()));
            }
            String entity = this.getView().getEntityId();
            // The detail key is the entity id plus the type, e.g. "<entityId>_paybill"; the
            // same-plugin map may redirect that key to another one.
            entity = entity + "_" + getRptType();
            if (MetaToDetailPluginMap.getSamePluginMap().get(entity) != null) {
                entity = (String) MetaToDetailPluginMap.getSamePluginMap().get(entity);
            }
            Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);
            // A caption is set only when the plugin info holds a "plugin" pair, whose first value
            // is the caption text.
            if (pluginInfo.get("plugin") != null) {
                Pair<String, String> pluginPair = (Pair<String, String>)pluginInfo.get("plugin");
                param.setCaption((String)pluginPair.getValue1());
            }
            // The detail form learns which report to build from this "entity" value.
            param.getCustomParams().put("entity", entity);
            param.setFormId("tda_treedetailcommonrpt");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }

    }

    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        ReportList rptList = (ReportList)event.getSource();
        DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
        String isGroupNode  = row.getString(ISGROUPNODE);
        long orgId = row.getLong(ORGID);
        // Rows whose orgid reads as 0 are skipped as well as non-group rows, so no form opens for
        // them.
        if(orgId == 0 || !GROUPNODEVALUE.equals(isGroupNode)){//是业务单位才需要显示
            return;
        }
        ReportQueryParam queryParam = this.getQueryParam();
        FilterInfo filter = queryParam.getFilter();
        ReportShowParameter param = new ReportShowParameter();
        // Stored as a string; the child view's itemClick parses it back with Long.valueOf.
        param.getCustomParams().put(ORGID, Long.toString(orgId));
        param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
        String type = this.getRptType();
        param.getCustomParams().put(RPT_TYPE,type);
        String caption = this.getView().getFormShowParameter().getCaption();
        if(StringUtils.isNotEmpty(caption)) {
            param.setCaption(caption);
        }
        // Makes the child view's itemClick take its first branch and forward this org.
        param.getCustomParams().put("next", Boolean.TRUE);
        // Reusing this form id reopens the same report, now scoped to the clicked org.
        param.setFormId(this.getView().getFormShowParameter().getFormId());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        HomeOverviewHelper.hyperLinkClickFromHome(getView(), param);
        this.getView().showForm(param);
    }

    /**
     * Reads rptype from the custom parameters; null or empty gives "receivebill", any other value
     * is returned as is.
     */
    private String getRptType(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String type= (String)customParams.get(RPT_TYPE);
        if(type == null || type.isEmpty()){
            type = RECEIVE_BILL;
        }
        return type;
    }
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        DynamicObject rowData = evt.getRowData();
        String isGroupNode  = rowData.getString(ISGROUPNODE);
        Object formatValue = evt.getFormatValue();
        // Cells with a null formatted value keep their default link state; only non-null cells on
        // non-group rows lose the link, matching the check in hyperLinkClick.
        if(formatValue != null) {
            if(!GROUPNODEVALUE.equals(isGroupNode)) {
                evt.getNoLinkKey().add(((ReportColumn)evt.getSource()).getFieldKey());//非业务单位并且有金额不需要显示超链接
            }
        }

    }
}
