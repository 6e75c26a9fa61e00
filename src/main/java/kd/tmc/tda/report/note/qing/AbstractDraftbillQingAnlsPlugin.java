/*
 * Serves as the base for draft-bill balance reports that list companies with an amount and a share
 * column. getDataSet tags the request parameters with the bill type and hands them to the
 * second-level helper for the rows. Clicking a row opens the form named by getPageId, with a
 * payable or receivable caption. Subclasses supply the bill type and the page id; both are null
 * here.
 */
package kd.tmc.tda.report.note.qing;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.note.helper.DraftbillSecondHelper;

public class AbstractDraftbillQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

	protected static final String RECEIVEBILL = "receivebill";
	protected static final String PAYBILL = "paybill";

	@Override
	protected List<Object[]> getColumnItems() {
		List<Object[]> field = new LinkedList<>();
		field.add(new Object[] { "companyname", ResManager.loadKDString("单位", "AbstractDraftbillQingAnlsPlugin_0", "tmc-tda-report"), QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "amount", ResManager.loadKDString("金额", "AbstractDraftbillQingAnlsPlugin_1", "tmc-tda-report"), QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "amountrate", ResManager.loadKDString("占比", "AbstractDraftbillQingAnlsPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false });
		return field;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		// This writes rptype into the caller's map, so the helper and any later reader of paramMap
		// see the bill type.
		paramMap.put("rptype", getBillType());
		return DraftbillSecondHelper.getQingReportdata(paramMap);
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		// The parent's linkage handling runs first, and then a form for the page id is opened
		// here.
		super.fireLinkageInfo(ids, pageId, formId, appId);
		// 应收/应付穿透
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.setFormId(getPageId());
		// Only PAYBILL gives the payable caption; any other bill type, null included, gives the
		// receivable one.
		String caption = PAYBILL.equals(getBillType()) ? ResManager.loadKDString("应付票据余额单位分布表", "AbstractDraftbillQingAnlsPlugin_3", "tmc-tda-report")
				: ResManager.loadKDString("应收票据余额单位分布表", "AbstractDraftbillQingAnlsPlugin_4", "tmc-tda-report");
		parameter.setCaption(caption);
		this.fireLinkageShowForm(view, parameter);
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		// Clicks are keyed on the company name column.
		return "companyname";
	}

	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList(getPageId());
	}

	@Override
	protected Set<String> getAmountFields() {
		// amount is the only amount field; amountrate is not included.
		return new HashSet<String>(Collections.singleton("amount"));
	}

	protected String getBillType() {
		return null;
	}
	
	protected String getPageId() {
		return null;
	}

}
