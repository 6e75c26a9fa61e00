/*
 * Drives the investment-total report: verifyQuery adds filter items before each query, the toolbar
 * button opens a shared tree detail report, clicking a group row reopens this same form for that
 * organization, and afterQuery shows a tip when the query flags empty data. The "click" custom
 * parameter is the state shared by verifyQuery, itemClick and hyperLinkClick. parseClickField
 * splits it into a customtype and datetype pair, and falls back to month and 41 when it is absent.
 * Drill-down context travels through the custom params "next", "orgid" and a Base64-serialized
 * filter, which a drilled-down instance reads back in itemClick.
 */
package kd.tmc.tda.report.invest.form;

import java.util.EventObject;
import java.util.Map;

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
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

/**
 * @Description 投资理财总额
 *
 */
public class InvestAmtSumFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    private static final String ORGID = "orgid";
    private static final String FILTER = "filter";
    private static final String ISGROUPNODE = "isgroupnode";
    /**
     * Value of the isgroupnode column that marks a row as a drillable group node; hyperLinkClick
     * and packageData both compare against it, so they agree on which rows are clickable.
     */
    private static final String GROUPNODEVALUE ="1";
    private static final String DATE_TYPE = "datetype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations itemClick would never see btn_showdetail and hyperLinkClick
        // would never fire.
        this.addItemClickListeners("toolbarap");
        ReportList reportlist = (ReportList)this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (key.equals("btn_showdetail")) {
            ReportShowParameter param = new ReportShowParameter();
            String entity = getView().getEntityId();
            param.getCustomParams().put("entity", entity);
            param.setFormId("tda_treedetailcommonrpt");
            param.setCaption(ResManager.loadKDString("投资理财总额明细", "InvestAmtSumFormPlugin_1", "tmc-tda-report", new Object[0]));
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // Three cases: a drilled-down form (next set) forwards its own org and current filter;
            // a form opened from home forwards only the home flag; a top-level form forwards next
            // plus its current filter.
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            if(formShowParameter.getCustomParam("next") != null){
                ReportQueryParam queryParam = getQueryParam();
                FilterInfo filter = queryParam.getFilter();
                // hyperLinkClick stores orgid as a string via Long.toString, so it is cast back to
                // String and parsed here; it is forwarded as a Long.
                Long orgId = Long.valueOf((String) formShowParameter.getCustomParam(ORGID));
                param.getCustomParams().put(ORGID, orgId);
                param.getCustomParams().put("next", true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
            }else if (formShowParameter.getCustomParam("home") != null){
                param.getCustomParams().put("home",Boolean.TRUE);
            }else {
                param.getCustomParams().put("next", true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(getQueryParam().getFilter()));
            }
            // A click value such as "year_1" splits into customtype "year" and datetype "1". A
            // value without an underscore yields one element, and then neither param is forwarded.
            // Here datetype is forwarded as the raw string, whereas hyperLinkClick forwards it
            // parsed to an Integer.
            String[] fields = parseClickField(formShowParameter.getCustomParams());
            if(fields.length>1) {
                param.getCustomParams().put("customtype", fields[0]);
                param.getCustomParams().put(DATE_TYPE, fields[1]);
            }
            this.getView().showForm(param);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam){
        ReportShowParameter parameter = (ReportShowParameter) getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Unlike itemClick, this indexes fields[1] unconditionally. A click value needs an
        // underscore followed by an integer, or the lines below throw.
        String[] fields = parseClickField(customParams);

        //将所属类型筛选条件添加到报表查询条件里
        queryParam.getFilter().addFilterItem("customtype",fields[0]);
        queryParam.getFilter().addFilterItem(DATE_TYPE, Integer.parseInt(fields[1]));
        // orgViewNumber comes from the page cache rather than the show parameter, so its value
        // depends on what was cached for this page earlier.
        queryParam.getFilter().addFilterItem("orgViewNumber",this.getPageCache().get("orgViewNumber"));
        return super.verifyQuery(queryParam);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        ReportList rptList = (ReportList) hyperLinkClickEvent.getSource();
        DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
        String isGroupNode = row.getString(ISGROUPNODE);
        long orgId = row.getLong(ORGID);
        // Only rows with a nonzero orgid and isgroupnode "1" drill down; clicks on any other row
        // do nothing.
        if (orgId != 0L && GROUPNODEVALUE.equals(isGroupNode)) {
            ReportQueryParam queryParam = getQueryParam();
            FilterInfo filter = queryParam.getFilter();

            ReportShowParameter param = new ReportShowParameter();
            param.getCustomParams().put(ORGID, Long.toString(orgId));
            // The current filter is serialized to Base64 so it can travel as a string custom
            // param; itemClick of the opened instance forwards it again to the detail report.
            param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
            param.getCustomParams().put("next", Boolean.TRUE);

            ReportShowParameter parameter = (ReportShowParameter) getView().getFormShowParameter();
            Map<String, Object> customParams = parameter.getCustomParams();
            String[] fields = parseClickField(customParams);
            param.getCustomParams().put("customtype", fields[0]);
            param.getCustomParams().put(DATE_TYPE, Integer.parseInt(fields[1]));

            // Reopening the same form id means the child runs this plugin again with next set, so
            // its detail button takes the first branch of itemClick.
            param.setFormId(getView().getFormShowParameter().getFormId());
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // HomeOverviewHelper gets the parameter before showForm, so any changes it makes apply
            // to the opened form.
            HomeOverviewHelper.hyperLinkClickFromHome(getView(), param);
            getView().showForm(param);

        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        DynamicObject row = packageDataEvent.getRowData();
        String isGroupNode = row.getString(ISGROUPNODE);
        Object formatValue = packageDataEvent.getFormatValue();
        // Every formatted cell on a non-group row loses its hyperlink, leaving links only where
        // hyperLinkClick would act.
        if (formatValue != null && !GROUPNODEVALUE.equals(isGroupNode)){
            packageDataEvent.getNoLinkKey().add(((ReportColumn) packageDataEvent.getSource()).getFieldKey());
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // The tip appears only when the query's custom params carry an isEmpty value equal to
        // Boolean.TRUE; a missing or false flag shows nothing.
        if(EmptyUtil.isNoEmpty(queryParam.getCustomParam().get("isEmpty"))){
            Boolean isEmpty = (Boolean) queryParam.getCustomParam().get("isEmpty");
            if(Boolean.TRUE.equals(isEmpty)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前组织在所选期间内无投资理财金融数据", "InvestAmtSumFormPlugin_0", "tmc-tda-report", new Object[0]));
            }
        }
    }

    /**
     * 解析点击的字段,返回customtype类型和datetype类型
     * @param customParams 界面传参
     * @return String[] 返回customtype类型和datetype数组
     */
    private String[] parseClickField(Map<String, Object> customParams){
        String clickField = (String) customParams.get("click");
        // Null or empty click falls back to the month/41 pair, so top-level opens always get two
        // elements.
        if(EmptyUtil.isEmpty(clickField)){
            return new String[]{"month", "41"};
        } else {
            return clickField.split("_");
        }
    }
}
