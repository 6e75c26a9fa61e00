/*
 * Lists the investment revenue categories and flattens them into alternating value and label
 * entries for a dropdown.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 投资理财收益类别：持有期间的预期收益、赎回（理财）或支取（存款）时的实际收益
 */
public enum InvestRevenueSortEnum {

    EXPECT_REVENUE("expect_revenue", "预期收益", "InvestRevenueSortEnum_0"),
    REDEEM_REVENUE("redeem_revenue", "赎回收益", "InvestRevenueSortEnum_1"),
    DEPOSIT_REDEEM_REVENUE("deposit_redeem_revenue", "支取收益", "InvestRevenueSortEnum_2");

    private final String value;
    private final String text;
    private final String resId;

    InvestRevenueSortEnum(String value, String text, String resId) {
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
    public static String[] valueMapItemList() {
        InvestRevenueSortEnum[] all = values();
        // There are two slots per constant, value then label, so the three constants yield six
        // entries starting with "expect_revenue".
        String[] items = new String[all.length * 2];
        for (int i = 0; i < all.length; i++) {
            items[2 * i] = all[i].value;
            items[2 * i + 1] = ResManager.loadKDString(all[i].text, all[i].resId, "tmc-tda-common");
        }
        return items;
    }
}
