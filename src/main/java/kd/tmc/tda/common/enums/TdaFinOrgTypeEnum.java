/*
 * Maps financial institution type codes to localized names; the static getName looks up a code and
 * returns the matching constant's label.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 开户金融机构类别（bd_finorgtype.type），999 为其他金融机构
 */
public enum TdaFinOrgTypeEnum {

    /**
     * Code "2" has no constant. CashFundsDataHelper records any type outside "0", "1", "3" and "4"
     * as "999", which OTHERACCT names.
     */
    BANK("0", "银行", "TdaFinOrgTypeEnum_0"),
    CLEARINGHOUSE("1", "结算中心", "TdaFinOrgTypeEnum_1"),
    FINCOMP("3", "财务公司", "TdaFinOrgTypeEnum_2"),
    TRDPARTPAY("4", "第三方账户", "TdaFinOrgTypeEnum_3"),
    OTHERACCT("999", "其他金融机构", "TdaFinOrgTypeEnum_4");

    private static final String TMC_TDA_COMMON = "tmc-tda-common";

    private final String value;
    private final String text;
    private final String resId;

    TdaFinOrgTypeEnum(String value, String text, String resId) {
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
     * 按类别值取名称
     *
     * @param value 类别值，如 "1"
     * @return 名称，未知类别为 null
     */
    public static String getName(String value) {
        // A linear scan over the five constants; a null or unknown code returns null instead of a
        // label.
        for (TdaFinOrgTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item.getName();
            }
        }
        return null;
    }
}
