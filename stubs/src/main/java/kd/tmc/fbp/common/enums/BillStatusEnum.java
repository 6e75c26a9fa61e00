// Replacement of the treasury base library's kd.tmc.fbp.common.enums.BillStatusEnum: the status of a bill (billstatus), written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {

    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
