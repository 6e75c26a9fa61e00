// Stand-in for the platform's kd.bos.entity.report.ColumnStyle: a column's display style, written from this project's calls.
package kd.bos.entity.report;

public class ColumnStyle {

    private String textAlign;

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
