// Replacement of the treasury base library's kd.tmc.fbp.common.enums.CreditFinTypeEnum: the type of a credit institution (banktype), written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum CreditFinTypeEnum {

    FINORG("bd_finorginfo", "金融机构"),
    ORG("bos_org", "内部组织");

    private final String value;
    private final String name;

    CreditFinTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The display name of a type value; the value itself when it is unknown. */
    public static String getName(String value) {
        for (CreditFinTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return value;
    }
}
