/*
 * Builds a data set of financing cost per date point and term type, aggregated over the selected
 * organizations, for Qing display. getDataSet loads finance rows through FinanceCostDataHelper and
 * drops rows whose creditor is one of those organizations. It then maps each term to its enum
 * index and sums balance and interest per date type, term and range. It also adds a
 * weighted-average row per date point under term 999. Cost is interest over average balance;
 * createAbsentRow pads each expected date/term pair with a zero row, and updateFields swaps the
 * indexes for captions. The link methods open the term report with the clicked range as its
 * parameter.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.enums.FinanceCostTermEnum;
import kd.tmc.tda.common.helper.FinanceCostDataHelper;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 融资成本汇总分析明细表-按期限类型分析
 * <p>
 * 聚合多个主体，以时间点和期限类型为维度进行统计，分析融资成本的变化。
 */

public class FinanceCostByTermDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * Source column names: the two amounts summed per group, and the raw range column that is
     * renamed to dateRange after grouping.
     */
    private static final String AVGBALANCE = "avgbalance";
    private static final String INTEREST = "interest";
    private static final String CUSTOMTYPE = "customtype";

    /**
     * Output column names; datetype holds the numeric date point that createAbsentRow puts in its
     * keys and updateFields turns into the date caption.
     */
    private String TERM = "term";
    private String FINANCE_COST = "financeCost";
    private String DATE_RANGE = "dateRange";
    private String DATE_TYPE = "datetype";
    private String DATE = "date";

    // 加权平均成本所代表的期限类型
    private Integer AVG_TERM = 999;

    /**
     * Each entry is {field key, localized caption, Qing field type number, false}.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{TERM, ResManager.loadKDString("期限类型", "FinanceCostByTermDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{DATE, ResManager.loadKDString("日期范围", "FinanceCostByTermDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{DATE_RANGE, ResManager.loadKDString("下拉框范围", "FinanceCostByTermDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{FINANCE_COST, ResManager.loadKDString("融资成本", "FinanceCostByTermDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        return fields;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {

        // The organization id list is stored back into paramMap under allorgids, so the same list
        // reaches the helper call and the creditor filter below.
        List allorgids = getOrgIds(paramMap);
        paramMap.put("allorgids", allorgids);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long.valueOf(((DynamicObject) paramMap.get("org")).getLong("id"));
        // The date points derived from the query date, handed to the helper together with the
        // query date itself.
        List<Object[]> queryDateList = FinanceCostDateHelper.getAllQueryDateList(FinanceCostDateHelper.getNewDate(queryDate));

        // 融资成本数据集
        DataSet financeCostDataSet = FinanceCostDataHelper.getFinanceDataSet(createAlgoKey(""), allorgids, DecisionAnlsHelper.getQueryDate(paramMap), baseCurrency, orgViewId, 0L, queryDateList);
        // Only these six columns are kept; creditorinnerorg is needed only for the filter and
        // drops out at the group-by, which keeps just the three keys and the two sums.
        financeCostDataSet = financeCostDataSet.select("creditorinnerorg,customtype,term,datetype,avgbalance,interest");
        //排除关联主体
        financeCostDataSet = financeCostDataSet.filter("creditorinnerorg not in allorgids", Collections.singletonMap("allorgids", allorgids));
        //期限类型转换为枚举序号
        financeCostDataSet = dealTermDataSet(financeCostDataSet);

        //三维度分组汇总结果
        financeCostDataSet = financeCostDataSet.groupBy(new String[]{DATE_TYPE, TERM, CUSTOMTYPE}).sum(AVGBALANCE).sum(INTEREST).finish();
        //分组汇总后将customtype字段重命名为dateRange
        financeCostDataSet = financeCostDataSet.select(new String[]{DATE_TYPE, TERM, CUSTOMTYPE + " as " + DATE_RANGE, AVGBALANCE, INTEREST});

        // 复制出的两个结果集
        DataSet[] copyDs = DataSetHelper.copy(financeCostDataSet, 2);
        // 本身（与加权平均成本一起）
        DataSet termDataSet = copyDs[0];
        // 加权平均成本（按照日期类型汇总所有期限类型）
        DataSet weightedAverageSet = copyDs[1].groupBy(new String[]{DATE_TYPE, DATE_RANGE}).sum(AVGBALANCE).sum(INTEREST).finish()
                .select(new String[]{DATE_TYPE, "'" + AVG_TERM + "' as " + TERM, DATE_RANGE, AVGBALANCE, INTEREST});

        // Both sides have the columns datetype, term, dateRange, avgbalance, interest in that
        // order; the weighted side writes term as the string '999', matching the string indexes
        // from dealTermDataSet. In the cost below, interest 30 over average balance 1000 gives
        // 0.03, and a null or zero on either side gives 0.0 instead of a division error.
        DataSet tempDataSet = termDataSet.union(weightedAverageSet);
        //增加融资成本字段
        DataSet resultDataSet = tempDataSet.addField("case when interest is null or interest = 0.0 or avgbalance is null or avgbalance = 0.0 then 0.0 else interest * 1.0 / avgbalance end", FINANCE_COST);
        //取四个字段
        resultDataSet = resultDataSet.select(new String[]{DATE_TYPE, TERM, DATE_RANGE, FINANCE_COST});

        // 补充空行
        resultDataSet = createAbsentRow(resultDataSet).addFields(new String[]{"''", "term"}, new String[]{DATE, "termnum"});
        // 设置日期显示名称和期限类型显示名称
        resultDataSet = updateFields(resultDataSet, queryDate);
        // termnum was copied from term before updateFields replaced term with a caption, so the
        // output keeps the numeric index, 999 for the weighted average, next to the caption.
        return resultDataSet.select(new String[]{TERM, "termnum", DATE, DATE_RANGE, FINANCE_COST});
    }

    /**
     * 将数据集中的期限类型转换成枚举序号
     *
     * @param financeCostDataSet 数据集
     * @return 转换后的数据集
     */
    private DataSet dealTermDataSet(DataSet financeCostDataSet) {
        // This map runs before the group-by, so raw terms that match the same enum fall into one
        // group. The row meta is reused unchanged, so the index is written into the term column as
        // a string.
        RowMeta rowMeta = financeCostDataSet.getRowMeta();
        return financeCostDataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);
                String term = row.getString(TERM);
                int termIndex = rowMeta.getFieldIndex(TERM, false);
                FinanceCostTermEnum financeCostTermEnum = FinanceCostTermEnum.matchExp(term);
                data[termIndex] = String.valueOf(financeCostTermEnum.getIndex());
                return data;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }

    /**
     * 将数据集中的日期和期限类型字段转换为显示名称
     *
     * @param financeCostDataSet 数据集
     * @param queryDate          基准日期
     * @return 转换后的数据集
     */
    private DataSet updateFields(DataSet financeCostDataSet, Date queryDate) {
        // This map runs after createAbsentRow, which needs the numeric term. Afterwards date holds
        // a caption instead of the empty placeholder, and term holds the localized term name.
        RowMeta rowMeta = financeCostDataSet.getRowMeta();
        return financeCostDataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);
                Integer dateType = row.getInteger(DATE_TYPE);
                int dateIndex = rowMeta.getFieldIndex(DATE, false);
                String dateRange = row.getString(DATE_RANGE);
                DateRangeEnum dateRangeEnum = DateRangeEnum.getEnumByValue(dateRange);
                // diff is how many steps the date point lies before the range's end. For example,
                // dateType 3 in a range ending at 4 gives diff 1, which is passed with the query
                // date to getDateCaption.
                int diff = dateRangeEnum.getEnd() - dateType;
                String dateCaption = FinanceCostDateHelper.getDateCaption(FinanceCostDateHelper.getNewDate(queryDate), dateRange, dateRangeEnum.getShortName(), diff);
                data[dateIndex] = dateCaption;

                // 期限类型序号转换为显示名称，加权平均成本单独取名称
                Integer term = row.getInteger(TERM);
                int termIndex = rowMeta.getFieldIndex(TERM, false);
                // getEnumByIndex must return an enum for 999 as well, because its text is read
                // before the weighted-average check replaces the caption.
                FinanceCostTermEnum financeCostTermEnum = FinanceCostTermEnum.getEnumByIndex(term);
                String description = financeCostTermEnum.getText().getDescription();
                String resourceID = financeCostTermEnum.getText().getResourceID();
                String columnCaption = ResManager.loadKDString(description, resourceID, financeCostTermEnum.getText().getSystemType());
                if (AVG_TERM.equals(term)) {
                    columnCaption = ResManager.loadKDString("加权平均成本", "FinanceCostTermEnum_6", financeCostTermEnum.getText().getSystemType());
                }
                data[termIndex] = columnCaption;
                return data;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }

    /**
     * 对原数据集与缺失的空行做 union
     * 空行的key由 日期类型 + _ + 期限类型 + _ + 日期范围 组成，融资成本为 0.0
     *
     * @param dataSet 原查询结果的数据集
     * @return 补充空行后的数据集
     */
    private DataSet createAbsentRow(DataSet dataSet) {

        //复制两个dataSet
        DataSet[] copyDs = DataSetHelper.copy(dataSet, 2);
        // Copy 1 is iterated to collect the existing keys, leaving copy 0 for the union and sort.
        dataSet = copyDs[0];

        //待新增的空行数据
        List<Object[]> collection = new ArrayList<>(2);

        //所有应存在行的key
        Set<String> allRowKeys = getAllRowKeys();

        //所有已存在行的key
        Set<String> existsRowKeys = getExistsRowKeys(copyDs[1]);

        Set<String> absentRowKeys = new HashSet<>(allRowKeys.size());
        for (String rowKey : allRowKeys) {
            // An expected key carries the range value as a third part; cutting at the last
            // underscore leaves the datetype_term form built by getExistsRowKeys. For example,
            // "3_2_month" is checked as "3_2".
            if (!existsRowKeys.contains(rowKey.substring(0, rowKey.lastIndexOf("_")))) {
                absentRowKeys.add(rowKey);
            }
        }

        if (EmptyUtil.isNoEmpty(absentRowKeys)) {
            RowMeta rowMeta = dataSet.getRowMeta();
            for (String absent : absentRowKeys) {
                // Splitting on "_" gives date type, term index and range only while the range
                // value holds no underscore. The array order matches datetype, term, dateRange,
                // financeCost, the columns selected before this method is called.
                String[] splitKey = absent.split("_");
                collection.add(new Object[]{splitKey[0], splitKey[1], splitKey[2], "0.0"});
            }
            // The padding rows take the input's field names and types, so the union lines them up
            // column by column.
            DataSet createRows = DecisionAnlsHelper.createRow(this.getClass().getName(),
                    rowMeta.getFieldNames(), rowMeta.getDataTypes(), collection);
            dataSet = dataSet.union(createRows);
        }

        // 排序（日期类型+期限类型）
        dataSet = dataSet.orderBy(new String[]{DATE_TYPE, TERM});
        return dataSet;
    }

    /**
     * 提取数据集中已存在的所有行的key（日期类型_期限类型）
     *
     * @param dataSet 数据集
     * @return 原数据中存在的所有row的key集合
     */
    private Set<String> getExistsRowKeys(DataSet dataSet) {
        // Keys are datetype_term; term is already the index string here, so they match the first
        // two parts of the expected keys.
        Set<String> exists = new HashSet<>(256);
        Iterator<Row> iterator = dataSet.iterator();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            String dateType = next.getString(DATE_TYPE);
            String termIndex = next.getString(TERM);
            String rowKey = dateType + "_" + termIndex;
            exists.add(rowKey);
        }
        return exists;
    }

    /**
     * 获取所有日期类型和期限类型组成的key集合
     * 日期类型由 DateRangeEnum 的 start 到 end 取（不含半年）
     * 期限类型由 FinanceCostTermEnum 的数据取（不含区间外，包括加权平均成本）
     *
     * @return 所有日期类型、期限类型和日期范围组成的key集合
     */
    private Set<String> getAllRowKeys() {
        // HALF_YEAR is skipped, so half-year rows are never padded. Each other common range
        // contributes each date point from start to end inclusive, crossed with every term except
        // UNKNOWN plus the 999 weighted-average term. For instance, a range with start 1, end 2
        // and value v yields 1_idx_v and 2_idx_v for each term index, plus 1_999_v and 2_999_v.
        List<DateRangeEnum> dateRangeEnums = DateRangeEnum.getCommonEnums();
        // 排除半年
        Set<String> allRowKeys = new HashSet<>();
        for (DateRangeEnum dateRangeEnum : dateRangeEnums) {
            if (dateRangeEnum == DateRangeEnum.HALF_YEAR) {
                continue;
            }
            Integer start = dateRangeEnum.getStart();
            Integer end = dateRangeEnum.getEnd();

            for (int j = start; j <= end; j++) {
                for (FinanceCostTermEnum financeCostTermEnum : FinanceCostTermEnum.values()) {
                    if (financeCostTermEnum == FinanceCostTermEnum.UNKNOWN) {
                        continue;
                    }
                    String key = j + "_" + financeCostTermEnum.getIndex() + "_" + dateRangeEnum.getValue();
                    allRowKeys.add(key);
                }
                String key = j + "_" + AVG_TERM + "_" + dateRangeEnum.getValue();
                allRowKeys.add(key);
            }
        }
        return allRowKeys;
    }


    /**
     * 返回该DataPlugin对应的联查报表集合。
     */
    @Override
    protected List<String> getLinkReport() {
        // The single linked report, the same form that fireLinkageInfo opens.
        List<String> objects = Collections.singletonList("tda_fincostbytermrpt");
        return objects;
    }

    /**
     * 返回点击联查时需要传递的参数字段
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        // dateRange is returned whatever reportId is given.
        return DATE_RANGE;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        // The view is looked up in the current session by pageId. Only the first id is passed, as
        // the dateRange parameter, so ids must hold at least one entry.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_fincostbytermrpt");
        showParameter.getCustomParams().put(DATE_RANGE, ids.get(0));
        fireLinkageShowForm(view, showParameter);
    }

    @Override
    protected Object translateCellDisplay(String Field, Object value, Row rs) {
        // Only BigDecimal values are rounded, to five decimals half up; 0.0345678 becomes 0.03457,
        // and other values pass through unchanged.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).setScale(5, BigDecimal.ROUND_HALF_UP);
        }
        return value;
    }

}
