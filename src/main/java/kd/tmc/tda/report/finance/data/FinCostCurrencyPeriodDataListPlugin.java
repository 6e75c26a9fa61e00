/*
 * Builds a financing-cost report that shows, per organization and date period, the ratio of
 * interest to average balance for each currency type plus a weighted average across currencies.
 * queryDataSet loads financing rows for the chosen date range, applies the row offset to balance
 * and interest, and replaces each currency number by its currency type. filterResultDataSet sums
 * those rows per organization and over all rows, pivots the period and currency pairs into cry_
 * columns, joins them onto the organization tree and appends a total row with orgid -1. The
 * currency types it finds are stored in the query's custom parameters under currencyTypes, and
 * getColumns reads them to build one column group per period, so the columns match the data only
 * when filterResultDataSet has run first.
 */
package kd.tmc.tda.report.finance.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.CurrencyTypeEnum;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.FinanceCostDataHelper;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinanceingCostAnalsDataHelper;

/**
 * 融资成本分析（按币种-区间）
 */
public class FinCostCurrencyPeriodDataListPlugin extends AbstractDecisionAnlsDataPlugin {
    private static final Log logger = LogFactory.getLog(FinanceCostByTermDataListPlugin.class);
    private static final String AVGBALANCE = "avgbalance";
    private static final String AVGBALANCE_SUFFIX = "_avg";
    private static final String INTEREST = "interest";
    private static final String INTEREST_SUFFIX = "_int";
    /**
     * Temporary column that holds datetype_currencynumber_customtype and drives the row-to-column
     * pivot.
     */
    private static final String CHANGE_FIELD = "changeField";
    private static final String CUSTOMTYPE = "customtype";
    private static final String ORGID = "orgid";
    private static final String CURRENCY_NUMBER = "currencynumber";
    /**
     * Prefix of every pivoted column and of each period's column-group key.
     */
    private static final String CURRENCY_PREFIX = "cry_";
    private static final String DATE_TYPE = "datetype";
    /**
     * Currency number given to the cross-currency weighted-average rows, so they pivot into their
     * own cry_ columns and getColumns captions them as the weighted average.
     */
    private static final String AVG_COST = "999";

    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        Map<String, Object> paramMap = transQueryParam(reportQueryParam);
        // allorgids feeds the finance query here and is also the fallback organization filter in
        // filterResultDataSet when suborgids is empty.
        List<Long> allorgids = (List<Long>) paramMap.get("allorgids");
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // The query date goes through getNewDate before the period list is built, and getColumns
        // applies the same step when it makes captions.
        List<Object[]> queryDateList = FinanceCostDateHelper.getAllQueryDateList(FinanceCostDateHelper.getNewDate(queryDate));

        // 查询融资数据
        DataSet financeCostDataSet =
            FinanceCostDataHelper.getFinanceDataSet(createAlgoKey(""), allorgids, queryDate, baseCurrency,
                orgViewId, 0L, queryDateList);

