// Stand-in for the platform's kd.bos.mvc.report.ReportView: a report page and its query cycle, written from this project's calls.
package kd.bos.mvc.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import host.EntityStore;
import host.ReportHost;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.impl.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.QueryEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.ReportViewPluginProxy;

public class ReportView extends FormView {

    private static final String REFRESH = "refresh";

    private String dataPluginClass;
    private ReportQueryParam queryParam;
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private List<CellStyleRule> cellStyleRules = new ArrayList<>();
    private TreeReportListEvent treeReportListEvent = new TreeReportListEvent();

    public ReportView(String formId, ReportShowParameter param) {
        super(formId, param == null ? new ReportShowParameter() : param);
    }

    @Override
    protected FormViewPluginProxy createPluginProxy(List<AbstractFormPlugin> plugins, String pageId) {
        return new ReportViewPluginProxy(plugins, pageId);
    }

    private ReportViewPluginProxy proxy() {
        return (ReportViewPluginProxy) getService(FormViewPluginProxy.class);
    }

    public String getDataPluginClass() {
        return dataPluginClass;
    }

    public void setDataPluginClass(String className) {
        this.dataPluginClass = className;
    }

    /** The page's query parameter: made on first use with filter item "pageid", then the same object for the page's life. */
    public ReportQueryParam getQueryParam() {
        if (queryParam == null) {
            queryParam = new ReportQueryParam();
            queryParam.getFilter().addFilterItem("pageid", getPageId());
        }
        return queryParam;
    }

    public ReportList getReportList() {
        return getControl("reportlistap");
    }

    private ReportListModel reportModel() {
        return (ReportListModel) getReportList().getReportModel();
    }

    /**
     * Runs the query: verifyQuery (false stops it and returns false), beforeQuery, the data plug-in's query and getColumns,
     * setTreeReportList, the rows as objects, processRowData, the grid's rows and columns, packageData per cell (a decimal
     * cell's format value is {text, value}, and the text the plug-ins leave is the one shown),
     * setCellStyleRules, afterQuery. A checked Throwable of the data plug-in comes out wrapped in a RuntimeException.
     */
    public boolean refresh() {
        ReportQueryParam qp = getQueryParam();
        ReportViewPluginProxy proxy = proxy();
        QueryEvent queryEvent = new QueryEvent();
        queryEvent.setQueryParam(qp);
        if (!proxy.fireVerifyQuery(queryEvent)) {
            return false;
        }
        proxy.fireBeforeQuery(qp);
        DynamicObjectCollection rows;
        try {
            AbstractReportListDataPlugin dataPlugin = (AbstractReportListDataPlugin) Class.forName(dataPluginClass)
                    .getDeclaredConstructor().newInstance();
            dataPlugin.setQueryParam(qp);
            DataSet ds = dataPlugin.query(qp, null);
            columns = dataPlugin.getColumns(designedColumns());
            treeReportListEvent = new TreeReportListEvent();
            proxy.fireSetTreeReportList(treeReportListEvent);
            rows = toRows(ds);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        proxy.fireProcessRowData(getFormId(), rows, qp);
        ReportListModel model = reportModel();
        model.setRows(rows);
        ReportTaskResult taskResult = new ReportTaskResult();
        List<ReportColumn> leaves = new ArrayList<>();
        flatten(columns, leaves);
        taskResult.setReportColumnList(leaves);
        model.setReportTaskResult(taskResult);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (ReportColumn column : leaves) {
                Object value = row.get(column.getFieldKey());
                boolean scaled = "decimal".equals(column.getFieldType()) && column.getScale() > 0;
                Object[] cell = value instanceof BigDecimal
                        ? new Object[] {ReportHost.text(value, scaled ? column.getScale() : -1), value} : null;
                PackageDataEvent event = new PackageDataEvent(column, row, cell == null ? value : cell);
                proxy.firePackageData(event);
                if (cell != null) {
                    model.setText(i, column.getFieldKey(), String.valueOf(cell[0]));
                }
                for (String key : event.getNoLinkKey()) {
                    model.addNoLink(i, key);
                }
            }
        }
        cellStyleRules = new ArrayList<>();
        proxy.fireSetCellStyleRules(cellStyleRules);
        proxy.fireAfterQuery(qp);
        return true;
    }

