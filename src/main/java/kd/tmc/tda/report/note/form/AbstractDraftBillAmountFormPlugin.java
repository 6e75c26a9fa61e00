/*
 * Drives a tree-shaped bill amount report form. Each query gets the click condition and report
 * type added to its filter. A group row can be drilled into the same form, scoped to that
 * organization, and the toolbar opens a shared detail report. Both paths carry the current filter
 * as a Base64 string plus a "next" flag, which tells the opened form it is nested and should read
 * its organization and filter back from custom parameters. The click condition comes from the
 * opening form's "click" parameter, or else from the query date, and is passed on to any drilled
 * form; subclasses supply the report type through getRptType.
 */
package kd.tmc.tda.report.note.form;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.constant.MetaToDetailPluginMap;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

/**
 * <p/>
 * 票据发生/余额-票据总额动态表单插件
 */
public abstract class AbstractDraftBillAmountFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    private static final String ORGID = "orgid";
    private static final String FILTER = "filter";

    /**
     * Row field whose value "1" marks a group node; only such rows carry working hyperlinks and
     * can be drilled into.
     */
    private static final String ISGROUPNODE = "isgroupnode";

    private static final String GROUPNODEVALUE = "1";
    private static final String CLICK = "click";
    public static final String RPTYPE = "rptype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        ReportList reportlist = (ReportList) this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The detail form always opens in a new main tab, and the context it receives depends on
        // how this form was itself opened.
        if ("btn_showdetail".equals(key)) {
            ReportShowParameter param = new ReportShowParameter();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Opened by a drill-down: hyperLinkClick stored orgid as a string, so it is parsed
            // back to Long here, and a missing orgid makes Long.valueOf throw
            // NumberFormatException.
            if (formShowParameter.getCustomParam("next") != null) {
                ReportQueryParam queryParam = getQueryParam();
                FilterInfo filter = queryParam.getFilter();
                Long orgId = Long.valueOf((String) formShowParameter.getCustomParam("orgid"));
                param.getCustomParams().put(ORGID, orgId);
                param.getCustomParams().put("next", true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
            } else if (formShowParameter.getCustomParam("home") != null) {
                param.getCustomParams().put("home", Boolean.TRUE); // 标记是在经营概览打开的详情表单
            } else {
                param.getCustomParams().put("next", true);
                param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(this.getQueryParam().getFilter()));
            }
            String entity = this.getView().getEntityId();
            // Entities that share a detail plugin are mapped to one entity id, and that mapped id
            // is used both for the caption lookup and as the "entity" parameter.
            if (MetaToDetailPluginMap.getSamePluginMap().get(entity) != null) {
                entity = (String) MetaToDetailPluginMap.getSamePluginMap().get(entity);
            }
            Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);
            // The caption is the first value of the plugin pair; with no plugin entry the detail
            // form keeps its own caption.
            if (pluginInfo.get("plugin") != null) {
                Pair<String, String> pluginPair = (Pair) pluginInfo.get("plugin");
                param.setCaption(pluginPair.getValue1());
            }
            transmitQueryParam(entity, formShowParameter, param);
            param.getCustomParams().put("entity", entity);
            param.setFormId("tda_treedetailcommonrpt");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }

    /**
     * 票据金额汇总表打开明细时，从点击参数中拆出统计类型和日期类型传给明细表
     *
     * @param entity            报表实体
     * @param formShowParameter 当前表单参数
     * @param param             明细表单参数
     */
    private void transmitQueryParam(String entity, FormShowParameter formShowParameter, ReportShowParameter param) {
        // Only the two bill amount sum reports pass extra parameters; any other entity gets none
        // from this method.
        switch (entity) {
            case "tda_paybillamountsumrpt":
            case "tda_receivebillamountsumr":
                String clickField = (String) formShowParameter.getCustomParam(CLICK);
                // A click of "month_" plus a yyyyMM string splits into customtype "month" and
                // datetype set to that yyyyMM string. A null or empty click uses the fixed default
                // pair instead. A non-empty click must contain an underscore, so that fields[1]
                // exists.
                String[] fields = StringUtils.isNotEmpty(clickField) ? StringUtils.split(clickField, true, new char[]{'_'})
                        : new String[]{"month", "41"};
                param.getCustomParams().put("customtype", fields[0]);
                param.getCustomParams().put("datetype", fields[1]);
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Added before super.verifyQuery, so every query the report runs sees both the click
        // condition and the report type in its filter.
        String clickParam = getCustomerParam(queryParam);
        queryParam.getFilter().addFilterItem(CLICK, clickParam);
        queryParam.getFilter().addFilterItem(RPTYPE, getRptType());
        return super.verifyQuery(queryParam);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();

        ReportList rptList = (ReportList) event.getSource();
        DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
        String isGroupNode = row.getString(ISGROUPNODE);
        long orgId = row.getLong(ORGID);
        // A row drills down only if it is a group node with a non-zero organization; every other
        // row is ignored here, and packageData has already removed its link.
        if (orgId != 0 && GROUPNODEVALUE.equals(isGroupNode)) {
            ReportQueryParam queryParam = getQueryParam();
            FilterInfo filter = queryParam.getFilter();
            ReportShowParameter param = new ReportShowParameter();
            // Stored as a string, which is why itemClick in the opened form parses it with
            // Long.valueOf.
            param.getCustomParams().put(ORGID, Long.toString(orgId));
            param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
            param.getCustomParams().put("next", Boolean.TRUE);
            // 传递点击条件
            ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
            // Forwarding this form's click keeps the drilled form on the same condition, because
            // its getCustomerParam returns a non-empty click unchanged. If the click is null, the
            // drilled form derives one again from its own query date.
            String click = (String) parameter.getCustomParams().get("click");
            param.getCustomParams().put(CLICK, click);
            param.getCustomParams().put(RPTYPE, getRptType());
            // Reopening the same form id runs this plugin again, so drilling can repeat level by
            // level.
            param.setFormId(getView().getFormShowParameter().getFormId());
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            final String caption = this.getView().getFormShowParameter().getCaption();
            if (StringUtils.isNotEmpty(caption)) {
                param.setCaption(caption);
            }
            HomeOverviewHelper.hyperLinkClickFromHome(getView(), param);
            this.getView().showForm(param);
        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        // 明细行不能钻取报表列表表单
        DynamicObject row = packageDataEvent.getRowData();
        String isGroupNode = row.getString(ISGROUPNODE);
        Object formatValue = packageDataEvent.getFormatValue();
        if (formatValue != null && !GROUPNODEVALUE.equals(isGroupNode)) {
            packageDataEvent.getNoLinkKey().add(((ReportColumn) packageDataEvent.getSource()).getFieldKey());
        }
    }

    /**
     * 取ReportQueryParam的参数对象的过滤参数，通过过滤参数封装一份customerParam。
     *
     * @param queryParam 过滤参数
     * @return customerParam
     */
    private String getCustomerParam(ReportQueryParam queryParam) {
        // Precedence: an explicit "click" custom parameter wins; only when it is null or empty is
        // a value built from the query date.
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String paramStr = (String) customParams.get("click");
        if (EmptyUtil.isNoEmpty(paramStr)) {
            return paramStr;
        }
        // The fallback reads "querydate" from the converted query parameters and returns "month_"
        // followed by its yyyyMM form, the same shape that transmitQueryParam splits.
        Map<String, Object> paramMap = SnapDataHelper.transQueryParam(queryParam);
        Date queryDate = (Date) paramMap.get("querydate");
        String yyyyMM = DateUtils.formatString(queryDate, "yyyyMM");
        return "month_" + yyyyMM;
    }

    /**
     * 报表类型，由子类覆盖，默认为空
     *
     * @return 报表类型
     */
    protected String getRptType() {
        // With this default the "rptype" filter item and drill parameter carry null.
        return null;
    }
}
