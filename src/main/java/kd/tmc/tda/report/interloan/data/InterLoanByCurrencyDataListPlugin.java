/*
 * Builds a report of inter-company loan balances by organization, split into one column per
 * currency and region, with domestic, overseas and combined subtotals. queryDataSet loads the loan
 * rows, and filterResultDataSet reshapes them: currencies outside CNY, HKD and USD are folded into
 * an "other" bucket, each row is summed and pivoted into columns named
 * business_<currencyId>_<region>, rolled up along the org tree, and given a merge-offset row and a
 * grand total. addTotalColumns saves the final column list in COUNT_FIELDS. getColumns and
 * getAmountFields read that list, so they only see real columns after filterResultDataSet has run
 * on the same instance.
 */
package kd.tmc.tda.report.interloan.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.InterCompanyLoansDataHelper;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.interloan.helper.InterLoanParamHelper;

/**
 * <p>按币种区分列表</p>
 *
 *
 */
public class InterLoanByCurrencyDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    protected static final String TMC_TDA_REPORT = "tmc-tda-report";
    protected static final String REPAY_AMOUNT = "repayamount";
    private static final String LEND_TYPE = "lendType";
    private static final String DEBT = "org";
    private static final String REGION = "region";
    private static final String OTHER_ID = "99";
    /**
     * Pivoted amount columns carry this prefix, and getCountFields uses it to pick them out from
     * the org and tree fields.
     */
    private static String BUSINESS_PREFIX = "business_";
    private static final String CHANGE_FIELD = "changeField";
    private static String TOTAL = "total";
    /**
     * Region suffixes match the region values: 0 is overseas, 1 is domestic and 2 is the
     * cross-region total built in filterResultDataSet.
     */
    private static String OVERSEAS_SUFFIX = "_0";
    private static String DOMESTIC_SUFFIX = "_1";
    private static String TOTAL_SUFFIX = "_2";
    private static String OVERSEAS_TOTAL = BUSINESS_PREFIX + TOTAL + OVERSEAS_SUFFIX;
    private static String DOMESTIC_TOTAL = BUSINESS_PREFIX + TOTAL + DOMESTIC_SUFFIX;
    /**
     * The grand-total column has no region suffix, so in getColumns it falls into the total group.
     */
    private static String TOTAL_TOTAL = BUSINESS_PREFIX + TOTAL;

    /**
     * Shared between calls: addTotalColumns replaces this list, and getColumns and getAmountFields
     * read it afterwards.
     */
    private List<String> COUNT_FIELDS = new ArrayList<>();

    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        Map<String, Object> paramMap = transQueryParam(reportQueryParam);
        Long baseCurrency = ((Long) paramMap.get("basecurrency"));
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        String lendType = (String) reportQueryParam.getCustomParam().get(LEND_TYPE);
        // An empty lend type falls back to "org", which selects the debit query.
        if (EmptyUtil.isEmpty(lendType)) {
            lendType = DEBT;
        }
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        boolean isDebit = DEBT.equals(lendType);
        String comloanRange = InterLoanParamHelper.getRptComLoanRange(reportQueryParam);
        DataSet interCompanyLoanData = InterCompanyLoansDataHelper.getInterCompanyLoanData(createAlgoKey(""), (List<Long>) paramMap.get("allorgids"),
                DecisionAnlsHelper.getQueryDate(paramMap), baseCurrency, orgViewId, orgId, orgDateSet, isDebit, comloanRange);
        if (!isDebit){
            // For any other lend type, the org field is overwritten with the value of the field
            // that lendType names, so later grouping by org groups by that field instead.
            interCompanyLoanData = interCompanyLoanData.updateField(DEBT, lendType);
        }
        interCompanyLoanData = interCompanyLoanData.select(new String[]{"org","currency", REGION, REPAY_AMOUNT, MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME});

        return interCompanyLoanData;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        RowMeta rowMeta = dataSet.getRowMeta();
        if (dataSet.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
        }
        // 非常用币种归入“其他”
        Map<Object, DynamicObject> currencyMap = getCurrencyMap();
        List<Object> currencyIds = new ArrayList<>(currencyMap.keySet());

        // Currency ids missing from the CNY/HKD/USD map are rewritten to 99L. The grouping below
        // then merges them into a single "other" currency per org and region.
        dataSet = dataSet.updateField("currency", "case when currency in " + "(" + DecisionCommonHelper.idListToString(currencyIds) + ") then " + "currency" + " else " + OTHER_ID + "L end");
        dataSet = dataSet.groupBy(new String[]{DEBT, REGION, "currency"})
                .sum(REPAY_AMOUNT)
                .sum(MergeOffsetHandler.ROW_OFFSETFILENAME)
                .sum(MergeOffsetHandler.COL_OFFSETFILENAME)
                .finish();
        Map<String, Object> paramMap = transQueryParam(queryParam);

        //组织层级
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // Both filters are "true", which gives two datasets over the same grouped rows, so the
        // data can be consumed twice.
        DataSet[] dataSets = dataSet.splitByFilter(new String[]{"true", "true"}, false);

        // 按组织、币种汇总境内外合计
        DataSet totalSet = dataSets[1].groupBy(new String[]{DEBT, "currency"})
                .sum(REPAY_AMOUNT)
                .sum(MergeOffsetHandler.ROW_OFFSETFILENAME)
                .sum(MergeOffsetHandler.COL_OFFSETFILENAME)
                .finish()
                .addField("2", REGION);

        // 并集
        DataSet union = dataSets[0].union(totalSet.select(dataSets[0].getRowMeta().getFieldNames()));
        // Splits again: the first copy feeds the per-org figures and the second feeds the
        // column-offset row.
        dataSets = union.splitByFilter(new String[]{"true", "true"}, false);
        // The cell value is the repayment amount plus the row offset. The pivot key joins currency
        // id and region, for example currency 1 in region 0 gives "1_0".
        DataSet targetSet = dataSets[0]
                .select(new String[]{DEBT, REPAY_AMOUNT + "+" + MergeOffsetHandler.ROW_OFFSETFILENAME + " as " + "count",
                        "concat(currency, concat('_', region)) as " + CHANGE_FIELD});

        // 行转列
        targetSet = DecisionAnlsHelper.ChangeRowToColDataSet(targetSet, CHANGE_FIELD, "org", BUSINESS_PREFIX);
        // The left join from the org tree keeps every org node, including those with no loans, and
        // adds the tree fields that the level roll-up and sorting need.
        targetSet = orgDateSet
                .leftJoin(targetSet)
                .on(DEBT, DEBT)
                .select(new String[]{"rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode"}, targetSet.getRowMeta().getFieldNames())
                .finish()
                .addField("0", "sumlevel");
        targetSet = DecisionAnlsHelper.getSumDataSetByLevel(targetSet, getCountFields(targetSet), "mixorgname" + "," + "sortcode");
        // The offset row is appended after the sorted org rows, so it comes after them in the
        // output.
        DataSet colOffsetSet = getColOffsetSet(dataSets[1], orgId, targetSet.getRowMeta());
        DataSet result = targetSet.orderBy(new String[]{"sortcode"}).union(colOffsetSet);

        // 用户点击组织后，只显示组织及其子组织(过滤组织)
        List<Long> subOrgIds;
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            subOrgIds = (List<Long>) paramMap.get("suborgids");
        } else {
            subOrgIds = (List<Long>) paramMap.get("allorgids");
        }

        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            // 0L is added so rows whose rowid is 0 pass the filter. Note that this adds to the
            // list held in paramMap.
            subOrgIds.add(0L);
            result = result.where("rowid in (" + TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
        }

        List<String> countFields = getCountFields(result);
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(result, countFields, "mixorgname");
        // Zero columns are found from the grand-total row, after the org filter, so a column
        // counts as zero only for the orgs that are shown.
        List<String> zeroColNames = DecisionCommonHelper.getZeroColNames(totalDataSet, countFields);
        result = result.union(totalDataSet);

        // 移除合计为0的列
        if (countFields.size() != zeroColNames.size() && EmptyUtil.isNoEmpty(zeroColNames)) {
            result = result.removeFields(zeroColNames.toArray(new String[0]));
        }

        // Subtotal columns are added after zero columns are removed, so each subtotal sums only
        // the columns that remain.
        result = addTotalColumns(result);
        return result.addField("mixorgname", "org_name").addField("rowid", "orgid");
    }

    private DataSet getColOffsetSet(DataSet dataSet, Long orgId, RowMeta targetSetRowMeta) {
        // Only rows for orgs other than the selected org count. Setting org to 0 makes them group
        // into one value per region and currency, whose column-offset sum becomes count.
        dataSet = dataSet.filter(" org != " + orgId)
                .updateField(DEBT, "0L")
                .groupBy(new String[]{DEBT, REGION, "currency"})
                .sum(MergeOffsetHandler.COL_OFFSETFILENAME, "count").finish()
                .select(new String[]{"org", "count", "concat(currency, concat('_',region)) as " + CHANGE_FIELD});
        dataSet = DecisionAnlsHelper.ChangeRowToColDataSet(dataSet, CHANGE_FIELD, "org", BUSINESS_PREFIX);
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        Iterator<Row> iterator = dataSet.iterator();
        // A default row with the target layout is the fallback. It is returned unchanged when
        // there is no offset data.
        DataSet colOffsetSet = DecisionAnlsHelper.createRowByDefault(targetSetRowMeta.getFieldNames(), targetSetRowMeta.getDataTypes());
        // Only the first pivoted row is read. After org is set to 0 there is a single org key, so
        // the pivot is expected to give one row.
        if (iterator.hasNext()) {
            Map<String, String> valueMap = new LinkedHashMap<>();
            String offsetName = ResManager.loadKDString("合并抵消", "CashDistributionByAreaDataListPlugin_3", TMC_TDA_REPORT, new Object[0]);
            Row next = iterator.next();
            for (int i = 0; i < fieldNames.length; i++) {
                String filedName = fieldNames[i];
                if (!DEBT.equals(filedName)) {
                    // Missing offsets are written as zero. Values are passed as plain-string
                    // literals because updateFields takes expressions.
                    BigDecimal value = Objects.nonNull(next.getBigDecimal(filedName)) ? next.getBigDecimal(filedName) : BigDecimal.ZERO;
                    valueMap.put(fieldNames[i], value.toPlainString());
                }
            }
            // The label is wrapped in single quotes so updateFields treats it as a string literal,
            // not a field name.
            valueMap.put("mixorgname", "'" + offsetName + "'");
            colOffsetSet = colOffsetSet.updateFields(valueMap.keySet().toArray(new String[0]), valueMap.values().toArray(new String[0]));
        }
        return colOffsetSet;
    }

    @Override
    protected Set<String> getAmountFields() {
        // Returns a copy, so callers cannot change the shared list.
        return new HashSet<>(COUNT_FIELDS);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Column captions come from COUNT_FIELDS, so columns appear only after filterResultDataSet
        // has filled it.
        Map<Object, DynamicObject> currrencyMap = getCurrencyMap();
        ReportColumnGroup domesticGroup = createReportColumnGroup(columns, "domestic_group", new LocaleString(ResManager.loadKDString("境内", "InterLoanByCurrencyDataListPlugin_0", TMC_TDA_REPORT, new Object[0])));
        ReportColumnGroup overseasGroup = createReportColumnGroup(columns, "overseas_group", new LocaleString(ResManager.loadKDString("境外", "InterLoanByCurrencyDataListPlugin_" + "1", TMC_TDA_REPORT, new Object[0])));
        ReportColumnGroup totalGroup = createReportColumnGroup(columns, "total_group", new LocaleString(ResManager.loadKDString("合计", "InterLoanByCurrencyDataListPlugin_" + "2", TMC_TDA_REPORT, new Object[0])));
        // Sorting uses the second "_" segment, the currency id or "total". For example
        // "business_1_0" sorts by "1", and "business_total_1" sorts by "total", which comes after
        // the digit ids.
        List<String> collect = COUNT_FIELDS.stream().sorted(Comparator.comparing(s -> s.split("_")[1])).collect(Collectors.toList());
        collect.forEach(fieldName -> {
            if (fieldName.startsWith(BUSINESS_PREFIX)) {
                String currencyName = "";
                // Any field whose name contains "total" gets the total caption, including
                // business_total, business_total_0 and business_total_1.
                if (fieldName.contains(TOTAL)) {
                    currencyName = ResManager.loadKDString("合计", "InterLoanByCurrencyDataListPlugin_" + "2", TMC_TDA_REPORT, new Object[0]);
                } else {
                    String[] names = fieldName.split("_");
                    String productIdStr = names[1];
                    // Id 99 is the bucket that filterResultDataSet creates for uncommon
                    // currencies.
                    if (OTHER_ID.equals(productIdStr)) {
                        currencyName = ResManager.loadKDString("其他", "InterLoanByCurrencyDataListPlugin_" + "3", TMC_TDA_REPORT, new Object[0]);
                    } else {
                        Long productId = Long.valueOf(productIdStr);
                        DynamicObject product = currrencyMap.get(productId);
                        // If a currency id is not in the map, its caption stays empty instead of
                        // failing.
                        if (Objects.nonNull(product)) {
                            currencyName = product.getString("name");
                        }
                    }
                }
                // A field's suffix decides its group. business_total has neither _1 nor _0, so it
                // goes to the total group together with the _2 columns.
                if (fieldName.endsWith(DOMESTIC_SUFFIX)) {
                    domesticGroup.getChildren().add(createColumn(fieldName, currencyName));
                } else if (fieldName.endsWith(OVERSEAS_SUFFIX)) {
                    overseasGroup.getChildren().add(createColumn(fieldName, currencyName));
                } else {
                    totalGroup.getChildren().add(createColumn(fieldName, currencyName));
                }
            }
        });
        return columns;
    }

    private ReportColumnGroup createReportColumnGroup(List<AbstractReportColumn> columns, String fieldKey, LocaleString caption) {
        ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
        reportColumnGroup.setFieldKey(fieldKey);
        reportColumnGroup.setCaption(caption);
        reportColumnGroup.setHideSingleColumnRow(true);
        // The group is added to columns before it is returned, so children added later show up in
        // the report layout.
        columns.add(reportColumnGroup);
        return reportColumnGroup;
    }

    private ReportColumn createColumn(String fieldKey, String caption) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setFieldType("decimal");
        // Zeros are displayed instead of blank cells. Values show two decimal places in a 100px
        // column.
        reportColumn.setZeroShow(true);
        reportColumn.setScale(2);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setWidth(new LocaleString("100px"));
        reportColumn.setHideSingleColumnRow(false);
        return reportColumn;
    }

    private DataSet addTotalColumns(DataSet dataSet) {
        List<String> countFields = getCountFields(dataSet);
        Map<String, String> fieldsMap = new LinkedHashMap<>(4);
        // Each call adds an entry only if matching columns exist. For example, domestic columns
        // business_1_1 and business_99_1 become business_total_1 = "business_1_1+business_99_1".
        setTotalColumnMap(fieldsMap, countFields, DOMESTIC_SUFFIX, DOMESTIC_TOTAL);
        setTotalColumnMap(fieldsMap, countFields, OVERSEAS_SUFFIX, OVERSEAS_TOTAL);
        setTotalColumnMap(fieldsMap, countFields, TOTAL_SUFFIX, TOTAL_TOTAL);
        // addFields takes the expressions first and the new names second, which is why values and
        // keys are passed in that order.
        dataSet = dataSet.addFields(fieldsMap.values().toArray(new String[0]), fieldsMap.keySet().toArray(new String[0]));
        COUNT_FIELDS.clear();
        // The shared list is rebuilt from the final dataset, so it includes the new subtotal
        // columns.
        COUNT_FIELDS = getCountFields(dataSet);
        return dataSet;
    }

    private void setTotalColumnMap(Map<String, String> fieldsMap, List<String> countFields, String fieldSuffix, String fieldName) {
        // Suffix matching picks fields such as business_1_2 for "_2". It also matches the total
        // column itself, but that column does not exist yet at this point.
        List<String> totalFields = countFields.stream().filter(s -> s.endsWith(fieldSuffix)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(totalFields)) {
            fieldsMap.put(fieldName, String.join("+", totalFields));
        }
    }

    public List<String> getCountFields(DataSet dataSet) {
        // Sorting by the last character puts _0 fields before _1 and _2 fields. business_total
        // ends in "l" and comes last. The sort is stable, so fields with the same suffix keep
        // their dataset order.
        return Arrays.stream(dataSet.getRowMeta().getFieldNames())
                .filter(fieldName -> fieldName.startsWith(BUSINESS_PREFIX))
                .sorted(Comparator.comparing(fieldName -> fieldName.substring(fieldName.length() - 1)))
                .collect(Collectors.toList());
    }

    private Map<Object, DynamicObject> getCurrencyMap() {
        // Only CNY, HKD and USD are loaded, keyed by currency id. Any other currency counts as
        // "other" both in the data and in the captions.
        return BusinessDataServiceHelper.loadFromCache("bd_currency", String.join(",", "id", "number" , "name"), new QFilter("number", "in", Arrays.asList("CNY", "HKD", "USD")).toArray());
    }
}