    private DynamicObjectCollection toRows(DataSet ds) {
        DynamicObjectType type = new DynamicObjectType(getFormId());
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        if (ds == null) {
            return rows;
        }
        String[] names = ds.getRowMeta().getFieldNames();
        for (String name : names) {
            type.addProperty(new DynamicSimpleProperty(name, Object.class, null));
        }
        for (Row r : ds) {
            DynamicObject row = new DynamicObject(type);
            for (String name : names) {
                row.set(name, r.get(name));
            }
            rows.add(row);
        }
        ds.close();
        return rows;
    }

    private static void flatten(List<AbstractReportColumn> columns, List<ReportColumn> leaves) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                flatten(((ReportColumnGroup) column).getChildren(), leaves);
            } else if (column instanceof ReportColumn) {
                leaves.add((ReportColumn) column);
            }
        }
    }

    /**
     * The form's designed columns: the keys listed in its bos_formmeta record's field columns ("key:caption,...");
     * a column group is written "key:caption(child:caption;child:caption)", an empty one "key:caption()".
     */
    private List<AbstractReportColumn> designedColumns() {
        DynamicObject meta = null;
        for (DynamicObject form : EntityStore.records("bos_formmeta")) {
            meta = getFormId().equals(form.getString("number")) ? form : meta;
        }
        String keys = meta == null ? null : meta.getString("columns");
        return keys == null ? new ArrayList<>() : designedColumns(keys.split(",(?![^(]*\\))"));
    }

    private static List<AbstractReportColumn> designedColumns(String[] keys) {
        List<AbstractReportColumn> designed = new ArrayList<>();
        for (String key : keys) {
            if (key.trim().isEmpty()) {
                continue;
            }
            int open = key.indexOf('(');
            String[] parts = (open < 0 ? key : key.substring(0, open)).trim().split(":", 2);
            AbstractReportColumn column;
            if (open < 0) {
                ReportColumn leaf = new ReportColumn();
                leaf.setFieldKey(parts[0]);
                leaf.setFieldType("text");
                column = leaf;
            } else {
                ReportColumnGroup group = new ReportColumnGroup();
                group.setFieldKey(parts[0]);
                group.getChildren().addAll(designedColumns(key.substring(open + 1, key.lastIndexOf(')')).split(";")));
                column = group;
            }
            column.setCaption(new LocaleString(parts[parts.length - 1]));
            designed.add(column);
        }
        return designed;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /** The rules the plug-ins set in the last query. */
    public List<CellStyleRule> getCellStyleRules() {
        return cellStyleRules;
    }

    /** The rules whose condition holds for that row of the grid. */
    public List<CellStyleRule> getCellStyleRules(int rowIndex) {
        DynamicObject row = reportModel().getRowData(rowIndex);
        Expr.Scope scope = new Expr.Scope() {
            @Override
            public boolean has(String name) {
                return row.containsProperty(name);
            }

            @Override
            public Object get(String name) {
                return row.get(name);
            }
        };
        List<CellStyleRule> matched = new ArrayList<>();
        for (CellStyleRule rule : cellStyleRules) {
            if (rule.getCondition() == null || Expr.isTrue(Expr.parse(rule.getCondition()).eval(scope))) {
                matched.add(rule);
            }
        }
        return matched;
    }

    /** What the plug-ins set in setTreeReportList during the last query. */
    public TreeReportListEvent getTreeReportListEvent() {
        return treeReportListEvent;
    }

    /**
     * A click on a cell link: hyperLinkClick on the grid's listeners with that row. A cell that packageData marked
     * without link shows no link, so nothing happens and false is returned.
     */
    public boolean fireHyperLinkClick(int rowIndex, String fieldName) {
        ReportList list = getReportList();
        if (reportModel().isNoLink(rowIndex, fieldName)) {
            return false;
        }
        list.fireHyperLinkClick(new HyperLinkClickEvent(list, rowIndex, fieldName, list.getReportModel().getRowData(rowIndex)));
        return true;
    }

    /** Records the operation; "refresh" runs the query again with the same parameter. */
    @Override
    public void invokeOperation(String operationKey) {
        super.invokeOperation(operationKey);
        if (REFRESH.equals(operationKey)) {
            refresh();
        }
    }

    /** As on a form; the toolbar item "refresh" then runs the query again. */
    @Override
    public void fireItemClick(String itemKey) {
        super.fireItemClick(itemKey);
        if (REFRESH.equals(itemKey)) {
            refresh();
        }
    }
}
