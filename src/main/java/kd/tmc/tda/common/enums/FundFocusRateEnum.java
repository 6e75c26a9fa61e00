/*
 * Enumerates the fund concentration statistics scopes, each holding the code stored in the
 * statistics type field of the concentration setup entries.
 */
package kd.tmc.tda.common.enums;

/**
 * 资金集中度统计口径（tda_fundconcentrateset.entry.statisticaltype），各口径配置适用的账户条件
 */
public enum FundFocusRateEnum {

    /** 不计入资金范围的账户 */
    FUND_CASH("1"),
    /** 不计入财司归集的财务公司账户 */
    FINANCE_COLLECTION("2"),
    /** 计入集团归集的账户 */
    GROUP_COLLECTION("3"),
    /** 不可归集的账户 */
    COLLECTION("4");

    /**
     * Code compared with the stored statisticaltype value, from "1" to "4".
     */
    private final String number;

    FundFocusRateEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
