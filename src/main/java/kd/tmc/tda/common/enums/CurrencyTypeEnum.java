package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资金分析的币种分类：人民币、美元、港币、其他
 */
public enum CurrencyTypeEnum {

    CNY("CNY", "人民币", "CurrencyTypeEnum_0"),
    USD("USD", "美元", "CurrencyTypeEnum_1"),
    HKD("HKD", "港币", "CurrencyTypeEnum_2"),
    OTHER("OTH", "其他", "CurrencyTypeEnum_3");

    private static final String TMC_TDA_COMMON = "tmc-tda-common";

    private final String number;
    private final String text;
    private final String resId;

    CurrencyTypeEnum(String number, String text, String resId) {
        this.number = number;
        this.text = text;
        this.resId = resId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(text, resId, TMC_TDA_COMMON);
    }
}
