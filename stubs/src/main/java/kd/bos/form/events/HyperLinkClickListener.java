// Stand-in for the platform's kd.bos.form.events.HyperLinkClickListener, written from this project's calls.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
