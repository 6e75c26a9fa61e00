// Stand-in for the platform's kd.bos.report.plugin.AbstractReportFormPlugin: base of report form plug-ins, written from this project's calls.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.TreeReportListEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** The query parameter of the report page (the same object for the page's whole life); null off a report page. */
    public ReportQueryParam getQueryParam() {
        return getView() instanceof ReportView ? ((ReportView) getView()).getQueryParam() : null;
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void setTreeReportList(TreeReportListEvent event) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void packageData(PackageDataEvent event) {
    }

    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }
}
