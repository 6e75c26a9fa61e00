/*
 * Lists the composite-analysis indicator codes with localized names. getEnumByValue finds a
 * constant by exact code, and getName resolves that constant's label; both give null for an
 * unknown code.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 综合分析指标项目（tda_synthesissumdata.project），按 sort 先后
 */
public enum SynthesisProjectEnum {

    /**
     * values() returns the constants in this order, so reordering them changes any listing built
     * from values().
     */
    FD("FD", "资金总额", "SynthesisProjectEnum_0"),
    PR("PR", "收益率(年化)", "SynthesisProjectEnum_1"),
    IDA("IDA", "有息债务总额", "SynthesisProjectEnum_2"),
    FC("FC", "融资成本(年化)", "SynthesisProjectEnum_3"),
    NA("NA", "净资产", "SynthesisProjectEnum_4"),
    EA("EA", "权益总额", "SynthesisProjectEnum_5"),
    ADR("ADR", "资产负债率", "SynthesisProjectEnum_6"),
    IDR("IDR", "有息债务比率", "SynthesisProjectEnum_7"),
    IDER("IDER", "有息负债权益比率", "SynthesisProjectEnum_8");

    private final String value;
    private final String name;
    private final String resId;

    SynthesisProjectEnum(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return 值对应的项目，未知时为 null
     */
    public static SynthesisProjectEnum getEnumByValue(String value) {
        // The match is exact and case-sensitive, so "fd" or null finds nothing.
        for (SynthesisProjectEnum project : values()) {
            if (project.value.equals(value)) {
                return project;
            }
        }
        return null;
    }

    /**
     * @return 值对应项目的名称，未知时为 null
     */
    public static String getName(String value) {
        SynthesisProjectEnum project = getEnumByValue(value);
        // The resource lookup runs only after a constant is found, so an unknown code never
        // reaches ResManager.
        return project == null ? null : ResManager.loadKDString(project.name, project.resId, "tmc-tda-common");
    }
}
