/*
 * Builds a financing-cost report that breaks average balance and interest down by loan term and by
 * date period. queryDataSet loads finance rows for the periods of the chosen date dimension and
 * merges them along the organisation view. It then applies the row offset and replaces the term
 * text with a term index. filterResultDataSet sums balance and interest per organisation and for
 * the whole group (orgid -1), adds a weighted-average pseudo term 999, pivots the rows into one
 * column pair per period and term, and divides interest by balance. getColumns and genFieldNames
 * derive the same term_<period>_<term>_<range> names, so they must stay in step with the pivot.
 */
package kd.tmc.tda.report.finance.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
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
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.enums.FinanceCostTermEnum;
import kd.tmc.tda.common.helper.FinanceCostDataHelper;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @description: 按期限（区间）的融资成本列表插件
 */
public class FinanceCostByTermDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final Log logger = LogFactory.getLog(FinanceCostByTermDataListPlugin.class);

    private static final String AVGBALANCE = "avgbalance";
    private static final String AVGBALANCE_SUFFIX = "_avg";
    private static final String INTEREST = "interest";
    private static final String INTEREST_SUFFIX = "_int";
    /**
     * Temporary pivot key, concatenated as datetype_term_customtype and passed to the pivot helper
     * together with TERM_PREFIX; genFieldNames builds names of the form
     * term_<period>_<term>_<range> for the same columns.
     */
    private static final String CHANGE_FIELD = "changeField";
    private static final String CUSTOMTYPE = "customtype";

    private String ORGID = "orgid";

    private String TERM = "term";
    private String TERM_PREFIX = "term_";
    private String DATE_TYPE = "datetype";

    /**
     * Pseudo term index for the weighted-average column. It is written into the term field as the
     * string '999' and parsed back as an integer in getColumns, where it gets its own caption.
     */
    private Integer AVG_TERM = 999;

    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        Map<String, Object> paramMap = transQueryParam(reportQueryParam);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long)paramMap.get("basecurrency");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        // The period list given to the finance helper is derived from the normalised query date,
        // not from the raw one.
        List<Object[]> queryDateList = FinanceCostDateHelper.getAllQueryDateList(FinanceCostDateHelper.getNewDate(queryDate));
        DataSet financeCostDataSet = FinanceCostDataHelper.getFinanceDataSet(this.createAlgoKey(""), (List)paramMap.get("allorgids"), queryDate, baseCurrency, orgViewId, 0L, queryDateList);

        // 按日期维度过滤，未指定时默认为月
        String dateRange = (String) reportQueryParam.getCustomParam().get("dateRange");
        dateRange = EmptyUtil.isEmpty(dateRange) ? DateRangeEnum.MONTH.getValue() : dateRange;
        // Keeps only rows of the selected dimension, so later groupings on datetype never mix, for
        // example, month and quarter periods.
        financeCostDataSet = financeCostDataSet.where(CUSTOMTYPE + " = daterange", Collections.singletonMap("daterange", dateRange));

        // 根据组织视图合并数据
        DataSet orgDateSet =  TmcOrgDataHelper.getOrgDateSet(orgViewId);
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");

        financeCostDataSet = FinanceCostDataHelper.getFinanceMergeDataSet(financeCostDataSet, orgDateSet, orgId);

        // 平均余额加上行偏移量，利息 = 平均余额 * 利率 / 100
        financeCostDataSet = financeCostDataSet.updateFields(new String[] {AVGBALANCE, INTEREST}
                , new String[] {AVGBALANCE + " + rowoffset", "(" + AVGBALANCE + " + rowoffset) * intrate / 100"});
        // coloffset is kept here because filterResultDataSet adds it on top for the group-total
        // rows.
        financeCostDataSet = financeCostDataSet.select(new String[] { ORGID, "currency", TERM, DATE_TYPE, "principle", "intrate", INTEREST, "daynum", "dayweight", AVGBALANCE, "begindate"
                ,"enddate", CUSTOMTYPE ,"coloffset"});

        // Term conversion has to happen here, before filterResultDataSet groups by term, because
        // the pivoted column names use the numeric term index rather than the term text.
        financeCostDataSet = dealTermDataSet(financeCostDataSet);

        return financeCostDataSet;
    }

    /**
     * 融资成本数据处理
     */
    private DataSet processDataSet(DataSet orgDateSet, DataSet financeCostDataSet) {
        // Takes per-organisation rows keyed by orgid, datetype, term and customtype and pivots
        // them into one row per organisation. Each period and term pair becomes an _avg and an
        // _int column.
        DataSet tempDataSet = financeCostDataSet;
        // 把年、半年、季度数据 都 转为 列数据 合在一行里面
         tempDataSet = tempDataSet.addField("concat(datetype, concat('_', concat(term, concat('_', customtype))))", CHANGE_FIELD);
         Map<String, String> map = new HashMap<>(4);
         map.put(AVGBALANCE, "avg");
         map.put(INTEREST, "int");
         tempDataSet = DecisionAnlsHelper.ChangeRowToMultiColDataSet(tempDataSet, CHANGE_FIELD, ORGID, TERM_PREFIX, map);

        // The "change" names list every period, term and suffix combination, including the 999
        // average term, whether or not any row produced it.
        List<String> countFields = genFieldNames("change");

        // 补结果集无数据字段
        tempDataSet = DecisionAnlsHelper.addAbsentFields(tempDataSet, countFields);

        // 与组织维度关联
        DataSet leftJoinDs = orgDateSet.leftJoin(tempDataSet).on("rowid", ORGID)
                .select(new String[] { ORGID, "rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode" }, countFields.toArray(new String[0]))
                .finish()
                .addField("0", "sumlevel");

        // Level summation is left to the helper, keyed on orgid, mixorgname and sortcode. The
        // sumlevel 0 set above marks these organisation rows, while the group-total row gets
        // sumlevel 2.
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinDs, countFields, ORGID + "," + "mixorgname" + "," + "sortcode");

        // 去掉全0的，并返回
        sumDataSet = removeAllZeroRow(sumDataSet, new HashSet<>(countFields));

        return sumDataSet;
    }

    /**
     * 把期限字段换成期限枚举的序号
     */
    private DataSet dealTermDataSet(DataSet financeCostDataSet) {
        // The row meta is reused unchanged because only the value of term changes and it stays a
        // string.
        RowMeta rowMeta = financeCostDataSet.getRowMeta();
        return financeCostDataSet.map(new MapFunction() {
            public Object[] map(Row row) {
            Object[] data = RowUtil.toArray(row);
            String term = row.getString(TERM);
            int termIndex = rowMeta.getFieldIndex(TERM, false);
            FinanceCostTermEnum financeCostTermEnum = FinanceCostTermEnum.matchExp(term);
            // The index is stored as a string, so the term field keeps its type and the meta above
            // stays valid.
            data[termIndex] = String.valueOf(financeCostTermEnum.getIndex());
            return data;
            }

            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }


    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        // Start time for the processing-time log line at the end.
        long start = System.currentTimeMillis();
        // An empty input returns an empty set with the same fields and skips all grouping and
        // pivoting.
        if(ds.isEmpty()){
            return DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta().getFieldNames(), ds.getRowMeta().getDataTypes());
        }
        // ds feeds several pipelines below, so the group-total path works on a copy.
        DataSet allDataSet = ds.copy();
        //计算每笔融资的 平均余额、成本
        allDataSet = allDataSet.updateFields(new String[] {AVGBALANCE, INTEREST}
                , new String[] {AVGBALANCE + " + coloffset", "(" + AVGBALANCE + " + coloffset) * intrate / 100"});
        // Only the group-total rows get the coloffset adjustment. The per-organisation sums
        // further down read ds, which carries only rowoffset.
        allDataSet = allDataSet.select(new String[] { ORGID, "currency", TERM, DATE_TYPE, "principle", "intrate"
                , INTEREST, "daynum", "dayweight", AVGBALANCE, "begindate",
                "enddate", CUSTOMTYPE});
        //按customtype,datetype,term汇总整个集团数据，并获取整个集团加权平均成本（term=999）
        DataSet cryDataSetAll = allDataSet.copy().groupBy(new String[] {DATE_TYPE, TERM, CUSTOMTYPE}).sum(AVGBALANCE).sum(INTEREST)
                .finish().addField("-1", ORGID);
        // Summing over all terms gives the weighted average. Take term A with avg 1000 and int 30,
        // and term B with avg 3000 and int 150. They sum to 4000 and 180, so the later division
        // yields 0.045, whereas the plain mean of the two rates would be 0.04.
        DataSet weightedAverageSetAll = allDataSet.groupBy(new String[] {DATE_TYPE, CUSTOMTYPE}).sum(AVGBALANCE).sum(INTEREST).finish()
                .select(new String[] {DATE_TYPE, "'" + AVG_TERM + "' as " + TERM, CUSTOMTYPE, AVGBALANCE, INTEREST}).addField("-1",ORGID);
       // Term rows and term-999 rows together, all tagged with orgid -1 as the whole-group entry.
       allDataSet = cryDataSetAll.union(weightedAverageSetAll);

        // 按组织、日期类型、期限汇总
        DataSet termDataSet = ds.copy().groupBy(new String[] {ORGID, DATE_TYPE, TERM, CUSTOMTYPE}).sum(AVGBALANCE).sum(INTEREST).finish();
        //加权平均成本数据（orgid, TERM=999, 成本 = Σ利息 / Σ平均余额）
        DataSet weightedAverageSet=ds.groupBy(new String[] {ORGID, DATE_TYPE, CUSTOMTYPE}).sum(AVGBALANCE).sum(INTEREST).finish()
                .select(new String[] {ORGID, DATE_TYPE, "'" + AVG_TERM + "' as " + TERM, CUSTOMTYPE, AVGBALANCE, INTEREST});
        // Per-organisation term rows plus one term-999 row per organisation, datetype and
        // customtype.
        ds = termDataSet.union(weightedAverageSet);

        List<String> countFields = genFieldNames("change");

        allDataSet = allDataSet.addField("concat(datetype, concat('_', concat(term, concat('_', customtype))))", CHANGE_FIELD);
        Map<String, String> map = new HashMap<>(4);
        map.put(AVGBALANCE, "avg");
        map.put(INTEREST, "int");
        // The group rows are pivoted the same way as in processDataSet, so their column names
        // match the per-organisation rows.
        allDataSet = DecisionAnlsHelper.ChangeRowToMultiColDataSet(allDataSet, CHANGE_FIELD, ORGID, TERM_PREFIX, map);
        // 补结果集无数据字段
        allDataSet = DecisionAnlsHelper.addAbsentFields(allDataSet, countFields).addFields(new String[] { "-1L", "-1L", "'0'", "1", "2", "'mixorgname'", "'1'" }, new String[] { "rowid", "pid", "isgroupnode", "level", "sumlevel", "mixorgname", "sortcode" });

        // Parameters are re-read here because this method receives only the query param, not the
        // map built in queryDataSet.
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");

        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // Organisation rows come from the per-organisation sums. The group totals in allDataSet
        // are appended only after the org filter below, so that filter never removes them.
        DataSet processDataSet = processDataSet(orgDateSet, ds);

        // 根据组织过滤
        List<Long> subOrgIds;
        // The sub-organisation list, when present, takes precedence over the full organisation
        // list.
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            subOrgIds = (List<Long>) paramMap.get("suborgids");
        } else {
            subOrgIds = (List<Long>) paramMap.get("allorgids");
        }

        DataSet filterDataSet = processDataSet;
        // When neither list has entries, no organisation filter is applied.
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            filterDataSet = filterDataSet.where(ORGID + " in ids", Collections.singletonMap("ids", subOrgIds));
        }

        filterDataSet = filterDataSet.orderBy(new String[] { "sortcode" });
        String[] fieldNames = filterDataSet.getRowMeta().getFieldNames();
        // Selecting by the filtered set's field names gives the group row the same column order
        // before the union.
        filterDataSet = filterDataSet.union(allDataSet.select(fieldNames));

        // Each calc entry turns an _int/_avg pair into a rate: int 42 and avg 1200 give 0.035, not
        // a percentage, and a zero or null balance gives 0.
        List<String> calcFieldNames = genFieldNames("calc");
        calcFieldNames.addAll(Arrays.asList(new String[] { ORGID, "rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode", "sumlevel" }));

        DataSet resultDataSet = filterDataSet.select(calcFieldNames.toArray(new String[0]));
            logger.info("融资成本分析-按期限（区间）" + orgViewId + " 处理数据耗时：" + (System.currentTimeMillis() - start));
        return resultDataSet;
    }

    /**
     * Builds one column group per period of the chosen dimension and, under it, one column per
     * term plus the weighted-average column. The field keys are the unsuffixed names that the calc
     * expressions produce.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        ReportQueryParam queryParam = getQueryParam();
        Map<String, Object> queryParamMap = transQueryParam(queryParam);
        Date queryDate = DecisionAnlsHelper.getQueryDate(queryParamMap);
        String dateRange = (String) queryParam.getCustomParam().get("dateRange");

        // 期限为空则默认维度为月
        if (EmptyUtil.isEmpty(dateRange)) {
            dateRange = DateRangeEnum.MONTH.getValue();
        }

        List<String> fieldNames = genFieldNames("target");
        // 仅展示选择的维度
        String finalDateRange = dateRange;
        // Keeps only names ending in the chosen dimension value.
        fieldNames = fieldNames.stream().filter(fieldname ->  fieldname.endsWith(finalDateRange)).collect(Collectors.toList());

        DateRangeEnum dateRangeEnum = DateRangeEnum.getEnumByValue(dateRange);
        // Offset passed to the caption helper. For start 0 and end 2, the groups for date indexes
        // 0, 1 and 2 get offsets 2, 1 and 0, because diff is post-decremented once for each new
        // group.
        int diff = dateRangeEnum.getEnd() - dateRangeEnum.getStart();

        Map<String, ReportColumnGroup> groupMap = new LinkedHashMap<>();

        for (String fieldName : fieldNames) {
            // fieldName = "term_0_0_year" , prefix_dateIndex(日期序号)_termIndex(期限类型)_dateRange(日期维度)
            String[] fieldNameSplit = fieldName.split("_");

            // For "term_0_3_month" the split gives date index 0 at position 1 and term index 3 at
            // position 2.
            String dateIndex = fieldNameSplit[1];

            ReportColumnGroup reportColumnGroup = groupMap.get(TERM_PREFIX + dateIndex);
            if (reportColumnGroup == null) {
                reportColumnGroup = new ReportColumnGroup();
                reportColumnGroup.setFieldKey(TERM_PREFIX + dateIndex);
                String caption = FinanceCostDateHelper.getDateCaption(FinanceCostDateHelper.getNewDate(queryDate), dateRange, dateRangeEnum.getShortName(), diff--);
                reportColumnGroup.setCaption(new LocaleString(caption));
                groupMap.put(TERM_PREFIX + dateIndex, reportColumnGroup);
            }

            Integer termIndex = Integer.parseInt(fieldNameSplit[2]);
            FinanceCostTermEnum financeCostTermEnum = FinanceCostTermEnum.getEnumByIndex(termIndex);

            // 期限
            String description = financeCostTermEnum.getText().getDescription();
            String resourceID = financeCostTermEnum.getText().getResourceID();
            String columnCaption = ResManager.loadKDString(description, resourceID, financeCostTermEnum.getText().getSystemType());
            // The 999 pseudo term replaces the enum caption with the weighted-average text.
            if (AVG_TERM.equals(termIndex)) {
                columnCaption = ResManager.loadKDString("加权平均成本", "FinanceCostTermEnum_6", financeCostTermEnum.getText().getSystemType());
            }
           ReportColumn column =  createColumn(fieldName, columnCaption);

            reportColumnGroup.getChildren().add(column);
        }
        // LinkedHashMap keeps the groups in the order their date indexes first appear.
        groupMap.forEach((k, v) -> columns.add(v));
        return columns;
    }

    private ReportColumn createColumn(String fieldKey, String caption) {
        // Builds a right-aligned text column, 100px wide, for a single rate value.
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
     * 获取字段名称
     */
    private List<String> genFieldNames(String fieldType) {
        // 从查询参数获取日期维度
        ReportQueryParam queryParam = getQueryParam();
        // This value is read without the month default that queryDataSet and getColumns apply.
        String dateRange = (String) queryParam.getCustomParam().get("dateRange");

        List<String> fieldNames = new ArrayList<>(16);

        DateRangeEnum dateRangeEnum = DateRangeEnum.getEnumByValue(dateRange);
        // For each date index, the inner loop adds every term except UNKNOWN and then the 999
        // average term, so each period yields (number of terms minus 1 for UNKNOWN, plus 1 for
        // 999) names per field type.
        for (int i = dateRangeEnum.getStart(); i <= dateRangeEnum.getEnd(); i++) {

            // 期限
            for (FinanceCostTermEnum financeCostTermEnum : FinanceCostTermEnum.values()) {
                if (financeCostTermEnum != FinanceCostTermEnum.UNKNOWN) {
                    getFields(fieldNames, i, financeCostTermEnum.getIndex(), dateRangeEnum.getValue(), fieldType);
                }
            }
            // 加权平均成本
            getFields(fieldNames, i, AVG_TERM, dateRangeEnum.getValue(), fieldType);
        }
        return fieldNames;
    }

    private void getFields(List<String> fieldNames, int count, Integer financeCostTermEnumIndex, String dateRangeEnumValue, String fieldType) {
        // "target" gives the bare column key, "change" the _avg and _int pair from the pivot, and
        // "calc" a select expression that aliases the rate back to the bare key. Any other type
        // adds nothing.
        switch (fieldType) {
            case "target":
                fieldNames.add(TERM_PREFIX + count + "_" + financeCostTermEnumIndex + "_" + dateRangeEnumValue);
                break;
            case "change":
                fieldNames.add(TERM_PREFIX + count + "_" + financeCostTermEnumIndex + "_" + dateRangeEnumValue + AVGBALANCE_SUFFIX);
                fieldNames.add(TERM_PREFIX + count + "_" + financeCostTermEnumIndex + "_" + dateRangeEnumValue + INTEREST_SUFFIX);
                break;
            case "calc":
                String temp = TERM_PREFIX + count + "_" + financeCostTermEnumIndex + "_" + dateRangeEnumValue;
                String _int = temp + INTEREST_SUFFIX;
                String _avg = temp + AVGBALANCE_SUFFIX;
                // Guards against a zero or null balance before dividing; the *1.0 forces a
                // non-integer division.
                String calcStr = "case when " + _avg + " = 0.0  or " + _avg + " is null then 0 else " + _int + " *1.0 / " + _avg + " end as " + temp;
                fieldNames.add(calcStr);
                break;
            default:
        }
    }

}
