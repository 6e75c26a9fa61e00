/*
 * Extends the credit total chart data with two ratio columns giving each slice's share of the
 * summed total limit. getDataSet repeats the parent pipeline but calls this class's own
 * handleDataSet, which also computes the ratios, and ends with a select that puts the columns in
 * getColumnItems order.
 */
package kd.tmc.tda.report.credit.qing.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.credit.helper.CreditLimitHelper;

public class CreditTotalDiagramDataPlugin extends CreditTotalDataPlugin {

    /**
     * Column names for the used and remaining shares, appended after the parent's columns.
     */
    private static final String USEAMT_RATIO = "useamtRatio";
    private static final String AVARAMT_RATIO = "avaramtRatio";
    /**
     * Decimal places kept when a ratio is divided out.
     */
    private static final Integer DEFAULT_SCALE = 4;

    @Override
    protected List<Object[]> getColumnItems() {
        // The parent builds a LinkedList, so the ratio columns are appended to it in place.
        List<Object[]> fields = super.getColumnItems();
        fields.add(new Object[]{USEAMT_RATIO, ResManager.loadKDString("已用额度占比", "CreditTotalDiagramDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{AVARAMT_RATIO, ResManager.loadKDString("剩余额度占比", "CreditTotalDiagramDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        paramMap.put("allorgids", getOrgIds(paramMap));
        DataSet creditDataSet = CreditLimitHelper.query(paramMap);
        creditDataSet = creditDataSet.select(new String[]{"totalamt", "useamt", "totalamt-useamt as avaramt"});
        DataSet resultSet = creditDataSet.groupBy().sum("totalamt").sum("useamt").sum("avaramt").finish();
        // Resolves to the private method below, not the parent's, since private methods are not
        // overridden.
        resultSet = handleDataSet(resultSet);
        // The default row has six values, for totalamt, useamt, avaramt, type and the two ratios;
        // type stays at index 3.
        resultSet = DecisionAnlsHelper.creatAbsentRow(resultSet, "type", Arrays.asList(new String[]{"0", "1"}), 3,
                () -> {
                    return new Object[]{0.0, 0.0, 0.0, "", 0.0, 0.0};
                });
        String typeName = String.format("case when type=0 then '%1$s' when type=1 then '%2$s' else ' ' end", new Object[]{ResManager.loadKDString("剩余额度", "CreditTotalDataPlugin_3", "tmc-tda-report", new Object[0]), ResManager.loadKDString("已用额度", "CreditTotalDataPlugin_2", "tmc-tda-report", new Object[0])});
        resultSet = resultSet.addFields(new String[]{"'" + "click" + "'", typeName, DecisionCommonHelper.stringFormat(ResManager.loadKDString("已用额度", "CreditTotalDataPlugin_2", "tmc-tda-report", new Object[0])), DecisionCommonHelper.stringFormat(ResManager.loadKDString("剩余额度", "CreditTotalDataPlugin_3", "tmc-tda-report", new Object[0]))}, new String[]{CLICK, "typename", "usecolumn", "avaramtcolumn"});
        // After addFields the ratio columns sit before click; this select moves them last to match
        // getColumnItems.
        return resultSet.select(new String[]{"totalamt", "useamt", "avaramt", CLICK, "type", "typename", "usecolumn", "avaramtcolumn", USEAMT_RATIO, AVARAMT_RATIO});
    }


    private DataSet handleDataSet(DataSet ds) {
        if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy())) {
            // Empty input still gets type and both ratio columns as 0, so the later select finds
            // every column.
            return ds.addFields(new String[]{"0", "0","0"}, new String[]{"type", USEAMT_RATIO,AVARAMT_RATIO});
        } else {
            try {
                Row row = ds.iterator().next();
                // Empty sums become zero so the divisions below have an operand.
                BigDecimal useamt = EmptyUtil.isEmpty(row.getBigDecimal("useamt")) ? BigDecimal.ZERO : row.getBigDecimal("useamt");
                BigDecimal avaramt = EmptyUtil.isEmpty(row.getBigDecimal("avaramt")) ? BigDecimal.ZERO : row.getBigDecimal("avaramt");
                BigDecimal totalamt = row.getBigDecimal("totalamt");

                // A zero total gives zero ratios instead of dividing by zero; otherwise 100 used
                // of 300 gives 0.3333 and 200 remaining gives 0.6667, half-up.
                BigDecimal useamtRatio = BigDecimal.ZERO.compareTo(totalamt) == 0 ? BigDecimal.ZERO : useamt.divide(totalamt, DEFAULT_SCALE, RoundingMode.HALF_UP);
                BigDecimal avaramtRatio = BigDecimal.ZERO.compareTo(totalamt) == 0 ? BigDecimal.ZERO : avaramt.divide(totalamt, DEFAULT_SCALE, RoundingMode.HALF_UP);

                // type is added before any ratio column, so the row meta and the created rows have
                // four fields.
                ds = ds.addField("0", "type");

                //获取datasSet的元数据信息
                RowMeta rowMeta = ds.getRowMeta();

                // 将数据集拆成两行，type:1：使用，0：剩余
                DataSet useDs = DecisionAnlsHelper.createRow(getClass().getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(), Collections.singletonList(new Object[]{useamt, useamt, 0.0, 1}));
                DataSet avaDs = DecisionAnlsHelper.createRow(getClass().getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(), Collections.singletonList(new Object[]{avaramt, 0.0, avaramt, 0}));
                DataSet resultDs = useDs.union(avaDs);
                // Ratios are appended as quoted literals, so the used row and the remaining row
                // carry the same pair of shares.
                resultDs = resultDs.addFields(new String[]{"'" + useamtRatio + "'", "'" + avaramtRatio + "'"}, new String[]{USEAMT_RATIO, AVARAMT_RATIO});
                return resultDs;
            } finally {
                ds.close();
            }
        }
    }
}
