// Replacement of the treasury base library's kd.tmc.fbp.common.enums.BeBillStatusEnum: the bank-enterprise transfer status of a bill (bebankstatus), written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {

    TS("TS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
