/*
 * Lists bank natures used to classify bank categories, each with a stored code and a localized
 * name, and builds the value/name pairs for a drop-down list.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银行类别的银行性质，1 为国有大型商业银行（资金头寸占比统计口径）
 */
public enum BankCatePropertyEnum {

    STATE_OWNED("1", "国有大型商业银行", "BankCatePropertyEnum_0"),
    JOINT_STOCK("2", "股份制商业银行", "BankCatePropertyEnum_1"),
    CITY_COMMERCIAL("3", "城市商业银行", "BankCatePropertyEnum_2"),
    RURAL_COMMERCIAL("4", "农村商业银行", "BankCatePropertyEnum_3"),
    POLICY("5", "政策性银行", "BankCatePropertyEnum_4"),
    FOREIGN("6", "外资银行", "BankCatePropertyEnum_5"),
    /**
     * Codes 7 and 8 are not used; OTHER is stored as "9".
     */
    OTHER("9", "其他", "BankCatePropertyEnum_6");

    private static final String TMC_TDA_COMMON = "tmc-tda-common";

    private final String value;
    private final String text;
    private final String resId;

    BankCatePropertyEnum(String value, String text, String resId) {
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
     * 下拉列表项
     *
     * @return 值、名称交替排列
     */
    public static String[] itemList() {
        BankCatePropertyEnum[] properties = values();
        // Two slots per constant: seven constants give 14 entries, ordered "1", its name, "2", its
        // name, through "9" and the localized "其他".
        String[] items = new String[properties.length * 2];
        for (int i = 0; i < properties.length; i++) {
            items[2 * i] = properties[i].getValue();
            items[2 * i + 1] = properties[i].getName();
        }
        return items;
    }
}
