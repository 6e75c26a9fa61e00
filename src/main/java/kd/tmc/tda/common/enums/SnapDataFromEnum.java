/*
 * Names the two report data sources, live and snapshot, and resolves a source string to one of
 * them without ever returning null.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报表数据来源：实时数据、快照数据
 */
public enum SnapDataFromEnum {

    REALTIME("realtime", "实时数据", "SnapDataFromEnum_0"),
    SNAPSHOT("snapshot", "快照数据", "SnapDataFromEnum_1");

    private static final String TMC_TDA_COMMON = "tmc-tda-common";

    private final String value;
    private final String text;
    private final String resId;

    SnapDataFromEnum(String value, String text, String resId) {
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
     * 按取数来源取枚举，不返回 null
     *
     * @param value 取数来源，如 realtime、snapshot
     * @return 对应来源；为空时为实时数据，其他未知来源均取自已存数据，记为快照数据
     */
    public static SnapDataFromEnum getEnumByValue(String value) {
        // Blank input, including whitespace only, means live data. The trim is used only for this
        // check, so the lookup below compares the raw string.
        if (value == null || value.trim().isEmpty()) {
            return REALTIME;
        }
        for (SnapDataFromEnum from : values()) {
            if (from.value.equals(value)) {
                return from;
            }
        }
        // Every non-blank value that matches neither constant ends here.
        return SNAPSHOT;
    }
}
