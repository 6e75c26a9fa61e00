/*
 * Turns the outflow detail data into chart rows and resolves a chart click back into a
 * detail-report request. getColumnItems and getDataSet must agree: the column list types bizdate
 * as text and adds dateRangeStr, and getDataSet supplies both plus formatted debit and report
 * amounts. updateShowParam reverses the label mapping built in getDataSet. It depends on the same
 * four resource keys, so changing one key on only one side breaks drill-down for that range.
 */
package kd.tmc.tda.report.settle.qing.data;

import com.alibaba.fastjson.JSONObject;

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
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 大额流出明细分析-分析图表-数据插件
 */
public class BigAmountOutFlowDetailDiagramPlugin extends BigAmountOutFlowDetailPlugin {

    /**
     * Same columns as the parent, except that bizdate is declared as String and the extra
     * dateRangeStr label column is appended last.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"secondorg", ResManager.loadKDString("二级单位", "BigAmountFlowDetailPlugin_0", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"orgname", ResManager.loadKDString("所属企业", "BigAmountFlowDetailPlugin_1", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"oppname", ResManager.loadKDString("交易对手", "BigAmountFlowDetailPlugin_2", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"region", ResManager.loadKDString("区域", "BigAmountFlowDetailPlugin_3", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "BigAmountFlowDetailPlugin_4", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"debitamount", ResManager.loadKDString("交易金额", "BigAmountFlowDetailPlugin_5", "tmc-tda-report"), Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"reportamount", ResManager.loadKDString("折报告币", "BigAmountFlowDetailPlugin_6", "tmc-tda-report"), Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"bizdate", ResManager.loadKDString("交易日期", "BigAmountFlowDetailPlugin_7", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"usage", ResManager.loadKDString("交易用途", "BigAmountFlowDetailPlugin_8", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"dateRange", ResManager.loadKDString("日期范围", "BigAmountFlowDetailPlugin_9", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        fields.add(new Object[]{"dateRangeStr", ResManager.loadKDString("日期范围名称", "BigAmountFlowSumDiagramDataPlugin_4", "tmc-tda-report"), Integer.valueOf(QingFieldType.String.toNumber()), Boolean.FALSE});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);
        // Builds a case expression that translates the dateRange code into the user's language.
        // For example, 'six_month' receives the text loaded for key
        // BigAmountFlowSumEchartDataPlugin_3, and any other code matches no branch.
        String expr = String.format("case dateRange when 'seven_day' then '%1$s' when 'one_month' then '%2$s' when 'two_month' then '%3$s' when 'six_month' then '%4$s' end",
                ResManager.loadKDString("七天内", "BigAmountFlowSumEchartDataPlugin_0", "tmc-tda-report"), ResManager.loadKDString("一个月", "BigAmountFlowSumEchartDataPlugin_1", "tmc-tda-report"),
                ResManager.loadKDString("两个月", "BigAmountFlowSumEchartDataPlugin_2", "tmc-tda-report"), ResManager.loadKDString("六个月", "BigAmountFlowSumEchartDataPlugin_3", "tmc-tda-report"));
        originDs = originDs.addField(expr, "dateRangeStr");

        //金额和日期字段转为字符串输出
        RowMeta rowMeta = originDs.getRowMeta();
        // Changes debitamount, reportamount and bizdate to StringType in the metadata before the
        // builder is made from it. The appended formatted strings then fit those columns, and all
        // other fields keep their types.
        Field[] fields = rowMeta.getFields();
        for(Field field : fields){
            String fieldName = field.getName();
            if("debitamount".equals(fieldName) || "reportamount".equals(fieldName) || "bizdate".equals(fieldName)){
                field.setDataType(new StringType());
            }
        }
        DataSetBuilder builder = Algo.create("BigAmountOutFlowDetailDiagramPlugin").createDataSetBuilder(rowMeta);
        // Rebuilds every row in the order of the metadata fields, so each array lines up position
        // by position with rowMeta.
        for (Row row : originDs) {
            List<Object> appendRow = new ArrayList<>(fields.length);
            for(Field field : fields){
                String fieldName = field.getName();
                if("debitamount".equals(fieldName) || "reportamount".equals(fieldName)){
                    BigDecimal amount = row.getBigDecimal(fieldName);
                    // Creates a new locale-default formatter for each value, pinned to exactly two
                    // fraction digits. For example, 9876.545 rounds HALF_UP to 9876.55 and prints
                    // as "9,876.55" where the locale groups with commas.
                    NumberFormat formatter = NumberFormat.getNumberInstance();
                    formatter.setMinimumFractionDigits(2);
                    formatter.setMaximumFractionDigits(2);
                    appendRow.add(formatter.format(amount.setScale(2, RoundingMode.HALF_UP)));
                }else if("bizdate".equals(fieldName)){
                    // Writes the trade date as yyyy-MM-dd text, so any time of day is not shown.
                    appendRow.add(DateUtils.formatString(row.getDate(fieldName), "yyyy-MM-dd"));
                }else{
                    appendRow.add(row.get(fieldName));
                }
            }
            builder.append(appendRow.toArray());
        }
        return builder.build();
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // With no selectFilter in the click arguments, the seven-day label is assumed.
        JSONObject jsonObject = (JSONObject)clickArgs.get("selectFilter");
        String dateRangeStr = ResManager.loadKDString("七天内", "BigAmountFlowSumEchartDataPlugin_0", "tmc-tda-report");
        if(jsonObject != null){
            dateRangeStr = (String)jsonObject.get("dateRangeStr");
        }
        String dateRange = "", sevenDayStr = ResManager.loadKDString("七天内", "BigAmountFlowSumEchartDataPlugin_0", "tmc-tda-report");
        String oneMonthStr = ResManager.loadKDString("一个月", "BigAmountFlowSumEchartDataPlugin_1", "tmc-tda-report");
        String twoMonthStr = ResManager.loadKDString("两个月", "BigAmountFlowSumEchartDataPlugin_2", "tmc-tda-report");
        String sixMonthStr = ResManager.loadKDString("六个月", "BigAmountFlowSumEchartDataPlugin_3", "tmc-tda-report");
        // Compares the label against the same localized strings used in getDataSet; the two-month
        // label, for example, gives "two_month". A null or unknown label leaves dateRange as the
        // empty string, which is still sent.
        if (sevenDayStr.equals(dateRangeStr)) {
            dateRange = "seven_day";
        } else if (oneMonthStr.equals(dateRangeStr)) {
            dateRange = "one_month";
        } else if (twoMonthStr.equals(dateRangeStr)) {
            dateRange = "two_month";
        } else if (sixMonthStr.equals(dateRangeStr)) {
            dateRange = "six_month";
        }
        // Passes the resolved code to the outflow detail report form, tda_bigamtoutflowdetrpt, as
        // its dateRange custom parameter, and sets its localized caption.
        param.getCustomParams().put("dateRange", dateRange);
        param.setCaption(ResManager.loadKDString("大额资金流出明细表", "BigAmountFlowDetailPlugin_12", "tmc-tda-report"));
        param.setFormId("tda_bigamtoutflowdetrpt");
    }
}
