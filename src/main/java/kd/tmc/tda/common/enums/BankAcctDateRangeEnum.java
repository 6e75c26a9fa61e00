/*
 * Lists the date ranges offered for bank account change statistics, each with a stored value and a
 * localized name, and maps a displayed name back to its stored value.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银行账户变动统计的日期范围，声明顺序即展示顺序
 */
public enum BankAcctDateRangeEnum {

    CURRENT_MONTH("one_month", "本月", "BankAcctDateRangeEnum_0"),
    THREE_MONTH("three_month", "3个月内", "BankAcctDateRangeEnum_1"),
    SIX_MONTH("six_month", "6个月内", "BankAcctDateRangeEnum_2"),
    CURRENT_YEAR("year", "本年", "BankAcctDateRangeEnum_3");

    private static final String TMC_TDA_COMMON = "tmc-tda-common";

    private final String value;
    private final String text;
    private final String resId;

    BankAcctDateRangeEnum(String value, String text, String resId) {
        this.value = value;
        this.text = text;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(text, resId, TMC_TDA_COMMON);
    }

    /**
     * 按名称取日期范围值
     *
     * @param name 名称，如 "本月"
     * @return 日期范围值，未知名称为 null
     */
    public static String getValueByName(String name) {
        // Matching uses the localized name, so the argument must be in the current language; for
        // example "本月" yields "one_month" only when that is the localized text, and a null name
        // yields null because equals(null) is false.
        for (BankAcctDateRangeEnum item : values()) {
            if (item.getName().equals(name)) {
                return item.value;
            }
        }
        return null;
    }
}
