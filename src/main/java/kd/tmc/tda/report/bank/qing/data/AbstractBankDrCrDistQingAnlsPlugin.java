/*
 * Feeds a light-analysis chart of deposits and loans per bank, using the rows BankDrCrDistHelper
 * builds for the caller's organizations and the subclass's bank type. A subclass sets the domestic
 * or overseas range and the linked report's caption through the two abstract methods. The chart is
 * keyed by bankname, and both fireLinkageInfo and updateShowParam open report tda_bankcrdrdistrpt
 * with that range as displayType.
 */
package kd.tmc.tda.report.bank.qing.data;

import com.alibaba.fastjson.JSONObject;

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
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.report.bank.helper.BankDrCrDistHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

public abstract class AbstractBankDrCrDistQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

	/**
	 * Each row is {field key, localized caption, Qing field type number, false}, and the list
	 * order is the column order.
	 */
	protected List<Object[]> getColumnItems() {
		List<Object[]> field = new LinkedList<>();
		// 标准字段类型，参考QingFieldType
		field.add(new Object[] {"bankname", ResManager.loadKDString("银行","AbstractBankDrCrDistQingAnlsPlugin_0", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
		field.add(new Object[] {"valibalance", ResManager.loadKDString("存款","AbstractBankDrCrDistQingAnlsPlugin_1", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
		field.add(new Object[] {"drawamount", ResManager.loadKDString("贷款","AbstractBankDrCrDistQingAnlsPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
		// qingsort is numeric but is left out of getAmountFields, so only deposit and loan are
		// treated as amounts.
		field.add(new Object[] {"qingsort", ResManager.loadKDString("排序","AbstractBankDrCrDistQingAnlsPlugin_3", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
		return field;
	}

	protected DataSet getDataSet(Map<String, Object> paramMap) {
		return BankDrCrDistHelper.getQingDataSet(paramMap, getOrgIds(paramMap), getDataRangeType());
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		super.fireLinkageInfo(ids, pageId, formId, appId);
		// The view is looked up by pageId in the current session, so the report opens from the
		// page that fired the linkage.
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter param = new ReportShowParameter();
		// Passing displayType makes the linked report show the same domestic or overseas range as
		// the chart.
		param.getCustomParams().put("displayType", getDataRangeType().getValue());
		param.setCaption(getLinkReportCaption());
		param.setFormId("tda_bankcrdrdistrpt");
		fireLinkageShowForm(view, param);
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		return "bankname";
	}

	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList("tda_bankcrdrdistrpt");
	}

	@Override
	protected Set<String> getAmountFields() {
		Set<String> amtFields = new HashSet<>(4);
		amtFields.add("valibalance");
		amtFields.add("drawamount");
		return amtFields;
	}
	
	/**
	 * 获取筛选页面中银行类型(境内/境外)
	 */
	protected abstract AcctDisplayByBankTypeEnum getDataRangeType();

	/**
	 * 获取联查的页面主题
	 */
	protected abstract String getLinkReportCaption();

	@Override
	public void updateShowParam(ReportShowParameter param, JSONObject clickArgs,  IPageCache pageCache, Map<String, Object> paramMap) {
		// These are the same three settings as in fireLinkageInfo; keep both in step so each route
		// opens the same filtered report.
		param.getCustomParams().put("displayType", getDataRangeType().getValue());
		param.setCaption(getLinkReportCaption());
		param.setFormId("tda_bankcrdrdistrpt");
	}
}
