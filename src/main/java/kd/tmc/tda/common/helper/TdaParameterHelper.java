/*
 * Reads two boolean flags of the financing parameter through BasicParamHelper, naming the
 * parameter entity and the field; they decide whether company loans and settlement-center loans
 * appear as separate rows.
 */
package kd.tmc.tda.common.helper;

/**
 * 决策分析融资参数（基础参数 tda_finance_param）
 */
public class TdaParameterHelper {

    private static final String FINANCE_PARAM = "tda_finance_param";

    private TdaParameterHelper() {
    }

    /**
     * @return 融资结构是否单列企业借款
     */
    public static boolean getFinCompanyFlag() {
        return BasicParamHelper.getAppBooleamParameter(FINANCE_PARAM, "fincompany");
    }

    /**
     * @return 融资结构是否单列结算中心借款
     */
    public static boolean getFinSettleFinFlag() {
        return BasicParamHelper.getAppBooleamParameter(FINANCE_PARAM, "finsettlefin");
    }
}
