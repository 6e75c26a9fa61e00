// Replacement of the treasury base library's kd.tmc.fbp.common.enums.RptDateRangeEnum: the date ranges of a dormant-account setting (FDATARANGE), written from this project's calls.
package kd.tmc.fbp.common.enums;

public enum RptDateRangeEnum {

    ONEMONTH("onemonth"),
    THREEMONTH("threemonth"),
    SIXMONTH("sixmonth"),
    NIGHTMONTH("ninemonth"),
    ONEYEAR("oneyear"),
    TWOYEAR("twoyear"),
    THREEYEAR("threeyear"),
    CUSTOM("custom");

    private final String value;

    RptDateRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
