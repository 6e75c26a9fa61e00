// The host's start program: opens this project's report, card and form pages on the store's data and prints what they show.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.IQingAnalysis;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;

public final class ReportHost {

    private static final String DEFAULT_DATA = "stubs/data/sample.json";
    private static final String PACKAGE_PREFIX = "kd.tmc.tda.report.";
    private static final String ANALYSIS_PAGE = "tda_decisanlsresvisual";
    private static final String CARD_CONTROL = "qinganalysisap";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String ORGVIEW = "orgview";
    private static final String ORG = "org";
    private static final String CURRENCY = "currency";
    private static final String QUERYDATE = "querydate";
    private static final String AMOUNTUNIT = "amountunit";
    private static final String USAGE = "usage: java -jar target/tmc-tda-report.jar [--data FILE]... "
            + "(report FORMID DATAPLUGIN [FORMPLUGIN...] | qing FORMID QINGPLUGIN | form FORMID FORMPLUGIN) "
            + "[name=value...] [custom.NAME=value...] [--click ROW:FIELD|KEY] [--item KEY] [--link VALUE]";

    static {
        // the platform's JSON reads class names as classes (DynamicBillListPlugin reads its column types so)
        com.alibaba.fastjson2.JSON.config(com.alibaba.fastjson2.JSONReader.Feature.SupportClassForName);
    }

    private ReportHost() {
    }

    public static void main(String[] args) {
        List<String> files = new ArrayList<>();
        int i = 0;
        while (i + 1 < args.length && "--data".equals(args[i])) {
            files.add(args[i + 1]);
            i += 2;
        }
        if (args.length - i < 3) {
            System.out.println(USAGE);
            System.exit(2);
        }
        loadData(files.isEmpty() ? new String[]{DEFAULT_DATA} : files.toArray(new String[0]));
        String[] rest = Arrays.copyOfRange(args, i + 1, args.length);
        List<String> lines;
        try {
            switch (args[i]) {
                case "report":
                    lines = report(rest);
                    break;
                case "qing":
                    lines = qing(rest);
                    break;
                case "form":
                    lines = form(rest);
                    break;
                default:
                    lines = Collections.singletonList(USAGE);
            }
        } catch (IllegalArgumentException e) {
            lines = Collections.singletonList(e.getMessage());
        }
        lines.forEach(System.out::println);
    }

    /** Empties the store and loads the given JSON files into it, in order. */
    public static void loadData(String... files) {
        EntityStore.clear();
        for (String file : files) {
            EntityStore.load(file);
        }
    }

    /** FORMID DATAPLUGIN [FORMPLUGIN...] [name=value...] [--click ROW:FIELD] [--item KEY]: runs a report page. */
    public static List<String> report(String... args) {
        Args a = new Args(args);
        SessionManager.getCurrent().clear();
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId(a.formId);
        rsp.getCustomParams().putAll(a.custom);
        ReportView view = new ReportView(a.formId, rsp);
        // the page's parameters are the query's custom parameters too
        view.getQueryParam().getCustomParam().putAll(rsp.getCustomParams());
        view.setDataPluginClass(className(a.plugins.get(0)));
        List<String> out = new ArrayList<>();
        try {
            for (String plugin : a.plugins.subList(1, a.plugins.size())) {
                view.addPlugin((AbstractFormPlugin) newInstance(plugin));
            }
            FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
            proxy.fireInitialize();
            proxy.fireRegisterListener(new EventObject(view));
            if (applyValues(view, a.values, out)) {
                fillFilter(view, a.values);
                if (view.refresh()) {
                    printRows(view, out);
                }
                if (a.click != null) {
                    String[] cell = a.click.split(":", 2);
                    if (!view.fireHyperLinkClick(Integer.parseInt(cell[0]), cell[1])) {
                        out.add("no link at " + a.click);
                    }
                }
                if (a.item != null) {
                    int operations = view.getInvokedOperations().size();
                    view.fireItemClick(a.item);
                    if ("refresh".equals(a.item) || view.getInvokedOperations().subList(operations, view.getInvokedOperations().size()).contains("refresh")) {
                        printRows(view, out);
                    }
                }
            }
        } catch (KDException e) {
            out.add("message: " + e.getMessage());
        }
        printSession(out);
        return out;
    }

