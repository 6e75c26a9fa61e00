/*
 * Maps bill type codes to acceptance bill kinds with localized names.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 票据类型（billtype）：商业承兑、银行承兑、财务公司承兑汇票
 */
public enum RecPayBillTypeEnum {

    /**
     * Codes are compared as strings, so "05" would not match COMMERCIAL.
     */
    COMMERCIAL("5", "商业承兑汇票", "RecPayBillTypeEnum_0"),
    BANK("6", "银行承兑汇票", "RecPayBillTypeEnum_1"),
    FINANCE_COMPANY("20", "财务公司承兑汇票", "RecPayBillTypeEnum_2");

    private final String code;
    private final String name;
    private final String resId;

    RecPayBillTypeEnum(String code, String name, String resId) {
        this.code = code;
        this.name = name;
        this.resId = resId;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "tmc-tda-common");
    }

    /**
     * @return 类型代码对应的票据类型，未知时为 null
     */
    public static RecPayBillTypeEnum getByCode(String code) {
        for (RecPayBillTypeEnum type : values()) {
            // Calling equals on the constant's code means a null argument simply matches nothing
            // and yields null.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
