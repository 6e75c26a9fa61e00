/*
 * Sorts financing terms into cost-analysis buckets by upper month bound, with UNKNOWN for anything
 * outside them, and maps bucket indexes back to constants. Terms are parsed and compared through
 * GuaranteeTermEnum.monthsAndDays and isWithin, and the localized text comes from a
 * MultiLangEnumBridge.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.MultiLangEnumBridge;

/**
 * 融资成本期限区间：期限表达式（如 1y2m3d）按月数落入区间，区间含上限，负期限或空为区间外；1、2 为短期
 */
public enum FinanceCostTermEnum {

    /**
     * UNKNOWN's bound of -1 is never tested, because matchExp skips UNKNOWN.
     */
    UNKNOWN(0, "区间外", "FinanceCostTermEnum_0", -1),
    WITHIN_SIX_MONTH(1, "6个月以内", "FinanceCostTermEnum_1", 6),
    SIX_MONTH_ONE_YEAR(2, "6个月-1年", "FinanceCostTermEnum_2", 12),
    ONE_THREE_YEAR(3, "1-3年", "FinanceCostTermEnum_3", 36),
    THREE_FIVE_YEAR(4, "3-5年", "FinanceCostTermEnum_4", 60),
    OVER_FIVE_YEAR(5, "5年以上", "FinanceCostTermEnum_5", Integer.MAX_VALUE);

    private final int index;
    private final MultiLangEnumBridge text;
    private final int maxMonths;

    FinanceCostTermEnum(int index, String text, String resId, int maxMonths) {
        this.index = index;
        this.text = new MultiLangEnumBridge(text, resId, "tmc-tda-common");
        this.maxMonths = maxMonths;
    }

    public int getIndex() {
        return index;
    }

    public MultiLangEnumBridge getText() {
        return text;
    }

    /**
     * @return 序号对应的区间，未知序号（如加权平均 999）为区间外
     */
    public static FinanceCostTermEnum getEnumByIndex(int index) {
        // Any index that no constant uses, such as 999, returns UNKNOWN.
        for (FinanceCostTermEnum term : values()) {
            if (term.index == index) {
                return term;
            }
        }
        return UNKNOWN;
    }

    public static FinanceCostTermEnum matchExp(String term) {
        int[] monthsAndDays = GuaranteeTermEnum.monthsAndDays(term);
        // Buckets are tried in declaration order with ascending bounds, so the first one that
        // isWithin accepts wins; when the parse returns null no bucket qualifies and the result is
        // UNKNOWN.
        for (FinanceCostTermEnum bucket : values()) {
            if (monthsAndDays != null && bucket != UNKNOWN && GuaranteeTermEnum.isWithin(monthsAndDays, bucket.maxMonths)) {
                return bucket;
            }
        }
        return UNKNOWN;
    }
}
