// Stand-in for the platform's kd.bos.form.plugin.AbstractFormPlugin: base of form plug-ins, written from this project's calls.
package kd.bos.form.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;

public abstract class AbstractFormPlugin {

    private IFormView view;
    private final Set<String> clickKeys = new LinkedHashSet<>();
    private final Set<String> itemClickKeys = new LinkedHashSet<>();

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** Listens to clicks on these controls (buttons). */
    public void addClickListeners(String... keys) {
        clickKeys.addAll(Arrays.asList(keys));
    }

    /** Listens to item clicks on these toolbars. */
    public void addItemClickListeners(String... keys) {
        itemClickKeys.addAll(Arrays.asList(keys));
    }

    boolean listensToClick(String key) {
        return clickKeys.contains(key);
    }

    boolean listensToItemClick(String key) {
        return itemClickKeys.contains(key);
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void click(EventObject evt) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }
}
