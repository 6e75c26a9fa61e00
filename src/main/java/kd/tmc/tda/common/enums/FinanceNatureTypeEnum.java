/*
 * Defines the financing nature scopes (all, intra-group, external) and returns the localized name
 * for a stored value.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 融资性质：全部、集团内、集团外
 */
public enum FinanceNatureTypeEnum {

    ALL("ALL", "全部", "FinanceNatureTypeEnum_0"),
    IN("IN", "集团内", "FinanceNatureTypeEnum_1"),
    OUT("OUT", "集团外", "FinanceNatureTypeEnum_2");

    private final String value;
    private final String name;
    private final String resId;

    FinanceNatureTypeEnum(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    /**
     * The match is exact and case-sensitive, so "in", an unknown value or null returns null.
     */
    public static String getNameByValue(String value) {
        for (FinanceNatureTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, type.resId, "tmc-tda-common");
            }
        }
        return null;
    }
}
