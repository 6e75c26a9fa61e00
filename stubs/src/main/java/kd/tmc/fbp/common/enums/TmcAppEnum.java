// Replacement of the treasury base library's kd.tmc.fbp.common.enums.TmcAppEnum: the ids of the treasury apps, written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {

    TDA("tda");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
