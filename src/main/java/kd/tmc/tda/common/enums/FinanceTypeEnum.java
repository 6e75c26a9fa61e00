/*
 * Lists the financing types by stored number with localized texts, including AVERAGE, which stands
 * for the weighted average cost column.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 融资类型（financetype）：银行借款、债券发行、企业借款、其他，及加权平均成本列
 */
public enum FinanceTypeEnum {

    BANK("0", "银行借款", "FinanceTypeEnum_0"),
    BOND("1", "债券发行", "FinanceTypeEnum_1"),
    COMPANY("2", "企业借款", "FinanceTypeEnum_2"),
    OTHER("3", "其他", "FinanceTypeEnum_3"),
    /**
     * AVERAGE takes number "4", right after the four financing types.
     */
    AVERAGE("4", "加权平均成本", "FinanceTypeEnum_4");

    private final String number;
    private final String text;
    private final String resId;

    FinanceTypeEnum(String number, String text, String resId) {
        this.number = number;
        this.text = text;
        this.resId = resId;
    }

    public String getNumber() {
        return number;
    }

    public String getText() {
        return ResManager.loadKDString(text, resId, "tmc-tda-common");
    }
}
