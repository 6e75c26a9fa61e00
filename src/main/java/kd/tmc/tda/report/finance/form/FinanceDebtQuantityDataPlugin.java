/*
 * Adds query filters, drill-down navigation, detail and "show all" toolbar actions, and link
 * trimming to a debt quantity report whose rows carry orgid and isgroupnode. Before each query,
 * the region type from the form's custom parameters and the orgViewNumber from the page cache are
 * put into the filter. Clicking a column whose key starts with fbank_ opens a modal report for the
 * clicked org. Clicking any other link reopens this same form in a new tab for that org, with next
 * set and the current filter serialized. packageData keeps links only on fbank_ columns, group
 * rows and empty cells, so drill-down is offered only where it applies.
 */
package kd.tmc.tda.report.finance.form;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.Map;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.constant.MetaToDetailPluginMap;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

public class FinanceDebtQuantityDataPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
	private static final String DEBT_QUANTITY_REGION_TYPE = "debtquantityregiontype";
	private static final String ORGID = "orgid";
	private static final String FILTER = "filter";
	private static final String NEXT = "next";
	/**
	 * Column keys with this prefix open the modal report in hyperLinkClick and always keep their
	 * links in packageData.
	 */
	private static final String PREFIX = "fbank_";
	private static final String FILTER_COMPANY = "filter_company";
	private static final String BTN_SHOWALL="btn_showall";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both registrations are needed for itemClick to get toolbar clicks and hyperLinkClick to
		// get report list clicks.
		this.addItemClickListeners("toolbarap");
		ReportList reportlist = (ReportList) this.getControl("reportlistap");
		reportlist.addHyperClickListener(this);
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// The region type is whatever JSONArray the opener passed, or null if it passed none; it
		// is re-added on every query so refreshes keep it.
		queryParam.getFilter().addFilterItem(DEBT_QUANTITY_REGION_TYPE, getRegionType());
		queryParam.getFilter().addFilterItem("orgViewNumber", getPageCache().get("orgViewNumber"));
		return super.verifyQuery(queryParam);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if(key.equals("btn_showdetail")){
			ReportShowParameter param = new ReportShowParameter();
			FormShowParameter formShowParameter = getView().getFormShowParameter();
			//如果为下钻页面进入，参数需要下钻页面的next，其他的取当前全部参数
			if(formShowParameter.getCustomParam(NEXT) != null){
				ReportQueryParam queryParam = getQueryParam();
				FilterInfo filter = queryParam.getFilter();
				// The orgid custom parameter must be a numeric String, as hyperLinkClick stores
				// it, or the cast or parse throws; it is forwarded here as a Long.
				Long orgId = Long.valueOf((String)formShowParameter.getCustomParam(ORGID));
				param.getCustomParams().put(ORGID,orgId);
				param.getCustomParams().put(NEXT, true);
				param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
			}
			else if(formShowParameter.getCustomParam("home") != null){
				param.getCustomParams().put("home",Boolean.TRUE);
			}else{
				param.getCustomParams().put(NEXT,true);
				param.getCustomParams().put(FILTER,SerializationUtils.serializeToBase64(this.getQueryParam().getFilter()));
			}
			String entity = this.getView().getEntityId();
			// The entity id may be remapped to the one whose detail plugin it shares; the caption
			// is the second value of that plugin's pair, and it is left unset when no plugin is
			// registered.
			if (MetaToDetailPluginMap.getSamePluginMap().get(entity)!=null) {
				entity = (String) MetaToDetailPluginMap.getSamePluginMap().get(entity);
			}
				Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);
				if(pluginInfo.get("plugin")!=null) {
					Pair<String, String> pluginPair = (Pair<String, String> ) pluginInfo.get("plugin");
					param.setCaption(pluginPair.getValue1());
				}
			param.getCustomParams().put(DEBT_QUANTITY_REGION_TYPE, formShowParameter.getCustomParam(DEBT_QUANTITY_REGION_TYPE));
			param.getCustomParams().put("entity", entity);
			param.setFormId("tda_treedetailcommonrpt");
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(param);
		}
        else if(BTN_SHOWALL.equals(key)){
            // The flag goes on the live query parameters before the refresh so the reloaded data
            // sees isShowAll true; the button is then hidden until a toolbar refresh resets the
            // flag.
            this.getQueryParam().getCustomParam().put("isShowAll",true);
            this.getView().invokeOperation("refresh");
            this.getView().setVisible(false, BTN_SHOWALL);
       }
	}
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){
        super.beforeItemClick(evt);
        String key=evt.getItemKey();
        if("refresh".equals(key)){
            // A toolbar refresh restores the default view: isShowAll is cleared and the show-all
            // button is shown again.
            this.getQueryParam().getCustomParam().put("isShowAll",false);
            this.getView().setVisible(true, BTN_SHOWALL);
        }
    }
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		int rowIndex = event.getRowIndex();
		ReportList rptList = (ReportList) event.getSource();
		DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
		long orgid = row.getLong(ORGID);
		String fieldName = event.getFieldName();
		// Clicks on fbank_ columns are handled here and return, so the org drill-down below never
		// runs for them.
		if(EmptyUtil.isNoEmpty(fieldName) && fieldName.startsWith(PREFIX)){
			ReportShowParameter param = new ReportShowParameter();
			param.getOpenStyle().setShowType(ShowType.Modal);
			Map<String, Object> paramMap = SnapDataHelper.transQueryParam(this.getQueryParam());
			// The parent is the first company in the filter_company filter value, so that filter
			// must hold at least one company.
			long parentId = ((DynamicObjectCollection) paramMap.get(FILTER_COMPANY)).get(0).getLong("id");
			param.getCustomParams().put("parent_id", Long.toString(parentId));
			// Rows whose orgid EmptyUtil treats as empty fall back to the parent company as the
			// current org.
			if(EmptyUtil.isEmpty(orgid)){
				param.getCustomParams().put("current_org_id", Long.toString(parentId));
			} else {
				param.getCustomParams().put("current_org_id", Long.toString(orgid));
			}
			param.getCustomParams().put(DEBT_QUANTITY_REGION_TYPE, paramMap.get(DEBT_QUANTITY_REGION_TYPE));
			if(this.getView().getFormShowParameter().getCustomParams().get("home") != null){
				param.getCustomParams().put("home", true);
			}
			param.setFormId("tda_findebtotherbackrpt");
			this.getView().showForm(param);
			return;
		}
		// On other columns, rows without an org have nothing to drill into.
		if(EmptyUtil.isEmpty(orgid)){
            return;
		}
        ReportQueryParam queryParam = getQueryParam();
        FilterInfo filter = queryParam.getFilter();
        ReportShowParameter param = new ReportShowParameter();
        param.getCustomParams().put(FILTER,SerializationUtils.serializeToBase64(filter));
        param.getCustomParams().put(ORGID, Long.toString(orgid));
        param.getCustomParams().put("orgViewNumber", this.getPageCache().get("orgViewNumber"));
        param.getCustomParams().put(NEXT, true);
        param.getCustomParams().put(DEBT_QUANTITY_REGION_TYPE, getRegionType());
        // Reopening the same form id with next set means that, on the new tab, show detail takes
        // the drill-down branch and verifyQuery gets the same region type.
        param.setFormId(this.getView().getFormShowParameter().getFormId());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        HomeOverviewHelper.hyperLinkClickFromHome(this.getView(), param);
        this.getView().showForm(param);
	}

	@Override
    public void packageData(PackageDataEvent evt){
        super.packageData(evt);
        DynamicObject rowData = evt.getRowData();
        String isGroupNode =rowData.getString("isgroupnode");
        Object formatValue = evt.getFormatValue();
        String fieldKey = ((ReportColumn)evt.getSource()).getFieldKey();
        if(fieldKey.startsWith(PREFIX)){
            return ;
        }
        // Group rows (isgroupnode "1") and empty cells keep their links, and every other formatted
        // cell loses its link; for example, a leaf row showing 5 is not clickable.
        if(formatValue != null && !"1".equals(isGroupNode)){
            evt.getNoLinkKey().add(fieldKey);
        }
    }
	
	/**
	 * Both casts throw ClassCastException if the view was not opened with a ReportShowParameter or
	 * the region type is stored as some other type.
	 */
	private JSONArray getRegionType(){
		ReportShowParameter parameter = (ReportShowParameter)this.getView().getFormShowParameter();
		Map<String,Object> customParams = parameter.getCustomParams();
		return (JSONArray)customParams.get(DEBT_QUANTITY_REGION_TYPE);
	}

}
