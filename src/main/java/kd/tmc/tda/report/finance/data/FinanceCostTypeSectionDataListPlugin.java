/*
 * Builds a finance-cost report that spreads average financing balances and balance-weighted
 * interest amounts across date intervals and financing types for each organization. queryDataSet
 * loads financing data through the helpers, applies merge offsets, and sums it per org, range
 * type, financing type and date type. filterResultDataSet keeps the chosen range type and pivots
 * those rows into one column set per interval and type. It then rolls the amounts up the org tree,
 * keeps the selected orgs, appends a total row with column offsets folded in, and adds percentage
 * average-rate text columns. The generated field names travel through paramMap and then the
 * query's custom param, so getColumns can build rate headers only after filterResultDataSet has
 * stored them.
 */
package kd.tmc.tda.report.finance.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.enums.FinanceTypeEnum;
import kd.tmc.tda.common.helper.FinanceCostDataHelper;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @description: 融资成本--按融资类型分区间统计
 */
public class FinanceCostTypeSectionDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Key of the org-tree rows, joined against the data's orgid.
     */
    private static final String ROWID               = "rowid";
    private static final String AMOUNT              = "amount";
    private static final String FINANCE_TYPE        = "financetype";
    /**
     * paramMap key that carries the pivot column names from buildAmountFields to
     * offsetTotalDataSet and buildProfitFields.
     */
    private static final String AMOUNT_FIELD_NAMES  = "amountFieldNames";
    /**
     * Custom-param key read by getColumns to lay out the rate headers.
     */
    private static final String PROFIT_FIELD_NAMES  = "profitFieldNames";

    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        // Returns one row per orgid, customtype, financetype and datetype; later steps pivot and
        // further sum these rows.
        Map<String, Object> paramMap = transQueryParam(param);
        // 选中组织
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        // 选中日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // 选中体系
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // 组织对象
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // 本位币
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // 根据查询日期生成的查询日期列表
        List<Object[]> dateList = FinanceCostDateHelper.getAllQueryDateList(FinanceCostDateHelper.getNewDate(queryDate));
        // 处理之后的融资数据
        DataSet allDs = FinanceCostDataHelper.getFinanceDataSet(getClass().getName(), orgIds, queryDate,
                baseCurrency, orgViewId, orgId, dateList);
        // 保留所需字段
        allDs = allDs.select(
                "orgid,orgid company,creditorinnerorg,customtype,financetype,datetype,avgbalance,intrate");
        // 获取组织体系对应的组织树
        DataSet orgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // 合并抵消数据
        allDs = FinanceCostDataHelper.getFinanceMergeDataSet(allDs, orgDataSet, orgId);
        // 余额加上行抵消金额
        allDs = allDs.updateField("avgbalance", "avgbalance + rowoffset");
        // Summing avgbalance*intrate lets a later rateamount/amount give a balance-weighted rate:
        // balances 100 at 4 and 300 at 6 sum to 400 and 2200, which gives 5.5. Column offsets are
        // summed separately so that only the total row adds them in.
        return allDs.groupBy(new String[] {"orgid", "customtype", "financetype", "datetype"})
                .sum("avgbalance", AMOUNT)
                .sum("avgbalance*intrate", "rateamount")
                .sum("coloffset", "amountcoloffset")
                .sum("coloffset*intrate", "rateamountcoloffset")
                .finish();
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);
        // 取页面所选择的数据范围类型的融资数据
        ds = ds.filter("customtype=\'" + getCustomType(paramMap) + "\'");

        // Adds the pivot columns and stores their names in paramMap for the later total-row and
        // rate steps.
        ds = this.buildAmountFields(ds, paramMap);

        // Grouping by orgid alone collapses the datetype and financetype rows into one row per
        // org.
        GroupbyDataSet groupbyDs = ds.groupBy(new String[] {"orgid"});

        for (String fieldName : ds.getRowMeta().getFieldNames()) {
            // "rateamount" also ends with "amount", so base and pivoted amounts, rate amounts and
            // offsets are all summed; other columns are dropped by the grouping.
            if (fieldName.endsWith(AMOUNT) || fieldName.endsWith("coloffset")) {
                groupbyDs.sum(fieldName);
            }
        }

        ds = groupbyDs.finish();

        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");

        // Collects the same suffix-matched fields from the grouped result to drive the join
        // select, the level roll-up and the zero-row check.
        List<String> sumFields = getSumField(ds);

        // 获取组织体系对应的组织树
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // 左关联组织树与加工数据
        DataSet orgJoinSet = orgDateSet.leftJoin(ds).on(ROWID, "orgid")
                .select(DecisionAnlsHelper.getSelectField(sumFields)).finish();
        // 按组织层级汇总金额数据
        ds = getSumDataSetByLevel(orgJoinSet, sumFields, "sortcode,orgid,mixorgname");

        // The first company chosen in the page filter is used only when no sub-orgs are given.
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) param.getFilter()
                .getFilterItem("filter_company").getValue();
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        // With no sub-orgs, only the selected company's row is kept; otherwise only the listed
        // sub-orgs' rows are kept.
        if (EmptyUtil.isEmpty(subOrgIds)) {
            ds = ds.filter("rowid=" + ((DynamicObject) parentOrgs.get(0)).getString("id"));

        } else {
            ds = ds.filter("rowid in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds));
        }

        ds = removeAllZeroRow(ds, new HashSet<>(sumFields));

        // Rows are sorted into tree order, and a constant groupcol puts every row into one group
        // so that addSubTotalDataSet yields a single total row.
        ds = ds.orderBy(new String[] {"sortcode"}).addField("'groupcol'", "groupcol");
        DataSet totalSet = addSubTotalDataSet(ds, Collections.singletonList("groupcol"), sumFields, "mixorgname");
        // Column offsets are added to the total row only, not to the per-org rows.
        totalSet = this.offsetTotalDataSet(totalSet, paramMap);
        DataSet resultDs = ds.union(totalSet);
        // Rates are built after the union so that both org rows and the total row get them.
        return buildProfitFields(resultDs, paramMap, param);
    }

    /**
     * Emits four fields per date type and financing type, named like "3_1_amount", always in the
     * order amount, rateamount, amountcoloffset, rateamountcoloffset; offsetTotalDataSet and
     * buildProfitFields rely on that stride of four.
     */
    private DataSet buildAmountFields(DataSet ds, Map<String, Object> paramMap) {
        int[] dateTypes = this.getDateTypes(paramMap);
        List<Integer> financeTypes = this.getFinanceTypes(ds);
        // An extra average column block per date type is added only when more than one financing
        // type is present.
        boolean isCalculateAverage = financeTypes.size() > 1;

        // With 3 date types and 2 financing types the size is 4*3*(2+1)=36; with 1 financing type
        // it is 4*3*1=12.
        int size = isCalculateAverage ? (4 * dateTypes.length * (financeTypes.size() + 1))
                : (4 * dateTypes.length * financeTypes.size());

        String[] amountFieldNames = new String[size];
        String[] amountFieldValues = new String[size];

        int i = 0;
        for (int dateType : dateTypes) {
            for (int financeType : financeTypes) {
                amountFieldNames[i] = dateType + "_" + financeType + "_" + AMOUNT;
                amountFieldNames[i + 1] = dateType + "_" + financeType + "_rateamount";
                amountFieldNames[i + 2] = dateType + "_" + financeType + "_amountcoloffset";
                amountFieldNames[i + 3] = dateType + "_" + financeType + "_rateamountcoloffset";

                // Each case expression keeps the value only on rows of the matching date and
                // financing type and puts 0.0 on all other rows, so the later orgid sum gathers
                // each cell.
                amountFieldValues[i] = "case when datetype=" + dateType + " and " + FINANCE_TYPE + "=" + financeType
                        + " then amount else 0.0 end";
                amountFieldValues[i + 1] = "case when datetype=" + dateType + " and " + FINANCE_TYPE + "=" + financeType
                        + " then rateamount else 0.0 end";
                amountFieldValues[i + 2] = "case when datetype=" + dateType + " and " + FINANCE_TYPE + "=" + financeType
                        + " then amountcoloffset else 0.0 end";
                amountFieldValues[i + 3] = "case when datetype=" + dateType + " and " + FINANCE_TYPE + "=" + financeType
                        + " then rateamountcoloffset else 0.0 end";
                i = i + 4;
            }

            // The average block tests only datetype, so it sums across every financing type of
            // that interval.
            if (isCalculateAverage) {
                amountFieldNames[i] = dateType + "_" + FinanceTypeEnum.AVERAGE.getNumber() + "_" + AMOUNT;
                amountFieldNames[i + 1] = dateType + "_" + FinanceTypeEnum.AVERAGE.getNumber() + "_rateamount";
                amountFieldNames[i + 2] = dateType + "_" + FinanceTypeEnum.AVERAGE.getNumber() + "_amountcoloffset";
                amountFieldNames[i + 3] = dateType + "_" + FinanceTypeEnum.AVERAGE.getNumber() + "_rateamountcoloffset";

                amountFieldValues[i] = "case when datetype=" + dateType + " then amount else 0.0 end";
                amountFieldValues[i + 1] = "case when datetype=" + dateType + " then rateamount else 0.0 end";
                amountFieldValues[i + 2] = "case when datetype=" + dateType + " then amountcoloffset else 0.0 end";
                amountFieldValues[i + 3] = "case when datetype=" + dateType + " then rateamountcoloffset else 0.0 end";
                i = i + 4;
            }
        }
        // Stored in the same paramMap that filterResultDataSet later hands to offsetTotalDataSet
        // and buildProfitFields.
        paramMap.put(AMOUNT_FIELD_NAMES, amountFieldNames);
        return ds.addFields(amountFieldValues, amountFieldNames);
    }

    /**
     * 合计行融资金额与抵消金额合并
     * @return totalSet
     */
    private DataSet offsetTotalDataSet(DataSet totalSet, Map<String, Object> paramMap) {
        // Walks the names four at a time and rewrites each amount and rate amount as itself plus
        // its column offset, for example 3_1_amount becomes 3_1_amount+3_1_amountcoloffset.
        String[] amountFieldNames = (String[]) paramMap.get(AMOUNT_FIELD_NAMES);
        if (EmptyUtil.isEmpty(amountFieldNames)) {
            return totalSet;
        }
        // Number of four-field groups, each giving two updated fields.
        int size = amountFieldNames.length / 4;

        String[] fieldNames = new String[2 * size];
        String[] fieldValues = new String[fieldNames.length];

        for (int i = 0; i < size; i++) {
            String amountName = amountFieldNames[4 * i];
            String rateAmountName = amountFieldNames[4 * i + 1];
            String amountColOffSetName = amountFieldNames[4 * i + 2];
            String rateAmountColOffSetName = amountFieldNames[4 * i + 3];

            fieldNames[2 * i] = amountName;
            fieldNames[2 * i + 1] = rateAmountName;
            fieldValues[2 * i] = amountName + "+" + amountColOffSetName;
            fieldValues[2 * i + 1] = rateAmountName + "+" + rateAmountColOffSetName;
        }
        return totalSet.updateFields(fieldNames, fieldValues);
    }

    /**
     * Adds one rate text column per four-field group, named by replacing the trailing "_amount"
     * segment with "_profit", as in "3_1_amount" to "3_1_profit".
     */
    private DataSet buildProfitFields(DataSet ds, Map<String, Object> paramMap, ReportQueryParam param) {
        String[] amountFieldNames = (String[]) paramMap.get(AMOUNT_FIELD_NAMES);
        if (EmptyUtil.isNoEmpty(amountFieldNames)) {
            int size = amountFieldNames.length / 4;
            String[] profitFieldNames = new String[size];      //平均利率字段
            String[] profitFieldValues = new String[size];

            for (int i = 0; i < size; i++) {
                String amountName = amountFieldNames[4 * i];
                String rateAmountName = amountFieldNames[4 * i + 1];

                // A zero or null amount yields 0.00 instead of dividing by zero; otherwise rate
                // amount over amount is rounded to 2 places, so 2200/400 gives 5.5 followed by
                // "%".
                profitFieldNames[i] = amountName.substring(0, amountName.lastIndexOf("_")) + "_profit";
                // 平均利率=加权利率金额/融资金额
                String s = String.format("case when (%1$s is null or %1$s=0) then 0.00 else round(%2$s/%1$s, 2) end",
                        amountName, rateAmountName);
                profitFieldValues[i] = "concat(" + s + ", \'%\')";
            }
            // Published in the query custom param so that getColumns, which reads it back from
            // getQueryParam, can build headers.
            param.getCustomParam().put(PROFIT_FIELD_NAMES, profitFieldNames);
            return ds.addFields(profitFieldValues, profitFieldNames);
        }
        return ds;
    }

    /**
     * 构建平均利率表头
     * @return List<AbstractReportColumn>
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // Groups rate columns under one header per date-type prefix, captioned from the date-type
        // text array, and captions each column with its financing type's name.
        String[] profitFieldNames = (String[]) getQueryParam().getCustomParam().get(PROFIT_FIELD_NAMES);
        if (EmptyUtil.isEmpty(profitFieldNames)) {
            return columns;
        }

        ReportQueryParam queryParam = getQueryParam();
        Map<String, Object> paramMap = transQueryParam(queryParam);

        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        String[] dateTypeArray = FinanceCostDateHelper.parseNewDateType(FinanceCostDateHelper.getNewDate(queryDate));

        Map<String, String> typeNameMap = financeTypeNameMap();
        // LinkedHashMap keeps the header groups in the order first met, which follows the
        // date-type-outer order of the generated names.
        Map<String, ReportColumnGroup> allColumnGroupMap = new LinkedHashMap<>(32);

        // 匹配分组与字段
        Set<String> allProfitColumns = new HashSet<>(8);

        for (String profitFieldName : profitFieldNames) {
            if (!allProfitColumns.contains(profitFieldName)) {
                allProfitColumns.add(profitFieldName);
                // Names have the form dateType_financeType_profit, so the first two parts give the
                // group key and the type number.
                String[] splits = profitFieldName.split("_");
                String dateStr = splits[0];
                String type = splits[1];

                ReportColumnGroup group;
                if (allColumnGroupMap.containsKey(dateStr)) {
                    group = allColumnGroupMap.get(dateStr);
                } else {
                    group = new ReportColumnGroup();
                    group.setHideSingleColumnRow(false);
                    group.setFieldKey(dateStr);
                    if (dateStr != null) {
                        // The numeric date prefix is used directly as an index into dateTypeArray.
                        group.setCaption(new LocaleString(dateTypeArray[Integer.parseInt(dateStr)]));
                    } else {
                        group.setCaption(new LocaleString(""));
                    }
                    allColumnGroupMap.put(dateStr, group);
                }

                ReportColumn newCol = new ReportColumn();
                newCol.setHideSingleColumnRow(false);
                newCol.setFieldKey(profitFieldName);
                // 报表列数据类型
                newCol.setFieldType("text");
                newCol.setCaption(new LocaleString(typeNameMap.get(type)));
                ColumnStyle style = new ColumnStyle();
                style.setTextAlign("right");
                newCol.setStyle(style);
                group.getChildren().add(newCol);
            }
        }
        // The rate groups are appended after the columns passed in.
        columns.addAll(allColumnGroupMap.values());
        return columns;
    }

    /**
     * Applies the same suffix rule as the orgid grouping loop, so both select the same fields.
     */
    private static List<String> getSumField(DataSet ds) {
        List<String> sumField = new ArrayList<>(64);
        for (String fieldName : ds.getRowMeta().getFieldNames()) {
            if (fieldName.endsWith(AMOUNT) || fieldName.endsWith("coloffset")) {
                sumField.add(fieldName);
            }
        }
        return sumField;
    }

    /**
     * Expands the range type's inclusive start..end bounds into an array; start 3 and end 5 give
     * [3, 4, 5].
     */
    private int[] getDateTypes(Map<String, Object> paramMap) {
        String customType = getCustomType(paramMap);
        DateRangeEnum dateRangeEnum = DateRangeEnum.getEnumByValue(customType);
        int start = dateRangeEnum.getStart();
        int end = dateRangeEnum.getEnd();

        int length = end - start + 1;
        int[] array = new int[length];
        for (int i = 0; i < length; i++) {
            array[i] = (start++);
        }
        return array;
    }

    /**
     * Groups a copy so that the caller's DataSet is not consumed, collects the distinct non-null
     * financing types, and closes the copy in finally.
     */
    private List<Integer> getFinanceTypes(DataSet ds) {
        List<Integer> financeTypes = new ArrayList<>(6);
        DataSet copy = null;
        try {
            copy = ds.copy().groupBy(new String[] {FINANCE_TYPE}).finish();
            while (copy.hasNext()) {
                Row row = copy.next();
                Integer financeType = row.getInteger(FINANCE_TYPE);
                if (financeType != null) {
                    financeTypes.add(financeType);
                }
            }
            return financeTypes;
        } finally {
            if (copy != null) {
                copy.close();
            }
        }
    }

    /**
     * Maps each financing type number to its display text, including the average type used by the
     * extra column block.
     */
    private Map<String, String> financeTypeNameMap() {
        Map<String, String> map = new HashMap<>(8);
        map.put(FinanceTypeEnum.BANK.getNumber(), FinanceTypeEnum.BANK.getText());
        map.put(FinanceTypeEnum.BOND.getNumber(), FinanceTypeEnum.BOND.getText());
        map.put(FinanceTypeEnum.COMPANY.getNumber(), FinanceTypeEnum.COMPANY.getText());
        map.put(FinanceTypeEnum.OTHER.getNumber(), FinanceTypeEnum.OTHER.getText());
        map.put(FinanceTypeEnum.AVERAGE.getNumber(), FinanceTypeEnum.AVERAGE.getText());
        return map;
    }

    /**
    * 报表查询参数中的融资数据范围类型默认为月
    */
    private String getCustomType(Map<String, Object> paramMap) {
        // Only the year, half-year, season or month value is kept; null, empty or any other value
        // becomes month.
        String type = (String) paramMap.get("customtype");
        if (EmptyUtil.isNoEmpty(type) &&
                (DateRangeEnum.YEAR.getValue().equals(type) || DateRangeEnum.HALF_YEAR.getValue().equals(type) ||
                DateRangeEnum.SEASON.getValue().equals(type) || DateRangeEnum.MONTH.getValue().equals(type))) {
            return type;
        }
        return DateRangeEnum.MONTH.getValue();
    }

}
