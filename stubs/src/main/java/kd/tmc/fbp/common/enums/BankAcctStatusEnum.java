// Replacement of the treasury base library's kd.tmc.fbp.common.enums.BankAcctStatusEnum: the status of a bank account (acctstatus), written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {

    NORMAL("normal", "正常"),
    FREEZE("freeze", "冻结"),
    CLOSING("closing", "销户中"),
    CLOSED("closed", "已销户");

    private final String value;
    private final String name;

    BankAcctStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The display name of a status value; the value itself when it is unknown. */
    public static String getName(String value) {
        for (BankAcctStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return value;
    }
}
