/*
 * Lists the counterparty types a guarantee contract can point to, each with its base-data entity
 * key and a localized label, and flattens them into entries for a dropdown.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 担保合同往来方类型（债权人 creditortype 等取值为往来方的基础资料实体）
 */
public enum GuaranteeTypeEntityEnum {

    BOS_ORG("bos_org", "内部单位", "GuaranteeTypeEntityEnum_0"),
    FINORGINFO("bd_finorginfo", "金融机构", "GuaranteeTypeEntityEnum_1"),
    CUSTOMER("bd_customer", "客户", "GuaranteeTypeEntityEnum_2"),
    SUPPLIER("bd_supplier", "供应商", "GuaranteeTypeEntityEnum_3"),
    OTHER("other", "其他", "GuaranteeTypeEntityEnum_4");

    private final String value;
    private final String text;
    private final String resId;

    GuaranteeTypeEntityEnum(String value, String text, String resId) {
        this.value = value;
        this.text = text;
        this.resId = resId;
    }

    /**
     * 下拉列表项
     *
     * @return 值、名称交替排列
     */
    public static String[] valueMapItemList() {
        GuaranteeTypeEntityEnum[] all = values();
        // The array holds two slots per constant: values sit at even indexes and labels, resolved
        // from the tmc-tda-common resources, at odd ones. So items[0] is "bos_org" and items[1] is
        // its label.
        String[] items = new String[all.length * 2];
        for (int i = 0; i < all.length; i++) {
            items[2 * i] = all[i].value;
            items[2 * i + 1] = ResManager.loadKDString(all[i].text, all[i].resId, "tmc-tda-common");
        }
        return items;
    }
}
