// Stand-in for the platform's kd.bos.entity.report.MulComboReportColumn: a combo column holding several values, written from this project's calls.
package kd.bos.entity.report;

public class MulComboReportColumn extends ComboReportColumn {
}
