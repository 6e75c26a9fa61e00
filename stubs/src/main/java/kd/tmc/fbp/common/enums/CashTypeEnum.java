// Replacement of the treasury base library's kd.tmc.fbp.common.enums.CashTypeEnum: the categories of deposits and funds, written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum CashTypeEnum {

    ACCOUNT("account", 0, "活期存款"),
    NOTICE("notice", 1, "通知存款"),
    FIX("fixed", 2, "定期存款"),
    STRUCT("structure", 3, "结构性存款"),
    HUGE("huge", 4, "大额存单"),
    FINANCE("finance", 5, "理财");

    private static final String PROFIT = "收益率";

    private final String value;
    private final Integer number;
    private final String text;

    CashTypeEnum(String value, Integer number, String text) {
        this.value = value;
        this.number = number;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public Integer getNumber() {
        return number;
    }

    public String getText() {
        return text;
    }

    /** The caption of the category's yield, e.g. "定期存款收益率". */
    public String getProfitText() {
        return text + PROFIT;
    }

    /** Value, text, value, text, ... of every category, for a combo column. */
    public static String[] cashTypeEnumItemList() {
        CashTypeEnum[] all = values();
        String[] items = new String[all.length * 2];
        for (int i = 0; i < all.length; i++) {
            items[2 * i] = all[i].value;
            items[2 * i + 1] = all[i].text;
        }
        return items;
    }
}
