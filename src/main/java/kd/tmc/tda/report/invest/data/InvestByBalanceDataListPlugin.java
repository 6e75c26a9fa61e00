/*
 * Builds the investment balance report: per organization and investment type, the balance and an
 * amount-weighted expected yield, rolled up the organization tree, with a consolidation offset row
 * and a grand total row. queryDataSet sums amount and amount times rate per org, type and offset
 * flag. filterResultDataSet pivots the types into "it_<type>_bl" and "it_<type>_tb" columns,
 * filters the rows, appends the total and turns each tb column into a rate. The final column list
 * is kept in COLUMNS, which getColumns and getAmountFields read, so both depend on
 * filterResultDataSet having run first.
 */
package kd.tmc.tda.report.invest.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 投资理财 报表服务插件 余额
 */
public class InvestByBalanceDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final Log logger = LogFactory.getLog(InvestByBalanceDataListPlugin.class);

    private static final String ORGID = "orgid";

    private static final String BALANCE = "balance";

    private static final String TEMPBALANCE = "tempbalance";

    private static final String INVESTTYPE = "investtype";

    private static final String ISOFFSET = "isoffset";

    private static final String BALANCE_SUFFIX = "bl";

    private static final String TEMPBALANCE_SUFFIX = "tb";

    private static final String INVESTTYPE_PREFIX = "it_";

    /**
     * Holds the sum of all tb columns; updateField later replaces it with the average yield over
     * every type.
     */
    private static final String TOTAL_YIELD = "it_total_tb";

    /**
     * Sum of all bl columns; filterResultDataSet keeps only org rows where this is positive.
     */
    private static final String TOTAL_BALANCE = "it_total_bl";

    private static final String TOTAL = "total";

    /**
     * it_ field names of the last result in dataset order; stays empty until filterResultDataSet
     * runs, so getColumns returns no groups before then.
     */
    private List<String> COLUMNS = new ArrayList<>(16);


    /**
     * 查询数据集
     *
     * @param queryParam 界面传入的查询参数
     * @return 查询结果数据集
     */
    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        // 解析参数
        Map<String, Object> paramMap = transQueryParam(queryParam);
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        //查询原始数据
        DataSet originData = InvestDataHelper.getInvestBalanceDataSet(createAlgoKey(""), orgIds, queryDate, baseCurrency,
                orgViewId).select(new String[]{"company as orgid", "amount as balance", "amount * frate as tempbalance", "investtype", "isoffset"});
        // tempbalance is amount times frate, so its sum divided by the summed balance gives an
        // amount-weighted rate; isoffset stays in the grouping key so processDataSet can split the
        // offset rows off.
        DataSet queryResultSet = originData.groupBy(new String[]{ORGID, INVESTTYPE, ISOFFSET}).sum(BALANCE)
                .sum(TEMPBALANCE).finish();
        return queryResultSet;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        long start = System.currentTimeMillis();
        // An empty input gets an empty dataset with the same fields, so no pivot or total row is
        // built over nothing.
        if (ds.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta().getFieldNames(), ds.getRowMeta().getDataTypes());
        }
        // 解析参数
        Map<String, Object> paramMap = transQueryParam(queryParam);

        // 0、组织视图id
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // 1、根据类型汇总投资类型并数据转置
        DataSet processDataSet = processDataSet(paramMap, orgViewId, ds);
        // 2、过滤数据
        List<Long> subOrgIds;
        // The chosen sub-organizations narrow the rows when given; otherwise every queried
        // organization is allowed.
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            subOrgIds = (List<Long>) paramMap.get("suborgids");
        } else {
            subOrgIds = (List<Long>) paramMap.get("allorgids");
        }
        DataSet filterDataSet = processDataSet;
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            // Appending 0 to the list held in paramMap lets the offset row (orgid 0) pass the
            // where clause; the filter then drops orgs whose total balance is zero or negative but
            // always keeps the offset row.
            subOrgIds.add(0L);
            filterDataSet = filterDataSet.where("orgid in ids", Collections.singletonMap("ids", subOrgIds))
                    .filter("it_total_bl> 0 or orgid = 0L");
        }
        // 3、添加个合计行
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // The total row is built by the helper from the it_ columns and then tagged with the
        // selected org's id as its orgid.
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(filterDataSet, getFieldNames(filterDataSet), "mixorgname");
        totalDataSet = totalDataSet.updateField(ORGID, orgId + "L");
        // updateField runs after the union, so the total row's tb sums are divided by its balance
        // sums rather than rates being added together.
        DataSet resultDataSet = filterDataSet.union(totalDataSet);
        // 4、设置收益率 这里收益率 等于总的临时余额除以总的余额。
        resultDataSet = updateField(resultDataSet);
        logger.info("投资理财-余额" + orgViewId + " 处理数据耗时：" + (System.currentTimeMillis() - start));
        // Stored for getColumns and getAmountFields, which build the grid from these names.
        COLUMNS = getFieldNames(resultDataSet);
        return resultDataSet;
    }


    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<ValueMapItem> propertyItems = DecisionAnlsHelper.getEnumItemsByProperty("cim_investvarieties", "investtype");
        // Maps enum value to item; Collectors.toMap throws on a duplicate enum value.
        Map<String, ValueMapItem> valueItems = propertyItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, valueItem -> valueItem));
        Map<String, ReportColumnGroup> groupMap = new LinkedHashMap<>();
        String[] fieldNameSplit;
        String investType;
        for (String fieldName : COLUMNS) {
            fieldNameSplit = fieldName.split("_");
            // The segment after "it_" is the type key, e.g. "it_3_bl" gives "3" and "it_total_tb"
            // gives "total".
            investType = fieldNameSplit[1];
            ReportColumnGroup reportColumnGroup = groupMap.get(investType);
            if (reportColumnGroup == null) {
                reportColumnGroup = new ReportColumnGroup();
                reportColumnGroup.setFieldKey(investType);
                LocaleString caption;
                if (investType.equals(TOTAL)) {
                    String totalName = ResManager.loadKDString("合计", "InvestByBalanceDataListPlugin_3", "tmc-tda-report");
                    caption = new LocaleString(totalName);
                } else {
                    // 投资类型在现存投资品种中不存在时，不显示该列。
                    if (valueItems.get(investType) == null) {
                        // Skipping here drops both the group and this column; since no group is
                        // stored, the type's other field is skipped the same way.
                        continue;
                    }
                    caption = valueItems.get(investType).getName();
                }
                reportColumnGroup.setCaption(caption);
                groupMap.put(investType, reportColumnGroup);
            }
            String columnCaption = "";
            // A tb column holds a rate after updateField, so it is captioned as average yield for
            // the total and expected yield for a type.
            if (fieldName.endsWith(TEMPBALANCE_SUFFIX)) {
                if (fieldName.contains(TOTAL)) {
                    columnCaption = ResManager.loadKDString("平均收益率", "InvestByBalanceDataListPlugin_2", "tmc-tda-report");
                } else {
                    columnCaption = ResManager.loadKDString("预计收益率", "InvestByBalanceDataListPlugin_1", "tmc-tda-report");
                }
            } else {
                columnCaption = ResManager.loadKDString("余额", "InvestByBalanceDataPlugin_0", "tmc-tda-report");
            }
            ReportColumn column = createColumn(fieldName, columnCaption);
            reportColumnGroup.getChildren().add(column);
        }
        // LinkedHashMap keeps groups in the order their types first appear in COLUMNS.
        groupMap.forEach((k, v) -> columns.add(v));
        return columns;
    }

    /**
     * Builds a right-aligned, 100px-wide text column with a fixed caption.
     */
    private ReportColumn createColumn(String fieldKey, String caption) {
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

    @Override
    protected Set<String> getAmountFields() {
        // Only the balance columns are reported as amount fields; the tb columns hold rates.
        return COLUMNS.stream().filter(fieldName -> fieldName.endsWith(BALANCE_SUFFIX)).collect(Collectors.toSet());
    }

    /**
     * 根据投资类型汇总所有金额字段，同时投资类型转多列显示
     *
     * @param paramMap  入参
     * @param orgViewId 组织视图id
     * @param dataSet   待处理数据源
     * @return 投资类型转多列
     */
    private DataSet processDataSet(Map<String, Object> paramMap, Long orgViewId, DataSet dataSet) {
        // 拆分出全部数据和抵消数据
        DataSet[] splits = dataSet.splitByFilter(new String[]{"isoffset IN ('0','1')", "isoffset = '1'"}, false);
        // Tells the pivot which suffix each summed field gets, so balance becomes "_bl" and
        // tempbalance "_tb".
        Map<String, String> map = new HashMap<>(2);
        map.put(BALANCE, BALANCE_SUFFIX);
        map.put(TEMPBALANCE, TEMPBALANCE_SUFFIX);
        // splits[0] takes every row (both flag values) and regroups without isoffset, so offset
        // rows are counted here as well as in the separate offset row.
        DataSet allDataSet = splits[0].groupBy(new String[]{ORGID, INVESTTYPE}).sum(BALANCE).sum(TEMPBALANCE).finish();
        // Pivots one row per org and type into one row per org with it_<type>_bl and it_<type>_tb
        // columns.
        allDataSet = DecisionAnlsHelper.ChangeRowToMultiColDataSet(allDataSet, INVESTTYPE, ORGID, INVESTTYPE_PREFIX, map);
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        List<String> fieldNames = getFieldNames(allDataSet);
        // Left-joining the org tree onto the pivot keeps every node, including ones with no data,
        // with sumlevel starting at 0 for the level roll-up.
        DataSet leftJoinDs = orgDateSet.leftJoin(allDataSet).on("rowid", ORGID)
                .select(new String[]{ORGID, "rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode"},
                        fieldNames.toArray(new String[0])).finish().addField("0", "sumlevel");

        // 根据层级逐级向上按照顺序汇总、求和
        DataSet sumDataSet = getSumDataSetByLevel(leftJoinDs, fieldNames, "orgid,mixorgname,sortcode");

        // 抵消数据和合并数据
        DataSet offsetRow = getOffsetRow(paramMap, splits[1], fieldNames);

        // 将抵消数据和合并数据合并到数据集中，求出其合计
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"});
        // The offset row is projected onto sumDataSet's field order so the union lines up;
        // ordering before the union puts tree rows first and the offset row last.
        DataSet resultSet = sumDataSet.union(offsetRow.select(sumDataSet.getRowMeta().getFieldNames()));
        // 获取余额 和 临时余额 的 字段
        List<String> fields = Arrays.stream(resultSet.getRowMeta().getFieldNames()).collect(Collectors.toList());
        List<String> balanceFields = fields.stream().filter(fieldName -> fieldName.endsWith(BALANCE_SUFFIX)).collect(Collectors.toList());
        // These are read before TOTAL_BALANCE and TOTAL_YIELD exist, so each total is just the sum
        // of the per-type columns, e.g. "it_1_bl+it_2_bl".
        List<String> tempBalanceFields = fields.stream().filter(fieldName -> fieldName.endsWith(TEMPBALANCE_SUFFIX)).collect(Collectors.toList());
        // 给余额和临时余额合计
        resultSet = resultSet.addFields(new String[]{String.join("+", balanceFields), String.join("+", tempBalanceFields)},
                new String[]{TOTAL_BALANCE, TOTAL_YIELD});
        return resultSet;
    }

    /**
     * 获取 合并抵消的 数据集
     *
     * @param paramMap 参数
     * @param dataSet  未经过行转列 查询出来的 抵消数据集
     * @param fieldNames 金额字段
     * @return 合并抵消行数据集
     */
    private DataSet getOffsetRow(Map<String, Object> paramMap, DataSet dataSet, List<String> fieldNames) {
        Map<String, String> map = new HashMap<>(2);
        map.put(BALANCE, BALANCE_SUFFIX);
        map.put(TEMPBALANCE, TEMPBALANCE_SUFFIX);
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> allOrgIds = (List<Long>) paramMap.get("allorgids");
        List<Long> subOrgIds = new ArrayList<>(allOrgIds);
        // Offset rows are restricted to organizations under the selected one, excluding it; if
        // only the selected org remains, no restriction is applied.
        subOrgIds.remove(orgId);
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            dataSet = dataSet.where("orgid in (" + TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
        }
        DataSet offsetRow = dataSet.groupBy(new String[]{INVESTTYPE}).sum(BALANCE).sum(TEMPBALANCE).finish();
        // Negated so that, added to the tree totals, the offset row cancels the offset amounts.
        offsetRow = offsetRow.updateFields(new String[]{BALANCE, TEMPBALANCE}, new String[]{"-" + BALANCE, "-" + TEMPBALANCE});
        offsetRow = offsetRow.addFields(new String[]{"0L", "0"}, new String[]{"orgid", "sumlevel"});
        // With every row given orgid 0, the pivot yields a single row holding one column pair per
        // type found in the offset data.
        offsetRow = DecisionAnlsHelper.ChangeRowToMultiColDataSet(offsetRow, INVESTTYPE, "orgid", INVESTTYPE_PREFIX, map);
        String mergeName = ResManager.loadKDString("合并抵消", "InvestByBalanceDataListPlugin_0", "tmc-tda-report");
        // Fills the tree fields with zeros and the localized "合并抵消" name so the row matches the
        // org-tree dataset's layout.
        offsetRow = offsetRow.addFields(new String[]{"0L", "0L", "'0'", "'0'", "0", "0", "'" + mergeName + "'"},
                new String[]{"rowid", "pid", "isgroupnode", "sortcode", "level", "sumlevel", "mixorgname"});

        List<String> offsetRowFields = Arrays.stream(offsetRow.getRowMeta().getFieldNames()).collect(Collectors.toList());
        // 对比getFieldNames 补充其他的字段
        List<String> absentField = new ArrayList<>(fieldNames.size());
        List<String> absentValue = new ArrayList<>(fieldNames.size());
        // Any it_ column present in the tree data but absent from the offset row is added as 0.0,
        // so the union has the same fields on both sides.
        for (int i = 0; i < fieldNames.size(); i++) {
            if (!offsetRowFields.contains(fieldNames.get(i))) {
                absentField.add(fieldNames.get(i));
                absentValue.add("0.0");
            }
        }
        offsetRow = offsetRow.addFields(absentValue.toArray(new String[0]), absentField.toArray(new String[0]));
        return offsetRow;
    }

    /**
     * 收益率 特殊处理 临时余额 / 余额
     *
     * @param dataSet 待处理的数据集
     * @return 处理后的数据集
     */
    private DataSet updateField(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        List<String> fieldNames = getFieldNames(dataSet);
        // Sorting puts each type's pair adjacent with bl before tb ("b" before "t"), so index i is
        // the balance and i + 1 its tempbalance; this needs both columns for every type.
        List<String> finalFieldNames = fieldNames.stream().sorted().collect(Collectors.toList());
        return dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);
                for (int i = 0; i < finalFieldNames.size(); i += 2) {
                    String balanceName = finalFieldNames.get(i);
                    String tempBalanceName = finalFieldNames.get(i + 1);
                    BigDecimal balance = (row.getBigDecimal(balanceName) == null ? BigDecimal.ZERO : row.getBigDecimal(balanceName));
                    BigDecimal tempBalance = (row.getBigDecimal(tempBalanceName) == null ? BigDecimal.ZERO : row.getBigDecimal(tempBalanceName));
                    int tempBalanceIndex = rowMeta.getFieldIndex(tempBalanceName, false);
                    // E.g. 100 at rate 0.03 plus 300 at 0.05 gives tempbalance 18 and balance 400,
                    // so the cell becomes 18 / 400 = 0.0450 (scale 4, half-up); a zero balance
                    // yields 0 instead of dividing.
                    data[tempBalanceIndex] = balance.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : tempBalance.divide(balance, 4, 4);
                }
                return data;
            }

            @Override
            public RowMeta getResultRowMeta() {
                // The row meta is unchanged: the tb columns keep their names but now hold rates.
                return rowMeta;
            }
        });
    }

    /**
     * 获取 数据集的 子字段 开头为 it_ 的
     *
     * @param dataSet 数据集源
     * @return fieldNames 金额字段
     */
    private List<String> getFieldNames(DataSet dataSet) {
        // Keeps only the pivoted amount and rate columns, whose names start with "it_".
        return Arrays.stream(dataSet.getRowMeta().getFieldNames())
                .filter(fieldName -> fieldName.startsWith(INVESTTYPE_PREFIX))
                .collect(Collectors.toList());
    }
}
