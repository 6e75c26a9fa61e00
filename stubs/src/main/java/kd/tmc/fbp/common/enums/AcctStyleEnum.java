// Replacement of the treasury base library's kd.tmc.fbp.common.enums.AcctStyleEnum: the style of a bank account (acctstyle), written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum AcctStyleEnum {

    BASIC("basic", "基本户"),
    NORMAL("normal", "一般户"),
    SPCL("spcl", "专用户"),
    TEMP("temp", "临时户");

    private final String value;
    private final String name;

    AcctStyleEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The display name of a style value; the value itself when it is unknown. */
    public static String getName(String value) {
        for (AcctStyleEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return value;
    }
}
