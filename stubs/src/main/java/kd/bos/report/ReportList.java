// Stand-in for the platform's kd.bos.report.ReportList: the grid of a report page, written from this project's calls.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.report.ReportListModel;

public class ReportList extends Control {

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final ReportListModel reportModel = new ReportListModel();

    public ReportList(String key) {
        super(key);
    }

    /** Adds a cell-link listener (once, however often it registers). */
    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperClickListeners.contains(listener)) {
            hyperClickListeners.add(listener);
        }
    }

    public IReportListModel getReportModel() {
        return reportModel;
    }

    public void fireHyperLinkClick(HyperLinkClickEvent event) {
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(event);
        }
    }
}
