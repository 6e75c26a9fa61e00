/*
 * Builds an investment expected-rate trend report with one amount, profit and rate column group
 * per date type in the range chosen by the custom type parameter. queryDataSet loads investment
 * data for all date types and sums principal, profit and principal times expected rate per org,
 * custom type and date type. filterResultDataSet keeps the chosen custom type and spreads each
 * date type into its own columns. It then sums per org, joins the org tree, rolls up, keeps
 * requested orgs with a positive amount, and adds a subtotal and rate columns. Rate names go into
 * the query custom params for getColumns, and the summed field list is cached on the instance.
 */
package kd.tmc.tda.report.invest.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.invest.helper.InvestReportDataHelper;

/**
 *
 * @Description 投资收益率变动走势列表插件
 *
 */
public class InvestRateTrendDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String ROWID = "rowid";
    private static final String AMOUNT = "amount";
    private static final String PROFIT = "profit";

    /**
     * paramMap key under which addAmountFields passes its generated column names to
     * addProfitFields.
     */
    private static final String AMOUNT_FIELD_NAMES = "amountFieldNames";
    private static final String RATE_FIELD_NAMES = "rateFieldNames";

    /**
     * Names of summed columns, filled once by getSumField and reused by later calls and by
     * getAmountFields.
     */
    private List<String> sumFields;

    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);

        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        // All date types are loaded here; filterResultDataSet narrows them by custom type and date
        // range.
        DataSet allDs = InvestDataHelper.getInvestDataSet(createAlgoKey(""), orgIds, queryDate, baseCurrency, orgViewId, DateRangeEnum.ALL);

        // rateamount is principal times expected rate, so stat_rateamount / stat_amount later
        // gives a principal-weighted average rate.
        allDs = allDs.select("company orgid,customtype,datetype,avgprinciple amount,expectprofit profit,"
                +"avgprinciple*expectrate rateamount");
        return allDs.groupBy(new String[] { "orgid", "customtype", "datetype" })
                .sum(AMOUNT, "stat_" + AMOUNT)
                .sum(PROFIT,"stat_"+PROFIT)
                .sum("rateamount","stat_rateamount").finish();
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);

        ds = ds.filter("customtype='" + InvestReportDataHelper.getCustomType(paramMap) + "'");

        ds = addAmountFields(ds, paramMap);
        // Names ending in "amount" include every "_rateamount" column and stat_rateamount, so
        // those are summed too.
        List<String> sumFields = getSumField(ds);
        GroupbyDataSet groupDs = ds.groupBy(new String[] { "orgid" });
        for (String fieldName : sumFields) {
            groupDs.sum(fieldName);
        }
        ds = groupDs.finish();
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);

        // Left join from the org tree keeps orgs without data so the level rollup covers the
        // hierarchy.
        DataSet orgJoinSet = orgDateSet.leftJoin(ds).on("rowid", "orgid")
                .select(DecisionAnlsHelper.getSelectField(sumFields)).finish();
        ds = getSumDataSetByLevel(orgJoinSet, sumFields, "sortcode,orgid,mixorgname");


        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) param.getFilter().getFilterItem("filter_company").getValue();
        DataSet resultDs;

        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        // With no sub orgs, only the first selected company's row is kept; otherwise the sub orgs'
        // rows. Both keep only rows with stat_amount above zero.
        if (EmptyUtil.isEmpty(subOrgIds)) {
            ds = ds.filter(ROWID + "=" + ((DynamicObject)parentOrgs.get(0)).getString("id"))
                    .filter("stat_" + AMOUNT + ">0");
        } else {
            ds = ds.filter(ROWID + " in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds))
                    .filter("stat_" + AMOUNT + ">0");
        }
        // A constant groupcol lets the subtotal helper build one total across all rows.
        ds = ds.orderBy(new String[] { "sortcode" }).addField("'groupcol'", "groupcol");
        DataSet totalSet = addSubTotalDataSet(ds, Collections.singletonList("groupcol"), sumFields, "mixorgname");
        resultDs = ds.union(totalSet);

        return addProfitFields(resultDs, paramMap, param);

    }

    /**
     * For each date type, three columns hold that type's sums and zero on other rows, so grouping
     * by orgid yields one row per org. E.g. date types 3 to 4 give "3_amount", "3_profit",
     * "3_rateamount", "4_amount", and so on; addProfitFields relies on this triple order.
     */
    private DataSet addAmountFields(DataSet ds, Map<String, Object> paramMap) {
        int[] dateTypes = getDateTypes(paramMap);
        int size = 3 * dateTypes.length;
        String[] amountFieldNames = new String[size];
        String[] amountFieldValues = new String[size];
        int i = 0;
        for (int dateType : dateTypes) {
            amountFieldNames[i] = dateType + "_" + AMOUNT;
            amountFieldNames[i + 1] = dateType + "_" + PROFIT;
            amountFieldNames[i + 2] = dateType + "_" + "rateamount";
            amountFieldValues[i] = "case when datetype=" + dateType + " then stat_" + AMOUNT + " else 0.0 end";
            amountFieldValues[i + 1] = "case when datetype=" + dateType + " then stat_" + PROFIT + " else 0.0 end";
            amountFieldValues[i + 2] = "case when datetype=" + dateType + " then stat_" + "rateamount" + " else 0.0 end";
            i += 3;
        }
        paramMap.put(AMOUNT_FIELD_NAMES, amountFieldNames);
        return ds.addFields(amountFieldValues, amountFieldNames);
    }

    // 增加收益率字段
    private DataSet addProfitFields(DataSet ds, Map<String, Object> paramMap, ReportQueryParam param) {
        String[] amountFieldNames = (String[]) paramMap.get(AMOUNT_FIELD_NAMES);
        if (EmptyUtil.isNoEmpty(amountFieldNames)) {
            int size = amountFieldNames.length / 3;
            String[] rateFieldNames = new String[size];
            String[] rateFieldValues = new String[size];
            for (int i = 0; i < size; i++) {
                String amountName = amountFieldNames[3 * i];
                String rateAmountName = amountFieldNames[3 * i+2];
                rateFieldNames[i] = amountName.substring(0, amountName.lastIndexOf('_')) + "_rate";
                String s = String.format("case when (%1$s is null or %1$s=0) then 0.00 else round(%2$s/%1$s, 2) end", amountName, rateAmountName);
                rateFieldValues[i] = "concat(" + s + ", ' %')";
            }
            param.getCustomParam().put(RATE_FIELD_NAMES, rateFieldNames);
            return ds.addFields(rateFieldValues, rateFieldNames);
        }
        return ds;
    }

    /**
     * The group key is the date type before the first underscore and indexes the labels from
     * FinanceCostDateHelper.parseNewDateType for the query date, so every recorded date type must
     * be a valid index there.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        String[] rateFieldNames = (String[]) getQueryParam().getCustomParam().get(RATE_FIELD_NAMES);
        if (EmptyUtil.isEmpty(rateFieldNames)) {
            return columns;
        }
        ReportQueryParam queryParam = getQueryParam();
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        String[] dateTypeArray = FinanceCostDateHelper.parseNewDateType(queryDate);

        for (String rateFieldName : rateFieldNames) {
            String[] splits = rateFieldName.split("_");
            String dateStr = splits[0];
            ReportColumnGroup group = new ReportColumnGroup();
            group.setHideSingleColumnRow(false);
            group.setFieldKey(dateStr);
            if (dateStr != null) {
                group.setCaption(new LocaleString(dateTypeArray[Integer.parseInt(dateStr)]));
            } else {
                group.setCaption(new LocaleString(""));
            }
            InvestReportDataHelper.addChildren(group, dateStr);
            columns.add(group);
        }

        return columns;
    }

    @Override
    protected Set<String> getAmountFields() {

        Set<String> fields = new HashSet<>(64);
        if (EmptyUtil.isNoEmpty(sumFields)) {
            fields.addAll(sumFields);
        }
        return fields;
    }

    /**
     * After the first call the cached list is returned whatever ds is passed.
     */
    private List<String> getSumField(DataSet ds) {
        if (EmptyUtil.isNoEmpty(sumFields)) {
            return sumFields;
        }
        sumFields = new ArrayList<>(64);
        for (String fieldName : ds.getRowMeta().getFieldNames()) {
            if (fieldName.endsWith(AMOUNT) || fieldName.endsWith(PROFIT)) {
                sumFields.add(fieldName);
            }
        }
        return sumFields;
    }

    /**
     * Consecutive date types from start to end inclusive, e.g. start 2 and end 5 give [2, 3, 4,
     * 5].
     */
    private int[] getDateTypes(Map<String, Object> paramMap) {
        String customType = InvestReportDataHelper.getCustomType(paramMap);
        DateRangeEnum dateRangeEnum = DateRangeEnum.getEnumByValue(customType);
        int start = dateRangeEnum.getStart();
        int end = dateRangeEnum.getEnd();
        int length = end - start + 1;
        int[] array = new int[length];
        for (int i = 0; i < length; i++) {
            array[i] = start++;
        }
        return array;
    }
}
