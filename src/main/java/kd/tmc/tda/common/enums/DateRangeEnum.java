package kd.tmc.tda.common.enums;

/**
 * 期间类型：年、半年、季、月，简称用于期间名称（如 2024H1、2024Q2）
 */
public enum DateRangeEnum {

    YEAR("year", ""),
    HALF_YEAR("half", "H"),
    SEASON("season", "Q"),
    MONTH("month", "");

    private final String value;
    private final String shortName;

    DateRangeEnum(String value, String shortName) {
        this.value = value;
        this.shortName = shortName;
    }

    public String getValue() {
        return value;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * 按值取期间类型
     *
     * @param value 期间类型值
     * @return 期间类型，值为空或未知时为月
     */
    public static DateRangeEnum getEnumByValue(String value) {
        for (DateRangeEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return MONTH;
    }
}
