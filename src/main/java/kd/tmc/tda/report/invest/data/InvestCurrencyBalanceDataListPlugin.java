/*
 * Builds an investment balance report with one balance and profit column pair per currency bucket
 * (CNY, USD, HKD, other), a total pair, and a per-bucket expected yield text. queryDataSet loads
 * balances, buckets each currency code and hands off to currencyTypeConvert, which pivots to one
 * row per company and offset flag and fills currencyFields, balanceFields and profitFields on the
 * instance. filterResultDataSet and getColumns read those lists, so queryDataSet must run first on
 * the same instance. filterResultDataSet joins the org tree, rolls sums up, appends a negated
 * offset row and a grand total, and records the rate column names in the query's custom params.
 * getColumns then builds its column groups from those names.
 */
package kd.tmc.tda.report.invest.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.CurrencyTypeEnum;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description 投资币种余额统计列表插件
 */
public class InvestCurrencyBalanceDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String COMPANY = "company";
    private static final String CURRENCY_NUMBER = "currencynumber";
    private static final String BALANCE = "balance";
    private static final String PROFIT = "profit";
    private static final String SUM_LEVEL = "sumlevel";
    private static final String IS_OFF_SET = "isoffset";
    private static final String TOTAL_BALANCE = "total_balance";
    private static final String TOTAL_PROFIT = "total_profit";
    /**
     * Suffix for rate columns, appended to the bucket prefix before the last underscore, e.g.
     * "usd_balance" becomes "usd_rate".
     */
    private static final String _RATE = "_rate";

    /**
     * Bucket prefixes without the trailing underscore, e.g. "cny" or "other"; getColumns maps each
     * one to a CurrencyTypeEnum constant.
     */
    private List<String> currencyFields;
    /**
     * Pivoted balance columns in currencysort order with total_balance last; profitFields holds
     * the matching profit column at the same index, which addOrUpdateProfitRate depends on.
     */
    private List<String> balanceFields;
    private List<String> profitFields;

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long currencyId = (Long) paramMap.get("basecurrency");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        List<Long> orgIdSet = (List<Long>) paramMap.get("allorgids");
        DataSet allDs = InvestDataHelper.getInvestBalanceDataSet(createAlgoKey(""), orgIdSet, queryDate, currencyId, orgViewId);
        // Balance is the raw amount and profit is amount * frate. Codes other than CNY, HKD and
        // USD collapse to "other_", and the rest become lowercase with an underscore, e.g. "USD"
        // to "usd_", so appending "balance" gives pivot names like "usd_balance". currencysort
        // fixes the column order CNY, USD, HKD, other.
        String selectStr = "company, isoffset, amount as balance, frate, amount * frate as profit, " +
                "case when currencynumber != 'CNY' " +
                "and currencynumber != 'HKD' " +
                "and currencynumber != 'USD' " +
                "then 'other_' " +
                "else concat(lower(currencynumber),'_') end as currencynumber, " +
                "case when currencynumber = 'CNY' " +
                "then 0 " +
                "when currencynumber = 'USD' " +
                "then 1 " +
                "when currencynumber = 'HKD' " +
                "then 2 " +
                "else 3 end as currencysort";
        DataSet allDataSet = allDs.select(selectStr);
        return currencyTypeConvert(allDataSet);
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);

        List<Long> orgIdSet = (List<Long>) paramMap.get("allorgids");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // With more than one org, the current org is removed from a copy, so only the other orgs'
        // offset rows feed the offset row and the parameter list stays untouched; a single-org
        // list is used as is.
        if (!(EmptyUtil.isEmpty(orgIdSet))) {
            if (orgIdSet.size() > 1) {
                orgIdSet = new ArrayList<>(orgIdSet);
                orgIdSet.remove(orgId);
            }
        }
        // copy keeps ds readable for the full grouping below; offset rows are relabelled with the
        // current org id so groupby sums them into one row.
        DataSet offsetDs = ds.copy().filter("isoffset='1'")
                .filter("company in suborgids", Collections.singletonMap("suborgids", orgIdSet))
                .updateField(COMPANY, orgId.toString());
        offsetDs = groupby(offsetDs, new String[]{COMPANY});
        // Select list is the org columns followed by the balance and profit columns; it is reused
        // for allOrgDs and later with its first entry replaced.
        List<String> fieldList = getOrgFieldList();
        List<String> fields = getBalanceFields();
        fieldList.addAll(fields);
        String[] selectFields = fieldList.toArray(new String[fieldList.size()]);
        offsetDs = offsetDs
                .leftJoin(orgDateSet).on(COMPANY, "org").select(selectFields).finish();
        // 币种汇总
        for (String field : balanceFields) {
            String fieldRate = field.substring(0, field.lastIndexOf('_')) + _RATE;
            offsetDs = offsetDs.addField("''", fieldRate);
            offsetDs = offsetDs.updateField(field, field + " * (-1)");
        }
        for (String field : profitFields) {
            offsetDs = offsetDs.updateField(field, field + " * (-1)");
        }
        String mergeOffset = ResManager.loadKDString("合并抵消", "InvestCurrencyDataListPlugin_0", "tmc-tda-report", new Object[0]);
        // The offset row takes the localized caption as its name, sum level 0 and a non-group
        // flag.
        offsetDs = offsetDs.updateFields(new String[]{"orgname", SUM_LEVEL, "isgroupnode"}, new String[]{'\'' + mergeOffset + '\'', "0", "'0'"});

        // Offset and ordinary rows are summed together per company; joining from the org tree
        // keeps orgs without data so the level rollup sees the whole hierarchy.
        DataSet allDs = groupby(ds, new String[]{COMPANY});
        DataSet allOrgDs = orgDateSet.leftJoin(allDs).on("org", COMPANY).select(selectFields).finish();

        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(allOrgDs, fields, "orgname,sortcode");
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        if (CollectionUtils.isEmpty(subOrgIds)) {
            subOrgIds = (List<Long>) paramMap.get("allorgids");
        }
        // Only the requested sub orgs are kept, falling back to all orgs when none are given; rows
        // whose total_balance is zero or below are dropped.
        sumDataSet = sumDataSet.filter("rowid in suborgids", Collections.singletonMap("suborgids", subOrgIds))
                .filter("total_balance> 0");

        // The first entry was "mixorgname as orgname"; sumDataSet already names the column
        // orgname, so it is selected plainly.
        fieldList.set(0, "orgname");
        DataSet resultSet = sumDataSet.select(fieldList.toArray(new String[0]));
        resultSet = resultSet.orderBy(new String[]{"sortcode"});

        // Adding rates here also records the rate names for getColumns; the offset row's blank
        // rate columns line up for the union.
        resultSet = addOrUpdateProfitRate(resultSet, true, queryParam).union(offsetDs);
        // Also removes the offset row when it nets to zero or null.
        resultSet = resultSet.filter("total_balance != 0 and total_balance != null");

        // Rates in the grand total row are recomputed from its totalled balance and profit rather
        // than carried from the text columns.
        DataSet sDataSet = DecisionAnlsHelper.addAllTotalDataSet(resultSet, fields, "orgname");
        sDataSet = addOrUpdateProfitRate(sDataSet, false, queryParam);
        return resultSet.union(sDataSet).addField("rowid", "orgid");
    }

    /**
     * Returns the columns unchanged until filterResultDataSet has recorded rate names. Each group
     * key is the text before the first underscore, e.g. "usd_rate" gives "usd"; the caption comes
     * from CurrencyTypeEnum, or the localized total caption for "total".
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        String[] rateFieldNames = (String[]) getQueryParam().getCustomParam().get(RATE_FIELD_NAME);
        if (EmptyUtil.isEmpty(rateFieldNames)) {
            return columns;
        }
        Map<String, LocaleString> typeMap = new HashMap<>(16);
        for (String currencyField : currencyFields) {
            // The upper-cased prefix must be a CurrencyTypeEnum constant name, or valueOf throws
            // IllegalArgumentException.
            CurrencyTypeEnum currencyTypeEnum = CurrencyTypeEnum.valueOf(currencyField.toUpperCase());
            typeMap.put(currencyField, new LocaleString(currencyTypeEnum.getName()));
        }
        typeMap.put("total", new LocaleString(ResManager.loadKDString("合计", "InvestCurrencyDataListPlugin_1", "tmc-tda-report", new Object[0])));
        for (String rateFieldName : rateFieldNames) {
            String[] splits = rateFieldName.split("_");
            String typeName = splits[0];
            ReportColumnGroup group = new ReportColumnGroup();
            group.setHideSingleColumnRow(false);
            group.setFieldKey(typeName);
            if (typeName != null) {
                group.setCaption(typeMap.get(typeName));
            } else {
                group.setCaption(new LocaleString(""));
            }
            addChildren(group, typeName);
            columns.add(group);
        }
        return columns;
    }

    /**
     * Child keys "<type>_balance" and "<type>_rate" match the names produced by
     * currencyTypeConvert and addOrUpdateProfitRate, including "total_balance" and "total_rate".
     */
    private void addChildren(ReportColumnGroup group, String typeName) {
        buildReportColumn(group, typeName + "_balance", ResManager.loadKDString("余额", "InvestCurrencyDataListPlugin_2", "tmc-tda-report", new Object[0]), "decimal");
        buildReportColumn(group, typeName + "_rate", ResManager.loadKDString("预计收益率", "InvestCurrencyDataListPlugin_3", "tmc-tda-report", new Object[0]), "text");
    }

    private void buildReportColumn(ReportColumnGroup group, String fieldKey, String caption, String fieldType) {
        ReportColumn newCol = new ReportColumn();
        newCol.setHideSingleColumnRow(false);
        newCol.setFieldKey(fieldKey);
        newCol.setFieldType(fieldType);
        newCol.setScale(2);
        newCol.setZeroShow(true);
        ColumnStyle style = new ColumnStyle();
        style.setTextAlign("right");
        newCol.setStyle(style);
        newCol.setCaption(new LocaleString(caption));
        group.getChildren().add(newCol);
    }

    @Override
    protected Set<String> getAmountFields() {
        Set<String> amountFields = new HashSet<>(balanceFields);
        return amountFields;
    }

    private DataSet currencyTypeConvert(DataSet ds) {
        // One dataset per bucket; only its first row is read, for the bucket name and sort value.
        DataSet[] groupDataSet = ds.copy().splitByGroup(new String[]{CURRENCY_NUMBER});
        // Totals across all currencies per company and offset flag, joined back after the pivot.
        DataSet baseSet = ds.groupBy(new String[]{COMPANY, IS_OFF_SET})
                .sum(BALANCE, TOTAL_BALANCE).sum(PROFIT, TOTAL_PROFIT).finish();
        currencyFields = new ArrayList<>(6);
        balanceFields = new ArrayList<>(6);
        profitFields = new ArrayList<>(6);
        // TreeMap orders names by currencysort, so columns follow CNY, USD, HKD, other whatever
        // order splitByGroup returns.
        Map<Integer, String> balanceMap = new TreeMap<>();
        Map<Integer, String> profitMap = new TreeMap<>();
        for (DataSet dataSet : groupDataSet) {
            if (!dataSet.isEmpty()) {
                Row row = dataSet.next();
                String currencyName = row.getString(CURRENCY_NUMBER);
                Integer currencySort = row.getInteger("currencysort");
                // Drops the trailing underscore, e.g. "usd_" to "usd".
                currencyFields.add(currencyName.substring(0, currencyName.length() - 1));
                balanceMap.put(currencySort, currencyName + BALANCE);
                profitMap.put(currencySort, currencyName + PROFIT);
            }
        }
        balanceMap.forEach((k, v) -> balanceFields.add(v));
        profitMap.forEach((k, v) -> profitFields.add(v));
        List<String> amountFieldName = Arrays.asList(BALANCE, PROFIT);
        DataSet groupDS = ds.select(new String[]{COMPANY, IS_OFF_SET, CURRENCY_NUMBER, BALANCE, PROFIT})
                .groupBy(new String[]{COMPANY, IS_OFF_SET, CURRENCY_NUMBER}).sum(BALANCE).sum(PROFIT).finish();
        // Pivots each bucket's balance and profit into columns keyed by company and isoffset; the
        // names must match balanceFields and profitFields, which groupby sums next.
        DataSet changeSet = DecisionAnlsHelper.ChangeMultRowToColDataSet(groupDS, CURRENCY_NUMBER, "company,isoffset", "", amountFieldName);
        DataSet groupByDS = groupby(changeSet, new String[]{COMPANY, IS_OFF_SET});
        groupByDS = groupByDS.leftJoin(baseSet).on(COMPANY, COMPANY).on(IS_OFF_SET, IS_OFF_SET)
                .select(groupByDS.getRowMeta().getFieldNames(), new String[]{TOTAL_BALANCE, TOTAL_PROFIT}).finish();
        // Totals are appended only after groupby, because the pivoted set has no total columns to
        // sum.
        balanceFields.add(TOTAL_BALANCE);
        profitFields.add(TOTAL_PROFIT);
        return groupByDS;
    }

    /**
     * Every name in balanceFields and profitFields must exist in ds.
     */
    private DataSet groupby(DataSet ds, String[] groups) {
        GroupbyDataSet groupByDS = ds.groupBy(groups);
        for (String balanceField : balanceFields) {
            groupByDS.sum(balanceField);
        }
        for (String profitField : profitFields) {
            groupByDS.sum(profitField);
        }
        return groupByDS.finish();
    }

    private List<String> getOrgFieldList() {
        return Stream.of("mixorgname as orgname", "0 sumlevel", "rowid", "pid", "level", "isgroupnode", "sortcode").collect(Collectors.toList());
    }

    private List<String> getBalanceFields() {
        List<String> fields = new ArrayList<>(balanceFields);
        fields.addAll(profitFields);
        return fields;
    }

    /**
     * Rate per bucket is round(profit/balance, 2) with " %" appended, or 0.00 when the balance is
     * null or zero; e.g. balance 200 and profit 50 give "0.25 %". With addFlag the columns are
     * added and their names stored for getColumns; otherwise existing rate columns are
     * overwritten.
     */
    private DataSet addOrUpdateProfitRate(DataSet dataSet, boolean addFlag, ReportQueryParam queryParam) {
        int size = balanceFields.size();
        String[] rateFieldNames = new String[size];
        String[] rateFieldValues = new String[size];
        for (int i = 0; i < size; i++) {
            String balanceName = balanceFields.get(i);
            String profitName = profitFields.get(i);
            rateFieldNames[i] = balanceName.substring(0, balanceName.lastIndexOf('_')) + _RATE;
            String rateStr = String.format("case when (%1$s is null or %1$s=0) then 0.00 else round(%2$s/%1$s, 2) end", balanceName, profitName);
            rateFieldValues[i] = "concat(" + rateStr + ", ' %')";
        }
        if (addFlag) {
            queryParam.getCustomParam().put(RATE_FIELD_NAME, rateFieldNames);
            return dataSet.addFields(rateFieldValues, rateFieldNames);
        }
        return dataSet.updateFields(rateFieldNames, rateFieldValues);
    }

    /**
     * Custom param key carrying the rate column names from filterResultDataSet to getColumns.
     */
    private static final String RATE_FIELD_NAME = "rateFieldName";
}
