/*
 * Drives the account-distribution-by-area report page. Toolbar show-detail opens the shared detail
 * report with the current context. Clicking an organization name on a group row reopens this same
 * report one level down, passing the filter and the organization ID. Clicking a domestic or
 * overseas "other" count opens a modal list. That list shows one row per extra account style and
 * takes its counts from the clicked row. packageData removes links from non-group names and from
 * zero "other" counts.
 */
package kd.tmc.tda.report.bankacct.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.enums.AcctStyleEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.constant.MetaToDetailPluginMap;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

public class BankAcctByAreaFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    private static final String ACCT_STYLE = "acctstyle";
    private static final String SHORT_NUMBER = "shortnumber";
    private static final String DOMESTIC_PREFIX = "domestic_";
    private static final String OVERSEAS_PREFIX = "overseas_";
    private static final String FILTER = "filter";
    private static final String ORGID = "orgid";
    /**
     * Account styles with fixed columns. getOtherCols excludes them from the "other" breakdown.
     */
    private static List<String> FiXED_REPORT_HEADS = Arrays.asList(AcctStyleEnum.BASIC.getValue(), AcctStyleEnum.NORMAL.getValue(), AcctStyleEnum.SPCL.getValue());
    /**
     * The code refers to entries by index: 3 is domestic_other1, 8 is overseas_other1, 13 is
     * org_name, 14 is rowid and 15 is isgroupnode. Reordering the array changes which fields are
     * read.
     */
    private final String[] REPORT_HEADS = new String[]{"domestic_basic", "domestic_normal", "domestic_spcl", "domestic_other1", "domestic_subtotal", "overseas_basic", "overseas_normal", "overseas_spcl", "overseas_other1", "overseas_subtotal", "bankaccts", "companyaccts", "accts", "org_name", "rowid", "isgroupnode"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        ReportList reportlistap = this.getControl("reportlistap");
        reportlistap.addHyperClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_showdetail".equals(key)) {
            ReportShowParameter param = new ReportShowParameter();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            if (formShowParameter.getCustomParam("next") != null) {

                // 获取上一次传进来的组织id，传递下一级明细界面
                ReportQueryParam queryParam = this.getQueryParam();
                FilterInfo filter = queryParam.getFilter();
                // 获取组织id
                Number orgId = (Number) formShowParameter.getCustomParam(ORGID);
                param.getCustomParams().put(ORGID, orgId);
                param.getCustomParams().put("next", true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));

            } else if (formShowParameter.getCustomParam("home") != null) {
                param.getCustomParams().put("home", true);
            } else {
                param.getCustomParams().put("next", true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(this.getQueryParam().getFilter()));
            }
            // 获取的是当前报表
            String entity = this.getView().getEntityId();
            // Replaces the entity with its mapped entity when one exists, before the detail
            // lookup.
            if (MetaToDetailPluginMap.getSamePluginMap().get(entity) != null){
                entity = MetaToDetailPluginMap.getSamePluginMap().get(entity);
            }
            Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);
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
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        DynamicObject row = packageDataEvent.getRowData();
        String isGroupNode = row.getString(REPORT_HEADS[15]);
        String domesticOther = row.getString(REPORT_HEADS[3]);
        String overseasOther = row.getString(REPORT_HEADS[8]);
        Object formatValue = packageDataEvent.getFormatValue();
        // When there is no formatted value, the method returns without unlinking anything.
        if (formatValue == null) {
            return;
        }
        // Organization names on non-group rows are unlinked, so only group rows can drill down.
        if (!"1".equals(isGroupNode)) {
            packageDataEvent.getNoLinkKey().add(REPORT_HEADS[13]);
        }
        if (formatValue != null) {
            // Counts are compared as the string "0". A zero count leaves nothing to break down, so
            // its link is removed.
            if ("0".equals(domesticOther)) {
                //设置不可点击
                packageDataEvent.getNoLinkKey().add(REPORT_HEADS[3]);
            }
        }
        if (formatValue != null) {
            if ("0".equals(overseasOther)) {
                //设置不可点击
                packageDataEvent.getNoLinkKey().add(REPORT_HEADS[8]);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();

        if (REPORT_HEADS[13].equals(fieldName)) {
            Number org = (Number) hyperLinkClickEvent.getRowData().get(REPORT_HEADS[14]);
            String isgroupnode = (String) hyperLinkClickEvent.getRowData().get(REPORT_HEADS[15]);
            // A row without an organization ID does nothing on click.
            if (EmptyUtil.isEmpty(org)) {
                return;
            }
            //末级钻取报错
            if ("0".equals(isgroupnode)) {
                getView().showTipNotification(ResManager.loadKDString("无下级组织。", "CreditTotalDataPlugin_4", "tmc-tda-report"));
                return;
            }
            ReportQueryParam queryParam = this.getQueryParam();
            FilterInfo filter = queryParam.getFilter();

            ReportShowParameter param = new ReportShowParameter();
            param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
            // The organization is passed as a Number, which itemClick in the opened page casts
            // back. The target form is this same report, so drilling can repeat level by level.
            param.getCustomParams().put(ORGID, org);
            param.getCustomParams().put("orgViewNumber", getPageCache().get("orgViewNumber"));
            param.getCustomParams().put("next", true);
            param.setFormId("tda_acctbankarearpt");
            // The opened page keeps this page's caption when one is set.
            String caption = this.getView().getFormShowParameter().getCaption();
            if (StringUtils.isNotEmpty(caption)) {
                param.setCaption(caption);
            }
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            HomeOverviewHelper.hyperLinkClickFromHome(this.getView(), param);
            this.getView().showForm(param);
        } else if (REPORT_HEADS[3].equals(fieldName) || REPORT_HEADS[8].equals(fieldName)) {
            // The column prefix chooses whether the popup reads the domestic or the overseas
            // columns.
            showForm(fieldName.startsWith(DOMESTIC_PREFIX), hyperLinkClickEvent);
        }

    }

    /**
     * Builds a generic list popup with two columns, account style and count. For each extra style
     * whose value is v, the count is read from the clicked row's field prefix+v. For example, the
     * domestic popup reads domestic_v. Both columns are declared as String.
     */
    private void showForm(boolean isDomestic, HyperLinkClickEvent hyperLinkClickEvent) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("formId", "tda_dybilllist_rpt");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        List<Map<String, Object>> columns = new ArrayList<>();
        Map<String, Object> data = new HashMap<>(4);
        data.put("key", ACCT_STYLE);
        data.put("caption", ResManager.loadKDString("账户类型", "BankAcctDistSumaryRowDataPlugin_0", "tmc-tda-report"));
        data.put("colIndex", 0);
        columns.add(data);
        data = new HashMap<>(4);
        data.put("key", SHORT_NUMBER);
        data.put("caption", ResManager.loadKDString("账户数量", "DormantDataQingAnlsPlugin_1", "tmc-tda-report"));
        data.put("colIndex", 1);
        columns.add(data);
        List<ValueMapItem> dynamicHeads = getOtherCols(hyperLinkClickEvent);
        List<Map<String, Object>> datas = new ArrayList<>(dynamicHeads.size());
        String area = isDomestic ? DOMESTIC_PREFIX : OVERSEAS_PREFIX;
        for (ValueMapItem valueMapItem : dynamicHeads) {
            data = new HashMap<>(2);
            String key = area + valueMapItem.getValue();
            data.put(ACCT_STYLE, valueMapItem.getName().getLocaleValue());
            data.put(SHORT_NUMBER, hyperLinkClickEvent.getRowData().get(key));
            datas.add(data);
        }
        String[] propertys = new String[]{ACCT_STYLE, SHORT_NUMBER};
        Class[] propertyTypes = new Class[]{String.class, String.class};
        showParameter.setCustomParam("bill_entity", "bd_accountbanks");
        showParameter.setCustomParam("columns", columns);
        showParameter.setCustomParam("propertys", propertys);
        showParameter.setCustomParam("propertyTypes", propertyTypes);
        showParameter.setCustomParam("datas", datas);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("其他账户类型分布", "BankAcctByAreaFormListPlugin_0", "tmc-tda-report"));
        this.getView().showForm(showParameter);
    }

    /**
     * Strips the domestic_/overseas_ prefix from the row's field names to get the style values
     * that have columns. For example, domestic_basic and overseas_basic both reduce to basic, and
     * the set keeps it once. The method then keeps the visible acctstyle combo items of
     * bd_accountbanks that have a column and are not basic, normal or spcl, in combo order.
     */
    private List<ValueMapItem> getOtherCols(HyperLinkClickEvent hyperLinkClickEvent) {
        DataEntityPropertyCollection properties = hyperLinkClickEvent.getRowData().getDataEntityType().getProperties();
        Set<String> propertys = properties.stream()
                .filter(property -> property.getName().startsWith(DOMESTIC_PREFIX) || property.getName().startsWith(OVERSEAS_PREFIX))
                .map(property -> property.getName().replaceAll("(?:domestic_|overseas_)", ""))
                .collect(Collectors.toSet());
        MainEntityType bd_accountbanks = (MainEntityType) MetadataServiceHelper.getDataEntityType("bd_accountbanks");
        ComboProp acctstyle = (ComboProp) bd_accountbanks.getProperty(ACCT_STYLE);
        List<ValueMapItem> acctstyleItems = acctstyle.getComboItems();
        // Combo items without a matching report column are dropped, so the popup never reads a
        // field the row lacks.
        List<ValueMapItem> dynamicHeads = acctstyleItems.stream().filter(valueMapItem -> propertys.contains(valueMapItem.getValue()) && !FiXED_REPORT_HEADS.contains(valueMapItem.getValue()) && valueMapItem.isItemVisible()).collect(Collectors.toList());
        return dynamicHeads;
    }
}
