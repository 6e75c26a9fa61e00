/*
 * Holds the names of the row- and column-offset amount fields; the class carries only these
 * constants.
 */
package kd.tmc.tda.common.helper;

/**
 * 合并抵消：集团内融资在查询组织范围内的抵消金额字段
 * <p>行抵消：借贷双方在查询组织的同一下级单位内，抵消计入借款方所在行；列抵消：双方分属不同下级单位，抵消单列一行“合并抵消”</p>
 */
public class MergeOffsetHandler {

    public static final String ROW_OFFSETFILENAME = "rowoffset";

    public static final String COL_OFFSETFILENAME = "coloffset";

    private MergeOffsetHandler() {
    }
}
