/*
 * Classifies a guarantee term expression such as "1y2m3d" into a term bucket. monthsAndDays turns
 * the expression into whole months plus leftover days. matchExp then scans the constants in
 * declaration order and returns the first bucket whose month ceiling the term does not pass, or
 * UNKNOWN if none does. InvestTermEnum calls the same two package-level helpers, so their parsing
 * and bound rules are shared.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.MultiLangEnumBridge;

/**
 * 担保期限区间：期限表达式（如 1y2m3d）按月数落入区间，区间含上限，负期限或空为区间外
 */
public enum GuaranteeTermEnum {

    /**
     * The -1 ceiling is never compared, because matchExp skips UNKNOWN and returns it only when
     * nothing else matches.
     */
    UNKNOWN(0, "unknown", "区间外", "GuaranteeTermEnum_0", -1),
    IN_ONE_YEAR(1, "inoneyear", "1年以内", "GuaranteeTermEnum_1", 12),
    ONE_TO_THREE_YEAR(2, "onetothreeyear", "1-3年", "GuaranteeTermEnum_2", 36),
    THREE_TO_FIVE_YEAR(3, "threetofiveyear", "3-5年", "GuaranteeTermEnum_3", 60),
    OVER_FIVE_YEAR(4, "overfiveyear", "5年以上", "GuaranteeTermEnum_4", Integer.MAX_VALUE);

    private final int index;
    private final String number;
    private final MultiLangEnumBridge text;
    private final int maxMonths;

    GuaranteeTermEnum(int index, String number, String text, String resId, int maxMonths) {
        this.index = index;
        this.number = number;
        this.text = new MultiLangEnumBridge(text, resId, "tmc-tda-common");
        this.maxMonths = maxMonths;
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getText() {
        return text;
    }

    public static GuaranteeTermEnum getEnumByIndex(int index) {
        for (GuaranteeTermEnum term : values()) {
            if (term.index == index) {
                return term;
            }
        }
        return UNKNOWN;
    }

    /**
     * @param ymdDiff 期限表达式，年y月m日d，如 "1y2m3d"、"3m"、"-1d"
     */
    public static GuaranteeTermEnum matchExp(String ymdDiff) {
        int[] term = monthsAndDays(ymdDiff);
        // Declaration order matters because the first match wins, so ceilings must rise. "3y"
        // gives 36 months and 0 days and lands in ONE_TO_THREE_YEAR; "3y1d" passes 36 and lands in
        // THREE_TO_FIVE_YEAR.
        for (GuaranteeTermEnum bucket : values()) {
            if (term != null && bucket != UNKNOWN && isWithin(term, bucket.maxMonths)) {
                return bucket;
            }
        }
        return UNKNOWN;
    }

    /**
     * @return 期限表达式的月数与日数，负期限、空或无法识别时为 null
     */
    static int[] monthsAndDays(String ymdDiff) {
        if (ymdDiff == null || ymdDiff.isEmpty() || ymdDiff.startsWith("-")) {
            return null;
        }
        int months = 0;
        int days = 0;
        int value = 0;
        // Digits build up a number until a unit letter adds it and resets it, so "1y2m3d" gives 14
        // months and 3 days. Days never roll into months, and digits after the last letter are not
        // counted.
        for (char c : ymdDiff.toCharArray()) {
            if (Character.isDigit(c)) {
                value = value * 10 + (c - '0');
                continue;
            }
            if (c == 'y') {
                months += value * 12;
            } else if (c == 'm') {
                months += value;
            } else if (c == 'd') {
                days += value;
            } else {
                // Any other character, such as an upper-case unit or a space, makes the whole
                // expression unreadable.
                return null;
            }
            value = 0;
        }
        return new int[]{months, days};
    }

    /**
     * @return 期限不超过 maxMonths 个月（恰为上限时计入）
     */
    static boolean isWithin(int[] term, int maxMonths) {
        // && binds before ||, so a term at exactly the ceiling counts only with zero days: with
        // maxMonths 12, "12m" is within and "12m1d" is not.
        return term[0] < maxMonths || term[0] == maxMonths && term[1] == 0;
    }
}
