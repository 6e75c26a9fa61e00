/*
 * Base report form that adds drill-down by organization, a detail-report button and highlighting
 * of merge-offset rows. Clicking a group-node link reopens the same form for that organization. It
 * passes the serialized filter and a "next" flag, and that flag later decides what the show-detail
 * button forwards to the tree detail report. packageData turns off links in every other row.
 * Subclasses can map custom parameters into the query filter and adjust the drill-down parameters
 * through two hooks.
 */
package kd.tmc.tda.report.common.form;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.tmc.tda.common.constant.MetaToDetailPluginMap;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

public class AbstractClickFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /* 主组织字段 */
    private static final String ORGID = "orgid";
    /* 过滤条件的key */
    private static final String FILTER = "filter";
    /* 是否是组织节点 */
    private static final String ISGROUPNODE = "isgroupnode";
    /* 是组织节点 */
    private static final String GROUPNODEVALUE = "1";
    /* 报表列表控件标识 */
    private static final String REPORT_LIS_TAP = "reportlistap";
    /* 期限类型 */
    private static final String TERM_TYPE = "termType";

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        addItemClickListeners("toolbarap");
        ReportList reportlist = (ReportList) getView().getControl(REPORT_LIS_TAP);
        reportlist.addHyperClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String key = evt.getItemKey();
        // Exactly one of three parameter sets is forwarded. A drilled-down form passes its org id,
        // the "next" flag and its filter. A form opened with the "home" flag passes only that
        // flag. Any other form passes "next" and its current filter.
        if (key.equals("btn_showdetail")) {
            ReportShowParameter param = new ReportShowParameter();
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            if (formShowParameter.getCustomParam("next") != null) {
                ReportQueryParam queryParam = getQueryParam();
                FilterInfo filter = queryParam.getFilter();
                // This org id arrives as a String because hyperLinkClick stores it with
                // Long.toString. A missing or non-numeric value makes this parse throw.
                Long orgId = Long.valueOf((String) formShowParameter.getCustomParam(ORGID));
                param.getCustomParams().put(ORGID, orgId);
                param.getCustomParams().put("next", true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
            } else if (formShowParameter.getCustomParam("home") != null) {
                param.getCustomParams().put("home", Boolean.TRUE);
            } else {
                param.getCustomParams().put("next", true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(this.getQueryParam().getFilter()));
            }
            String entity = getView().getEntityId();
            // Some entities are aliased to another entity that shares the same detail plugin, and
            // the alias is what gets passed to the detail report.
            if (MetaToDetailPluginMap.getSamePluginMap().get(entity) != null) {
                entity = (String) MetaToDetailPluginMap.getSamePluginMap().get(entity);
            }
            Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);
            if (pluginInfo.get("plugin") != null) {
                // When a detail plugin is registered, "original" selects the original-term
                // caption, and any other value, null included, selects the remaining-term caption.
                if ("original".equals(formShowParameter.getCustomParam(TERM_TYPE))) {
                    param.setCaption(ResManager.loadKDString("投资理财原始期限余额分布表明细", "AbstractClickFormPlugin_0", "tmc-tda-report", new Object[0]));
                } else {
                    param.setCaption(ResManager.loadKDString("投资理财剩余期限余额分布表明细", "AbstractClickFormPlugin_1", "tmc-tda-report", new Object[0]));
                }
            }
            param.getCustomParams().put(TERM_TYPE, formShowParameter.getCustomParam(TERM_TYPE));
            param.getCustomParams().put("entity", entity);
            param.setFormId("tda_treedetailcommonrpt");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(param);
        }
    }


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 将自定义参数中的值加入过滤条件
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        // Each map key is a filter item name, and its value names the custom parameter to read.
        // With the default empty map nothing is added.
        customVerifyQueryParam().forEach((k, v) -> queryParam.getFilter().addFilterItem(k, parameter.getCustomParams().get(v)));
        return super.verifyQuery(queryParam);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

        int rowIndex = event.getRowIndex();
        ReportList rptList = (ReportList) event.getSource();
        DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
        String isGroupNode = row.getString(ISGROUPNODE);
        long orgId = row.getLong(ORGID);
        // Only rows that are group nodes with a non-zero org id drill down. Any other click does
        // nothing.
        if (orgId == 0 || !GROUPNODEVALUE.equals(isGroupNode)) {
            return;
        }
        ReportQueryParam queryParam = getQueryParam();
        FilterInfo filter = queryParam.getFilter();
        ReportShowParameter param = new ReportShowParameter();
        // The reopened form reads "next" and this org id in itemClick, so the id must stay a
        // decimal string.
        param.getCustomParams().put(ORGID, Long.toString(orgId));
        param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
        param.getCustomParams().put("next", Boolean.TRUE);
        param.setFormId(getView().getFormShowParameter().getFormId());
        // The subclass hook runs after the standard parameters are set, so it can add to them or
        // overwrite them before the form is shown.
        customHyperLinkClick(param);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        HomeOverviewHelper.hyperLinkClickFromHome(getView(), param);
        getView().showForm(param);
    }

    /**
     * 定制从自定义参数获取过滤条件
     * queryParam.key = parameter.value
     *
     * @return 过滤条件参数-自定义参数
     */
    public Map<String, String> customVerifyQueryParam() {
        return Collections.emptyMap();
    }

    /**
     * 定制超链接点击过滤条件
     *
     * @param param 参数
     */
    public void customHyperLinkClick(ReportShowParameter param) {
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {

        super.packageData(packageDataEvent);
        DynamicObject row = packageDataEvent.getRowData();
        String isGroupNode = row.getString(ISGROUPNODE);
        Object formatValue = packageDataEvent.getFormatValue();
        // Only non-group rows with a formatted value lose the link on this column, so hyperlinks
        // stay on group-node rows.
        if (formatValue != null && !GROUPNODEVALUE.equals(isGroupNode)) {
            packageDataEvent.getNoLinkKey().add(((ReportColumn) packageDataEvent.getSource()).getFieldKey());
        }
    }


    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        ReportView reportView = (ReportView) this.getView();
        ReportListModel reportModel = (ReportListModel) reportView.getReportList().getReportModel();
        List<ReportColumn> reportColumnList = reportModel.getReportTaskResult().getReportColumnList();
        Set<String> columns = reportColumnList.stream().map(ReportColumn::getFieldKey).collect(Collectors.toSet());
        String mergeName = ResManager.loadKDString("合并抵消", "ClickParamReportHelper_01", "tmc-tda-report", new Object[0]);
        // 取报表中存在的第一个组织名称字段
        List<String> ruleNames = Stream.of("org_name", "mixorgname", "orgname").collect(Collectors.toList());
        ruleNames.retainAll(columns);
        if (ruleNames.isEmpty()) {
            return;
        }
        // For example, with the column "orgname" the condition is orgname = '<localized
        // merge-offset name>', and each report column gets two rules using it.
        StringBuilder conditionBuilder = new StringBuilder(ruleNames.get(0)).append(" = '").append(mergeName).append("'");
        if (CollectionUtils.isNotEmpty(columns)) {
            // The first rule colors every cell of a merge-offset row red. The second targets the
            // same rows where the column's value is '0.00'.
            columns.forEach(fieldKey -> {
                CellStyleRule cellStyleRule = createCellStyleRule("red", fieldKey, conditionBuilder.toString());
                cellStyleRules.add(cellStyleRule);
            });
            columns.forEach(fieldKey -> {
                // Because the background is also white, a "0.00" in a merge-offset row is drawn
                // white on white.
                CellStyleRule cellStyleRule = createCellStyleRule("white", fieldKey, conditionBuilder + " and " + fieldKey + " = '0.00'");
                cellStyleRules.add(cellStyleRule);
            });
        }
        super.setCellStyleRules(cellStyleRules);
    }

    private CellStyleRule createCellStyleRule(String color, String fieldKey, String condition) {
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey(fieldKey);
        cellStyleRule.setForeColor(color);
        cellStyleRule.setBackgroundColor("white");
        cellStyleRule.setDegree(100);
        cellStyleRule.setCondition(condition);
        return cellStyleRule;
    }

}