        String dateRange = (String) reportQueryParam.getCustomParam().get("dateRange");
        dateRange = EmptyUtil.isEmpty(dateRange) ? DateRangeEnum.MONTH.getValue() : dateRange;
        // Only rows of the selected range are kept, and with no dateRange the month range is used,
        // the same default that getColumns applies.
        financeCostDataSet = financeCostDataSet.filter(CUSTOMTYPE + " = '" + dateRange + "'");

        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);

        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        financeCostDataSet =
            FinanceCostDataHelper.getFinanceMergeDataSet(financeCostDataSet, orgDateSet, orgId);

        // Average balance gets the row offset added, and interest is set by the expression
        // (avgbalance + rowoffset) * intrate / 100; with avgbalance 1000, rowoffset 200 and
        // intrate 5 that expression is 60.
        financeCostDataSet = financeCostDataSet.updateFields(new String[] { AVGBALANCE, INTEREST },
            new String[] { AVGBALANCE + " + rowoffset",
                "(avgbalance + rowoffset) * intrate / 100" });
        // coloffset is kept so that filterResultDataSet can compute the totals from it, while
        // rowoffset is dropped here.
        financeCostDataSet =
            financeCostDataSet.select(new String[] { ORGID, "currency", CURRENCY_NUMBER, DATE_TYPE,
                "principle", "intrate", INTEREST, "daynum", "dayweight", AVGBALANCE, "begindate",
                "enddate", CUSTOMTYPE, "coloffset" });
        // 对币种进行转换
        financeCostDataSet = dealCryDataSet(financeCostDataSet);
        return financeCostDataSet;
    }

    /**
     * 对数据集进行处理，
     *
     * @param orgDateSet 组织树结构形成的数据集
     * @param currencyCostDataSet 币种，期间，期限形成的数据集
     * @param countFields 合计需要求和的字段
     *
     * @return 最后用于展示的数据集
     */
    private DataSet processDataSet(DataSet orgDateSet, DataSet currencyCostDataSet, List<String> countFields) {
        DataSet tempDataSet = currencyCostDataSet;
        // The key reads datetype_currencynumber_customtype, for example 3_XX_month, which is the
        // order used by the change names from genFieldNames, such as cry_3_XX_month_avg.
        tempDataSet = tempDataSet.addField("concat(" + DATE_TYPE + ", concat('_', concat(" + CURRENCY_NUMBER + ", concat('_', " + CUSTOMTYPE + ")))", CHANGE_FIELD);

        // Maps each measure to the suffix its pivoted column gets.
        Map<String, String> map = new HashMap<>(4);
        map.put(AVGBALANCE, "avg");
        map.put(INTEREST, "int");
        // 行转列
        tempDataSet = DecisionAnlsHelper.ChangeRowToMultiColDataSet(tempDataSet, CHANGE_FIELD, ORGID, CURRENCY_PREFIX, map);
        // Adds every change field the pivot did not produce, so the later select and the union
        // with the total row find each column.
        tempDataSet = DecisionAnlsHelper.addAbsentFields(tempDataSet, countFields);
        //与资金组织数据集关联，无数据的组织占位
        DataSet leftJoinDs = orgDateSet.leftJoin(tempDataSet)
            .on("rowid", ORGID)
            .select(new String[]{ORGID, "rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode"}, countFields.toArray(new String[0]))
            .finish().addField("0", "sumlevel");

        // Rolls rows up the organization tree over the count fields, with orgid, mixorgname and
        // sortcode passed as the key fields.
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinDs, countFields, ORGID + "," + "mixorgname" + "," + "sortcode");
        // Drops rows whose count fields are all zero, such as tree nodes that had no data.
        sumDataSet = removeAllZeroRow(sumDataSet, new HashSet<>(countFields));
        return sumDataSet;
    }

    /**
     * 将币种编码转换为币种类型
     *
     * @param financeCostDataSet 融资数据集
     *
     * @return 转换后的数据集
     */
    private DataSet dealCryDataSet(DataSet financeCostDataSet) {
        RowMeta rowMeta = financeCostDataSet.getRowMeta();
        // Each row is copied with its currencynumber value replaced by the type from
        // CurrencyTypeEnum; the column keeps its name, so later grouping by CURRENCY_NUMBER groups
        // by type and currencies that share a type are summed together.
        return financeCostDataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);
                String currency = row.getString("currencynumber");
                int cryIndex = rowMeta.getFieldIndex("currencynumber", false);
                //根据currencynumber 获取 currencyTypeEnum对象
                String cryType = CurrencyTypeEnum.getByNumber(currency).getType();
                data[cryIndex] = cryType;
                return data;
            }

            @Override
            public RowMeta getResultRowMeta() {
                // The result meta is the input meta because only a value changes, not a column.
                return rowMeta;
            }
        });
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {

        long start = System.currentTimeMillis();
        // An empty input returns an empty set with the same meta, so no currencyTypes are stored
        // and getColumns falls back to all types.
        if (ds.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta());
        }

        //拷贝一份数据用于求合计数值  这份数据不用于明细数据展示
        DataSet allDataSet = ds.copy();
        //合计数据按列偏移量重算平均余额与利息
        allDataSet = allDataSet.updateFields(new String[]{"avgbalance","interest"},new String[]{"avgbalance + coloffset","(avgbalance + coloffset) * intrate / 100"});
        // coloffset is dropped so the totals carry the same columns as the detail rows; the totals
        // are then grouped twice over all organizations, once per period, currency and range and
        // once per period and range under currency '999', and both are tagged with orgid -1.
        allDataSet = allDataSet.select(new String[]{ORGID, "currency", CURRENCY_NUMBER, DATE_TYPE, "principle", "intrate", INTEREST, "daynum", "dayweight", AVGBALANCE, "begindate", "enddate", CUSTOMTYPE});
        //全行求各币种合计
        DataSet cryDataSetAll = allDataSet.copy().groupBy(new String[]{DATE_TYPE, CURRENCY_NUMBER, CUSTOMTYPE})
                .sum(AVGBALANCE)
                .sum(INTEREST)
                .finish().addField("-1",ORGID);

        //加权平均合计
        DataSet weightedAverageSetAll = allDataSet.groupBy(new String[]{DATE_TYPE, CUSTOMTYPE})
                .sum(AVGBALANCE)
                .sum(INTEREST)
                .finish().select(new String[]{DATE_TYPE, "'999' as " + CURRENCY_NUMBER, CUSTOMTYPE, AVGBALANCE, INTEREST}).addField("-1", ORGID);

        //数据合并  需要注意这里有两种类型的数据  1.各币种合计   2.加权平均合计
        allDataSet = cryDataSetAll.union(weightedAverageSetAll);

        //明细展示数据：按组织求各币种合计及加权平均
        ds = ds.select(new String[]{"orgid", "currency", "currencynumber", "datetype", "principle", "intrate", INTEREST, "daynum", "dayweight", AVGBALANCE, "begindate", "enddate", "customtype"});
        // Sums average balance and interest per organization, period, currency type and range;
        // summing before the later division weights each ratio by balance.
        DataSet cryDataSet = ds.copy().groupBy(new String[]{ORGID, DATE_TYPE, CURRENCY_NUMBER, CUSTOMTYPE})
                .sum(AVGBALANCE)
                .sum(INTEREST)
                .finish();
        // Same sums across all currency types of one organization, tagged '999'; for example,
        // balances 100 at rate 4 and 300 at rate 2 give interest 4 and 6, so the ratio later is 10
        // / 400 = 0.025.
        DataSet weightedAverageSet = ds.groupBy(new String[]{ORGID, DATE_TYPE, CUSTOMTYPE})
                .sum(AVGBALANCE)
                .sum(INTEREST)
                .finish().select(new String[]{ORGID, DATE_TYPE, "'999' as " + CURRENCY_NUMBER, CUSTOMTYPE, AVGBALANCE,INTEREST});
        // Union needs matching columns, which is why the weighted select lists the same fields in
        // the same order as the per-currency grouping.
        ds = cryDataSet.union(weightedAverageSet);

        //获取币种
        Set<String> currencyTypes = getCurrencyTypes(ds);
        // Because ds now holds '999' rows, the sorted set includes '999' too, and storing it lets
        // getColumns build exactly these currency columns.
        queryParam.getCustomParam().put("currencyTypes", currencyTypes);
        //生成过程字段
        List<String> countFields = genFieldNames(currencyTypes, "change");

        //将过程字段进行行转列
        allDataSet  = allDataSet.addField("concat(" + DATE_TYPE + ", concat('_', concat(" + CURRENCY_NUMBER + ", concat('_', " + CUSTOMTYPE + ")))", CHANGE_FIELD);
        Map<String, String> map = new HashMap<>(4);
        map.put(AVGBALANCE, "avg");
        map.put(INTEREST, "int");
        // Pivots the total rows keyed by orgid, which is -1 for every total row.
        allDataSet = DecisionAnlsHelper.ChangeRowToMultiColDataSet(allDataSet, CHANGE_FIELD, ORGID, CURRENCY_PREFIX, map);
        // Fills the org-tree columns that the detail rows carry, with rowid and pid -1, level 1,
        // sumlevel 2, a literal mixorgname and sortcode '1', so the total can be unioned and told
        // apart from joined rows, which start with sumlevel 0.
        allDataSet = DecisionAnlsHelper.addAbsentFields(allDataSet, countFields)
                           .addFields(new String[]{"-1L", "-1L", "'0'", "1", "2", "'mixorgname'","'1'"},
                                   new String[]{"rowid", "pid", "isgroupnode", "level",  "sumlevel","mixorgname","sortcode"});


        Map<String, Object> paramMap = transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // The organization tree is loaded again from the view id, since the one loaded in
        // queryDataSet is not kept.
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        //对数据集进行处理，计算出过程字段  （区间  币种  期限）
        DataSet processDataSet = processDataSet(orgDateSet, ds, countFields);

        //根据Suborgids参数进行过滤数据
        List<Long> subOrgIds;
        // suborgids narrows the rows when present, otherwise allorgids is the filter, and when
        // both lists are empty no filter is applied.
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            subOrgIds = (List<Long>) paramMap.get("suborgids");
        } else {
            subOrgIds = (List<Long>) paramMap.get("allorgids");
        }
        DataSet filterDataSet = processDataSet;
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            filterDataSet = filterDataSet.where("orgid in ids",
                    Collections.singletonMap("ids", subOrgIds));
        }

        // Sorting by sortcode puts the detail rows in organization-tree order before the total row
        // is unioned.
        filterDataSet = filterDataSet.orderBy(new String[]{"sortcode"});
        //将合计数据合并到列表中
        String[] fieldNames = filterDataSet.getRowMeta().getFieldNames();

        // Selecting the totals by the detail set's field names puts their columns in the same
        // order, as union requires.
        filterDataSet = filterDataSet.union(allDataSet.select(fieldNames));

        // 由于前面已经转换成过程字段（参考：genFieldNames(currencyTypes, "change")），所以得根据计算公式将目标字段生成好
        List<String> calcFieldNames = genFieldNames(currencyTypes, "calc");
        // Besides the ratio expressions, the org-tree columns are carried through to the result.
        calcFieldNames.addAll(Arrays.asList("orgid", "rowid"
                , "pid", "isgroupnode", "level", "mixorgname", "sortcode", "sumlevel"));

        // Each calc expression turns a pair of change columns into a ratio column named like the
        // target field, for example cry_3_XX_month.
        DataSet resultDataSet = filterDataSet.select(calcFieldNames.toArray(new String[0]));

        logger.info("融资成本分析-按币种（区间）" + orgViewId + " 处理数据耗时：" + (System.currentTimeMillis() - start));
        return resultDataSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        ReportQueryParam queryParam = getQueryParam();
        Map<String, Object> queryParamMap = transQueryParam(queryParam);
        Date queryDate = DecisionAnlsHelper.getQueryDate(queryParamMap);

        String dateRange = (String) queryParam.getCustomParam().get("dateRange");
        //若日期区间为空，则默认按月为区间
        if (EmptyUtil.isEmpty(dateRange)) {
            dateRange = DateRangeEnum.MONTH.getValue();
        }

        //币种类型集合，未取到时使用全部币种类型及加权平均
        Set<String> currencyTypes =
                (Set<String>) this.getQueryParam().getCustomParam().get("currencyTypes");

        // currencyTypes is missing when filterResultDataSet did not store it, for example on an
        // empty result, and then every enum type plus '999' gets columns.
        if (EmptyUtil.isEmpty(currencyTypes)) {
            currencyTypes = Arrays.stream(CurrencyTypeEnum.values())
                    .map(CurrencyTypeEnum::getType).collect(Collectors.toSet());
            currencyTypes.add(AVG_COST);
        }

        //通过日期区间动态生成目标字段
        final List<String> fieldNames = genFieldNames(currencyTypes, "target");
        // 只取对应周期的列
        String finalDateRange = dateRange;
        // Keeps target names that end with the range value.
        List<String> filterFieldNames = fieldNames.stream()
            .filter(fieldname -> fieldname.endsWith(finalDateRange)).collect(Collectors.toList());

        // 分组列生成（这里分组列的生成逻辑得注意：因为是按日期区间区分的 所以是一个分组列生成日期列）
        DateRangeEnum dateRangeEnum = DateRangeEnum.getEnumByValue(dateRange);
        // diff counts down once per new group, so the first period group gets end - start and the
        // last gets 0; with start 1 and end 12 it runs 11, 10 and so on down to 0, and
        // getDateCaption turns each value into the caption.
        int diff = dateRangeEnum.getEnd() - dateRangeEnum.getStart();
        //分组容器
        Map<String, ReportColumnGroup> groupMap = new LinkedHashMap<>();
        for (String fieldName : filterFieldNames) {
            // Target names are cry_period_type_range, so index 1 is the period and index 2 the
            // currency type.
            String[] fieldNameSplit = fieldName.split("_");

            // 组名 key = 不同的日期
            String dateIndex = fieldNameSplit[1];
            String key = CURRENCY_PREFIX + dateIndex;

            // The LinkedHashMap keeps groups in the period order that genFieldNames produced.
            ReportColumnGroup reportColumnGroup = groupMap.get(key);
            if (reportColumnGroup == null) {
                reportColumnGroup = new ReportColumnGroup();
                reportColumnGroup.setFieldKey(key);

                String caption = FinanceCostDateHelper.getDateCaption(
                    FinanceCostDateHelper.getNewDate(queryDate), dateRange,
                    dateRangeEnum.getShortName(), diff--);
                reportColumnGroup.setCaption(new LocaleString(caption));
                groupMap.put(key, reportColumnGroup);
            }
            // 不同的币种
            String cryType = fieldNameSplit[2];
            CurrencyTypeEnum currencyTypeEnum = CurrencyTypeEnum.getByType(cryType);
            // A type that is neither an enum type nor '999' gets an empty caption.
            String columnCaption = "";
            if (EmptyUtil.isNoEmpty(currencyTypeEnum)) {
                columnCaption = currencyTypeEnum.getName();
            } else if (AVG_COST.equals(cryType)) {
                columnCaption = FinanceingCostAnalsDataHelper.getWeightAvgCostKDString();
            }
            ReportColumn column = createColumn(fieldName, columnCaption);
            reportColumnGroup.getChildren().add(column);
        }
        // Groups are appended after any columns passed in.
        groupMap.forEach((k, v) -> columns.add(v));
        return columns;
    }

    private ReportColumn createColumn(String fieldKey, String caption) {
        // Builds a right-aligned text column 100px wide with the given key and caption.
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setFieldType("text");
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setWidth(new LocaleString("100px"));

        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("right");
        reportColumn.setStyle(columnStyle);
        return reportColumn;
    }

    /**
     * 生成指定名称的字段
     *
     * @param currencyTypes 币种
     * @param fieldType 字段类型（target、change、calc）
     *
     * @return 字段名列表
     */
    private List<String> genFieldNames(Set<String> currencyTypes, String fieldType) {
        ReportQueryParam queryParam = getQueryParam();
        String dateRange = (String) queryParam.getCustomParam().get("dateRange");

        List<String> fieldNames = new LinkedList<>();
        DateRangeEnum dateRangeEnum = DateRangeEnum.getEnumByValue(dateRange);
        int i = 0;
        // The outer loop runs over periods from start to end inclusive and the inner loop over
        // currency types in set order, so names come grouped by period; a range of 1 to 3 with
        // types A and '999' yields six target names.
        for (i = dateRangeEnum.getStart(); i <= dateRangeEnum.getEnd(); i++) {
            for (String currencyType : currencyTypes) {
                getFields(fieldNames, i, currencyType, dateRangeEnum.getValue(), fieldType);
            }
        }
        return fieldNames;
    }

    /**
     * Appends the names for one period and currency type: one name for target, the _avg and _int
     * pair for change, or a case expression for calc; any other field type adds nothing.
     */
    private void getFields(List<String> fieldNames, int count, String currencyType, String dateRangeEnumValue, String fieldType) {
        switch (fieldType) {
            case "target" :
                fieldNames.add("cry_" + count + "_" + currencyType + "_" + dateRangeEnumValue);
                break;
            case "change" :
                fieldNames.add("cry_" + count + "_" + currencyType + "_" + dateRangeEnumValue + "_avg");
                fieldNames.add("cry_" + count + "_" + currencyType + "_" + dateRangeEnumValue + "_int");
                break;
            case "calc" : {
                String temp = "cry_" + count + "_" + currencyType + "_" + dateRangeEnumValue;
                String _int = temp + "_int";
                String _avg = temp + "_avg";
                // Divides interest by average balance and gives 0 when the balance is 0 or null;
                // for example, int 6 and avg 300 give 0.02.
                String calcStr = "case when " + _avg + " = 0.0" + "  or " + _avg + " is null then 0 else " + _int + " *1.0 / " + _avg + " end as " + temp;
                fieldNames.add(calcStr);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 获取币种集合
     *
     * @param ds 币种，期间，期限形成的数据集
     *
     * @return 币种类型集合
     */
    private Set<String> getCurrencyTypes(DataSet ds) {
        // The TreeSet sorts the types, which sets the currency order inside each period group.
        Set<String> currencyTypes = new TreeSet<>();
        DataSet copy = null;
        try {
            // Grouping a copy by currencynumber yields the distinct values without consuming ds.
            copy = ds.copy().groupBy(new String[]{CURRENCY_NUMBER}).finish();
            for (Row row : copy) {
                String cryNum = row.getString(CURRENCY_NUMBER);
                currencyTypes.add(cryNum);
            }
            return currencyTypes;
        } finally {
            if (copy != null) {
                copy.close();
            }
        }
    }

}
