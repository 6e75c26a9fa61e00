// Replacement of the treasury base library's kd.tmc.fbp.common.enums.GuaranteeWayEnum: the ways of guarantee (guartype codes), written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum GuaranteeWayEnum {

    CREDIT("credit", "信用"),
    ENSURE("ensure", "保证"),
    MORTGAGE("mortgage", "抵押"),
    PLEDGE("pledge", "质押"),
    ENSUAMT("ensuamt", "备用额度");

    private final String value;
    private final String name;

    GuaranteeWayEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The key getName reads: the code itself. */
    public String getNumberValue() {
        return value;
    }

    /** The display name of a guarantee way code; the code itself when it is unknown. */
    public static String getName(String numberValue) {
        for (GuaranteeWayEnum e : values()) {
            if (e.value.equals(numberValue)) {
                return e.name;
            }
        }
        return numberValue;
    }
}
