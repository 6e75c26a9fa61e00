/*
 * Defines the financing statistics scopes (existing stock, new this month, new this year), each
 * with a stored value and a localized name, and returns the name for a value.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 融资统计口径：全部（存量）、本月新增、本年新增
 */
public enum FinanceStatisticTypeEnum {

    ALL("all", "存量数据", "FinanceStatisticTypeEnum_0"),
    MONTH("month", "本月新增", "FinanceStatisticTypeEnum_1"),
    YEAR("year", "本年新增", "FinanceStatisticTypeEnum_2");

    private final String value;
    private final String name;
    private final String resId;

    FinanceStatisticTypeEnum(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "tmc-tda-common");
    }

    /**
     * An unknown value or null returns null, because the comparison is type.value.equals(value).
     */
    public static String getNameByValue(String value) {
        for (FinanceStatisticTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.getName();
            }
        }
        return null;
    }
}
