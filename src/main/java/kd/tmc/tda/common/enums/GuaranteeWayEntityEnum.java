/*
 * Lists the guarantee methods with their stored values and localized labels, and builds a
 * value-to-label lookup from them.
 */
package kd.tmc.tda.common.enums;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 担保合同的担保方式（guaranteeway 多选值，各方式金额在对应分录 ensureentity/ensureamtentity/morentity/pletgageentity）
 */
public enum GuaranteeWayEntityEnum {

    ENSURE("ensure", "保证", "GuaranteeWayEntityEnum_0"),
    ENSUAMT("ensuamt", "备用额度", "GuaranteeWayEntityEnum_1"),
    MORTGAGE("mortgage", "抵押", "GuaranteeWayEntityEnum_2"),
    PLEDGE("pledge", "质押", "GuaranteeWayEntityEnum_3");

    private final String value;
    private final String text;
    private final String resId;

    GuaranteeWayEntityEnum(String value, String text, String resId) {
        this.value = value;
        this.text = text;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        // The label is loaded on every call rather than held, so it follows the language active at
        // call time.
        return ResManager.loadKDString(text, resId, "tmc-tda-common");
    }

    /**
     * @return 担保方式值 → 名称
     */
    public static Map<String, String> valueMapText() {
        // A HashMap does not keep declaration order; capacity 8 holds the four entries without
        // resizing.
        Map<String, String> map = new HashMap<>(8);
        for (GuaranteeWayEntityEnum way : values()) {
            map.put(way.value, way.getText());
        }
        return map;
    }
}
