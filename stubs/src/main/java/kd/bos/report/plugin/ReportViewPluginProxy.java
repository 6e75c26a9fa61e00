// Stand-in for the platform's kd.bos.report.plugin.ReportViewPluginProxy: fires a report page's query events on its plug-ins, written from this project's calls.
package kd.bos.report.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.QueryEvent;
import kd.bos.report.events.TreeReportListEvent;

public class ReportViewPluginProxy extends FormViewPluginProxy {

    private final String pageId;

    public ReportViewPluginProxy(List<AbstractFormPlugin> plugins, String pageId) {
        super(plugins);
        this.pageId = pageId;
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        List<AbstractReportFormPlugin> result = new ArrayList<>();
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                result.add((AbstractReportFormPlugin) plugin);
            }
        }
        return result;
    }

    /**
     * verifyQuery on each report plug-in with the event's parameter, stopping at the first that answers false;
     * the parameter's filter gets the item "pageid" (this page) when it has none, as the page's query carries it.
     */
    public boolean fireVerifyQuery(QueryEvent event) {
        ReportQueryParam queryParam = event.getQueryParam();
        if (queryParam.getFilter().getFilterItem("pageid") == null) {
            queryParam.getFilter().addFilterItem("pageid", pageId);
        }
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            if (!plugin.verifyQuery(queryParam)) {
                return false;
            }
        }
        return true;
    }

    public void fireBeforeQuery(ReportQueryParam queryParam) {
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            plugin.beforeQuery(queryParam);
        }
    }

    public void fireSetTreeReportList(TreeReportListEvent event) {
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            plugin.setTreeReportList(event);
        }
    }

    public void fireProcessRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            plugin.processRowData(gridPK, rowData, queryParam);
        }
    }

    public void firePackageData(PackageDataEvent event) {
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            plugin.packageData(event);
        }
    }

    public void fireSetCellStyleRules(List<CellStyleRule> cellStyleRules) {
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            plugin.setCellStyleRules(cellStyleRules);
        }
    }

    public void fireAfterQuery(ReportQueryParam queryParam) {
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            plugin.afterQuery(queryParam);
        }
    }
}
