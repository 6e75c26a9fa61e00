/*
 * Drives a tree-form detail report, with the organization name as the expandable column. It turns
 * a hyperlink click into opening the linked bill in view mode. verifyQuery copies the target
 * entity from the form's custom parameters into the query. hyperLinkClick uses that entity to find
 * the detail plugin information and the field-to-id-column map. If the map is absent, it is built
 * by instantiating the registered detail data plugin by reflection. Bills whose entity starts with
 * "cdm_" also have three toolbar items hidden after they open.
 */
package kd.tmc.tda.report.common.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.olap.util.Pair;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.constant.MetaToDetailPluginMap;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;

public class DetailDataFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Log entries are written under AbstractDetailDataPlugin's name, not this class's.
     */
    private static final Log logger = LogFactory.getLog(AbstractDetailDataPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        ReportList reportlistap = (ReportList) this.getControl("reportlistap");
        reportlistap.addHyperClickListener(this);
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        event.setTreeReportList(true);
        event.setTreeExpandColId("orgname");
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String entity = (String) customParams.get("entity");
        if (entity != null) {
            queryParam.getCustomParam().put("entity", entity);
            // Only entities listed in ENTITY_SET receive every custom parameter of the form. The
            // others receive just the entity key.
            if (MetaToDetailPluginMap.ENTITY_SET.contains(entity)) {
                queryParam.getCustomParam().putAll(customParams);
            }
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        ReportQueryParam queryParam = this.getQueryParam();
        String entity = (String) queryParam.getCustomParam().get("entity");
        Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);
        // Entities with no plugin information produce no link action.
        if (pluginInfo == null) {
            return;
        }
        Map<String, String> hyperlinkMap = (Map) pluginInfo.get("hyperlink");
        if (hyperlinkMap == null) {
            hyperlinkMap = getHyperlinkMap(pluginInfo);
        }
        Set<String> hyperlinkKeys = hyperlinkMap.keySet();
        // Keys are clickable field names, and each value names the row field holding the target
        // bill's primary key. Fields not in the map are ignored.
        if (hyperlinkKeys.contains(fieldName)) {
            String linkName = hyperlinkMap.get(fieldName);
            Function<HyperLinkClickEvent, String> linkFunction = (Function<HyperLinkClickEvent, String>) pluginInfo.get("hyperlinkEntity");
            String linkEntity = linkFunction.apply(hyperLinkClickEvent);
            ReportList reportlistap = (ReportList) this.getView().getControl("reportlistap");
            DynamicObject rowData = reportlistap.getReportModel().getRowData(hyperLinkClickEvent.getRowIndex());
            // If the named field is empty, the bill is opened with the id the row returns for it.
            Long id = rowData.getLong(linkName);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(linkEntity);
            billShowParameter.setPkId(id);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
            // The hidden items are set on the view found by this parameter's page id, and only
            // after showForm has opened the bill.
            if (EmptyUtil.isNoEmpty(linkEntity) && linkEntity.startsWith("cdm_")) {
                this.setVisible(billShowParameter);
            }

        }
    }

    private void setVisible(BillShowParameter billShowParameter) {
        String pageId = billShowParameter.getPageId();
        IFormView view = this.getView().getViewNoPlugin(pageId);
        view.setVisible(false, "generatevoucher", "bar_print", "relatedprebill");
        // The visibility change is sent to the opened bill's view.
        this.getView().sendFormAction(view);
    }

    /**
     * The class name comes from the first value of the "plugin" pair, or from "unittestPlugin"
     * when no pair is present. The instance's link map and link-entity function are stored under
     * the "hyperlink" and "hyperlinkEntity" keys that hyperLinkClick reads first.
     */
    private Map<String, String> getHyperlinkMap(Map<String, Object> pluginInfo) {
        String pluginName = "";
        try {
            Pair<String, String> pluginPair = (Pair<String, String>) pluginInfo.get("plugin");
            if (pluginPair != null) {
                pluginName = pluginPair.getValue0();
            } else {
                pluginName = (String) pluginInfo.get("unittestPlugin");
            }
            AbstractDetailDataPlugin detailPlugin = (AbstractDetailDataPlugin) Class.forName(pluginName).newInstance();
            Map<String, String> hyperlinkMap = detailPlugin.getHyperlinkMap();
            pluginInfo.put("hyperlink", hyperlinkMap);
            pluginInfo.put("hyperlinkEntity", detailPlugin.getHyperlinkEntity());
            return hyperlinkMap;
        } catch (Exception e) {
            // Only the simple class name is logged. Returning an empty map makes the current click
            // a no-op, and nothing is stored in pluginInfo, so the next click tries again.
            logger.info(String.format("映射获取明细DataSet失败，pulgin name is %s", pluginName.substring(pluginName.lastIndexOf(".") + 1)));
            return new HashMap<>(2);
        }
    }


}
