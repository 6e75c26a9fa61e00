// Stand-in for the platform's kd.bos.mvc.form.FormView: an open page with its model, cache, controls and plug-ins, written from this project's calls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;

public class FormView implements IFormView {

    private final String formId;
    private final FormShowParameter showParameter;
    private final IDataModel model = new FormDataModel();
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormViewPluginProxy pluginProxy;
    private final IFormController controller;
    private IFormView parentView;
    private final List<FormShowParameter> openedForms = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> visibility = new LinkedHashMap<>();
    private final List<String> operations = new ArrayList<>();
    private Object clientReturnData;

    /** Opens the page: the parameter gets this form id and a page id when it has none, and the page registers itself. */
    public FormView(String formId, FormShowParameter param) {
        this.formId = formId;
        this.showParameter = param == null ? new FormShowParameter() : param;
        if (showParameter.getFormId() == null) {
            showParameter.setFormId(formId);
        }
        if (showParameter.getPageId() == null) {
            showParameter.setPageId(SessionManager.newPageId());
        }
        this.pluginProxy = createPluginProxy(plugins, showParameter.getPageId());
        this.controller = new IFormController() {
            @Override
            public void loadData() {
                pluginProxy.fireRegisterListener(new EventObject(FormView.this));
            }

            @Override
            public void destory() {
            }
        };
        SessionManager.getCurrent().register(this);
    }

    protected FormViewPluginProxy createPluginProxy(List<AbstractFormPlugin> plugins, String pageId) {
        return new FormViewPluginProxy(plugins);
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getFormId() {
        return formId;
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    /** The control of that key, made on first use: reportlistap a ReportList, billlistap a BillList, rowdata a RichTextEditor. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, FormView::createControl);
    }

    /** Puts a control the host made itself, e.g. the analysis card control of a page. */
    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    /** The controls made so far, in order. */
    public Collection<Control> getControls() {
        return controls.values();
    }

    private static Control createControl(String key) {
        switch (key) {
            case "reportlistap":
                return new ReportList(key);
            case "billlistap":
                return new BillList(key);
            case "rowdata":
                return new RichTextEditor(key);
            default:
                return new Control(key);
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return pluginProxy.getPlugins();
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /**
     * Opens the form: p gets a page id when it has none; the new page (a ReportView for a ReportShowParameter) has
     * this page as parent and receives p's custom params as they come through JSON. p is recorded here and in the session.
     */
    @Override
    public void showForm(FormShowParameter p) {
        if (p.getPageId() == null) {
            p.setPageId(SessionManager.newPageId());
        }
        FormShowParameter received;
        if (p instanceof ReportShowParameter) {
            received = new ReportShowParameter();
        } else if (p instanceof BillShowParameter) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(((BillShowParameter) p).getPkId());
            bill.setStatus(((BillShowParameter) p).getStatus());
            received = bill;
        } else {
            received = new FormShowParameter();
        }
        received.setFormId(p.getFormId());
        received.setCaption(p.getCaption());
        received.setAppId(p.getAppId());
        received.setPageId(p.getPageId());
        received.getOpenStyle().setShowType(p.getOpenStyle().getShowType());
        for (Map.Entry<String, Object> e : p.getCustomParams().entrySet()) {
            received.getCustomParams().put(e.getKey(), throughJson(e.getValue()));
        }
        FormView opened = received instanceof ReportShowParameter
                ? new ReportView(p.getFormId(), (ReportShowParameter) received) : new FormView(p.getFormId(), received);
        opened.setParentView(this);
        openedForms.add(p);
        SessionManager.getCurrent().getOpenedForms().add(p);
    }

    private static Object throughJson(Object value) {
        try {
            return JSON.parse(JSON.toJSONString(value));
        } catch (RuntimeException e) {
            return value;
        }
    }

    /** The forms this page opened, in order. */
    public List<FormShowParameter> getOpenedForms() {
        return openedForms;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type.isInstance(pluginProxy)) {
            return (T) pluginProxy;
        }
        if (type == IFormController.class) {
            return (T) controller;
        }
        return null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    /** Whether the control was last set visible (true unless setVisible(false, key)). */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visibility.get(key));
    }

    @Override
    public void invokeOperation(String operationKey) {
        operations.add(operationKey);
    }

    /** The operations invoked on this page, in order. */
    public List<String> getInvokedOperations() {
        return operations;
    }

    @Override
    public void showTipNotification(String text) {
        messages.add(text);
        SessionManager.getCurrent().getMessages().add(text);
    }

    /** The messages this page showed, in order. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void setClientReturnData(Object data) {
        this.clientReturnData = data;
    }

    public Object getClientReturnData() {
        return clientReturnData;
    }

    /** A toolbar item click: beforeItemClick then itemClick on the plug-ins listening to toolbar "toolbarap". */
    public void fireItemClick(String itemKey) {
        Control toolbar = getControl("toolbarap");
        pluginProxy.fireBeforeItemClick(new BeforeItemClickEvent(toolbar, itemKey));
        pluginProxy.fireItemClick(new ItemClickEvent(toolbar, itemKey));
    }

    /** A click on the control of that key: click on the plug-ins listening to it. */
    public void fireClick(String key) {
        pluginProxy.fireClick(new EventObject(getControl(key)));
    }
}
