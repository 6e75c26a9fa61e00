/*
 * Lists discounted receivable bills by bank, reusing the shared draft-bill detail plugin with
 * rpType discount and accrued amounts. The columns extend the parent's with discount fields, and
 * bill links open the entity resolved from cdm_receivablebill.
 */
package kd.tmc.tda.report.note.data;

import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.tmc.tda.common.helper.DraftBillDataHelper;

/**
 * @description 按银行贴现明细
 */
public class RecDiscountBankDetailPlugin extends AbstractDraftBillDetailDataListPlugin {

	@Override
	protected List<Object[]> getColumnItems() {
		// The list returned by super is extended in place, so it must be mutable, or add throws
		// UnsupportedOperationException. The discount columns come after every inherited column,
		// and here bizdate is captioned as the discount date.
		List<Object[]> field = super.getColumnItems();
		// 票据交易状态
		field.add(new Object[] { "draftbilltranstatus",
				ResManager.loadKDString("票据交易状态", "RecDiscountBankDetailPlugin_0", "tmc-tda-report", new Object[0]), "text", false });
		// 贴现日期
		field.add(new Object[] { "bizdate",
				ResManager.loadKDString("贴现日期", "RecDiscountBankDetailPlugin_1", "tmc-tda-report", new Object[0]), "date", false });
		// 贴现利率
		field.add(new Object[] { "discountrate",
				ResManager.loadKDString("贴现利率（%）", "RecDiscountBankDetailPlugin_2", "tmc-tda-report", new Object[0]), "decimal", false });
		// 贴现利息
		field.add(new Object[] { "discountinterest",
				ResManager.loadKDString("贴现利息", "RecDiscountBankDetailPlugin_3", "tmc-tda-report", new Object[0]), "decimal", false });
		// 贴现行
		field.add(new Object[] { "recbodyname",
				ResManager.loadKDString("贴现行", "RecDiscountBankDetailPlugin_4", "tmc-tda-report", new Object[0]), "text", false });
		// 贴现银行类别
		field.add(new Object[] { "recbodybankcatename",
				ResManager.loadKDString("贴现银行类别", "RecDiscountBankDetailPlugin_5", "tmc-tda-report", new Object[0]), "text", false });
		return field;
	}

	@Override
	protected String getRpType() {
		return "discount";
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
