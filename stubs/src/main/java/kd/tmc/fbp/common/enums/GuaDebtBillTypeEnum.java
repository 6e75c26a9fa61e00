// Replacement of the treasury base library's kd.tmc.fbp.common.enums.GuaDebtBillTypeEnum: the source bill types of guaranteed debts (gsrcbilltype), written from this project's calls.
package kd.tmc.fbp.common.enums;

import java.util.LinkedHashSet;
import java.util.Set;

public enum GuaDebtBillTypeEnum {

    LOANBILL("cfm_loanbill", true, true),
    BONDBILL("cfm_loanbill_bond", false, true),
    LETTERCREDIT("lc_lettercredit", false, false),
    DEBTREGISTER("gm_debt_register", false, false),
    RECEIPTBILL("fl_receiptbill", false, true);

    private final String value;
    private final boolean loan;
    private final boolean finance;

    GuaDebtBillTypeEnum(String value, boolean loan, boolean finance) {
        this.value = value;
        this.loan = loan;
        this.finance = finance;
    }

    public String getValue() {
        return value;
    }

    /** The loan bill types (their bills are in cfm_loanbill). */
    public static Set<String> getLoanValues() {
        Set<String> values = new LinkedHashSet<>();
        for (GuaDebtBillTypeEnum e : values()) {
            if (e.loan) {
                values.add(e.value);
            }
        }
        return values;
    }

    /** The bill types whose debts are financing: loans, bonds and finance-lease receipts. */
    public static Set<String> getFinanceValues() {
        Set<String> values = new LinkedHashSet<>();
        for (GuaDebtBillTypeEnum e : values()) {
            if (e.finance) {
                values.add(e.value);
            }
        }
        return values;
    }
}
