// Replacement of the treasury base library's kd.tmc.fbp.common.enums.AcctTypeEnum: the nature of a bank account (accttype), written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum AcctTypeEnum {

    IN("in", "收入户"),
    PAY("pay", "支出户"),
    IN_PAY("in_pay", "收支户");

    private final String value;
    private final String name;

    AcctTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The display name of an account type value; the value itself when it is unknown. */
    public static String getName(String value) {
        for (AcctTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return value;
    }
}
