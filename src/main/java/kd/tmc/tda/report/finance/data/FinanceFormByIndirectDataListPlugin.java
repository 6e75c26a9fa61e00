/*
 * Reuses the direct product report but filters rows on financemode 0.
 */
package kd.tmc.tda.report.finance.data;

public class FinanceFormByIndirectDataListPlugin extends FinanceFormByDirectDataListPlugin{

	private String INDIRECT = "indirect";

	@Override
	protected String getFinanceForm() {
		return INDIRECT;
	}
}
