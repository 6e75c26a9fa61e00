/*
 * Builds the borrowing-balance report by adding borrowing-side flags and a comloanrange value to
 * the converted query parameters, then handing the map to InterLoanBalanceHelper for the data. The
 * finproductId set and amountField list are instance state shared by every method. queryDataSet
 * puts them in the parameter map, getColumns passes finproductId with the caption, and
 * getAmountFields reads amountField back.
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

public class BorrowBalanceDataListPlugin extends AbstractDecisionAnlsDataPlugin {
    private Set<Long> finproductId = new HashSet<>(16);
    private List<String> amountField = new ArrayList<>(16);
    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        paramMap.put("isDebit",true);
        paramMap.put("finproductId",finproductId);
        // The list itself goes into the map rather than a copy, so any field names the helper adds
        // are the ones getAmountFields returns later.
        paramMap.put("amountField",amountField);
        String comloanRange = InterLoanParamHelper.getRptComLoanRange(queryParam);
        paramMap.put("comloanrange", comloanRange);
        return InterLoanBalanceHelper.getRptDataSet(paramMap);
    }
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        String amtCaption = ResManager.loadKDString("借款余额", "BorrowBalanceDataListPlugin_1", "tmc-tda-report");
        return InterLoanBalanceHelper.getColumns(columns,finproductId,amtCaption);
    }

    @Override
    protected Set<String> getAmountFields() {
        // A new set is returned, so callers that change it do not alter amountField.
        return new HashSet<>(this.amountField);
    }
}
