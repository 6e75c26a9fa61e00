/*
 * Turns the big-amount flow detail rows into a display-ready dataset for a chart. It adds amount1
 * as a copy of creditamount and retypes amount1 and bizdate as strings. It then copies every row
 * into a new dataset, with the amount formatted to two decimals and the date as yyyy-MM-dd.
 * getColumnItems lists the columns the chart shows, with their localized titles.
 */
package kd.tmc.tda.report.settle.qing.data.echart;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.report.settle.qing.data.BigAmountFlowDetailPlugin;

public class BigAmountFlowDetailDiagramPlugin extends BigAmountFlowDetailPlugin {
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<Object[]>();
        fields.add(new Object[]{"secondorg", ResManager.loadKDString("二级单位", "BigAmountFlowDetailPlugin_0", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"orgname", ResManager.loadKDString("所属企业", "BigAmountFlowDetailPlugin_1", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"bizdate", ResManager.loadKDString("交易日期", "BigAmountFlowDetailPlugin_7", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"amount1", ResManager.loadKDString("交易金额", "BigAmountFlowDetailPlugin_5", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"reportamount", ResManager.loadKDString("折报告币", "BigAmountFlowDetailPlugin_6", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"usage", ResManager.loadKDString("交易用途", "BigAmountFlowDetailPlugin_8", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"oppname", ResManager.loadKDString("交易对手", "BigAmountFlowDetailPlugin_2", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"region", ResManager.loadKDString("区域", "BigAmountFlowDetailPlugin_3", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "BigAmountFlowDetailPlugin_4", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"dateRange", ResManager.loadKDString("日期范围", "BigAmountFlowDetailPlugin_9", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"direction", ResManager.loadKDString("流向", "BigAmountFlowDetailPlugin_10", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet dataSet = super.getDataSet(paramMap);
        // amount1 starts as a copy of creditamount and is the only amount reformatted below.
        dataSet = dataSet.addField("creditamount", "amount1");
        RowMeta rowMeta = dataSet.getRowMeta();
        // Changing the data type on these Field objects alters the row meta that the builder below
        // is created from, so the output columns accept the formatted strings.
        Field[] fields = rowMeta.getFields();
        for (Field field : fields)
        {
            String fieldName = field.getName();
            if ("amount1".equals(fieldName) || "bizdate".equals(fieldName)) {
                field.setDataType(new StringType());
            }
        }

        // The builder reuses the retyped row meta, so the new dataset has the same column names
        // and order as the source.
        DataSetBuilder builder = Algo.create("BigAmountFlowDetailEchartPlugin").createDataSetBuilder(rowMeta);
        for (Row row : dataSet) {
            // Values are appended in the order of fields, which must match the row meta given to
            // the builder.
            List<Object> appendRow = new ArrayList<>(fields.length);
            for (Field field : fields)
            {
                String fieldName = field.getName();
                if ("amount1".equals(fieldName)){
                    // setScale is called on the amount directly, so each row needs a non-null
                    // creditamount.
                    BigDecimal amount = row.getBigDecimal(fieldName);
                    // A new default-locale formatter per row fixes exactly two fraction digits;
                    // e.g. 1234567.885 is rounded HALF_UP to 1234567.89 and, in a locale using
                    // comma grouping, printed as 1,234,567.89.
                    NumberFormat formatter = NumberFormat.getNumberInstance();
                    formatter.setMinimumFractionDigits(2);
                    formatter.setMaximumFractionDigits(2);
                    appendRow.add(formatter.format(amount.setScale(2, RoundingMode.HALF_UP)));
                } else if ("bizdate".equals(fieldName)) {
                    // Only the day is kept; any time of day is dropped by the yyyy-MM-dd pattern.
                    appendRow.add(DateUtils.formatString(row.getDate(fieldName), "yyyy-MM-dd"));
                } else {
                    // All other fields pass through unchanged.
                    appendRow.add(row.get(fieldName));
                }
            }
            builder.append(appendRow.toArray());
        }
        return builder.build();
    }

    @Override
    protected boolean refreshFromHome() {
        return true;
    }
}
