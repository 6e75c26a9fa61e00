// Replacement of the treasury base library's kd.tmc.fbp.common.enums.BankInterFaceEnum: whether an account is connected to the bank-enterprise interface, written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum BankInterFaceEnum {

    YES("是"),
    NO("否");

    private final String name;

    BankInterFaceEnum(String name) {
        this.name = name;
    }

    /** "是" (yes) for true, "否" (no) for false or null. */
    public static String getName(Boolean value) {
        return Boolean.TRUE.equals(value) ? YES.name : NO.name;
    }
}
