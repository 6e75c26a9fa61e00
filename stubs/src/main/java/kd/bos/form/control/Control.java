// Stand-in for the platform's kd.bos.form.control.Control: a control of a page by key, written from this project's calls.
package kd.bos.form.control;

public class Control {

    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
