// Stand-in for the platform's kd.bos.form.control.IQingAnalysis: marks an analysis-card control, written from this project's calls.
package kd.bos.form.control;

public interface IQingAnalysis {
}
