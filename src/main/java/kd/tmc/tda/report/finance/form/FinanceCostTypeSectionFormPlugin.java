/*
 * Handles a financing cost report form with drill-down and a detail button. verifyQuery passes
 * display type, custom type and org view number into the query filter. A link on a group-node row
 * opens the same form in a new tab for that org, carrying the serialized filter and a "next" flag.
 * packageData removes links from non-group rows. On the drill-down page, btn_showdetail uses that
 * flag and orgid to open the common tree detail report with the matching context.
 */
package kd.tmc.tda.report.finance.form;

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
import kd.tmc.tda.common.constant.MetaToDetailPluginMap;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

/**
 * @Description: 融资分品种成本
 */
public class FinanceCostTypeSectionFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    private static final String ORGID = "orgid";
    private static final String FILTER = "filter";
    private static final String ISGROUPNODE = "isgroupnode";
    private static final String GROUPNODEVALUE = "1";

    /**
     * Registers the toolbar click handler and this plugin as the report list's hyperlink listener;
     * without it neither itemClick nor hyperLinkClick runs.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        ReportList reportlist = (ReportList)this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter parameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        queryParam.getFilter().addFilterItem("displayType", customParams.get("displayType"));
        queryParam.getFilter().addFilterItem("customtype", customParams.get("customtype"));
        // The org view number comes from the page cache, so it is only set if that cache entry was
        // filled earlier.
        queryParam.getFilter().addFilterItem("orgViewNumber", this.getPageCache().get("orgViewNumber"));

        return super.verifyQuery(queryParam);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Drills down only on group-node rows with a nonzero org id; other clicks do nothing.
        int rowIndex = event.getRowIndex();
        ReportList rptList = (ReportList) event.getSource();
        DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
        String isGroupNode = row.getString(ISGROUPNODE);
        long orgId = row.getLong(ORGID);
        if (orgId != 0L && GROUPNODEVALUE.equals(isGroupNode)) {
            //获取当前页面参数，拼接数据
            final ReportQueryParam queryParam = this.getQueryParam();
            final FilterInfo filter = queryParam.getFilter();
            ReportShowParameter param = new ReportShowParameter();
            // The org id is stored as a string; itemClick on the opened page parses it back with
            // Long.valueOf.
            param.getCustomParams().put("orgid", Long.toString(orgId));
            param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(filter));
            // The "next" flag makes btn_showdetail on the new page take its drill-down branch.
            param.getCustomParams().put("next", Boolean.valueOf(true));
            ReportShowParameter parameter = (ReportShowParameter)this.getView().getFormShowParameter();
            Map<String, Object> customParams = parameter.getCustomParams();
            param.getCustomParams().put("displayType", customParams.get("displayType"));
            param.getCustomParams().put("customtype", customParams.get("customtype"));
            param.setFormId(this.getView().getFormShowParameter().getFormId());
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The home-page helper may adjust the parameter before it is shown.
            HomeOverviewHelper.hyperLinkClickFromHome(this.getView(), param);
            this.getView().showForm(param);
        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        DynamicObject row = packageDataEvent.getRowData();
        String isGroupNode = row.getString(ISGROUPNODE);
        Object formatValue = packageDataEvent.getFormatValue();
        // Non-group rows that have a formatted value lose their link, matching the group-node rule
        // in hyperLinkClick.
        if (formatValue != null && !GROUPNODEVALUE.equals(isGroupNode)) {
            packageDataEvent.getNoLinkKey().add(((ReportColumn) packageDataEvent.getSource()).getFieldKey());
        }
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (key.equals("btn_showdetail")) {
            ReportShowParameter param = new ReportShowParameter();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Three cases: a drill-down page passes its org id, the flag and the current filter; a
            // page with "home" passes only that flag; any other page passes the flag and the
            // current filter.
            if (formShowParameter.getCustomParam("next") != null) {
                ReportQueryParam queryParam = this.getQueryParam();
                FilterInfo filter = queryParam.getFilter();
                // A non-numeric or missing orgid throws here.
                Long orgId = Long.valueOf((String)formShowParameter.getCustomParam("orgid"));
                param.getCustomParams().put("orgid", orgId);
                param.getCustomParams().put("next", true);
                param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(filter));
            } else if (formShowParameter.getCustomParam("home") != null) {
                param.getCustomParams().put("home", Boolean.TRUE);
            } else {
                param.getCustomParams().put("next", true);
                param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(this.getQueryParam().getFilter()));
            }

            String entity = this.getView().getEntityId();
            // Some entities share a detail plugin, so the entity is first mapped to the one whose
            // plugin info is looked up.
            if (MetaToDetailPluginMap.getSamePluginMap().get(entity) != null) {
                entity = (String)MetaToDetailPluginMap.getSamePluginMap().get(entity);
            }

            Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);
            if (pluginInfo.get("plugin") != null) {
                Pair<String, String> pluginPair = (Pair)pluginInfo.get("plugin");
                // The first value of the plugin pair is used as the detail report's caption.
                param.setCaption((String)pluginPair.getValue1());
            }
            ReportShowParameter parameter = (ReportShowParameter)this.getView().getFormShowParameter();
            Map<String, Object> customParams = parameter.getCustomParams();
            // The custom type is passed to the detail report as its date range, with bank-category
            // splitting turned off.
            param.getCustomParams().put("dateRange", customParams.get("customtype"));
            param.getCustomParams().put("splitBankCate", false);
            param.getCustomParams().put("entity", entity);
            param.setFormId("tda_treedetailcommonrpt");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }
}
