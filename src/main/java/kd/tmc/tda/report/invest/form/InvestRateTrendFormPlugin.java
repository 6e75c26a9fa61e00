/*
 * Builds the investment yield trend report and lets users drill into organisation group rows.
 * verifyQuery adds the page's customtype parameter and the cached orgViewNumber to the query
 * filter before each query runs. A hyperlink click on a group-node row with a nonzero orgid opens
 * this same report in a new main tab. The org id, the current filter serialized to Base64, a next
 * flag and customtype are passed to that tab. packageData removes links from valued cells in other
 * rows, so only group-node cells stay clickable.
 */
package kd.tmc.tda.report.invest.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

/**
 * 
 * <p>@Description 投资理财收益率走势</p>
 * 
 */
public class InvestRateTrendFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
	
	private static final String ORGID = "orgid";
	private static final String FILTER = "filter";
	private static final String ISGROUPNODE = "isgroupnode";
	private static final String GROUPNODEVALUE = "1";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks reach hyperLinkClick only because this listener is attached here, and the cast
		// assumes the reportlistap control is a ReportList.
		ReportList reportlist = (ReportList)this.getView().getControl("reportlistap");
		reportlist.addHyperClickListener(this);
	}
	

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		
		ReportShowParameter showParameter = (ReportShowParameter) getView().getFormShowParameter();
		Map<String, Object> customParams = showParameter.getCustomParams();
		// customtype is passed through unchanged, so it is null when the page was opened without
		// that parameter.
		Object customtype = customParams.get("customtype");
		// 传递自定义类型
		queryParam.getFilter().addFilterItem("customtype", customtype);
		// 传递主页自定义组织视图
		queryParam.getFilter().addFilterItem("orgViewNumber", getPageCache().get("orgViewNumber"));
		
		return super.verifyQuery(queryParam);
	}
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		int rowIndex = event.getRowIndex();
		ReportList rptList = (ReportList)event.getSource();
		DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
		
		String isGroupNode = row.getString(ISGROUPNODE);
		
		long orgId = row.getLong(ORGID);
		// A zero org id leaves nothing to drill into, so the click is ignored.
		if (orgId == 0L) {
			return;
		}
		// Only rows whose isgroupnode equals "1" drill down; any other value, including null,
		// returns.
		if (!GROUPNODEVALUE.equals(isGroupNode)) {
			return;
		}
		ReportQueryParam queryParam = getQueryParam();
		FilterInfo filter = queryParam.getFilter();
		ReportShowParameter param = new ReportShowParameter();
		param.getCustomParams().put(ORGID, Long.toString(orgId));
		// The filter is serialized so the new tab can rebuild the same query conditions.
		param.getCustomParams().put(FILTER, SerializationUtils.serializeToBase64(filter));
		param.getCustomParams().put("next", Boolean.TRUE);
		
		ReportShowParameter showParameter = (ReportShowParameter) getView().getFormShowParameter();
		Map<String, Object> customParams = showParameter.getCustomParams();
		Object customtype = customParams.get("customtype");
		param.getCustomParams().put("customtype", customtype);
		
		// Reusing this form's id makes the new tab run this same report one level further down.
		param.setFormId(getView().getFormShowParameter().getFormId());
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The helper receives param before showForm, so param must be fully built by this point.
		HomeOverviewHelper.hyperLinkClickFromHome(getView(), param);			
	    getView().showForm(param);		
		
	}

	//将点击后取不到值时的报表链接去除掉
	@Override
	public void packageData(PackageDataEvent packageDataEvent) {

        super.packageData(packageDataEvent);

        DynamicObject row = packageDataEvent.getRowData();
        String isGroupNode = row.getString(ISGROUPNODE);

        //取到的值
        Object formatValue = packageDataEvent.getFormatValue();
            
        //当单元格有值且不是分组节点行时，去掉单元格超链接
        if (null != formatValue && !GROUPNODEVALUE.equals(isGroupNode)) {
            // Adding the column's field key to the no-link set drops the link for this cell only.
            packageDataEvent.getNoLinkKey().add(((ReportColumn) packageDataEvent.getSource()).getFieldKey());
        }
    }
}
