/*
 * Supplies the data and the columns of a loan balance report by delegating to
 * InterLoanBalanceHelper. queryDataSet and getColumns share the finproductId set, and queryDataSet
 * also passes the amountField list, which getAmountFields later reads.
 */
package kd.tmc.tda.report.interloan.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.interloan.helper.InterLoanBalanceHelper;
import kd.tmc.tda.report.interloan.helper.InterLoanParamHelper;

/**
 * @Description: 贷款余额情况数据插件
 * 
 */
public class LoanBalanceDataListPlugin extends AbstractDecisionAnlsDataPlugin {
	
	/**
	 * The same set instance goes into the query parameters and into the column builder, so
	 * whatever either helper call stores in it is visible to the other.
	 */
	private Set<Long> finproductId = new HashSet<>(16);
	
	// 需要值进行转折的字段
	private List<String> amountField = new ArrayList<>(16);

	@Override
	public DataSet queryDataSet(ReportQueryParam queryParam) {
		Map<String, Object> paramMap = transQueryParam(queryParam);
		paramMap.put("isDebit", false);
		paramMap.put("finproductId",finproductId);
		paramMap.put("amountField", amountField);
		String comloanrange = InterLoanParamHelper.getRptComLoanRange(queryParam);
		paramMap.put("comloanrange", comloanrange);
		return InterLoanBalanceHelper.getRptDataSet(paramMap);
	}
	
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		String amtCaption = ResManager.loadKDString("贷款余额", "LoanBalanceDataListPlugin_1", "tmc-tda-report");
		return InterLoanBalanceHelper.getColumns(columns, finproductId, amtCaption);
	}
	
	@Override
	protected Set<String> getAmountFields() {
		// Returns a new set rather than amountField itself, so duplicate names collapse and
		// callers cannot change the list.
		return new HashSet<>(amountField);
	}
}