    /** FORMID QINGPLUGIN [name=value...] [--link VALUE]: runs an analysis card inside an analysis page. */
    public static List<String> qing(String... args) {
        Args a = new Args(args);
        SessionManager.getCurrent().clear();
        FormView page = new FormView(ANALYSIS_PAGE, new FormShowParameter());
        List<String> out = new ArrayList<>();
        try {
            if (applyValues(page, a.values, out)) {
                ReportShowParameter rsp = new ReportShowParameter();
                rsp.setFormId(a.formId);
                rsp.getCustomParams().putAll(a.custom);
                ReportView card = new ReportView(a.formId, rsp);
                card.setParentView(page);
                card.addControl(new CardControl(CARD_CONTROL));
                card.getPageCache().put("parentPageId", page.getPageId());
                IQingDataProvider plugin = (IQingDataProvider) newInstance(a.plugins.get(0));
                QingData data = plugin.getData(card.getPageId(), 0, 0);
                out.add("fields: " + String.join(", ", data.getFieldKeys()));
                for (int r = 0; r < data.getRows().size(); r++) {
                    StringJoiner row = new StringJoiner(", ", "row " + r + ": ", "");
                    for (int c = 0; c < data.getFieldKeys().size(); c++) {
                        row.add(data.getFieldKeys().get(c) + "=" + text(data.getRows().get(r)[c], -1));
                    }
                    out.add(row.toString());
                }
                if (a.link != null) {
                    for (QingLinkageInfo info : plugin.getLinkageInfo(card.getPageId(), CARD_CONTROL)) {
                        String formId = com.alibaba.fastjson.JSON.parseObject(info.getFormKey()).getString("FormId");
                        out.add("link " + formId + " \"" + info.getFormDisplayName() + "\" by " + info.getFormPrimaryKey());
                        plugin.fireLinkageInfo(Collections.singletonList(a.link), card.getPageId(), formId, "tda");
                    }
                    if (card.getClientReturnData() != null) {
                        out.add("returned: " + card.getClientReturnData());
                    }
                }
            }
        } catch (KDException e) {
            out.add("message: " + e.getMessage());
        }
        printSession(out);
        return out;
    }

    /** FORMID FORMPLUGIN [name=value...] [--click KEY]: runs a plain form and prints what it put into its controls. */
    public static List<String> form(String... args) {
        Args a = new Args(args);
        SessionManager.getCurrent().clear();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(a.formId);
        parameter.getCustomParams().putAll(a.custom);
        FormView view = new FormView(a.formId, parameter);
        List<String> out = new ArrayList<>();
        try {
            view.addPlugin((AbstractFormPlugin) newInstance(a.plugins.get(0)));
            FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
            proxy.fireInitialize();
            proxy.fireRegisterListener(new EventObject(view));
            proxy.fireAfterCreateNewData(new EventObject(view));
            if (applyValues(view, a.values, out) && a.click != null) {
                view.fireClick(a.click);
            }
            for (Control control : new ArrayList<>(view.getControls())) {
                if (control instanceof RichTextEditor && ((RichTextEditor) control).getText() != null) {
                    out.add(control.getKey() + ":");
                    out.addAll(Arrays.asList(((RichTextEditor) control).getText().split("\n")));
                } else if (control instanceof BillList) {
                    printList((BillList) control, out);
                }
            }
        } catch (KDException e) {
            out.add("message: " + e.getMessage());
        }
        printSession(out);
        return out;
    }

    /** Sets the model values: org view, org and currency by number, the query date, the unit, the rest as text. False when one is unknown. */
    private static boolean applyValues(FormView view, Map<String, String> values, List<String> out) {
        IDataModel model = view.getModel();
        for (Map.Entry<String, String> value : values.entrySet()) {
            String name = value.getKey();
            if (ORGVIEW.equals(name) || ORG.equals(name) || CURRENCY.equals(name)) {
                DynamicObject record = EntityStore.find(entityOf(name), value.getValue());
                if (record == null) {
                    out.add("message: unknown " + name + " " + value.getValue());
                    return false;
                }
                model.setValue(name, record);
            } else if (QUERYDATE.equals(name)) {
                model.setValue(name, parseDate(value.getValue()));
            } else {
                model.setValue(name, value.getValue());
            }
        }
        if (model.getValue(ORGVIEW) == null && !EntityStore.records(entityOf(ORGVIEW)).isEmpty()) {
            model.setValue(ORGVIEW, EntityStore.records(entityOf(ORGVIEW)).get(0));
        }
        DynamicObject orgView = (DynamicObject) model.getValue(ORGVIEW);
        if (orgView != null) {
            view.getPageCache().put("orgViewNumber", orgView.getString("number"));
            if (model.getValue(CURRENCY) == null && orgView.getDynamicObject("basecurrency") != null) {
                model.setValue(CURRENCY, EntityStore.find(entityOf(CURRENCY), orgView.getDynamicObject("basecurrency").getPkValue()));
            }
        }
        if (model.getValue(AMOUNTUNIT) == null) {
            model.setValue(AMOUNTUNIT, "1");
        }
        if (model.getValue(QUERYDATE) == null) {
            model.setValue(QUERYDATE, parseDate(new SimpleDateFormat(DATE_FORMAT).format(new Date())));
        }
        if (!(view instanceof ReportView) || model.getValue(ORG) != null) {
            return true;
        }
        out.add("message: no org given (org=NUMBER)");
        return false;
    }

