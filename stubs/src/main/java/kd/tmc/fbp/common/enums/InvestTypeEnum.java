// Replacement of the treasury base library's kd.tmc.fbp.common.enums.InvestTypeEnum: the investment types of investment varieties (investvarieties.investtype), written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum InvestTypeEnum {

    notice("notice", "通知存款"),
    fixed("fixed", "定期存款"),
    structure("structure", "结构性存款"),
    huge("huge", "大额存单");

    private final String value;
    private final String name;

    InvestTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
