// Stand-in for the platform's kd.bos.form.events.BeforeBindDataListener, written from this project's calls.
package kd.bos.form.events;

public interface BeforeBindDataListener {

    void beforeBindData(BeforeBindDataEvent event);
}
