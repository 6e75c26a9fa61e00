/*
 * Sets up the shared draft-bill detail list for receivable bills on accrued amounts: rpType
 * receivebill, amount type accrued, and bill links opening the entity resolved from
 * cdm_receivablebill.
 */
package kd.tmc.tda.report.note.data;

import java.util.function.Function;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.tmc.tda.common.helper.DraftBillDataHelper;

/**
 * @description 收票计提明细
 */
public class RecBillAccruedDetailDataListPlugin extends AbstractDraftBillDetailDataListPlugin {

	@Override
	protected String getRpType() {
		return "receivebill";
	}

	@Override
	protected String getAmountType() {
		return "accrued";
	}

	@Override
	public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
		return hyperLinkClickEvent -> DraftBillDataHelper.getDraftBillEntityName("cdm_receivablebill");
	}
}
