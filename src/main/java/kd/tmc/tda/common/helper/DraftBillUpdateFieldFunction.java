/*
 * Rewrites chosen fields of a DataSet row by row without changing its columns. Each subclass names
 * one target field and computes that field's new value from the current row, and updateFields
 * applies a list of them in a single map pass. Two factories build such functions: one cuts an org
 * long number down to an ancestor level, and the other writes a period caption chosen by datetype.
 */
package kd.tmc.tda.common.helper;

import java.io.Serializable;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * 数据集字段的逐行改写：每个函数给出目标字段及其新值，updateFields 按行应用
 */
public abstract class DraftBillUpdateFieldFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String LONG_NUMBER = "longnumber";

    private static final String LONG_NUMBER_SEPARATOR = "!";

    private final String fieldName;

    protected DraftBillUpdateFieldFunction(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * 目标字段的新值
     *
     * @param row 当前行
     * @return 新值
     */
    public abstract Object getValue(Row row);

    /**
     * 按行改写字段，字段结构不变
     *
     * @param dataSet   数据集
     * @param functions 改写函数
     * @return 改写后的数据集
     */
    public static DataSet updateFields(DataSet dataSet, DraftBillUpdateFieldFunction... functions) {
        // The input RowMeta is also returned as the result meta, so the output keeps exactly the
        // input columns. Each function's field must already be one of them.
        RowMeta rowMeta = dataSet.getRowMeta();
        return dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);
                // Functions run in the given order, and each reads the original row rather than
                // values written by earlier functions. When two functions target one field, the
                // last one wins.
                for (DraftBillUpdateFieldFunction function : functions) {
                    data[rowMeta.getFieldIndex(function.getFieldName())] = function.getValue(row);
                }
                return data;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }

    /**
     * 组织长编码改为其指定层级上级组织的长编码
     *
     * @param level 上级组织的层级，1 为根组织
     * @return 改写 longnumber 的函数
     */
    public static DraftBillUpdateFieldFunction orgLongNumberUpdateFunction(int level) {
        return new DraftBillUpdateFieldFunction(LONG_NUMBER) {
            private static final long serialVersionUID = 1L;

            @Override
            public Object getValue(Row row) {
                String longNumber = row.getString(LONG_NUMBER);
                if (longNumber == null) {
                    return null;
                }
                // Example with level 2: "A!B!C" becomes "A!B", while "A" or "A!B" stays unchanged
                // because it has no more than level parts.
                String[] numbers = longNumber.split(LONG_NUMBER_SEPARATOR);
                return numbers.length <= level ? longNumber
                        : String.join(LONG_NUMBER_SEPARATOR, java.util.Arrays.copyOf(numbers, level));
            }
        };
    }

    /**
     * 按 customtype、datetype 写入期间名称（2024、2024H1、2024Q2、202406）
     *
     * @param queryDate   查询日期
     * @param targetField 写入的字段，如 periodname、term
     * @return 改写目标字段的函数
     */
    public static DraftBillUpdateFieldFunction dateTypeUpdateFunction(Date queryDate, String targetField) {
        // Captions are computed once when the function is built, not for every row.
        String[] captions = FinanceCostDateHelper.parseNewDateType(FinanceCostDateHelper.getNewDate(queryDate));
        return new DraftBillUpdateFieldFunction(targetField) {
            private static final long serialVersionUID = 1L;

            @Override
            public Object getValue(Row row) {
                Integer dateType = row.getInteger("datetype");
                // A null or out-of-range datetype gives null. Otherwise datetype indexes the
                // caption array.
                return dateType == null || dateType < 0 || dateType >= captions.length ? null : captions[dateType];
            }
        };
    }
}
