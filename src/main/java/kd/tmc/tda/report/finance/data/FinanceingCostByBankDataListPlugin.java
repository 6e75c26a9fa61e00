/*
 * Builds a financing cost report split by bank for each month of the queried range. queryDataSet
 * gathers non-equity financing rows month by month and sums repayment amount and interest (amount
 * times loan rate) per organization, month and bank. It then adds one weighted-average row per
 * organization and month. filterResultDataSet keeps the largest banks, folds the rest into an
 * "other" group, pivots month-bank pairs into columns, joins them to the organization tree and
 * turns each pair into a cost rate. ORDER_MAP is shared state: topIdsByRange fills it, and
 * genFieldNames and getColumns read it, so column names and headers exist only after that step has
 * run.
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
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinanceingCostAnalsDataHelper;

public class FinanceingCostByBankDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private final static Log logger = LogFactory.getLog(FinanceingCostByBankDataListPlugin.class);

    /**
     * Suffixes of the pivoted value columns; a full name is bank_<dateStr>_<bankcate> followed by
     * one of them.
     */
    private final static String AVGBALANCE_SUFFIX = "_avg";
    private final static String INTEREST_SUFFIX = "_int";
    private final static String CHANGE_FIELD = "changeField";
    private final static String ORGID = "org";
    private final static String BANK = "bank";
    private final static String BANK_PREFIX = BANK + "_";
    /**
     * AVGBALANCE and REPAYAMOUNT name the same column, and so do INTEREST and REPAYRATEAMOUNT, so
     * the "average balance" summed below is the repayment amount.
     */
    private final static String AVGBALANCE = "repayamount";
    private final static String INTEREST = "repayrateamount";
    private final static String BANK_CATE = "bankcate";
    private final static String BANK_CATENAME = "bankcatename";
    /**
     * The weighted-average and "other" entries are put into ORDER_MAP after this limit is reached,
     * so ORDER_MAP can end with up to TOP + 2 entries.
     */
    public static final int TOP = 6;  //最多查询6个银行
    public final static String ORG = "org";
    public final static String LOANRATE = "loanrate";
    private final static String REPAYAMOUNT = "repayamount";
    private final static String TERM = "term";
    private final static String START_INT_DATE = "startintdate";
    public final static String MONTHSTR = "month";
    public final static String DATE_STR = "dateStr";
    public final static String SEARCH_PARAM_ALL = "ALL";
    public final static String BIZDATE = "bizdate";
    public final static String SEARCH_PARAM = "param";
    private final static String PARAMNAME = "paramname";
    private final static String REPAYRATEAMOUNT = "repayrateamount";
    //如果是加权平均值，则银行id设置为这个
    private final static Long AVG_BANK = 99999999999999999L;
    //按银行的，办其他的银行分组成一个组，这个是该组的银行id，name写死
    private final static Long OTHER_BANK = 0L;
    //最后的银行名称
    private Map<Long, String> ORDER_MAP = new LinkedHashMap<>(16);

    /**
     * Returns one row per organization, month and bank with summed repayment amount and interest.
     * It also returns one row per organization and month whose bankcate is AVG_BANK and which
     * carries the totals over all banks.
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        //处理查询参数
        Map<String, Object> paramMap = this.transQueryParam(reportQueryParam);
        //获取组织视图纬度
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        //获取当前组织，结果数据展示，以及权限使用
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        //获取组织范围所有组织
        List<Long> orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId, Collections.singletonList(orgId), true);
        //记录查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        //获取基准货币
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        //查询参数
        String searchParam = (String) reportQueryParam.getCustomParam().get(SEARCH_PARAM);
        //获取月表
        DataSet dateDateSet = FinanceingCostAnalsDataHelper.getDateDateSet(queryDate);
        // Stays null until the first month is read; each later month is unioned onto it.
        DataSet financeDataSet = null;
        //月表循环
        while (dateDateSet.hasNext()) {
            Row row = dateDateSet.next();
            // Each month-table row supplies the date used for the query and the dateStr and month
            // values written into the added columns.
            Date date = row.getDate("dateTime");
            //融资成本 = 还款金额 * 融资利率
            String[] amountCol;
            // With a search parameter only the row offset column is added into the amount; without
            // one the column offset is added too. Example: repayamount 100, row offset -10 and
            // column offset -5 give 85 without a parameter and 90 with one.
            if (StringUtils.isNotEmpty(searchParam)) {
                amountCol = new String[]{AVGBALANCE, MergeOffsetHandler.ROW_OFFSETFILENAME};
            } else {
                amountCol = new String[]{AVGBALANCE, MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME};
            }
            //按融资成本分析数据源过滤出所需数据
            DataSet monthFinanceDataSet = FinanceDataHelper.getFinanceDataSet(FinanceingCostAnalsDataHelper.class.getName(), orgIds, date,
                    baseCurrency, orgviewId, orgId)
                    .filter("isequity = false")
                    .select(new String[]{ORG, REPAYAMOUNT, MergeOffsetHandler.ROW_OFFSETFILENAME,
                            MergeOffsetHandler.COL_OFFSETFILENAME, LOANRATE, START_INT_DATE, TERM, BANK_CATE,BANK_CATENAME})
                    // 多字段合并字符串，然后更新一个字段，再添加几个字段进一个dataset
                    .updateField(AVGBALANCE, String.join("+", amountCol))
                    .addFields(new String[]{"'" + row.getString(DATE_STR) + "'", row.getString(MONTHSTR),
                                    "to_date('"
                                            + DateUtils.formatString(date, "yyyy-MM-dd") + "', 'yy-MM-dd')",
                                    "'" + SEARCH_PARAM_ALL + "'",
                                    ResManager.loadKDString("'存量数据'", "FinanceingCostAnalsDataHelper_21", "tmc-tda-report", new Object[0]),
                                    AVGBALANCE + " * " + LOANRATE},
                            new String[]{DATE_STR, MONTHSTR, BIZDATE, SEARCH_PARAM, PARAMNAME, REPAYRATEAMOUNT});

            //按查询参数合并筛选数据
            monthFinanceDataSet = FinanceingCostAnalsDataHelper.unionFilterData(searchParam, date, monthFinanceDataSet);
            //把月表的数据串接到一张表中
            if (financeDataSet != null) {
                financeDataSet = financeDataSet.union(monthFinanceDataSet);
            } else {
                financeDataSet = monthFinanceDataSet;
            }
        }
        // Dropping rows whose bankcate is not above zero also keeps OTHER_BANK (0), used later in
        // topIdsByRange, from matching a real bank.
        financeDataSet = financeDataSet.select(new String[]{ORG, BANK_CATE, BANK_CATENAME, DATE_STR, REPAYRATEAMOUNT, REPAYAMOUNT})
                .filter(BANK_CATE + "> 0");
        //按银行分组，金额加总得出各银行在各月份的偿还成本
        DataSet bankDataSet = financeDataSet.copy().groupBy(new String[]{ORG, DATE_STR, BANK_CATE, BANK_CATENAME})
                .sum(AVGBALANCE).sum(INTEREST).finish();
        //加权平均成本 = 所有银行加总
        String avgCaption = ResManager.loadKDString("加权平均成本", "FinanceCostByBankDataLPlugin_6", "tmc-tda-report", new Object[0]);
        // Summing every bank per organization and month gives the totals from which the calc
        // expression in getFields later derives the weighted rate. The constant AVG_BANK id and
        // the localized caption mark these rows.
        DataSet weightedAverageSet = financeDataSet.groupBy(new String[]{ORG, DATE_STR})
                .sum(AVGBALANCE).sum(INTEREST).finish()
                .select(new String[]{ORG, DATE_STR, AVG_BANK + "L" + " as " + BANK_CATE, "'" + avgCaption + "'" + " as " + BANK_CATENAME, AVGBALANCE, INTEREST});
        DataSet resultSet = bankDataSet.union(weightedAverageSet);
        return resultSet;
    }

    /**
     * Turns the grouped rows into one row per organization-tree node, with an _avg and an _int
     * column per month and bank, then removes rows whose amounts are all zero. topIdsByRange must
     * run first, because genFieldNames reads the ORDER_MAP it fills.
     */
    private DataSet processDataSet(DataSet orgDateSet, DataSet financeCostDataSet) {
        //取top
        DataSet tempDataSet = topIdsByRange(financeCostDataSet, ORDER_MAP);
        //根据日期银行id合并列
        tempDataSet = tempDataSet.addField("concat(dateStr, concat('_', bankcate))", CHANGE_FIELD);
        // The pivot names each value column with the given tag, "avg" or "int", matching
        // AVGBALANCE_SUFFIX and INTEREST_SUFFIX in the names that genFieldNames builds.
        Map<String, String> map = new HashMap<>(4);
        map.put(AVGBALANCE, "avg");
        map.put(INTEREST, "int");
        //行转多列
        tempDataSet = DecisionAnlsHelper.ChangeRowToMultiColDataSet(tempDataSet, CHANGE_FIELD, ORGID, BANK_PREFIX, map);
        // 根据日期和银行id生成字段的值
        List<String> countFields = genFieldNames("change");
        //添加不存在的列
        tempDataSet = DecisionAnlsHelper.addAbsentFields(tempDataSet, countFields);
        //这里展示的组织为组织树的组织，和查询条件的组织需分开
        DataSet leftJoinDs = orgDateSet.leftJoin(tempDataSet).on("rowid", ORGID)
                .select(new String[]{ORGID, "rowid", "pid", "isgroupnode",
                        "level", "mixorgname", "sortcode"}, countFields.toArray(new String[0]))
                .finish()
                .addField("0", "sumlevel");
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinDs, countFields, ORGID + "," + "mixorgname" + "," + "sortcode");
        sumDataSet = removeAllZeroRow(sumDataSet, new HashSet<>(countFields));
        return sumDataSet;
    }

    /**
     * Turns the queryDataSet rows into the displayed table. It pivots them, narrows them to the
     * selected organizations, orders them by sortcode, appends a grand total and converts each
     * month-bank amount and interest pair into a rate.
     */
    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        // Start time for the processing duration logged before returning.
        long start = System.currentTimeMillis();
        // An empty input returns an empty dataset with the same columns, and topIdsByRange is
        // never reached, so ORDER_MAP is left as it was.
        if (ds.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta().getFieldNames(), ds.getRowMeta().getDataTypes());
        }
        //解析筛选条件
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        //构造组织关系表
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        if (ds.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta().getFieldNames(), ds.getRowMeta().getDataTypes());
        }

        //行转多列，去除金额全为0的行
        DataSet processDataSet = processDataSet(orgDateSet, ds);

        // The chosen sub-organizations take precedence over the whole range; when both are empty,
        // no organization filter is applied.
        List<Long> subOrgIds;
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            subOrgIds = (List<Long>) paramMap.get("suborgids");
        } else {
            subOrgIds = (List<Long>) paramMap.get("allorgids");
        }

        DataSet filterDataSet = processDataSet;
        if(CollectionUtils.isNotEmpty(subOrgIds)){
            //按组织范围过滤
            filterDataSet = filterDataSet.where("org in ids", Collections.singletonMap("ids", subOrgIds));
        }
        filterDataSet = filterDataSet.orderBy(new String[]{"sortcode"});
        // Names are rebuilt after processDataSet, so they include the banks that ORDER_MAP now
        // holds.
        List<String> countFields = genFieldNames("change");
        // The grand total is computed from the already filtered rows, so it covers only the
        // organizations kept above.
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(filterDataSet, countFields, "mixorgname");
        filterDataSet = filterDataSet.union(totalDataSet);
        // Each calc expression replaces an _avg/_int pair with one rate column named
        // bank_<dateStr>_<bankcate>, which is the field key getColumns uses.
        List<String> calcFieldNames = genFieldNames("calc");
        calcFieldNames.addAll(Arrays.asList(
                ORGID,
                "rowid",
                "pid",
                "isgroupnode",
                "level",
                "mixorgname",
                "sortcode",
                "sumlevel"));
        DataSet resultDataSet = filterDataSet.select(calcFieldNames.toArray(new String[0]));
        logger.info("融资成本分析-按银行" + orgViewId + " 处理数据耗时：" + (System.currentTimeMillis() - start));
        // org is repeated as orgid in the returned rows.
        return resultDataSet.addField(ORGID, "orgid");
    }

    /**
     * Builds one column group per month and, inside it, one column per ORDER_MAP entry in
     * insertion order: top banks by total amount, then "other" if present, then the weighted
     * average. When ORDER_MAP is empty, no group is added.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        ReportQueryParam queryParam = getQueryParam();
        //解析筛选条件
        Map<String, Object> queryParamMap = this.transQueryParam(queryParam);
        //记录查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(queryParamMap);
        String dateRange = (String) queryParam.getCustomParam().get("dateRange");
        // Without a dateRange parameter the monthly range is assumed.
        if (EmptyUtil.isEmpty(dateRange)) {
            dateRange = DateRangeEnum.MONTH.getValue();
        }
        List<String> fieldNames = genFieldNames("target");
        //3、4、5代表的是哪个月份的，需要将返回的字段对应起来
        DateRangeEnum dateRangeEnum = DateRangeEnum.getEnumByValue(dateRange);
        // diff starts at the span of the range and drops by one each time a new month group is
        // created. Because genFieldNames lists months in ascending dateStr, the earliest month
        // gets the largest offset; for example, a span of 2 over three months gives 2, 1 and 0.
        int diff = dateRangeEnum.getEnd() - dateRangeEnum.getStart();
        Map<String, ReportColumnGroup> groupMap = new LinkedHashMap<>();
        for (String fieldName : fieldNames) {
            //bank_日期_银行id
            String[] fieldNameSplit = fieldName.split("_");
            String dateIndex = fieldNameSplit[1];
            ReportColumnGroup reportColumnGroup = groupMap.get(BANK_PREFIX + dateIndex);
            if (reportColumnGroup == null) {
                reportColumnGroup = new ReportColumnGroup();
                reportColumnGroup.setFieldKey(BANK_PREFIX + dateIndex);
                String caption = FinanceCostDateHelper.getDateCaption(FinanceCostDateHelper.getNewDate(queryDate), dateRange, dateRangeEnum.getShortName(), diff--);
                reportColumnGroup.setCaption(new LocaleString(caption));
                groupMap.put(BANK_PREFIX + dateIndex, reportColumnGroup);
            }
            Long bankId = Long.parseLong(fieldNameSplit[2]);
            String columnCaption = ORDER_MAP.get(bankId);
            // The AVG_BANK entry of ORDER_MAP may hold a bank name or null, so its caption is
            // always replaced by the localized weighted-average text.
            if (AVG_BANK.equals(bankId)) {
                columnCaption = ResManager.loadKDString("加权平均成本", "FinanceCostByBankDataLPlugin_6", "tmc-tda-report", new Object[0]);
            }
            ReportColumn column = createColumn(fieldName, columnCaption);
            reportColumnGroup.getChildren().add(column);
        }
        groupMap.forEach((k, v) -> {
            columns.add(v);
        });
        return columns;
    }

    /**
     * Values are shown as right-aligned text in a fixed 100px column; the field key matches a rate
     * column built by the calc expressions.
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


    /**
     * 构建字段名
     *
     * @param fieldType 字段类型
     * @return 字段名称
     */
    private List<String> genFieldNames(String fieldType) {
        // Names are produced month by month in ascending dateStr and, within a month, in ORDER_MAP
        // order, so the target, change and calc lists line up position by position.
        ReportQueryParam queryParam = getQueryParam();
        //记录查询日期
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        //获取月表
        DataSet dateDateSet = FinanceingCostAnalsDataHelper.getDateDateSet(queryDate).orderBy(new String[]{"dateStr asc"});
        List<String> fieldNames = new ArrayList<>(16);
        for (Row date : dateDateSet) {
            ORDER_MAP.forEach((bankCate, bankName) -> getFields(fieldNames, date.getString("dateStr"), bankCate, fieldType));
        }
        return fieldNames;
    }


    /**
     * "target" yields the display key, "change" the two pivoted value columns and "calc" one
     * select expression; any other type adds nothing.
     */
    private void getFields(List<String> fieldNames, String dateStr, Long bankCate, String fieldType) {
        switch (fieldType) {
            case "target": {
                fieldNames.add(BANK_PREFIX + dateStr + "_" + bankCate);
                break;
            }
            case "change": {
                fieldNames.add(BANK_PREFIX + dateStr + "_" + bankCate + AVGBALANCE_SUFFIX);
                fieldNames.add(BANK_PREFIX + dateStr + "_" + bankCate + INTEREST_SUFFIX);
                break;
            }
            case "calc": {
                String temp = BANK_PREFIX + dateStr + "_" + bankCate;
                String _int = temp + INTEREST_SUFFIX;
                String _avg = temp + AVGBALANCE_SUFFIX;
                //融资成本 = 利息金额 * 0.01 / 还款金额，金额为0或空时取0
                String calcStr = "case when " + _avg + " = 0.0 " + " or " + _avg + " is null then 0 else " + _int + " *0.01 / " + _avg + " end as " + temp;
                // Example: banks with amounts 100 at rate 4 and 300 at rate 6 give interest 400 +
                // 1800 = 2200 in the weighted-average row, so the rate is 2200 * 0.01 / 400 =
                // 0.055.
                fieldNames.add(calcStr);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 按还款金额取排名靠前的银行，其余银行合并为其他
     *
     * @param dataSet 待排序数据
     * @param orderMap 获取要取出的银行集合
     * @return 按银行汇总后的dataSet
     */
    private DataSet topIdsByRange(DataSet dataSet, Map<Long, String> orderMap) {
        // Banks are ranked by repayment amount summed over every organization and month. The
        // AVG_BANK rows hold the sum of all banks, so they are passed over rather than ranked.
        dataSet = dataSet.orderBy(new String[]{DATE_STR + " desc", AVGBALANCE + " desc"});
        Iterator<Row> tempSetIterator = dataSet.copy()
                .groupBy(new String[]{BANK_CATE, BANK_CATENAME}).sum(AVGBALANCE)
                .finish().orderBy(new String[]{AVGBALANCE + " desc"}).iterator();
        // An empty input leaves orderMap unchanged and returns an empty dataset with the grouped
        // columns.
        if (tempSetIterator.hasNext()) {
            Row firstRow = tempSetIterator.next();
            String bankName = null;
            // When the top row is the AVG_BANK total, it is kept out of orderMap and bankName
            // stays null.
            if (!AVG_BANK.equals(firstRow.getLong(BANK_CATE))) {
                bankName = firstRow.getString(BANK_CATENAME);
                orderMap.put(firstRow.getLong(BANK_CATE), firstRow.getString(BANK_CATENAME));
            }
            while (tempSetIterator.hasNext()) {
                Row next = tempSetIterator.next();
                //TOP=6但要剔除加权平均值,最多6家银行
                if (orderMap.size() >= TOP) {
                    break;
                }
                if (AVG_BANK.equals(next.getLong(BANK_CATE))) {
                    bankName = next.getString(BANK_CATENAME);
                    continue;
                }
                orderMap.put(next.getLong(BANK_CATE), next.getString(BANK_CATENAME));
            }

            List<Long> bankIds = new ArrayList<>(orderMap.keySet());
            // AVG_BANK is added to the kept ids so the weighted-average rows stay in the first
            // split and are not merged into "other".
            bankIds.add(AVG_BANK);
            DataSet[] tempSets = dataSet.splitByFilter(new String[]{BANK_CATE + " in (" + TmcBusinessBaseHelper.idListToString(bankIds) + ")"}, true);
            DataSet resultSet = tempSets[0].groupBy(new String[]{ORG, DATE_STR, BANK_CATE, BANK_CATENAME}).sum(AVGBALANCE).sum(INTEREST).finish();

            // Leftover banks are summed per organization and month into one row with bankcate
            // OTHER_BANK and the localized "other" caption, which is also registered in orderMap.
            if (!tempSets[1].isEmpty()) {
                String avgCaption = ResManager.loadKDString("其他", "FinanceCostByBankDataListPlugin_0", "tmc-tda-report", new Object[0]);
                DataSet otherSet = tempSets[1].groupBy(new String[]{ORG, DATE_STR})
                        .sum(AVGBALANCE).sum(INTEREST).finish();
                otherSet = otherSet.addFields(new String[]{OTHER_BANK + "L", "'" + avgCaption + "'"},
                        new String[]{BANK_CATE, BANK_CATENAME});
                resultSet = resultSet.union(otherSet.select(new String[]{ORG, DATE_STR, BANK_CATE, BANK_CATENAME, AVGBALANCE, INTEREST}));
                orderMap.put(OTHER_BANK, avgCaption);
            }
            // AVG_BANK is put in last, so it follows the top banks and "other" as the final column
            // of each month.
            orderMap.put(AVG_BANK, bankName);
            return resultSet;
        } else {
            return DecisionAnlsHelper.createEmptyDataSet(new String[]{ORG, DATE_STR, BANK_CATE, BANK_CATENAME, AVGBALANCE, INTEREST},
                    new DataType[]{DataType.LongType, DataType.IntegerType, DataType.LongType, DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType});
        }
    }
}
