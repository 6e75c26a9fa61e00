/*
 * Builds chart data of the weighted average financing cost per currency for a set of date
 * intervals, with an extra weighted-average row across all currencies and a drill-through to
 * tda_fincostcryprdrpt. getDataSet loads cost rows, drops those whose creditor inner org is one of
 * the selected organizations, and sums balance and balance times rate per interval type, currency
 * and datetype. Currencies other than CNY, USD and HKD become OTH. Missing interval rows are
 * filled with zeros by dealEmptyRow, and parseDateType turns each datetype into a begin date. Cost
 * is finally computed as rateamount/(amount*100) and sorted by that date.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.tda.common.enums.CurrencyTypeEnum;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.FinanceCostDataHelper;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * <p>描述<br>
 * <pre>
 * Module : 司库--决策分析--图表
 *
 * </pre></p>
 *
 */

public class FinCostCurrencyPeriodQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * Field keys shared by the column list, getDataSet, getFormPrimaryKey and the subclass.
     */
    private static final String CURRENCY_NUMBER = "currencynumber";
    private static final String FINANCE_COST = "financeCost";
    private static final String DATE_RANGE = "dateRange";
    private static final String DATE = "date";

    @Override
    protected List<Object[]> getColumnItems() {

        List<Object[]> fields = new LinkedList<Object[]>();
        fields.add(new Object[]{CURRENCY_NUMBER, ResManager.loadKDString("币种", "FinCostCurrencyPeriodQingAnlsPlugin_0",
                "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{DATE, ResManager.loadKDString("日期范围", "FinCostCurrencyPeriodQingAnlsPlugin_1",
                "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        /**
         * 此字段用来保存日期范围   例如：半年，季度，月
         */
        fields.add(new Object[]{DATE_RANGE, ResManager.loadKDString("下拉框范围", "FinCostCurrencyPeriodQingAnlsPlugin_2",
                "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{FINANCE_COST, ResManager.loadKDString("融资成本", "FinCostCurrencyPeriodQingAnlsPlugin_3",
                "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {

        List<Long> allorgids = getOrgIds(paramMap);
        // Writes the org list into the caller's paramMap, so the map is changed as a side effect
        // of building the dataset.
        paramMap.put("allorgids", allorgids);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // Interval list built from the date normalized by getNewDate; parseDateType uses the same
        // normalized date, so both stay aligned.
        List<Object[]> queryDateList = FinanceCostDateHelper.getAllQueryDateList(FinanceCostDateHelper.getNewDate(queryDate));

        DataSet allDs = FinanceCostDataHelper.getFinanceDataSet(createAlgoKey(""), allorgids, queryDate, baseCurrency, orgViewId, 0L, queryDateList);
        // 过滤到组织
        allDs = allDs.select("creditorinnerorg,customtype,currencynumber,datetype,avgbalance,intrate");
        // Keeps only rows whose creditor inner org lies outside the selected organizations.
        allDs = allDs.filter("creditorinnerorg not in allorgids", Collections.singletonMap("allorgids", allorgids));
        // 分币种汇总求成本 分CNY,USD,HKD ,OTH
        DataSet groupDs = allDs.groupBy(new String[]{"customtype", "currencynumber", "datetype"}).sum("avgbalance", "amount").sum("avgbalance*intrate", "rateamount").finish();
        // Relabelling happens after grouping, so several minor currencies can leave separate OTH
        // rows for the same interval.
        groupDs = groupDs.updateField(CURRENCY_NUMBER, "case when currencynumber = 'CNY' OR currencynumber = 'USD' OR currencynumber = 'HKD' then currencynumber else 'OTH' end");
        // 求加权平均成本汇总
        DataSet[] groupDsCopy = DataSetHelper.copy(groupDs, 3);
        groupDs = groupDsCopy[0];
        DataSet avgDataSet = groupDsCopy[1];
        // These totals take in every currency, OTH included, so OTH amounts reach the chart only
        // through the AVG row.
        DataSet avaDs = avgDataSet.groupBy(new String[]{"customtype", "datetype"}).sum("amount").sum("rateamount").finish();
        avaDs = avaDs.addField("'AVG'", CURRENCY_NUMBER);
        // 排序后面小区间直接 都是有数据 但是前面大区间 由于小区间无数据 补充为0
        DataSet addData = dealEmptyRow(groupDsCopy[2].filter("currencynumber != 'OTH'"));
        // 补0后的所有区间类型
        DataSet allData = groupDs.filter("currencynumber != 'OTH'").union(addData);
        // 区间成本和平均成本
        DataSet ds = allData.union(avaDs.select(groupDs.getRowMeta().getFieldNames()));
        // 解析区间
        ds = parseDateType(ds, queryDate);

        // Maps currency numbers to display names and AVG to the localized weighted-average label;
        // any other value becomes a single space.
        String typeName = String.format("case when currencynumber='%1$s' then '%2$s' when currencynumber='%3$s' then '%4$s' when currencynumber='%5$s' then '%6$s' when currencynumber='%7$s' then '%8$s' when currencynumber='%9$s' then '%10$s' else ' ' end",
                CurrencyTypeEnum.CNY.getNumber(), CurrencyTypeEnum.CNY.getName(),
                CurrencyTypeEnum.USD.getNumber(), CurrencyTypeEnum.USD.getName(),
                CurrencyTypeEnum.HKD.getNumber(), CurrencyTypeEnum.HKD.getName(),
                CurrencyTypeEnum.OTHER.getNumber(), CurrencyTypeEnum.OTHER.getName(),
                "AVG", ResManager.loadKDString("加权平均成本", "FinanceTypeEnum_4", "tmc-tda-common", new Object[0]));

        // A null or zero amount gives 0.0 instead of dividing by zero; otherwise 1000/(400*100) =
        // 0.025 for the example above.
        DataSet result = ds.addFields(new String[]{"case when amount is null or amount=0 then 0.0 else rateamount/(amount*100) end"
                , typeName
                , "begindate"
                , "customtype"
        }, new String[]{FINANCE_COST, "currencyname", DATE, DATE_RANGE});

        // After sorting by begin date, currencynumber is overwritten with the display name, so the
        // column keyed as currency shows names.
        return result.orderBy(new String[]{DATE}).updateField(CURRENCY_NUMBER, "currencyname");
    }

    /**
     * 按区间类型填充开始日期
     * @param ds  原始数据集
     * @param queryDate 查询日期
     * @return 带 begindate 字段的数据集
     */
    private DataSet parseDateType(DataSet ds, Date queryDate) {
        // A placeholder column is added first so that the row meta reused by the map function
        // already contains begindate.
        ds = ds.addField("'0'", "begindate");
        // The returned array is indexed by datetype, so every datetype value must be a valid index
        // into it.
        String[] array = FinanceCostDateHelper.parseNewDateType(FinanceCostDateHelper.getNewDate(queryDate));
        RowMeta rowMetas = ds.getRowMeta();
        ds = ds.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }

            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList(64);
                for (String fieldName : rowMetas.getFieldNames()) {
                    Integer dateType = row.getInteger("datetype");
                    // A null datetype leaves the '0' placeholder in place.
                    if ("begindate".equals(fieldName) && dateType != null) {
                        rowInfo.add(array[dateType.intValue()]);
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }
        });
        return ds;
    }

    /**
     * Collects, for each currency seen, every key of the form interval value, currency and
     * datetype over each common range except HALF_YEAR from start to end. Keys already present are
     * removed, and zero rows are built for the rest; if a range spans 0 to 3 and USD has rows only
     * for 0 and 1, rows for 2 and 3 are added. Keys are split on "-", so no part may contain a
     * hyphen.
     */
    private DataSet dealEmptyRow(DataSet rows) {
        Set<String> allRow = new HashSet<String>(16);
        Set<String> dataRow = new HashSet<String>(16);
        List<Object[]> newRow = new ArrayList<>(10);
        Set<String> currencyType = new HashSet<>(8);
        for (Row row : rows) {
            dataRow.add(row.getString("customtype") + "-" + row.getString(CURRENCY_NUMBER) + "-" + row.getInteger("datetype"));
            if (currencyType.add(row.getString(CURRENCY_NUMBER))) {
                for (DateRangeEnum dateRangeEnum : DateRangeEnum.getCommonEnums()) {
                    if (DateRangeEnum.HALF_YEAR == dateRangeEnum) {
                        continue;
                    }
                    Integer start = dateRangeEnum.getStart();
                    Integer end = dateRangeEnum.getEnd();
                    for (int j = start; j <= end; j++) {
                        String key = dateRangeEnum.getValue() + "-" + row.getString(CURRENCY_NUMBER) + "-" + j;
                        allRow.add(key);
                    }
                }
            }
        }
        allRow.removeAll(dataRow);
        for (String tempRowKey : allRow) {
            String[] temps = tempRowKey.split("-");
            //创建空行
            newRow.add(new Object[]{temps[0], temps[1], temps[2], 0.0, 0.0});
        }
        DataSet createRows = DecisionAnlsHelper.createRow(this.getClass().getName(), rows.getRowMeta().getFieldNames(),
                rows.getRowMeta().getDataTypes(),
                newRow);
        return createRows;
    }


    @Override
    protected List<String> getLinkReport() {
        List<String> objects = Collections.singletonList("tda_fincostcryprdrpt");
        return objects;
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Clicked ids are the dateRange values, which is how fireLinkageInfo can read the range
        // from ids.
        return DATE_RANGE;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_fincostcryprdrpt");
        // ids must not be empty; only the first clicked id is passed on as dateRange.
        showParameter.getCustomParams().put("dateRange", ids.get(0));
        fireLinkageShowForm(view, showParameter);
    }

    @Override
    protected Object translateCellDisplay(String Field, Object value, Row rs) {
        if (value instanceof BigDecimal) {
            // BigDecimal cells are shown rounded half-up to five places, so 0.0123456 is shown as
            // 0.01235; other values pass through unchanged.
            return ((BigDecimal) value).setScale(5, BigDecimal.ROUND_HALF_UP);
        }
        return value;
    }
}
