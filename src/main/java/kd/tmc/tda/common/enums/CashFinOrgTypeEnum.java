/*
 * Lists financial institution types for fund concentration, each with the stored type code, and
 * builds the value/name pairs for a drop-down list.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资金集中的金融机构类别（bd_finorgtype.type），财务公司的资金为财司归集
 */
public enum CashFinOrgTypeEnum {

    BANK("0", "银行", "CashFinOrgTypeEnum_0"),
    CLEARINGHOUSE("1", "结算中心", "CashFinOrgTypeEnum_1"),
    /**
     * No constant uses code "2", so the codes run 0, 1, 3, 4.
     */
    FIN_COMP("3", "财务公司", "CashFinOrgTypeEnum_2"),
    TRDPARTPAY("4", "第三方支付", "CashFinOrgTypeEnum_3");

    private static final String TMC_TDA_COMMON = "tmc-tda-common";

    private final String value;
    private final String text;
    private final String resId;

    CashFinOrgTypeEnum(String value, String text, String resId) {
        this.value = value;
        this.text = text;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    /**
     * 下拉列表项
     *
     * @return 值、名称交替排列
     */
    public static String[] finorgTypeEnumItemList() {
        CashFinOrgTypeEnum[] all = values();
        String[] items = new String[all.length * 2];
        for (int i = 0; i < all.length; i++) {
            items[2 * i] = all[i].value;
            // Names are localized when the list is built, so they follow the language at call
            // time.
            items[2 * i + 1] = ResManager.loadKDString(all[i].text, all[i].resId, TMC_TDA_COMMON);
        }
        return items;
    }
}
