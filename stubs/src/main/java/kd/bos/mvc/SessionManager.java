// Stand-in for the platform's kd.bos.mvc.SessionManager: the open pages of the process by page id, written from this project's calls.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();
    private static final AtomicLong PAGE_COUNTER = new AtomicLong();

    private final Map<String, IFormView> views = new LinkedHashMap<>();
    private final List<FormShowParameter> openedForms = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** A page id no page had before: "page-" + counter. */
    public static String newPageId() {
        return "page-" + PAGE_COUNTER.incrementAndGet();
    }

    public synchronized IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public synchronized IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }

    public synchronized void register(IFormView view) {
        views.put(view.getPageId(), view);
    }

    /** Every form any page opened (showForm), in order. */
    public List<FormShowParameter> getOpenedForms() {
        return openedForms;
    }

    /** Every message any page showed, in order. */
    public List<String> getMessages() {
        return messages;
    }

    /** Forgets the pages, the opened forms and the messages; page ids start again at page-1. */
    public synchronized void clear() {
        PAGE_COUNTER.set(0);
        views.clear();
        openedForms.clear();
        messages.clear();
    }
}
