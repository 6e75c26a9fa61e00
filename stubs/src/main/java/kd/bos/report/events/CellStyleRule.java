// Stand-in for the platform's kd.bos.report.events.CellStyleRule: a conditional cell style of a report, written from this project's calls.
package kd.bos.report.events;

public class CellStyleRule {

    private String fieldKey;
    private String foreColor;
    private String backgroundColor;
    private int degree;
    private String condition;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    /** A row expression (e.g. "sumlevel = '3'"): the style applies to the rows it holds for. */
    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
