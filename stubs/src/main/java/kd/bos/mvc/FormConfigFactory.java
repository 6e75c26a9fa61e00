// Stand-in for the platform's kd.bos.mvc.FormConfigFactory: creates a report page headlessly from its form metadata, written from this project's calls.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;

public class FormConfigFactory {

    private static final String PREFIX = "kd.tmc.tda.report.";

    /**
     * Opens a ReportView for p's form with the form plug-ins ("formplugins", comma list) and data plug-in ("dataplugin")
     * of the store's bos_formmeta record of that number; a class name may leave out the package prefix kd.tmc.tda.report.
     * Returns {"pageId": the page id}.
     */
    public static Map<String, Object> createConfig(FormShowParameter p) {
        ReportShowParameter rsp;
        if (p instanceof ReportShowParameter) {
            rsp = (ReportShowParameter) p;
        } else {
            rsp = new ReportShowParameter();
            rsp.setFormId(p.getFormId());
            rsp.setCaption(p.getCaption());
            rsp.setAppId(p.getAppId());
            rsp.setPageId(p.getPageId());
            rsp.getOpenStyle().setShowType(p.getOpenStyle().getShowType());
            rsp.getCustomParams().putAll(p.getCustomParams());
        }
        ReportView view = new ReportView(p.getFormId(), rsp);
        p.setPageId(view.getPageId());
        DynamicObject meta = null;
        for (DynamicObject record : EntityStore.records("bos_formmeta")) {
            if (p.getFormId() != null && p.getFormId().equals(record.getString("number"))) {
                meta = record;
                break;
            }
        }
        if (meta != null) {
            String formPlugins = meta.getString("formplugins");
            if (formPlugins != null) {
                for (String name : formPlugins.split(",")) {
                    if (!name.trim().isEmpty()) {
                        view.addPlugin((AbstractFormPlugin) newInstance(className(name)));
                    }
                }
            }
            String dataPlugin = meta.getString("dataplugin");
            if (dataPlugin != null && !dataPlugin.trim().isEmpty()) {
                view.setDataPluginClass(className(dataPlugin));
            }
        }
        Map<String, Object> config = new HashMap<>();
        config.put("pageId", view.getPageId());
        return config;
    }

    /** The class name as written if such a class exists, else under kd.tmc.tda.report. */
    private static String className(String name) {
        String trimmed = name.trim();
        try {
            Class.forName(trimmed);
            return trimmed;
        } catch (ClassNotFoundException e) {
            return trimmed.startsWith(PREFIX) ? trimmed : PREFIX + trimmed;
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("cannot create plug-in " + className + ": " + e);
        }
    }
}