    /** The report's filter: the panel's values, filter_company as the chosen org, and any other value as text or a date. */
    private static void fillFilter(ReportView view, Map<String, String> values) {
        IDataModel model = view.getModel();
        FilterInfo filter = view.getQueryParam().getFilter();
        DynamicObjectCollection companies = new DynamicObjectCollection();
        companies.add((DynamicObject) model.getValue(ORG));
        model.setValue("filter_company", companies);
        filter.addFilterItem(ORGVIEW, model.getValue(ORGVIEW));
        filter.addFilterItem("filter_company", companies);
        for (String name : new String[]{ORG, QUERYDATE, CURRENCY, AMOUNTUNIT}) {
            filter.addFilterItem(name, model.getValue(name));
        }
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (!filter.containProp(value.getKey())) {
                // a value written yyyy-MM-dd is a date field's value
                boolean date = value.getValue().matches("\\d{4}-\\d{2}-\\d{2}");
                filter.addFilterItem(value.getKey(), date ? kd.bos.algo.DataType.convertValue(kd.bos.algo.DataType.DateType, value.getValue())
                    : value.getValue());
            }
        }
    }

    /**
     * The declared columns' captions, then each row's values of the shown columns (all its values when none is declared);
     * a decimal cell as packageData left its text.
     */
    private static void printRows(ReportView view, List<String> out) {
        ReportListModel model = (ReportListModel) view.getReportList().getReportModel();
        Map<String, ReportColumn> columns = new LinkedHashMap<>();
        for (ReportColumn column : model.getReportTaskResult().getReportColumnList()) {
            columns.put(column.getFieldKey(), column);
        }
        StringJoiner header = new StringJoiner(", ", "columns: ", "");
        columns.values().stream().filter(c -> !c.isHide())
                .forEach(c -> header.add(c.getFieldKey() + (c.getCaption() == null ? "" : " \"" + c.getCaption() + "\"")));
        out.add(header.toString());
        DynamicObjectCollection rows = model.getRows();
        for (int r = 0; r < rows.size(); r++) {
            StringJoiner row = new StringJoiner(", ", "row " + r + ": ", "");
            List<String> keys = new ArrayList<>(columns.keySet());
            if (keys.isEmpty()) {
                rows.get(r).getDataEntityType().getProperties().forEach(p -> keys.add(p.getName()));
            }
            for (String key : keys) {
                ReportColumn column = columns.get(key);
                if (column == null || !column.isHide()) {
                    String shown = model.getText(r, key);
                    row.add(key + "=" + (shown != null ? shown : text(rows.get(r).get(key), -1)));
                }
            }
            out.add(row.toString());
        }
    }

    /** A bill list as the page binds it: its columns, then each row's values of those columns. */
    private static void printList(BillList list, List<String> out) {
        DynamicObjectCollection rows = list.bindData(0, Integer.MAX_VALUE);
        StringJoiner header = new StringJoiner(", ", "columns: ", "");
        list.getListColumns().forEach(c -> header.add(c.getKey() + " \"" + c.getCaption() + "\""));
        out.add(header.toString());
        for (int r = 0; r < rows.size(); r++) {
            StringJoiner row = new StringJoiner(", ", "row " + r + ": ", "");
            for (IListColumn column : list.getListColumns()) {
                row.add(column.getKey() + "=" + text(rows.get(r).get(column.getKey()), -1));
            }
            out.add(row.toString());
        }
    }

    private static void printSession(List<String> out) {
        for (FormShowParameter opened : SessionManager.getCurrent().getOpenedForms()) {
            Map<String, Object> params = new LinkedHashMap<>();
            for (Map.Entry<String, Object> param : opened.getCustomParams().entrySet()) {
                Object value = param.getValue();
                params.put(param.getKey(), "filter".equals(param.getKey()) && value instanceof String
                        ? SerializationUtils.deSerializeFromBase64((String) value) : value);
            }
            out.add("opened " + opened.getFormId() + (opened.getCaption() == null ? "" : " \"" + opened.getCaption() + "\"")
                    + " " + text(params, -1));
        }
        for (String message : SessionManager.getCurrent().getMessages()) {
            out.add("message: " + message);
        }
    }

    /** A value as printed: decimals plain (to the column's scale when given), dates as yyyy-MM-dd, records by number. */
    public static String text(Object value, int scale) {
        if (value == null) {
            return "";
        } else if (value instanceof BigDecimal) {
            BigDecimal number = (BigDecimal) value;
            return (scale >= 0 ? number.setScale(scale, BigDecimal.ROUND_HALF_UP) : number).toPlainString();
        } else if (value instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
        } else if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            return String.valueOf(record.containsProperty("number") ? record.get("number") : record.getPkValue());
        } else if (value instanceof FilterInfo) {
            Map<String, Object> items = new LinkedHashMap<>();
            for (FilterItemInfo item : ((FilterInfo) value).getFilterItems()) {
                items.put(item.getPropName(), item.getValue());
            }
            return text(items, -1);
        } else if (value instanceof Map) {
            StringJoiner joiner = new StringJoiner(", ", "{", "}");
            ((Map<?, ?>) value).forEach((k, v) -> joiner.add(k + "=" + text(v, -1)));
            return joiner.toString();
        } else if (value instanceof Object[]) {
            return text(Arrays.asList((Object[]) value), -1);
        } else if (value instanceof Collection) {
            StringJoiner joiner = new StringJoiner(", ", "[", "]");
            ((Collection<?>) value).forEach(v -> joiner.add(text(v, -1)));
            return joiner.toString();
        }
        return String.valueOf(value);
    }

    private static String entityOf(String field) {
        return ORGVIEW.equals(field) ? "fbd_companysysviewsch" : ORG.equals(field) ? "bos_org" : "bd_currency";
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(text);
        } catch (ParseException e) {
            throw new KDException("not a date (yyyy-MM-dd): " + text);
        }
    }

    private static String className(String name) {
        return name.startsWith(PACKAGE_PREFIX) || name.startsWith("host.") ? name : PACKAGE_PREFIX + name;
    }

    private static Object newInstance(String name) {
        try {
            return Class.forName(className(name)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("cannot create plugin " + name + ": " + e);
        }
    }

    /** The card's analysis control, which shows the linked reports. */
    private static final class CardControl extends Control implements IQingAnalysis {

        CardControl(String key) {
            super(key);
        }
    }

    /** A command's arguments: form id, plug-ins, name=value pairs, custom.NAME=value params and the click options. */
    private static final class Args {

        private final List<String> plugins = new ArrayList<>();
        private final Map<String, String> values = new LinkedHashMap<>();
        private final Map<String, Object> custom = new LinkedHashMap<>();
        private String formId;
        private String click;
        private String item;
        private String link;

        Args(String[] args) {
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.startsWith("--") && i + 1 < args.length) {
                    String option = args[++i];
                    if ("--click".equals(arg)) {
                        click = option;
                    } else if ("--item".equals(arg)) {
                        item = option;
                    } else {
                        link = option;
                    }
                } else if (arg.startsWith("custom.") && arg.contains("=")) {
                    // a list value is written as a JSON array, as the platform hands lists on to the opened page; true / false are flags
                    String value = arg.substring(arg.indexOf('=') + 1);
                    custom.put(arg.substring(7, arg.indexOf('=')), value.startsWith("[") ? com.alibaba.fastjson.JSON.parseArray(value)
                        : "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value);
                } else if (arg.contains("=")) {
                    values.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                } else if (formId == null) {
                    formId = arg;
                } else {
                    plugins.add(arg);
                }
            }
            if (formId == null || plugins.isEmpty()) {
                throw new IllegalArgumentException(USAGE);
            }
        }
    }
}
