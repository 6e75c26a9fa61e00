/*
 * Fixes the deposit and loan chart to domestic banks and names the report it opens, through the
 * two hooks the abstract parent calls.
 */
package kd.tmc.tda.report.bank.qing.data;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;

/**
 * 境内银行存贷款分布轻分析数据插件
 *
 */
public class DomesticBankDrCrDistQingAnlsPlugin extends AbstractBankDrCrDistQingAnlsPlugin {

	@Override
	protected AcctDisplayByBankTypeEnum getDataRangeType() {
		return AcctDisplayByBankTypeEnum.DOMESTIC;
	}

	@Override
	protected String getLinkReportCaption() {
		return ResManager.loadKDString("境内银行存贷款分布表","DomesticBankDrCrDistQingAnlsPlugin_0", "tmc-tda-report");
	}

}
