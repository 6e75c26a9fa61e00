/*
 * Builds a finance-cost-by-bank report. queryDataSet sums each organization's average daily
 * balance and interest per bank, period type and time slot, and adds one weighted-average
 * pseudo-bank row per organization and slot. filterResultDataSet keeps the requested period type
 * and calls processDataSet. processDataSet ranks the banks of the largest time slot, keeps up to
 * TOP of them and folds the rest into an "other" bucket. It then pivots rows into balance and
 * interest columns per slot and bank, joins the organization tree and sums the levels. ORDER_MAP
 * is filled during that ranking, and every column name in the pivot, the rate selection and
 * getColumns is derived from its entries and their order.
 */
package kd.tmc.tda.report.finance.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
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
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.FinanceCostDataHelper;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 融资成本按银行 数据插件
 */

public class FinanceCostByBankDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final Log logger = LogFactory.getLog(FinanceCostByBankDataListPlugin.class);
    /**
     * Suffixes of the pivoted columns; genFieldNames appends them to names such as bank_13_1,
     * giving bank_13_1_avg and bank_13_1_int.
     */
    private static final String  AVGBALANCE_SUFFIX = "_avg";
    private static final String INTEREST_SUFFIX = "_int";
    private static final String  CHANGE_FIELD = "changeField";
    private static final String ORGID = "orgid";
    private static final String BANK = "bank";
    private static final String BANK_PREFIX = BANK +"_";
    private static final String AVGBALANCE = "avgbalance";
    private static final String INTEREST = "interest";
    private static final String  CUSTOMTYPE = "customtype";
    private static final String BANK_CATE = "bankcate";
    private static final String BANK_CATENAME = "bankcatename";
    private static final String DATE_RANGE = "dateRange";
    private static final String DATE_TYPE = "datetype";

    /**
     * Largest number of real banks kept by name when ranking; the remaining banks are merged under
     * OTHER_BANK.
     */
    public static final int TOP = 6;
    /**
     * Sentinel bank ID for the weighted-average pseudo-bank rows built in queryDataSet;
     * topIdsByRange keeps it whenever it has input, and getColumns gives its column a fixed
     * caption.
     */
    private static final Long AVG_BANK = 99999999999999999L;
    /**
     * ID of the merged "other" bucket; queryDataSet drops rows whose bankcate is 0, so no real
     * bank shares this ID.
     */
    private static final Long OTHER_BANK = 0L;

    /**
     * 银行ID与银行名称的映射
     */
    private Map<Long, String> ORDER_MAP = new LinkedHashMap<>(16);

    /**
     * Returns rows still keyed by period type (dateRange); choosing one period and pivoting happen
     * later, in filterResultDataSet.
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        // 转换查询参数
        Map<String, Object> paramMap = transQueryParam(reportQueryParam);
        // 获取组织视图
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // 获取币种
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // 获取查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // The slot list comes from the date returned by FinanceCostDateHelper.getNewDate;
        // getColumns derives its header captions from that same date.
        List<Object[]> queryDateList = FinanceCostDateHelper.getAllQueryDateList(FinanceCostDateHelper.getNewDate(queryDate));
        // 获取融资成本明细数据
        DataSet financeCostDataSet = FinanceCostDataHelper.getFinanceDataSet(createAlgoKey(""), (List<Long>) paramMap.get("allorgids"),
                queryDate, baseCurrency, orgViewId, 0L, queryDateList, true);
        // customtype is renamed to dateRange, the field filterResultDataSet matches against; rows
        // with a null or 0 bank category are dropped, which keeps 0 free for OTHER_BANK.
        financeCostDataSet = financeCostDataSet.select(new String[]{ORGID, BANK_CATE, BANK_CATENAME, DATE_TYPE, INTEREST, AVGBALANCE,CUSTOMTYPE + " as " + DATE_RANGE})
                .filter("bankcate is not null and bankcate != 0L");
        // 计算每个组织每种时间跨度下的按银行统计日均； 如本月数据维，每个银行1条平均日均+利息
        DataSet bankDataSet = financeCostDataSet.copy().groupBy(new String[]{ORGID, DATE_TYPE, BANK_CATE, BANK_CATENAME, DATE_RANGE})
                .sum(AVGBALANCE).sum(INTEREST)
                .finish();
        // 加权平均
        String avgCaption= ResManager.loadKDString("加权平均成本", "FinanceCostByBankDataLPlugin_6", "tmc-tda-report");
        // Sums across all banks per organization, slot and period type, labelled with the AVG_BANK
        // sentinel so both sets have the same columns for the union. Dividing these sums later
        // gives a balance-weighted rate: interest 30 + 10 over balances 1000 + 1000 yields 0.02.
        DataSet weightedAverageSet = financeCostDataSet.groupBy(new String[]{ORGID, DATE_TYPE, DATE_RANGE}).sum(AVGBALANCE).sum(INTEREST).finish()
                .select(new String[]{ORGID, DATE_TYPE, AVG_BANK +"L"+" as "+BANK_CATE, "'"+avgCaption+"' as "+BANK_CATENAME, DATE_RANGE, AVGBALANCE, INTEREST});
        DataSet resultSet = bankDataSet.union(weightedAverageSet);
        return resultSet;
    }

    /***
     * 计算融资成本
     * @param orgDateSet 行政组织树形结构数据集
     * @param financeCostDataSet 融资成本数据集
     * @return ProcessResultDataSet 处理融资成本明细后的数据集
     */
    private DataSet processDataSet(DataSet orgDateSet, DataSet financeCostDataSet){
        // Step 取最新时间维度下日均排名前6的银行，其余银行归为其他
        DataSet tempDataSet = topIdsByRange(financeCostDataSet, ORDER_MAP);
        // Step 将结果数据集行转列，再利用rowid字段关联行政组织树形结构数据集 changeField：datetype_bankcate  例：13_1
        tempDataSet = tempDataSet.addField("concat(datetype, concat('_', bankcate))", CHANGE_FIELD);
        // ORDER_MAP was filled by topIdsByRange just above, and genFieldNames below depends on it,
        // so this order of calls is required. The suffixes here must match the _avg and _int names
        // produced by genFieldNames("change").
        Map<String, String> map = new HashMap<>(4);
        map.put(AVGBALANCE, "avg");
        map.put(INTEREST, "int");
        tempDataSet = DecisionAnlsHelper.ChangeRowToMultiColDataSet(tempDataSet, CHANGE_FIELD, ORGID, BANK_PREFIX, map);
        // Step 补充缺失字段
        List<String> countFields = genFieldNames("change");
        // A bank or slot that has no rows still needs its column, because the later selects name
        // every field derived from ORDER_MAP.
        tempDataSet = DecisionAnlsHelper.addAbsentFields(tempDataSet, countFields);
        // The left join keeps every node of the organization tree, including nodes without data;
        // sumlevel starts at 0 for the level summation.
        DataSet leftJoinDs = orgDateSet.leftJoin(tempDataSet).on("rowid", ORGID).select(new String[]{ORGID, "rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode"}, countFields.toArray(new String[0]))
                .finish().addField("0", "sumlevel");
        // 利用sumLevel字段继续循环求和
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinDs, countFields, "orgid,mixorgname,sortcode");
        // Rows whose count fields are all zero are removed only after the level sums, so a parent
        // whose children have values keeps its row.
        sumDataSet = removeAllZeroRow(sumDataSet,new HashSet<>(countFields));
        return sumDataSet;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        final long start = System.currentTimeMillis();
        // Step无数据，直接返回空数据集
        if(ds.isEmpty()){
            // Uses the input's field names and types, so callers receive the same structure even
            // when there is no data.
            return DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta().getFieldNames(), ds.getRowMeta().getDataTypes());
        }

        Map<String, Object> paramMap = transQueryParam(queryParam);
        // 获取组织视图
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // Step 获取行政组织树形结构数据集
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // Step 根据报表周期类型过滤最新处理结果数据
        final String dateRange = (String) queryParam.getCustomParam().get(DATE_RANGE);
        // Discards rows of other period types; the requested value is embedded in the filter as a
        // quoted literal.
        ds = ds.filter(DATE_RANGE + " = '" + dateRange+"'");
        // 根据查询条件二次过滤后没有数据
        if(ds.isEmpty()){
            return DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta().getFieldNames(), ds.getRowMeta().getDataTypes());
        }
        // Step 计算融资成本
        DataSet processDataSet = processDataSet(orgDateSet, ds);
        List<Long> subOrgIds;
        // suborgids narrows the result when it is present; otherwise all organizations of the
        // query are used. An empty list skips the filter altogether.
        if(EmptyUtil.isNoEmpty(paramMap.get("suborgids"))){
            subOrgIds = (List<Long>)paramMap.get("suborgids");
        }else {
            subOrgIds = (List<Long>)paramMap.get("allorgids");
                }
        DataSet filterDataSet = processDataSet;
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
                filterDataSet=filterDataSet.where("orgid in ids", Collections.singletonMap("ids", subOrgIds));
            }
        filterDataSet = filterDataSet.orderBy(new String[]{"sortcode"});

        // 需要汇总的字段
        List<String> countFields = genFieldNames("change");
        // 求总和
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(filterDataSet, countFields, "mixorgname");
        // The total row sums balance and interest columns, not rates, so its rate is also weighted
        // by balance.
        filterDataSet = filterDataSet.union(totalDataSet);
        // 计算成本率，并选取组织相关字段
        List<String> calcFieldNames = genFieldNames("calc");
        List<String> orderFields = Arrays.asList(new String[]{"orgid", "rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode", "sumlevel"});
        calcFieldNames.addAll(orderFields);
        // Only the rates remain: each calc expression divides interest by balance, and the raw
        // _avg and _int columns are not selected.
        final DataSet resultDataSet = filterDataSet.select(calcFieldNames.toArray(new String[0]));
        // Logs the elapsed milliseconds together with the organization view ID.
        logger.info("融资成本分析-按银行（区间）" + orgViewId + " 处理数据耗时："+(System.currentTimeMillis() - start));
        return resultDataSet;
    }

    /**
     * Builds one header group per time slot, each holding one column per ORDER_MAP entry (top
     * banks, "other", weighted average), matching the rate fields that filterResultDataSet
     * outputs. If ORDER_MAP is empty, no column is added.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        ReportQueryParam queryParam = this.getQueryParam();
        // 转换查询参数
        Map<String, Object> queryParamMap = transQueryParam(queryParam);
        Date queryDate = DecisionAnlsHelper.getQueryDate(queryParamMap);
        // 获取当前报表分析的周期类型
        String dateRange = (String) queryParam.getCustomParam().get(DATE_RANGE);
        if (EmptyUtil.isEmpty(dateRange)) {
            dateRange = DateRangeEnum.MONTH.getValue();
        }

        List<String>  fieldNames  = genFieldNames("target");
        // Step 获取时间跨度的枚举
        DateRangeEnum dateRangeEnum = DateRangeEnum.getEnumByValue(dateRange);
        // Groups are created in ascending slot order, so diff-- gives the first group the offset
        // end - start and the last group 0. For example, with start 1 and end 3, slots 1, 2 and 3
        // get offsets 2, 1 and 0.
        int diff = dateRangeEnum.getEnd() - dateRangeEnum.getStart();
        // Step 根据 字段fieldNames，创建多表头字段
        Map<String, ReportColumnGroup> groupMap = new LinkedHashMap<>();
        ReportColumnGroup reportColumnGroup;
        for (String fieldName : fieldNames) {
            // Step 每个时间段建一个多表头，其表头的Caption为该时间段的日期字符串
            String[] fieldNameSplit = fieldName.split("_");
            // A target name such as bank_13_1 splits into the prefix, slot index 13 and bank ID 1.
            String dateIndex = fieldNameSplit[1];
            reportColumnGroup = groupMap.get(BANK_PREFIX+dateIndex);
            if (reportColumnGroup == null) {
                reportColumnGroup = new ReportColumnGroup();
                reportColumnGroup.setFieldKey(BANK_PREFIX+dateIndex);
                String caption = FinanceCostDateHelper.getDateCaption(FinanceCostDateHelper.getNewDate(queryDate), dateRange, dateRangeEnum.getShortName(), diff--);
                reportColumnGroup.setCaption(new LocaleString(caption));
                groupMap.put(BANK_PREFIX+dateIndex, reportColumnGroup);
            }
            // Step 列的Caption为银行名称
            Long bankId = Long.parseLong(fieldNameSplit[2]);
            // Uses the bank name captured during ranking. The pseudo-bank's stored name can be
            // null, so it gets the fixed localized caption below instead.
            String columnCaption = ORDER_MAP.get(bankId);
            if(AVG_BANK.equals(bankId)){
                columnCaption = ResManager.loadKDString("加权平均成本", "FinanceCostByBankDataLPlugin_6", "tmc-tda-report");
            }
            ReportColumn column = createColumn(fieldName, columnCaption);
            reportColumnGroup.getChildren().add(column);
        }
        // The LinkedHashMap keeps the groups in creation order, which is slot order.
        groupMap.forEach((k, v) -> {
            columns.add(v);
        });
        return columns;
    }

    /**
     * @param fieldKey 字段名
     * @param caption  展示字段名
     * @return ReportColumn 表格列
     * @desc 构建表格列信息
     */
    private ReportColumn createColumn(String fieldKey, String caption) {
        // Right-aligned text column with a fixed width of 100px.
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

    /***
     * 生成字段名称列表
     * @param fieldType 获取字段类型
     * @return fieldList 根据入参直接返回字段名称
     */
    private List<String> genFieldNames(String fieldType) {
        // Yields names slot by slot, and within each slot in ORDER_MAP order. The count is (end -
        // start + 1) times the map size, doubled for "change": slots 1 to 3 with 8 entries give 24
        // names, or 48.
        ReportQueryParam queryParam = this.getQueryParam();
        // 获取当前报表分析的周期类型
        String dateRange = (String) queryParam.getCustomParam().get(DATE_RANGE);
        List<String> fieldNames = new ArrayList<>(16);
        // 获取时间跨度的枚举
        DateRangeEnum dateRangeEnum = DateRangeEnum.getEnumByValue(dateRange);
        // Step 结合时间跨度，按时间维顺序生成字段
        for(int i=dateRangeEnum.getStart(); i<=dateRangeEnum.getEnd(); i++){
            // The lambda needs an effectively final copy of the loop index.
            int finalI = i;
            ORDER_MAP.forEach((bankCate, bankName) ->
                    getFields(fieldNames, finalI, bankCate, fieldType));
        }
        return fieldNames;
    }

    /**
     * Appends the names for one slot and bank according to fieldType; an unknown type adds
     * nothing.
     */
    private void getFields(List<String> fieldNames, int count, Long bankCate, String fieldType) {
        switch (fieldType) {
            case "target":
                fieldNames.add(BANK_PREFIX + count + "_" + bankCate);
                break;
            case "change":
                fieldNames.add(BANK_PREFIX + count + "_" + bankCate + AVGBALANCE_SUFFIX);
                fieldNames.add(BANK_PREFIX + count + "_" + bankCate + INTEREST_SUFFIX);
                break;
            case "calc":
                String temp = BANK_PREFIX + count + "_" + bankCate;
                String _int = temp + INTEREST_SUFFIX;
                String _avg = temp + AVGBALANCE_SUFFIX;
                // The rate is interest over average balance, forced to decimal by *1.0, so 30 /
                // 1000 gives 0.03. A zero or null balance yields 0 instead of a division.
                String calcStr = "case when "+_avg+" = 0.0  or "+_avg+" is null then 0 else "+_int+" *1.0 / "+_avg+" end as "+temp;
                fieldNames.add(calcStr);
                break;
            default:
                break;
        }
    }

    /***
     * 获取最新期间排名前TOP个银行，其余银行归为其他
     * @param dataSet 数据集
     * @param orderFields 银行ID与名称的映射，由本方法填充
     * @return 截取前top后的数据集
     */
    private DataSet topIdsByRange(DataSet dataSet, Map<Long, String> orderFields){
        // Sorts by largest datetype first, then by largest balance within it. Rows are per
        // organization, so a bank found in several rows still takes only one map entry.
        dataSet = dataSet.orderBy(new String[]{DATE_TYPE+" desc", AVGBALANCE+" desc"});
        // Ranking iterates a copy, leaving the sorted set itself for splitByFilter below.
        DataSet tempDataSet = dataSet.copy();
        Iterator<Row> tempSetIterator = tempDataSet.iterator();
        if(tempSetIterator.hasNext()){
            Row next = tempSetIterator.next();
            // The first row may be the weighted-average pseudo-bank, which is skipped rather than
            // ranked.
            if(!AVG_BANK.equals(next.getLong(BANK_CATE))){
                String bankName = next.getString(BANK_CATENAME);
                orderFields.put(next.getLong(BANK_CATE),bankName);
            }
            // Only rows sharing this first, largest datetype take part in the ranking.
            int dateType = next.getInteger(DATE_TYPE);
            String bankName = null;
            while (tempSetIterator.hasNext()){
                next = tempSetIterator.next();
                // The check runs before each insertion, so at most TOP real banks are recorded; it
                // also stops at the first row of another slot.
                if(next.getInteger(DATE_TYPE)!=dateType || orderFields.size()>=TOP){
                    break;
                }
                // The pseudo-bank only supplies its name. A pseudo-bank met as the first row is
                // not captured here, so bankName can stay null.
                if(AVG_BANK.equals(next.getLong(BANK_CATE))){
                    bankName = next.getString(BANK_CATENAME);
                }else{
                    String bankCateName = next.getString(BANK_CATENAME);
                    orderFields.put(next.getLong(BANK_CATE), bankCateName);
                }
            }
            // AVG_BANK is added so that the weighted-average rows are never folded into "other".
            List<Long> ids = new ArrayList<>(orderFields.keySet());
            ids.add(AVG_BANK);
            // 过滤top银行数据
            DataSet[] tempSets = dataSet
                    .splitByFilter(new String[]{BANK_CATE+" in ("+TmcBusinessBaseHelper.idListToString(ids)+")"}, true);
            // Top banks and the pseudo-bank keep their own rows, summed again per organization,
            // slot and bank; dateRange is not carried over.
            DataSet resultSet = tempSets[0].groupBy(new String[]{ORGID, DATE_TYPE, BANK_CATE, BANK_CATENAME})
                    .sum(AVGBALANCE).sum(INTEREST)
                    .finish();
            // The "other" rows and their map entry exist only when some bank fell outside the top.
            if(!tempSets[1].isEmpty()){
                String avgCaption= ResManager.loadKDString("其他", "FinanceCostByBankDataListPlugin_0", "tmc-tda-report");
                DataSet OtherSet = tempSets[1].groupBy(new String[]{ORGID, DATE_TYPE})
                        .sum(AVGBALANCE).sum(INTEREST)
                        .finish();
                OtherSet = OtherSet.addFields(new String[]{OTHER_BANK+"L", "'"+avgCaption+"'"}, new String[]{BANK_CATE, BANK_CATENAME});
                resultSet = resultSet.union(OtherSet.select(new String[]{ORGID, DATE_TYPE, BANK_CATE, BANK_CATENAME, AVGBALANCE, INTEREST}));
                orderFields.put(OTHER_BANK, avgCaption);
            }
            // AVG_BANK is inserted last, so it forms the final column of each slot, after "other".
            orderFields.put(AVG_BANK, bankName);
            return resultSet;
        }else {
            // With no input rows, ORDER_MAP is left unchanged and an empty set typed with the six
            // result fields is returned.
            return DecisionAnlsHelper.createEmptyDataSet(new String[]{ORGID, DATE_TYPE, BANK_CATE, BANK_CATENAME, AVGBALANCE, INTEREST},
                new DataType[]{DataType.LongType,DataType.IntegerType, DataType.LongType, DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType});
        }
    }
}
