/*
 * Defines the three display scopes for accounts by bank location, each with a stored value and a
 * name localized from the tmc-tda-common resources; getEnumByValue maps a stored value back to its
 * constant.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 按银行展示类型：全部、境内、境外
 */
public enum AcctDisplayByBankTypeEnum {

    ALL("all", "全部", "AcctDisplayByBankTypeEnum_0"),
    DOMESTIC("domestic", "境内", "AcctDisplayByBankTypeEnum_1"),
    OVERSEAS("overseas", "境外", "AcctDisplayByBankTypeEnum_2");

    private static final String TMC_TDA_COMMON = "tmc-tda-common";

    private final String value;
    private final String text;
    private final String resId;

    AcctDisplayByBankTypeEnum(String value, String text, String resId) {
        this.value = value;
        this.text = text;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Resolved on every call, so the name follows the current language, with text as the
        // default.
        return ResManager.loadKDString(text, resId, TMC_TDA_COMMON);
    }

    /**
     * 按值取展示类型
     *
     * @param value 展示类型值 all/domestic/overseas
     * @return 展示类型，值为空或未知时返回 null
     */
    public static AcctDisplayByBankTypeEnum getEnumByValue(String value) {
        // A null value returns null at once; an unknown or differently cased value such as "ALL"
        // also falls through to null, because the comparison is exact.
        if (value == null) {
            return null;
        }
        for (AcctDisplayByBankTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
