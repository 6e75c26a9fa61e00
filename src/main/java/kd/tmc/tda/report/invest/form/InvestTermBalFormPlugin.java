/*
 * Supplies the term type to the shared click-handling base for the investment balance term
 * distribution report, and chooses the drill-down tab caption from that term type.
 */
package kd.tmc.tda.report.invest.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.report.common.form.AbstractClickFormPlugin;

/**
 * <p>@Description 投资理财余额到期期限分布表</p>
 * 
 */
public class InvestTermBalFormPlugin extends AbstractClickFormPlugin {
	
	private static final String TERM_TYPE = "termType";

	@Override
	public Map<String, String> customVerifyQueryParam() {
		Map<String, String> map = new HashMap<>(3);
		map.put(TERM_TYPE, TERM_TYPE);
		return map;
	}

	@Override
	public void customHyperLinkClick(ReportShowParameter param) {
		ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
		String termType = (String) parameter.getCustomParams().get(TERM_TYPE);
		param.getCustomParams().put(TERM_TYPE, termType);
		String caption;
		// The value "residue" selects the remaining-term caption; any other value, including null,
		// selects the original-term caption.
		if ("residue".equals(termType)) {
			caption = ResManager.loadKDString("投资理财剩余期限余额分布汇总", "InvestTermBalFormPlugin_1", "tmc-tda-report");
		} else {
			caption = ResManager.loadKDString("投资理财原始期限余额分布汇总", "InvestTermBalFormPlugin_0", "tmc-tda-report");
		}
		param.setCaption(caption);
	}
}
