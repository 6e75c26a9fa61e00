// Stand-in for the platform's kd.bos.form.control.RichTextEditor: a control holding a text, written from this project's calls.
package kd.bos.form.control;

public class RichTextEditor extends Control {

    private String text;

    public RichTextEditor(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
