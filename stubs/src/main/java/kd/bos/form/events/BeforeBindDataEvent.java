// Stand-in for the platform's kd.bos.form.events.BeforeBindDataEvent: a list is about to load its rows, written from this project's calls.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeBindDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeBindDataEvent(Object source) {
        super(source);
    }
}
