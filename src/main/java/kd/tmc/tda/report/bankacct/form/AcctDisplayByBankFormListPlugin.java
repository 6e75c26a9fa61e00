/*
 * Drives the account-distribution-by-bank report page. verifyQuery copies displayType from the
 * opener into the query. Toolbar clicks toggle the show-all mode or open a shared detail report.
 * Hyperlinks on group-organization rows, or on the bankcate_0 count, open drill-down reports that
 * receive the current filter, organization IDs and displayType. packageData removes links from
 * cells that hyperLinkClick would ignore.
 */
package kd.tmc.tda.report.bankacct.form;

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
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

/**
 * 账户分布分析表
 */
public class AcctDisplayByBankFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

	/**
	 * These keys are shared with the forms this page opens. AcctDisplayByOtherBankFormListPlugin
	 * reads displayType and parentorg back under the same names.
	 */
	public static final String ORGID = "orgid";
	public static final String DISPLAY_TYPE = "displayType";
	public static final String FILTER = "filter";
	public static final String ISGROUPNODE = "isgroupnode";
	public static final String ROWID = "rowid";
	public static final String BANKCATE_0 = "bankcate_0";
	public static final String FILTER_COMPANY = "filter_company";
	public static final String PARENTORG = "parentorg";
	/**
	 * This toolbar button is hidden once show-all is active and shown again when the user clicks
	 * refresh.
	 */
	private static final String BTN_SHOWALL = "btn_showall";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 为Panel上的按钮添加点击事件
		this.addItemClickListeners(new String[] { "toolbarap" });
		// Without this listener, hyperLinkClick would never be called for the report grid.
		ReportList reportlist = this.getControl("reportlistap");
		reportlist.addHyperClickListener(this);
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		String displayType = (String) customParams.get(DISPLAY_TYPE);
		// Places displayType in the query's custom params so the query side can see it. The value
		// is null if the opener passed none.
		queryParam.getCustomParam().put(DISPLAY_TYPE, displayType);
		return super.verifyQuery(queryParam);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if (BTN_SHOWALL.equals(key)) {
			// isShowAll must be set before the refresh runs so that query reads it.
			// beforeItemClick sets it back to false when the toolbar refresh is clicked.
			this.getQueryParam().getCustomParam().put("isShowAll", true);
			this.getView().invokeOperation("refresh");
			this.getView().setVisible(false, BTN_SHOWALL);
		} else if ("btn_showdetail".equals(key)) {
			ReportShowParameter param = new ReportShowParameter();
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// There are three cases: opened as a drill-down (next), opened from home, or opened at
			// the top level. Drill-down and top level both forward the serialized current filter.
			if (formShowParameter.getCustomParam("next") != null) {

				// 获取上一次传进来的组织id，传递下一级明细界面
				ReportQueryParam queryParam = this.getQueryParam();
				FilterInfo filter = queryParam.getFilter();
				// 获取组织id
				Long orgId = Long.valueOf((String) formShowParameter.getCustomParam(ORGID));
				param.getCustomParams().put(ORGID, orgId);
				param.getCustomParams().put("next", true);
				param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(filter));

			} else if (formShowParameter.getCustomParam("home") != null) {
				param.getCustomParams().put("home", true);
			} else {
				param.getCustomParams().put("next", true);
				param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(this.getQueryParam().getFilter()));
			}
			// 获取的是当前报表
			String entity = this.getView().getEntityId();
			// Replaces the entity with its mapped entity when one exists, so the detail lookup
			// below uses the mapped ID.
			if (MetaToDetailPluginMap.getSamePluginMap().get(entity) != null){
				entity = MetaToDetailPluginMap.getSamePluginMap().get(entity);
			}
			Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);
			// The caption comes from the second value of the configured plugin pair. If no plugin
			// is configured, the detail form keeps its default caption.
			if (pluginInfo.get("plugin") != null) {
				Pair<String, String> pluginPair = (Pair<String, String>) pluginInfo.get("plugin");
				param.setCaption(pluginPair.getValue1());
			}
			param.getCustomParams().put("entity", entity);
			param.setFormId("tda_treedetailcommonrpt");
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// Forwards the displayType that verifyQuery placed in the query's custom params.
			param.getCustomParams().put("displayType", getQueryParam().getCustomParam().get("displayType"));
			this.getView().showForm(param);
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		if ("refresh".equals(key)) {
			this.getQueryParam().getCustomParam().put("isShowAll", false);
			this.getView().setVisible(true, BTN_SHOWALL);
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName = event.getFieldName();
		ReportShowParameter formShowParameter = (ReportShowParameter) getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		// The query params are converted to a map only so the filter_company selection can be read
		// in the bankcate_0 case.
		Map<String, Object> paramMap = SnapDataHelper.transQueryParam(this.getQueryParam());
		String displayType = (String) customParams.get(DISPLAY_TYPE);
		// 获取点击行的下标
		int rowIndex = event.getRowIndex();
		ReportList rptList = (ReportList) event.getSource();
		// 获取点击行的数据
		DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
		// 用于查询下级及本级账户，展示组织下所有的银行账户分布
		String isGroupNode = row.getString(ISGROUPNODE);
		// 用于查询所点击组织下账户
		long orgid = row.getLong(ROWID);
		// orgid and clickOrgId both start as the clicked row's ID. Only the bankcate_0 branch
		// separates them.
		long clickOrgId = row.getLong(ROWID);
		// 国内开户行字段则查询全组织
		if (BANKCATE_0.equals(fieldName)) {
			// A zero count has nothing to drill into, so the click is ignored.
			if (row.getInt(BANKCATE_0) == 0) {
				return;
			}
			DynamicObjectCollection filterCompany = (DynamicObjectCollection) paramMap.get(FILTER_COMPANY);
			// The first selected company becomes the parent organization. This requires
			// filter_company to hold at least one entry.
			DynamicObject parentOrgObj = filterCompany.get(0);
			orgid = parentOrgObj.getLong("id");
			// 若子母属性结构不同，则需传递点击的组织
			if (EmptyUtil.isEmpty(clickOrgId) || 0 == clickOrgId) {
				clickOrgId = orgid;
			}
		}
		// 避免查最后一层组织
		if (!BANKCATE_0.equals(fieldName) && (EmptyUtil.isEmpty(orgid) || 0 == orgid || !"1".equals(isGroupNode))) {
			return;
		}
		ReportQueryParam queryParam = this.getQueryParam();
		FilterInfo filter = queryParam.getFilter();

		// 打开报表显示不同数据
		String formId = BANKCATE_0.equals(fieldName) ? "tda_otherbankacctrpt" : "tda_acctbankrpt";

		ReportShowParameter param = new ReportShowParameter();
		param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(filter));
		// Organization IDs are sent as strings. itemClick parses orgid with Long.valueOf, and
		// AcctDisplayByOtherBankFormListPlugin casts parentorg to String.
		param.getCustomParams().put(ORGID, Long.toString(clickOrgId));
		param.getCustomParams().put(PARENTORG, Long.toString(orgid));
		param.getCustomParams().put("orgViewNumber", this.getPageCache().get("orgViewNumber"));
		param.getCustomParams().put(DISPLAY_TYPE, displayType);
		param.getCustomParams().put(ISGROUPNODE, isGroupNode);
		// equals is called on displayType, so the opener must supply it. Values other than
		// DOMESTIC get the overseas caption.
		param.setCaption(displayType.equals(AcctDisplayByBankTypeEnum.DOMESTIC.getValue())
				? ResManager.loadKDString("境内银行账户分布", "AcctDisplayByBankFormListPlugin_0", "tmc-tda-report")
				: ResManager.loadKDString("境外银行账户分布", "AcctDisplayByBankFormListPlugin_1", "tmc-tda-report"));
		param.getCustomParams().put("next", true);
		param.setFormId(formId);
		param.getOpenStyle().setShowType(BANKCATE_0.equals(fieldName) ? ShowType.Modal : ShowType.MainNewTabPage);
		HomeOverviewHelper.hyperLinkClickFromHome(this.getView(), param);
		this.getView().showForm(param);
	}

	@Override
	public void packageData(PackageDataEvent packageDataEvent) {
		super.packageData(packageDataEvent);
		DynamicObject row = packageDataEvent.getRowData();
		String isGroupNode = row.getString(ISGROUPNODE);
		Object formatValue = packageDataEvent.getFormatValue();
		// When there is no formatted value, the cell's link settings are left unchanged.
		if (formatValue == null) {
			return;
		}

		// On non-group rows, every column except bankcate_0 is unlinked. This matches
		// hyperLinkClick, which ignores those clicks anyway.
		if (!"1".equals(isGroupNode)) {
			if (!"bankcate_0".equals(((ReportColumn) packageDataEvent.getSource()).getFieldKey())) {
				packageDataEvent.getNoLinkKey().add(((ReportColumn) packageDataEvent.getSource()).getFieldKey());
			}
		}
	}
}
