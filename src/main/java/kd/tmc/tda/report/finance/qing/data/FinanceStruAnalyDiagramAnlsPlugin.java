/*
 * Reuses the parent plugin's dataset and collapses it to one summed amount per simplename, param,
 * financing type and financing nature, dropping every other column.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.util.Map;

import kd.bos.algo.DataSet;

/**
* @描述: 运营活动有息负债分析-Diagram青苹果取数插件
*/
public class FinanceStruAnalyDiagramAnlsPlugin extends FinanceStruAnalyQingAnlsPlugin {

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet superDs = super.getDataSet(paramMap);
        return superDs.groupBy(new String[] { "simplename", "param", "paramname", "financetype", "financetypename", "financingnature", "financingnaturename" }).sum("amount").finish();
    }

}
