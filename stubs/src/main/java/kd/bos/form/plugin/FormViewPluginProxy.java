// Stand-in for the platform's kd.bos.form.plugin.FormViewPluginProxy: fires a page's events on its plug-ins, written from this project's calls.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;

public class FormViewPluginProxy {

    private final List<AbstractFormPlugin> plugins;

    public FormViewPluginProxy(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }

    /** The page's plug-ins in the order they were added (a copy: a hook may not change the list being fired). */
    public List<AbstractFormPlugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    public void fireInitialize() {
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.initialize();
        }
    }

    public void fireRegisterListener(EventObject e) {
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.registerListener(e);
        }
    }

    public void fireAfterCreateNewData(EventObject e) {
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.afterCreateNewData(e);
        }
    }

    /** click on the plug-ins that listen to the clicked control (the event's source). */
    public void fireClick(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin.listensToClick(key)) {
                plugin.click(e);
            }
        }
    }

    /** beforeItemClick on the plug-ins that listen to the toolbar (the event's source). */
    public void fireBeforeItemClick(BeforeItemClickEvent e) {
        String key = ((Control) e.getSource()).getKey();
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin.listensToItemClick(key)) {
                plugin.beforeItemClick(e);
            }
        }
    }

    /** itemClick on the plug-ins that listen to the toolbar (the event's source). */
    public void fireItemClick(ItemClickEvent e) {
        String key = ((Control) e.getSource()).getKey();
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin.listensToItemClick(key)) {
                plugin.itemClick(e);
            }
        }
    }
}
