/*
 * Sorts an original financing term into year-based buckets by upper month bound, using
 * GuaranteeTermEnum to parse the term and compare it with each bound; each bucket has a stored
 * number and a localized text.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 融资原始期限区间：期限表达式（如 1y2m3d）按月数落入区间，区间含上限
 */
public enum FinanceTermYearEnum {

    WITHIN_SIX_MONTH("1", "6个月以内", "FinanceTermYearEnum_0", 6),
    SIX_MONTH_ONE_YEAR("2", "6个月-1年", "FinanceTermYearEnum_1", 12),
    ONE_THREE_YEAR("3", "1-3年", "FinanceTermYearEnum_2", 36),
    THREE_FIVE_YEAR("4", "3-5年", "FinanceTermYearEnum_3", 60),
    FIVE_TEN_YEAR("5", "5-10年", "FinanceTermYearEnum_4", 120),
    MORE_THEN_TEN_YEAR("6", "10年以上", "FinanceTermYearEnum_5", Integer.MAX_VALUE);

    private final String number;
    private final String text;
    private final String resId;
    private final int maxMonths;

    FinanceTermYearEnum(String number, String text, String resId, int maxMonths) {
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
     * @param term 期限表达式，年y月m日d；空或无法识别时按 6 个月以内
     */
    public static FinanceTermYearEnum getTermYearNumber(String term) {
        int[] monthsAndDays = GuaranteeTermEnum.monthsAndDays(term);
        for (FinanceTermYearEnum bucket : values()) {
            // When the parse returns null the first bucket matches at once, giving
            // WITHIN_SIX_MONTH; FinanceCostTermEnum returns UNKNOWN in that case instead.
            if (monthsAndDays == null || GuaranteeTermEnum.isWithin(monthsAndDays, bucket.maxMonths)) {
                return bucket;
            }
        }
        // Reached only when isWithin accepts no bound, not even Integer.MAX_VALUE.
        return MORE_THEN_TEN_YEAR;
    }
}
