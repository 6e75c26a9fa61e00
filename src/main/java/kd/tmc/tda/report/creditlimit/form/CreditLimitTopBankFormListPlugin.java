/*
 * Handles user interaction on the bank credit distribution report. It passes the display type from
 * the form's custom parameters into each query and opens a detail report from the toolbar. It also
 * drills down from cells of the report list into the credit limit report. Drill-down links appear
 * only on organization group rows: packageData hides them elsewhere, and hyperLinkClick checks the
 * clicked row again before opening the target with the filter, organizations and display type it
 * needs.
 */
package kd.tmc.tda.report.creditlimit.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.constant.MetaToDetailPluginMap;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

public class CreditLimitTopBankFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    private static final String ORGID = "orgid";
    private static final String DISPLAY_TYPE = "displayType";

    private static final String FILTER = "filter";
    private static final String ISGROUPNODE = "isgroupnode";
    private static final String ROWID = "rowid";
    /**
     * Key of the other-bank category column, made of the data plugin's prefix and category id 1.
     * Clicks on it are handled separately from the other columns.
     */
    private static final String BANKCATE_1 = "bankcate_1";
    private static final String FILTER_COMPANY = "filter_company";
    private static final String PARENTORG = "parentorg";

    @Override
    public void registerListener(EventObject e) {
        // Registers the toolbar listener for the detail button and the report list's hyperlink
        // listener, which this class implements itself.
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap"});
        ReportList reportlist = (ReportList) this.getControl("reportlistap");
        reportlist.addHyperClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (key.equals("btn_showdetail")) {
            ReportShowParameter param = new ReportShowParameter();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The detail parameters depend on how this report was opened: as a drill-down target
            // (next), from the home page (home), or directly.
            if (formShowParameter.getCustomParam("next") != null) {
                ReportQueryParam queryParam = this.getQueryParam();
                FilterInfo filter = queryParam.getFilter();
                // orgid is read as a String, as hyperLinkClick stores it, and then parsed; a value
                // that is not a number throws NumberFormatException.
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
            String entity = this.getView().getEntityId();
            // When the entity maps to another entity that shares its plugin, the mapped entity is
            // used both for the plugin info lookup and as the entity passed to the detail report.
            if (MetaToDetailPluginMap.getSamePluginMap().get(entity) != null) {
                entity = (String) MetaToDetailPluginMap.getSamePluginMap().get(entity);
            }
            Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);
            // The caption is taken from the plugin pair's second value; without plugin info, no
            // caption is set here.
            if (pluginInfo.get("plugin") != null) {
                Pair<String, String> pluginPair = (Pair) pluginInfo.get("plugin");
                param.setCaption((String) pluginPair.getValue1());
            }
            param.getCustomParams().put("entity", entity);
            param.setFormId("tda_treedetailcommonrpt");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String displayType = (String) customParams.get(DISPLAY_TYPE);
        // Copies displayType into the query filter on every query; the data plugin reads it from
        // its query parameters to choose which bank accounts to keep.
        queryParam.getFilter().addFilterItem(DISPLAY_TYPE, displayType);
        return super.verifyQuery(queryParam);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Map<String, Object> paramMap = SnapDataHelper.transQueryParam(this.getQueryParam());
//        分布统计表的二级下钻界面
//        filter:过滤的余额表快照ID
//        orgid:被点击行的组织ID
//        parentorg:被点击行的父组织ID
//        orgViewNumber:组织视图
//        displayType:银行余额分布指标，依据该指标判定查询条件需要剔除哪些类型的银行哑账户
//        isgroupnode:被点击行是否ISGROUPNODE
//        next:跳转的目标报表需要判定该统计分布表是如何下钻过去的

        String displayType = (String) customParams.get(DISPLAY_TYPE);
        int rowIndex = event.getRowIndex();
        ReportList rptList = (ReportList) event.getSource();
        DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
        String isGroupNode = row.getString(ISGROUPNODE);
        // orgid and clickOrgId start out equal. They differ only for the other-bank column, where
        // orgid becomes the first filter company and is sent as parentorg.
        long orgid = row.getLong(ROWID);
        long clickOrgId = row.getLong(ROWID);

        if (BANKCATE_1.equals(fieldName)) {
            //其他银行列无数据则不下钻
            if (row.getInt(BANKCATE_1) == 0) {
                return;
            }
            // filter_company must hold at least one company; the id of the first one is used.
            orgid = (((DynamicObjectCollection) paramMap.get(FILTER_COMPANY)).get(0)).getLong("id");
            //如果点击行的组织id为空，则取过滤条件中第一个公司的id
            if (EmptyUtil.isEmpty(clickOrgId) || 0L == clickOrgId) {
                clickOrgId = orgid;
            }
        }
        //非其他银行列，仅组织分组节点可下钻
        if (!BANKCATE_1.equals(fieldName) && (EmptyUtil.isEmpty(orgid) || 0L == orgid || !"1".equals(isGroupNode))) {
            return;
        }
        ReportQueryParam queryParam = this.getQueryParam();
        FilterInfo filter = queryParam.getFilter();
        ReportShowParameter param = new ReportShowParameter();
        // The serialized current filter lets the target report rebuild the same query.
        param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
        param.getCustomParams().put(ORGID, Long.toString(clickOrgId));
        param.getCustomParams().put(PARENTORG, Long.toString(orgid));
        param.getCustomParams().put("orgViewNumber", this.getPageCache().get("orgViewNumber"));
        param.getCustomParams().put(DISPLAY_TYPE, displayType);
        param.getCustomParams().put(ISGROUPNODE, isGroupNode);
        // Any display type other than the domestic value gets the overseas caption.
        param.setCaption(displayType.equals(AcctDisplayByBankTypeEnum.DOMESTIC.getValue()) ? ResManager.loadKDString("境内银行授信分布表", "CreditLimitTopBankFormListPlugin_0", "tmc-tda-report", new Object[0]) : ResManager.loadKDString("境外银行授信分布表", "CreditLimitTopBankFormListPlugin_1", "tmc-tda-report", new Object[0]));
        param.getCustomParams().put("next", Boolean.TRUE);
        param.setFormId("tda_creditlimitrpt");
        // Other-bank drill-downs open as a modal window; all others open in a new main tab.
        param.getOpenStyle().setShowType(BANKCATE_1.equals(fieldName) ? ShowType.Modal : ShowType.MainNewTabPage);
        HomeOverviewHelper.hyperLinkClickFromHome(this.getView(), param);
        this.getView().showForm(param);
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
    	DynamicObject row = packageDataEvent.getRowData();
        
        String isGroupNode = row.getString(ISGROUPNODE);
        Object formatValue = packageDataEvent.getFormatValue();
        // Cells without a formatted value are left as they are. For rows that are not group nodes,
        // the column key is added to the no-link keys so the cell shows no hyperlink, which
        // matches the group-node check in hyperLinkClick.
        if(formatValue == null) return;
        if(!"1".equals(isGroupNode)){
            packageDataEvent.getNoLinkKey().add(((ReportColumn)packageDataEvent.getSource()).getFieldKey());
        }
    }
}
