/*
 * Drives the bank balance distribution report. processRowData turns every column starting with
 * "bank" into a two-decimal string and blanks most of them on sumlevel 3 rows, which
 * setCellStyleRules paints red. Clicking a bankcate_ cell opens the other-bank/finance report in a
 * modal. Clicking a group row reopens this form for that organization, carrying orgid, displayType
 * and the serialized filter. packageData keeps bankcate_ links on every row but removes other
 * links from non-group rows, so both click paths stay reachable.
 */
package kd.tmc.tda.report.invest.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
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
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.constant.MetaToDetailPluginMap;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

/**
 * 投资理财-银行余额分布
 *
 */
public class InvestBankBalanceFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    private static final String ORGID = "orgid";
    private static final String FILTER = "filter";
    private static final String DISPLAY_TYPE = "displayType";
    private static final String PREFIX = "bankcate_";
    private static final String FILTER_COMPANY = "filter_company";
    /**
     * These columns get red text on sumlevel 3 rows; the three bankcate entries also match the
     * only bank columns processRowData leaves filled on those rows.
     */
    private static final String[] colArr = {"stat","mixorgname",PREFIX + "1amount",PREFIX +"3amount", PREFIX+"stat"};

    @Override
    public void processRowData(String gridPk, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPk, rowData, queryParam);
        Iterator<DynamicObject> iterator = rowData.iterator();
        // The column set is computed once from the collection's type, not per row, and includes
        // every property whose name starts with "bank".
        Set<String> showColName = getRateColName(rowData);
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            for (String colName : showColName) {
                // 汇总级别为 3 的行，只显示 bankcate_3amount、bankcate_1amount 和 bankcate_stat 列
                if ("3".equals(row.getString("sumlevel")) && !(PREFIX + "3amount").equals(colName)&&
                        !(PREFIX + "1amount").equals(colName) && !(PREFIX + "stat").equals(colName)) {
                    // A single space replaces the value, so the cell shows blank rather than a
                    // formatted zero.
                    row.set(colName, " ");
                } else {
                    setCellShow(colName, row);
                }
            }
        }


    }

    /**
     * @Description 设置金额和占比样式
     *
     */
    private static void setCellShow(String colName, DynamicObject row) {
        // Empty values become zero. A column ending in amountrate holding 7.5 shows "7.50 %",
        // while a bankcate_1amount of 1000 shows "1000.00".
        BigDecimal rateBigDecimal = StringUtils.isEmpty(row.getString(colName)) ? BigDecimal.ZERO : row.getBigDecimal(colName);
        String showStr = rateBigDecimal.setScale(2, RoundingMode.HALF_UP).toString();
        if (colName.endsWith("amountrate") || (PREFIX + "statrate").equals(colName) || (PREFIX + "sumrate").equals(colName)) {
            showStr = showStr + " %";
        }
        row.set(colName, showStr);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        ReportList reportlist = (ReportList) getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (key.equals("btn_showdetail")) {
            ReportShowParameter param = new ReportShowParameter();
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            // Same three-way forwarding as the investment total report: drilled-down, opened from
            // home, or top-level.
            if (formShowParameter.getCustomParam("next") != null) {
                ReportQueryParam queryParam = getQueryParam();
                FilterInfo filter = queryParam.getFilter();
                Long orgId = Long.valueOf((String) formShowParameter.getCustomParam(ORGID));
                param.getCustomParams().put(ORGID, orgId);
                param.getCustomParams().put("next", true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
            } else if (formShowParameter.getCustomParam("home") != null) {
                param.getCustomParams().put("home", Boolean.TRUE);
            } else {
                param.getCustomParams().put("next", true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(getQueryParam().getFilter()));
            }
            String entity = getView().getEntityId();
            // When the same-plugin map has an entry for this entity id, the mapped id replaces it
            // for the caption lookup and the entity param.
            if (MetaToDetailPluginMap.getSamePluginMap().get(entity) != null) {
                entity = (String) MetaToDetailPluginMap.getSamePluginMap().get(entity);
            }
            Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);
            // The caption comes from the plugin pair's first value only when that entry exists;
            // otherwise no caption is set.
            if (pluginInfo.get("plugin") != null) {
                Pair<String, String> pluginPair = (Pair<String, String>) pluginInfo.get("plugin");
                param.setCaption(pluginPair.getValue1());
            }
            param.getCustomParams().put("entity", entity);
            param.setFormId("tda_treedetailcommonrpt");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        ReportList rptList = (ReportList) event.getSource();
        DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
        String isGroupNode = row.getString("isgroupnode");
        long orgid = row.getLong(ORGID);
        String fieldName = event.getFieldName();
        //点击超链接逻辑： 银行或金融机构，母组织下子组织的数据
        if (EmptyUtil.isNoEmpty(fieldName) && fieldName.startsWith(PREFIX)) {
            ReportShowParameter param = new ReportShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> paramMap = SnapDataHelper.transQueryParam(this.getQueryParam());
            // The parent id is the first company in the filter_company selection, so at least one
            // company must be selected.
            long parentId = ((DynamicObject) ((DynamicObjectCollection) paramMap.get(FILTER_COMPANY)).get(0)).getLong("id");
            param.getCustomParams().put("parent_id", Long.toString(parentId));
            // When EmptyUtil reports the row's orgid as empty, the parent company stands in as
            // current_org_id.
            if (EmptyUtil.isEmpty(Long.valueOf(orgid))){
                param.getCustomParams().put("current_org_id", Long.toString(parentId));
            }else {
                param.getCustomParams().put("current_org_id", Long.toString(orgid));
            }
            if (this.getView().getFormShowParameter().getCustomParams().get("home") != null) {
                param.getCustomParams().put("home", Boolean.TRUE);
            }
            param.setFormId("tda_investbalotherbankrpt");
            // Only bankcate_0amount selects the bank view; every other bankcate_ column opens the
            // finance view.
            if ("bankcate_0amount".equals(fieldName)) {
                param.getCustomParams().put(DISPLAY_TYPE, "bank");
                param.setCaption(ResManager.loadKDString("投资理财其他银行余额分布", "InvestBankBalanceFormPlugin_0", "tmc-tda-report", new Object[0]));
            } else {
                param.getCustomParams().put(DISPLAY_TYPE, "finance");
                param.setCaption(ResManager.loadKDString("投资理财其他金融机构分布", "InvestBankBalanceFormPlugin_1", "tmc-tda-report", new Object[0]));
            }
            this.getView().showForm(param);
            return ;
        } else if (!EmptyUtil.isEmpty(Long.valueOf(orgid)) && "1".equals(isGroupNode)) {
            ReportQueryParam queryParam = this.getQueryParam();
            FilterInfo filter = queryParam.getFilter();
            ReportShowParameter param = new ReportShowParameter();
            param.getCustomParams().put(ORGID, Long.toString(orgid));
            ReportShowParameter formShowParameter = (ReportShowParameter) getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            param.getCustomParams().put(DISPLAY_TYPE, customParams.get(DISPLAY_TYPE));
            param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
            param.getCustomParams().put("next", Boolean.TRUE);
            param.setFormId(formShowParameter.getFormId());
            param.setCaption(formShowParameter.getCaption());
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            HomeOverviewHelper.hyperLinkClickFromHome(getView(), param);
            getView().showForm(param);
        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        DynamicObject row = packageDataEvent.getRowData();
        String isGroupNode = row.getString("isgroupnode");
        Object formatValue = packageDataEvent.getFormatValue();
        String fieldKey = ((ReportColumn) packageDataEvent.getSource()).getFieldKey();
        // bankcate_ cells return before link removal, so they stay clickable on every row,
        // matching the first branch of hyperLinkClick.
        if (fieldKey.startsWith(PREFIX)) {
            return;
        }
        if (formatValue != null && !"1".equals(isGroupNode)) {
            packageDataEvent.getNoLinkKey().add(fieldKey);
        }
    }

    /**
     * 获取以 bank 开头的字段
     */
    private Set<String> getRateColName(DynamicObjectCollection rowData) {
        // Names come from the collection's type, so the set does not depend on row values; the
        // result is a raw Set cast to Set<String>.
        DataEntityPropertyCollection properties = rowData.getDynamicObjectType().getProperties();
        return (Set) properties.stream().filter((r) -> {
            return StringUtils.isNotEmpty(r.getName()) && r.getName().startsWith("bank");
        }).map(IMetadata::getName).collect(Collectors.toSet());
    }

    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        // One rule per colArr column, each setting red foreground under the condition sumlevel =
        // '3'; the rules are added before the superclass call.
        for(String col : colArr){
            CellStyleRule cellStyleRule = new CellStyleRule();
            cellStyleRule.setFieldKey(col);
            cellStyleRule.setForeColor("red");
            cellStyleRule.setCondition("sumlevel = '3'");
            cellStyleRules.add(cellStyleRule);
        }
        super.setCellStyleRules(cellStyleRules);
    }
}
