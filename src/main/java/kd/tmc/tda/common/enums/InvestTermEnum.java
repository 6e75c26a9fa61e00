/*
 * Buckets an investment term expression by month count, reusing GuaranteeTermEnum's parser and its
 * inclusive bound check, and treats a missing expression as having no fixed term.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 投资理财期限区间：期限表达式（如 1y2m3d）按月数落入区间，区间含上限；无到期日为无固定期限
 */
public enum InvestTermEnum {

    WITHIN_ONE_MONTH("1", "1个月以内", "InvestTermEnum_0", 1),
    ONE_TWO_MONTH("2", "1-2个月", "InvestTermEnum_1", 2),
    TWO_THREE_MONTH("3", "2-3个月", "InvestTermEnum_2", 3),
    THREE_SIX_MONTH("4", "3-6个月", "InvestTermEnum_3", 6),
    SIX_MONTH_ONE_YEAR("5", "6个月-1年", "InvestTermEnum_4", 12),
    MORE_THEN_ONE_YEAR("6", "1年以上", "InvestTermEnum_5", Integer.MAX_VALUE),
    /**
     * The scan skips DATELESS, so it is returned only for a null or empty expression.
     */
    DATELESS("7", "无固定期限", "InvestTermEnum_6", -1);

    private final String number;
    private final String text;
    private final String resId;
    private final int maxMonths;

    InvestTermEnum(String number, String text, String resId, int maxMonths) {
        this.number = number;
        this.text = text;
        this.resId = resId;
        this.maxMonths = maxMonths;
    }

    public String getNumber() {
        return number;
    }

    public String getText() {
        return ResManager.loadKDString(text, resId, "tmc-tda-common");
    }

    /**
     * @param term 期限表达式；空为无固定期限
     * @return 期限区间，已到期（负期限）或无法识别时为 null
     */
    public static InvestTermEnum getInvestTermEnum(String term) {
        // This case is handled before parsing because monthsAndDays returns null for empty input,
        // which would otherwise end in null rather than DATELESS.
        if (term == null || term.isEmpty()) {
            return DATELESS;
        }
        int[] monthsAndDays = GuaranteeTermEnum.monthsAndDays(term);
        // The first match wins in declaration order. "1m15d" misses WITHIN_ONE_MONTH because of
        // the extra days and lands in ONE_TWO_MONTH, while "6m" stays in THREE_SIX_MONTH.
        for (InvestTermEnum bucket : values()) {
            if (monthsAndDays != null && bucket != DATELESS && GuaranteeTermEnum.isWithin(monthsAndDays, bucket.maxMonths)) {
                return bucket;
            }
        }
        return null;
    }
}
