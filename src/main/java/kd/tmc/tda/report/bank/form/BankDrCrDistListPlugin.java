/*
 * Backs a bank debit/credit distribution report list. A query runs only when the form was opened
 * with a displayType custom parameter, which is then added to the filter. The btn_showall toolbar
 * button sets an isShowAll query flag, refreshes and hides itself. A plain refresh clears the flag
 * and shows the button again. Clicking a cell under a bankcate_ column opens tda_bankotherdistrpt
 * in a modal window with parent and current org ids. Clicking another cell of a group-node row
 * reopens this report in a new tab, scoped to that org. packageData and setCellStyleRules decide
 * which cells keep links and how sumlevel 3 rows are coloured.
 */
package kd.tmc.tda.report.bank.form;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

public class BankDrCrDistListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    private static final Log LOGGER = LogFactory.getLog(BankDrCrDistListPlugin.class);
    private static final String ORGID = "orgid";
    private static final String FILTER = "filter";
    /**
     * Prefix of the bank category columns: their cells open the other-distribution report instead
     * of the org drill-down, and packageData never strips their links.
     */
    private static final String PREFIX = "bankcate_";
    /**
     * Key in the map from SnapDataHelper.transQueryParam whose first entry's id becomes parent_id
     * in hyperLinkClick.
     */
    private static final String FILTER_COMPANY = "filter_company";
    private static final String BTN_SHOWALL = "btn_showall";

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 显示类型
        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        // Read from the custom params the form was opened with; the org drill-down in
        // hyperLinkClick copies this same value into the tab it opens.
        Object displayType = formShowParameter.getCustomParams().get("displayType");
        LOGGER.info("BankDrCrDistListPlugin.verifyQuery displayType:" + displayType);
        // Returning false stops the query, so nothing loads until the form is opened with a
        // display type.
        if (EmptyUtil.isEmpty(displayType)) {
            getView().showTipNotification(ResManager.loadKDString("显示类型不能为空。", "BankCrDrDistListPlugin_0", "tmc-tda-report"));
            return false;
        }
        // Put into the filter so the data query gets the display type along with the user's own
        // filter items.
        queryParam.getFilter().addFilterItem("displayType", displayType);
        return super.verifyQuery(queryParam);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick and beforeItemClick fire for the toolbar only after this registration.
        addItemClickListeners("toolbarap");
        ReportList reportlist = this.getView().getControl("reportlistap");
        // Without this registration hyperLinkClick is never called for the report grid.
        reportlist.addHyperClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (BTN_SHOWALL.equals(key)) {
            // The flag is set before the refresh so the reloaded query sees it; the button then
            // stays hidden until a plain refresh shows it again.
            this.getQueryParam().getCustomParam().put("isShowAll", true);
            this.getView().invokeOperation("refresh");
            this.getView().setVisible(false, BTN_SHOWALL);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if ("refresh".equals(key)) {
            // A user refresh undoes btn_showall: isShowAll goes back to false and the button
            // becomes visible again.
            this.getQueryParam().getCustomParam().put("isShowAll", false);
            this.getView().setVisible(true, BTN_SHOWALL);
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent event) {

        // 超链接行数
        int rowIndex = event.getRowIndex();
        ReportList rptList = (ReportList) event.getSource();
        // 获取行
        DynamicObject row = rptList.getReportModel().getRowData(rowIndex);

        String isGroupNode = row.getString("isgroupnode");
        long orgid = row.getLong("orgid");

        String fieldName = event.getFieldName();
        // Bank category columns open the other-distribution report on any row; every other column
        // drills down only when the row is a group node with a non-empty orgid.
        if (EmptyUtil.isNoEmpty(fieldName) && fieldName.startsWith(PREFIX)) {
            ReportShowParameter param = new ReportShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> paramMap = SnapDataHelper.transQueryParam(getQueryParam());
            // Requires filter_company to be a non-empty collection; the id of its first company is
            // sent as parent_id.
            long parentId = ((DynamicObject) ((DynamicObjectCollection) paramMap.get(FILTER_COMPANY)).get(0)).getLong("id");
            param.getCustomParams().put("parent_id", Long.toString(parentId));
            // A row whose orgid counts as empty falls back to the parent company as
            // current_org_id.
            if (EmptyUtil.isEmpty(orgid)) {
                param.getCustomParams().put("current_org_id", Long.toString(parentId));
            } else {
                param.getCustomParams().put("current_org_id", Long.toString(orgid));
            }
            // displayType here is taken from the query param map, not from this form's custom
            // params.
            param.getCustomParams().put("displayType", paramMap.get("displayType"));
            // The home marker is passed on, as Boolean.TRUE, only when this form itself carries
            // one.
            if (getView().getFormShowParameter().getCustomParams().get("home") != null) {
                param.getCustomParams().put("home", Boolean.TRUE);
            }
            param.setFormId("tda_bankotherdistrpt");
            getView().showForm(param);
        } else {
            if (!EmptyUtil.isEmpty(orgid)) {
                if ("1".equals(isGroupNode)) {
                    ReportQueryParam queryParam = this.getQueryParam();
                    FilterInfo filter = queryParam.getFilter();
                    ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
                    ReportShowParameter param = new ReportShowParameter();
                    param.setCaption(formShowParameter.getCaption());
                    param.getCustomParams().put(ORGID, Long.toString(orgid));
                    Object displayType = formShowParameter.getCustomParams().get("displayType");
                    LOGGER.info("BankDrCrDistListPlugin.hyperLinkClick displayType:" + displayType);
                    param.getCustomParams().put("displayType", displayType);
                    // The current filter travels Base64-serialized under the filter key, so the
                    // new tab can start from the same conditions.
                    param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
                    param.getCustomParams().put("next", Boolean.TRUE);
                    // Reopens this same report form, scoped to the clicked org by the orgid custom
                    // param and marked with next.
                    param.setFormId(this.getView().getFormShowParameter().getFormId());
                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    HomeOverviewHelper.hyperLinkClickFromHome(getView(), param);
                    getView().showForm(param);
                }
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        DynamicObject row = packageDataEvent.getRowData();
        String isGroupNode = row.getString("isgroupnode");

        Object formatValue = packageDataEvent.getFormatValue();
        // 列key
        String fieldKey = ((ReportColumn) packageDataEvent.getSource()).getFieldKey();
        // Bank category cells keep their hyperlink on every row, because hyperLinkClick handles
        // them without checking isgroupnode.
        if (fieldKey.startsWith(PREFIX)) {
            return;
        }
        // Other columns lose the link on non-group rows, which matches hyperLinkClick drilling
        // down only into group nodes; cells with a null formatted value are left as they are.
        if (formatValue != null && !"1".equals(isGroupNode)) {
            packageDataEvent.getNoLinkKey().add(fieldKey);
        }
    }

    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        ReportView reportView = (ReportView) this.getView();
        ReportListModel reportModel = (ReportListModel) reportView.getReportList().getReportModel();
        // Field keys come from the columns of the current task result, so the rules cover whatever
        // columns the last query produced.
        List<ReportColumn> reportColumnList = reportModel.getReportTaskResult().getReportColumnList();
        // 所有字段key
        Set<String> columns = reportColumnList.stream().map(ReportColumn::getFieldKey).collect(Collectors.toSet());

        // 末级合计 字体颜色设置为红色
        for (String fieldKey : columns) {
            // Every column of a sumlevel 3 row gets red text on a white background.
            addCellStyleRule(cellStyleRules, fieldKey, "red", "sumlevel = '3'");
        }

        // mixorgname is left out of the zero rule, so the org name on sumlevel 3 rows stays red.
        columns.remove("mixorgname");
        // 字段值为0时，字体颜色设置为白色
        String condition = "sumlevel = '3' and %s = '0.00'";
        for (String fieldKey : columns) {
            addCellStyleRule(cellStyleRules, fieldKey, "white", String.format(condition, fieldKey));
        }
        // The custom rules are added to the list before the base class handles it.
        super.setCellStyleRules(cellStyleRules);
    }

    /**
     * Every rule uses a white background and degree 100; only the field, text colour and condition
     * differ.
     */
    private void addCellStyleRule(List<CellStyleRule> cellStyleRules, String fieldKey, String foreColor, String condition) {
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey(fieldKey);
        cellStyleRule.setForeColor(foreColor);
        cellStyleRule.setBackgroundColor("white");
        cellStyleRule.setDegree(100);
        cellStyleRule.setCondition(condition);
        cellStyleRules.add(cellStyleRule);
    }
}
