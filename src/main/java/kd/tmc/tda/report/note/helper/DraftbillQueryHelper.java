package kd.tmc.tda.report.note.helper;

/**
 * 票据查询帮助类
 *
 */
public class DraftbillQueryHelper {

    /*
     * 收付类型字段
     */
    public static final String RPTYPE = "rptype";
    
    /*
     * 排序码字段
     */
    public static final String SORTCODE = "sortcode";
    
    /*
     * 应收票据
     */
    public static final String RPTYPE_RECEIVEBILL = "receivebill";
    
    /*
     * 应付票据
     */
    public static final String RPTYPE_PAYBILL = "paybill";
}
