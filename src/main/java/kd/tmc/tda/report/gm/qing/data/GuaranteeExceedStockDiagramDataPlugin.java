/*
 * Produces chart data for the exceed-stock guarantees. The parent's rows can be narrowed to those
 * whose ismortgagetype is ensuretype, and then appear a second time with isfinance set to the
 * localized all label, which adds a total series. On a click, the chosen financing label and
 * guarantee type become financing and guarantee-type code pairs, sent to tda_exceedstocksumrpt as
 * its drill-down filter.
 */
package kd.tmc.tda.report.gm.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.TdaCommonHelper;

/**
 * 
 * 已担保超股表--图形化
 *
 */
public class GuaranteeExceedStockDiagramDataPlugin extends GuaranteeExceedStockQingDataPlugin {

	/**
	 * Only the ensuretype selection filters rows; any other value keeps them all. The two literal
	 * true split filters give the same rows twice, and only the first copy is relabelled before
	 * the union.
	 */
	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		DataSet originDs = super.getDataSet(paramMap);
		String ensureType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "ensuretype");
		// 担保方式选择保证类时，只保留非抵质押类数据
		if ("ensuretype".equals(ensureType)) {
			originDs = originDs.filter("ismortgagetype = 'ensuretype'");
		}
		DataSet[] dataSets = originDs.splitByFilter(new String[]{"true", "true"}, false);// 分割数据集
		DataSet allDs = dataSets[0];// 全部
		originDs = dataSets[1];
		String allStr = ResManager.loadKDString("全部", "FinanceDebtByYearQingAnlsPlugin_4", "tmc-tda-report");
		// 替换isfinance为全部
		allDs = allDs.updateField("isfinance", "'" + allStr + "'");
		return allDs.union(originDs);
	}
	
	@Override
	public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
		super.updateShowParam(param, clickArgs, pageCache, paramMap);
		String selectValue = ResManager.loadKDString("全部", "FinanceDebtByYearQingAnlsPlugin_4", "tmc-tda-report");
		String selectKey = ResManager.loadKDString("是否融资类", "GuaranteeContractAnalysisQingDataPlugin_5", "tmc-tda-report");
		// The all label is used unless selectFilter is present. If selectFilter lacks the
		// localized financing-type key, selectValue becomes null and the list stays empty.
		JSONObject jsonObject = (JSONObject)clickArgs.get("selectFilter");
		if (jsonObject != null) {
			selectValue = (String)jsonObject.get(selectKey);
		}
		
		String ensureType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "ensuretype");
		
		List<String> linkParams = new ArrayList<>();
		String allStr = ResManager.loadKDString("全部", "FinanceDebtByYearQingAnlsPlugin_4", "tmc-tda-report");
		String financeStr = ResManager.loadKDString("融资性", "GuaranteeReportHelper_0", "tmc-tda-report");
		String noFinanceStr = ResManager.loadKDString("非融资性", "GuaranteeReportHelper_1", "tmc-tda-report");
		// For example, ensureType ensuretype with the non-financing label adds only
		// nofinance,ensuretype. An ensureType other than all or ensuretype matches no branch.
		if ("all".equals(ensureType) && allStr.equals(selectValue)) {
			linkParams.add("finance,ensuretype");
			linkParams.add("nofinance,ensuretype");
			linkParams.add("finance,mortgagetype");
			linkParams.add("nofinance,mortgagetype");
		}
		
		if ("ensuretype".equals(ensureType) && allStr.equals(selectValue)) {
			linkParams.add("finance,ensuretype");
			linkParams.add("nofinance,ensuretype");
		}
		
		if ("all".equals(ensureType) && financeStr.equals(selectValue)) {
			linkParams.add("finance,ensuretype");
			linkParams.add("finance,mortgagetype");
		}
		
		if ("ensuretype".equals(ensureType) && financeStr.equals(selectValue)) {
			linkParams.add("finance,ensuretype");
		}
		
		if ("all".equals(ensureType) && noFinanceStr.equals(selectValue)) {
			linkParams.add("nofinance,ensuretype");
			linkParams.add("nofinance,mortgagetype");
		}
		
		if ("ensuretype".equals(ensureType) && noFinanceStr.equals(selectValue)) {
			linkParams.add("nofinance,ensuretype");
		}
		// 传递联查参数
		param.setCustomParam("exceedstocktype", linkParams);
		param.setFormId("tda_exceedstocksumrpt"); // 设置报表标识
	}
}
