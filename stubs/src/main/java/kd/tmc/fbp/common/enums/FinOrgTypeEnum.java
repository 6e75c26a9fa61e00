// Replacement of the treasury base library's kd.tmc.fbp.common.enums.FinOrgTypeEnum: the type of a financial organisation (finorgtype.type), written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum FinOrgTypeEnum {

    BANK("0", "银行"),
    CLEARINGHOUSE("1", "结算中心"),
    FINCOMP("3", "财务公司");

    private final String value;
    private final String name;

    FinOrgTypeEnum(String value, String name) {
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
