/*
 * Builds a month-by-month series of inflow, outflow and net inflow over the twelve full months
 * that end just before the month of the query date. getDataSet reads the org view, query date and
 * base currency from the parameters. getDateFilterStr builds the date filter and also stores the
 * window bounds in instance fields that addAbsentMonthRow later reads, so it must run first.
 * Transaction summaries are filtered to the window, summed per month, padded with zero rows for
 * months without data, and given a constant click column used as the drill-through key.
 */
package kd.tmc.tda.report.settle.qing.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class FundFlowTrendDataPulgin extends AbstractDecisionAnlsQingDataPlugin {

    private String MONTH_DATE = "monthdate";// 日期类型月份
    private String CLICK = "click";
    /**
     * Window bounds written by getDateFilterStr and read by addAbsentMonthRow; they stay null
     * until getDataSet has run.
     */
    private Date starDate = null;
    private Date endDate = null;
    /**
     * Sets both the window length and the number of months checked for padding, so the window and
     * the padding always cover the same months.
     */
    private int dateOffset = 12;

    private String COMPANY = "org";
    private String CURRENCY = "currency";
    private String CREDIT_AMOUNT = "creditamount";
    private String DEBIT_AMOUNT = "debitamount";
    private String NET_INFLOW = "net_inflow";

    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{CREDIT_AMOUNT, ResManager.loadKDString("收入", "FundFlowTrendDataPulgin_0", "tmc-tda-report",new Object[0]), QingFieldType.Number.toNumber(),Boolean.FALSE});
        fields.add(new Object[]{DEBIT_AMOUNT, ResManager.loadKDString("支出", "FundFlowTrendDataPulgin_1", "tmc-tda-report",new Object[0]), QingFieldType.Number.toNumber(),Boolean.FALSE});
        // net_inflow is derived after the monthly sums as creditamount minus debitamount, e.g. 800
        // in and 300 out give 500.
        fields.add(new Object[]{NET_INFLOW, ResManager.loadKDString("净流入", "FundFlowTrendDataPulgin_2", "tmc-tda-report",new Object[0]), QingFieldType.Number.toNumber(),Boolean.FALSE});
        fields.add(new Object[]{MONTH_DATE, ResManager.loadKDString("月份", "FundFlowTrendDataPulgin_3", "tmc-tda-report",new Object[0]), QingFieldType.Date.toNumber(),Boolean.FALSE});
        fields.add(new Object[]{CLICK, ResManager.loadKDString("点击穿透字段", "FundFlowTrendDataPulgin_4", "tmc-tda-report",new Object[0]), QingFieldType.String.toNumber(),Boolean.FALSE});
        return fields;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // 参数解析
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long baseCurrencyId = (Long)paramMap.get("basecurrency");
        HashMap<String, Object> dateMap = new HashMap<>(2);
        // dateMap receives the starDate and endDate values that the named parameters in the
        // returned filter string refer to.
        String dateFilterStr = getDateFilterStr(queryDate, dateMap);
        // 1.查询交易流水
        DataSet transDetail = SettleDataHelper.queryTransDetailsSummary(getClass().getName(), orgViewId, baseCurrencyId, getOrgIds(paramMap), queryDate)
                .filter(dateFilterStr, dateMap)
                .select(new String[]{COMPANY, MONTH_DATE, CURRENCY, CREDIT_AMOUNT, DEBIT_AMOUNT});
        // Row metadata is read before the emptiness check so the empty result can reuse the same
        // field names and types.
        RowMeta rowMeta = transDetail.getRowMeta();

        // 1.1 如果取到的交易流水为空,直接返回空
        if(transDetail.isEmpty()){
            // The empty result lists company, monthdate, currency, creditamount, debitamount and
            // net_inflow, with net_inflow typed BigDecimal.
            List<String> fieldNames = Stream.of(rowMeta.getFieldNames()).collect(Collectors.toList());
            fieldNames.add(NET_INFLOW);
            List<DataType> dataTypes = Stream.of(rowMeta.getDataTypes()).collect(Collectors.toList());
            dataTypes.add(DataType.BigDecimalType);
            return DecisionAnlsHelper.createEmptyDataSet(fieldNames.toArray(new String[0]),
                    dataTypes.toArray(new DataType[0]));
        }
        // 2.分组汇总计算
        DataSet resultDataSet = transDetail.groupBy(new String[]{MONTH_DATE}).sum(CREDIT_AMOUNT).sum(DEBIT_AMOUNT)
                .finish()
                .addField(CREDIT_AMOUNT + "-" + DEBIT_AMOUNT, NET_INFLOW);

        // 3.有的本位币没有某个月的数据, 补齐
        resultDataSet = addAbsentMonthRow(resultDataSet);

        // 4.增加超链接
        resultDataSet = resultDataSet.addField("'click'", CLICK);
        return resultDataSet;
    }

    /**
     * Checks each of the dateOffset months from starDate onward and adds a zero row for any month
     * without a matching monthdate. With a window starting at month M-12 and data only for M-12
     * and M-5, ten zero rows are added.
     */
    private DataSet addAbsentMonthRow(DataSet dataSet) {
        Collection<Object[]> collection = new ArrayList<>();
        for(int i = 0; i < dateOffset; i++){
            Date month = DateUtils.getFirstDateOfAnyMonth(starDate, i);
            String monthStr = DateUtils.formatString(month, "yyyy-MM-dd");
            // The existence test runs on a copy and compares the yyyy-MM-dd text of monthdate with
            // the first day of the month, leaving dataSet itself for the union below.
            boolean exist = dataSet.copy()
                    .filter("TO_CHAR(" + MONTH_DATE + ",'yyyy-MM-dd')='" + monthStr + "'").hasNext();
            if(!exist){ // 不存在, 新增一行空数据
                // Values follow the column order monthdate, creditamount, debitamount, net_inflow
                // produced by the grouping; the month is converted to a timestamp to match
                // monthdate.
                collection.add(new Object[]{DataType.convertValue(DataType.TimestampType, month),
                        "0.00", "0.00", "0.00"});
            }
        }
        // 补齐数据
        DataSet createDataSet = DecisionAnlsHelper.createRow(getClass().getName(),
                dataSet.getRowMeta().getFieldNames(),
                dataSet.getRowMeta().getDataTypes(),
                collection);
        dataSet = dataSet.union(createDataSet);
        return dataSet;
    }

    private String getDateFilterStr(Date currentDate, Map<String, Object> dateMap) {
        // With a query date in month M, starDate is the first day of M-12 and endDate the last day
        // of M-1, so the current month is excluded.
        starDate = DateUtils.getFirstDateOfAnyMonth(currentDate, -dateOffset);
        endDate = DateUtils.getLastDateOfAnyMonth(currentDate, -1);
        dateMap.put("starDate", starDate);
        dateMap.put("endDate", endDate);
        String dateFilterStr = MONTH_DATE + ">=" + "starDate and " + MONTH_DATE + "<=" + "endDate";
        return dateFilterStr;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_fundflowtrendrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // 数据集主键
        return CLICK;
    }

    @Override
    public void fireLinkageInfo(List<String> ids,String pageId,String formId,String appId){
        // No custom parameters are set, so the trend report opens without the clicked id or the
        // date window.
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter=new ReportShowParameter();
        showParameter.setFormId("tda_fundflowtrendrpt");
        showParameter.setCaption(ResManager.loadKDString("资金流入流出趋势分析表", "FundFlowTrendDataPulgin_5", "tmc-tda-report",new Object[0]));
        fireLinkageShowForm(view, showParameter);
    }

    @Override
    protected Set<String> getAmountFields(){
        return new HashSet<String>(){{
            add(CREDIT_AMOUNT);
            add(DEBIT_AMOUNT);
            add(NET_INFLOW);
        }};
    }

}
