/*
 * Fixes the deposit and loan chart to overseas banks and names the report it opens, through the
 * two hooks the abstract parent calls.
 */
package kd.tmc.tda.report.bank.qing.data;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;

/**
 * 境外银行存贷款分布轻分析数据插件
 *
 */
public class OverseaBankDrCrDistQingAnlsPlugin extends AbstractBankDrCrDistQingAnlsPlugin {

	@Override
	protected AcctDisplayByBankTypeEnum getDataRangeType() {
		return AcctDisplayByBankTypeEnum.OVERSEAS;
	}

	@Override
	protected String getLinkReportCaption() {
		return ResManager.loadKDString("境外银行存贷款分布表","OverseaBankDrCrDistQingAnlsPlugin_0", "tmc-tda-report");
	}
}
