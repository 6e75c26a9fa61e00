/*
 * Holds the field-name keys and labels shared by the settlement reports: column names for
 * organisation tree rows and for daily, monthly and yearly inflow, outflow and net amounts, plus
 * two methods that return localized region labels.
 */
package kd.tmc.tda.report.settle.common;

import kd.bos.dataentity.resource.ResManager;

public class SettleConst {

	//地区范围
    public static final String DISPLAY_TYPE = "areaRange";

    public static final String COMPANY = "company";

    //境内标识
    public static final String CN = "CN";
    
    public static final String ORG = "orgid";

    public static final String ORG_NAME = "org_name";
    
    public static final String ROWID = "rowid";

    public static final String PID = "pid";

    public static final String ISGROUPNODE = "isgroupnode";

    public static final String LEVEL = "level";

    /**
     * 当日流入金额
     */
    public static final String INTFLOW_CURRDAY = "intflow_currday";

    /**
     * 当日流出金额
     */
    public static final String OUTFLOW_CURRDAY = "outflow_currday";

    /**
     * 当月流入金额
     */
    public static final String INTFLOW_CURRMONTH = "intflow_currmonth";

    /**
     * 当月流出金额
     */
    public static final String OUTFLOW_CURRMONTH = "outflow_currmonth";

    /**
     * 当年流入金额
     */
    public static final String INTFLOW_CURRYEAR="intflow_curryear";

    /**
     * 当年流出金额
     */
    public static final String OUTFLOW_CURRYEAR="outflow_curryear";

    /**
     * 当日净流入
     */
    public static final String CURRDAYNETAMT = "currdaynetamt";

    /**
     * 当月净流入
     */
    public static final String CURRMONTHNETAMT = "currmonthnetamt";

    /**
     * 当年净流入
     */
    public static final String CURRYEARNETAMT = "curryearnetamt";

    /**
     * 境内
     */
    public static String getDomesticType(){
        // Loaded on each call from the tmc-tda-report resources under key SettleConst_0, so the
        // text follows the user's language.
        return ResManager.loadKDString("境内","SettleConst_0","tmc-tda-report",new Object[0]);
    }

    /**
     * 境外
     */
    public static String getForeignType(){
        // Same lookup as getDomesticType, under key SettleConst_1.
        return ResManager.loadKDString("境外","SettleConst_1","tmc-tda-report",new Object[0]);
    }

}
