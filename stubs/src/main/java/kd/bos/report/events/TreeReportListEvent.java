// Stand-in for the platform's kd.bos.report.events.TreeReportListEvent: whether a report shows as a tree, written from this project's calls.
package kd.bos.report.events;

public class TreeReportListEvent {

    private boolean treeReportList;
    private String treeExpandColId;

    public boolean isTreeReportList() {
        return treeReportList;
    }

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }

    public String getTreeExpandColId() {
        return treeExpandColId;
    }

    public void setTreeExpandColId(String treeExpandColId) {
        this.treeExpandColId = treeExpandColId;
    }
}
