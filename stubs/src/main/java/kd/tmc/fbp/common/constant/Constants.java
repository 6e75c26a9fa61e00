// Replacement of the treasury base library's kd.tmc.fbp.common.constant.Constants: shared numeric constants, written from this project's calls.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    private Constants() {
    }
}
