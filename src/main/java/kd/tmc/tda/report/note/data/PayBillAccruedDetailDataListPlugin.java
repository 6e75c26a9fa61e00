/*
 * Sets up the shared draft-bill detail list for payable bills on accrued amounts: rpType paybill,
 * amount type accrued, and bill links opening the entity DraftBillDataHelper resolves from
 * cdm_payablebill.
 */
package kd.tmc.tda.report.note.data;

import java.util.function.Function;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.tmc.tda.common.helper.DraftBillDataHelper;

/**
 * @description 付票计提明细
 */
public class PayBillAccruedDetailDataListPlugin extends AbstractDraftBillDetailDataListPlugin {

	@Override
	protected String getRpType() {
		return "paybill";
	}

	@Override
	protected String getAmountType() {
		return "accrued";
	}

	@Override
	public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
		return hyperLinkClickEvent -> DraftBillDataHelper.getDraftBillEntityName("cdm_payablebill");
	}
}
