/*
 * Classifies currencies for fund analysis into CNY, USD, HKD and a catch-all OTHER; each constant
 * has a currency code, a localized name and a lower-case type used in field names, and can be
 * looked up by either the code or the type.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资金分析的币种分类：人民币、美元、港币、其他
 */
public enum CurrencyTypeEnum {

    CNY("CNY", "人民币", "CurrencyTypeEnum_0", "cny"),
    USD("USD", "美元", "CurrencyTypeEnum_1", "usd"),
    HKD("HKD", "港币", "CurrencyTypeEnum_2", "hkd"),
    OTHER("OTH", "其他", "CurrencyTypeEnum_3", "other");

    private static final String TMC_TDA_COMMON = "tmc-tda-common";

    private final String number;
    private final String text;
    private final String resId;
    private final String type;

    CurrencyTypeEnum(String number, String text, String resId, String type) {
        this.number = number;
        this.text = text;
        this.resId = resId;
        this.type = type;
    }

    /**
     * @return 币种类型标识，用于字段名
     */
    public String getType() {
        return type;
    }

    /**
     * @return 币种代码对应的类型，其他币种为 OTHER
     */
    public static CurrencyTypeEnum getByNumber(String number) {
        for (CurrencyTypeEnum item : values()) {
            // Exact, case-sensitive match on the code: "USD" gives USD, while "usd", "EUR" or null
            // all give OTHER.
            if (item.number.equals(number)) {
                return item;
            }
        }
        return OTHER;
    }

    /**
     * @return 类型标识对应的币种类型，未知时为 null
     */
    public static CurrencyTypeEnum getByType(String type) {
        for (CurrencyTypeEnum item : values()) {
            // Unlike getByNumber there is no fallback: an unknown type or null gives null.
            if (item.type.equals(type)) {
                return item;
            }
        }
        return null;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(text, resId, TMC_TDA_COMMON);
    }
}
