// Stand-in for the platform's kd.bos.mvc.report.ReportListModel: the rows and columns a report grid shows, written from this project's calls.
package kd.bos.mvc.report;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportTaskResult;

public class ReportListModel implements IReportListModel {

    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private ReportTaskResult reportTaskResult;
    private final Map<Integer, Set<String>> noLinkKeys = new HashMap<>();
    private final Map<String, String> texts = new HashMap<>();

    @Override
    public DynamicObject getRowData(int rowIndex) {
        return rows.get(rowIndex);
    }

    public int getRowCount() {
        return rows.size();
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** New rows; the cells marked without link and the cells' texts are forgotten. */
    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
        noLinkKeys.clear();
        texts.clear();
    }

    /** The text a cell is shown with, as packageData left it; null when none was set. */
    public String getText(int rowIndex, String fieldKey) {
        return texts.get(rowIndex + ":" + fieldKey);
    }

    public void setText(int rowIndex, String fieldKey, String text) {
        texts.put(rowIndex + ":" + fieldKey, text);
    }

    public ReportTaskResult getReportTaskResult() {
        return reportTaskResult;
    }

    public void setReportTaskResult(ReportTaskResult reportTaskResult) {
        this.reportTaskResult = reportTaskResult;
    }

    /** Marks a cell as shown without its hyperlink (packageData's noLinkKey). */
    public void addNoLink(int rowIndex, String fieldKey) {
        noLinkKeys.computeIfAbsent(rowIndex, k -> new HashSet<>()).add(fieldKey);
    }

    public boolean isNoLink(int rowIndex, String fieldKey) {
        Set<String> keys = noLinkKeys.get(rowIndex);
        return keys != null && keys.contains(fieldKey);
    }
}
