/*
 * Adds filter forwarding, percentage formatting, drill-down and a detail action to a financing
 * cost report. Before each query, the displayType and param custom parameters are copied into the
 * filter. Each loaded batch of rows has its columns whose property name ends in RPTCOLSTR
 * rewritten as two-decimal percentage strings. Only group rows (isgroupnode "1") keep their links.
 * Clicking one reopens this form in a new tab for that org, carrying the opener's displayType and
 * param, the current filter serialized, and next. The show detail button opens the common tree
 * detail report with parameters chosen by how this page was opened.
 */
package kd.tmc.tda.report.finance.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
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
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.constant.MetaToDetailPluginMap;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

public class FinanceingCostListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
	private static final String ORGID = "orgid";
	private static final String FILTER = "filter";
	private static final String NEXT = "next";
    private static final String ISGROUPNODE = "isgroupnode";
    /**
     * A row is a group node only when isgroupnode holds exactly this string; null or any other
     * value counts as a leaf.
     */
    private static final String GROUPNODEVALUE = "1";

    @Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Object displayType = customParams.get("displayType");
		Object searchParam = formShowParameter.getCustomParams().get("param");
		
		FilterInfo filter = queryParam.getFilter();
		// displayType reaches the filter as the opener passed it, so a drill-down page inherits
		// the same value through hyperLinkClick.
		filter.addFilterItem("displayType", "financeingtype".equals(displayType) ? "financeingtype" : displayType);
		filter.addFilterItem("param", searchParam);
		
		return super.verifyQuery(queryParam);
	}
	
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        DynamicObject row = packageDataEvent.getRowData();
        String isGroupNode = row.getString(ISGROUPNODE);
        Object formatValue = packageDataEvent.getFormatValue();
        // Unlike the debt quantity report, no column is exempt: every formatted cell on a leaf row
        // loses its link.
        if (formatValue != null && !GROUPNODEVALUE.equals(isGroupNode)){
            packageDataEvent.getNoLinkKey().add(((ReportColumn)packageDataEvent.getSource()).getFieldKey());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        ReportList reportlist = (ReportList) this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (key.equals("btn_showdetail")) {
            ReportShowParameter param = new ReportShowParameter();
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            //如果为下钻页面进入，参数需要下钻页面的next，其他的取当前全部参数
            if (formShowParameter.getCustomParam(NEXT) != null) {
                ReportQueryParam queryParam = getQueryParam();
                FilterInfo filter = queryParam.getFilter();
                // The orgid custom parameter must be a numeric String, as hyperLinkClick stores
                // it, or the cast or parse throws.
                Long orgId = Long.valueOf((String) formShowParameter.getCustomParam(ORGID));
                param.getCustomParams().put(ORGID, orgId);
                param.getCustomParams().put(NEXT, true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
            } else if (formShowParameter.getCustomParam("home") != null) {
                param.getCustomParams().put("home", Boolean.TRUE);
            } else {
                param.getCustomParams().put(NEXT,true);
                param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(getQueryParam().getFilter()));
            }
            String entity = getView().getEntityId();
            // The entity may be remapped to the one sharing its detail plugin; the caption comes
            // from the plugin pair's second value and is left unset otherwise.
            if (MetaToDetailPluginMap.getSamePluginMap().get(entity)!=null) {
                entity = (String) MetaToDetailPluginMap.getSamePluginMap().get(entity);
            }
            Map<String, Object> pluginInfo = MetaToDetailPluginMap.getPluginInfo(entity);
            if(pluginInfo.get("plugin")!=null) {
                Pair<String, String> pluginPair = (Pair<String, String> ) pluginInfo.get("plugin");
                param.setCaption(pluginPair.getValue1());
            }
            param.getCustomParams().put("entity", entity);
            param.setFormId("tda_treedetailcommonrpt");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(param);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        ReportList rptList = (ReportList) event.getSource();
        DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
        //机构层级
        String isGroupNode = row.getString(ISGROUPNODE);
        long orgid = row.getLong(ORGID);
        // Only group rows with an org drill down, matching packageData, which leaves links only on
        // group rows and empty cells.
        if (EmptyUtil.isEmpty(orgid)||!GROUPNODEVALUE.equals(isGroupNode)) {
            return;
        }
        ReportQueryParam queryParam = getQueryParam();
        FilterInfo filter = queryParam.getFilter();
        ReportShowParameter param = new ReportShowParameter();
        param.getCustomParams().put(ORGID, Long.toString(orgid));
        ReportShowParameter formShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Forwarding the opener's displayType and param lets verifyQuery on the new page rebuild
        // the same filter items.
        param.getCustomParams().put("displayType", customParams.get("displayType"));
        param.getCustomParams().put("param", customParams.get("param"));
        param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
        param.getCustomParams().put(NEXT, Boolean.TRUE);
        param.setFormId(getView().getFormShowParameter().getFormId());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The drill-down tab keeps this page's caption rather than one looked up from
        // MetaToDetailPluginMap.
        param.setCaption(formShowParameter.getCaption());
        HomeOverviewHelper.hyperLinkClickFromHome(this.getView(), param);
        this.getView().showForm(param);
    }

    @Override
    public void processRowData(String pkCode, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(pkCode, rowData, queryParam);
        Iterator<DynamicObject> iterator = rowData.iterator();
        // The rate column list is computed once per batch from the collection's type, because
        // every row in it shares the same properties.
        List<String> rateColName = getColNameList(rowData);
        while(iterator.hasNext()){
            DynamicObject row = iterator.next();

            for (String colName: rateColName) {
                // An empty value becomes 0, and others are rounded half up to two places: 3.456
                // becomes 3.46 and is stored as "3.46%", and an empty cell becomes "0%". The
                // column is written back with a String value.
                BigDecimal showNum = StringUtils.isEmpty(row.getString(colName)) ? BigDecimal.ZERO : row.getBigDecimal(colName).setScale(2, RoundingMode.HALF_UP);
                row.set(colName, showNum+"%");
            }
        }
    }

    private List<String> getColNameList(DynamicObjectCollection rowData) {
        DataEntityPropertyCollection properties = rowData.getDynamicObjectType().getProperties();
        // Properties with an empty name are skipped before the suffix check, so only named
        // properties ending in RPTCOLSTR are formatted.
        return properties.stream().filter(r->StringUtils.isNotEmpty(r.getName()) && r.getName().endsWith("RPTCOLSTR")).map(IDataEntityProperty::getName).collect(Collectors.toList());
    }


}
