// Stand-in for the platform's kd.bos.entity.report.IReportListModel: the rows a report grid shows, written from this project's calls.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

    DynamicObject getRowData(int rowIndex);
}
