/*
 * Builds the monthly financing-cost report data. For each of the twelve months ending at the query
 * date, it loads the non-equity financing records of the chosen organization and its subordinates
 * and tags each row with that month. It unions the months into one DataSet, then splits the rows
 * into an "all", a "current year" and a "current month" slice by start-interest date. For the term
 * view it also puts each row into a term bucket. The rows are then grouped either into wide
 * per-category sum columns, when a search param is given, or into per-category rows padded with
 * zero rows for missing combinations, when none is given. getSumRptCols and getDataRangeList
 * supply the column keys and labels that those wide columns and buckets are named after.
 */
package kd.tmc.tda.report.finance.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.CurrencyTypeEnum;
import kd.tmc.tda.common.enums.FinanceStatisticTypeEnum;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.common.helper.TdaParameterHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class FinanceingCostAnalsDataHelper {
    public static final String RPTCOLSTR = "RPTCOLSTR";
    public static final String DATE_STR = "dateStr";
    public static final String BIZDATE = "bizdate";
    public static final String TMC_TDA_REPORT = "tmc-tda-report";
    public static final String DISPLAY_TYPE = "displayType";
    public static final String CUSTOM_TYPE = "customtype";
    /**
     * The three SEARCH_PARAM values are the slice tags written into the param column by
     * getMonthData and unionFilterData, and they are the keys addEmptyRow pads for.
     */
    public static final String SEARCH_PARAM = "param";
    public static final String SEARCH_PARAM_ALL = "ALL";
    public static final String SEARCH_PARAM_CURRENTYEAR = "CurrentYear";
    public static final String SEARCH_PARAM_CURRENTMONTH = "CurrentMonth";
    public static final String FINANCEINGTYPE = "financeingtype";
    public static final String FINANCEINGCURRENCY = "financeingcurrency";
    public static final String FINANCEINGTERM = "financeingterm";
    public static final String FINANCEINGBANK = "financeingbank";
    public static final String ORG = "org";
    public static final String LOANRATE = "loanrate";
    public static final String MONTHSTR = "month";
    /**
     * After getMonthData this column holds the offset-adjusted amount, not the raw field; see the
     * amount column choice in getMonthData.
     */
    private static final String REPAYAMOUNT = "repayamount";
    private static final String TERM = "term";
    private static final String BANKCATE = "bankcate";
    private static final String BANKCATENAME = "bankcatename";
    private static final String CURRENCYNUMBER = "currencynumber";
    private static final String START_INT_DATE = "startintdate";
    private static final String FINANCETYPE = "financetype";
    private static final String PARAMNAME = "paramname";
    /**
     * DATARANGE holds the term bucket label and DATARANGENUMBER its position 0–5 in
     * getDataRangeList; handleDataSet adds both only for the term display type.
     */
    private static final String DATARANGE = "datarange";
    private static final String DATARANGENUMBER = "datarangenumber";
    private static final String REPAYRATEAMOUNT = "repayrateamount";
    private static final String FINANCETYPENAME = "financetypename";

    private FinanceingCostAnalsDataHelper() {
    }

    /**
     * 获得每月的借款、存量融资数据
     *
     * @param paramMap    传入参数
     * @param displayType 显示类型
     * @param searchParam 查询类型
     * @return 每月的借款、存量融资数据
     */
    public static DataSet getMonthData(Map<String, Object> paramMap, String displayType, String[] groupby, String searchParam) {

        // paramMap must hold DynamicObjects under "orgview" and "org" and a Long under
        // "basecurrency"; a missing org entry fails here with a NullPointerException.
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");

        //根据配置获取所有下级组织
        List<Long> orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId,
                Collections.singletonList(orgId), true);

        //查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        //选择币种
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        // Starts null so that the first month's set becomes the accumulator and later months are
        // unioned onto it; getDateDateSet always yields twelve rows, so it is set by the end of
        // the loop.
        DataSet financeDataSet = null;

        // Iterating a DataSet consumes it, so the copy made below is what lets addEmptyRow walk
        // the same twelve months again later.
        DataSet dateDateSet = getDateDateSet(queryDate);

        //复制日期集合，用来补全空行
        DataSet dateDateSetForAddEmptyRow = dateDateSet.copy();

        // Each month row runs a separate FinanceDataHelper query at that month's date, so the
        // result holds one snapshot per month rather than one query over the whole range.
        while (dateDateSet.hasNext()) {
            Row row = dateDateSet.next();
            Date date = row.getDate("dateTime");

            //有查询类型时金额不含列抵消
            String[] amountCol = StringUtils.isNotEmpty(searchParam) ? new String[]{REPAYAMOUNT, MergeOffsetHandler.ROW_OFFSETFILENAME} :
                    new String[]{REPAYAMOUNT, MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME};
            // Drops equity records and overwrites repayamount with the sum of the amount columns.
            // With repayamount 100, row offset -20 and column offset -30, the value is 80 when a
            // search param is given and 50 when not. The appended columns stamp the month key,
            // month number, snapshot date, slice 'ALL' and its localized name. repayrateamount is
            // added after the update, so it multiplies the adjusted amount by loanrate.
            DataSet monthFinanceDataSet = FinanceDataHelper.getFinanceDataSet(FinanceingCostAnalsDataHelper.class.getName(), orgIds, date, baseCurrency, orgviewId, orgId)
                    .filter("isequity = false")
                    .select(new String[]{ORG, REPAYAMOUNT, MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME,
                            LOANRATE, CURRENCYNUMBER, FINANCETYPE, START_INT_DATE, TERM, BANKCATE, BANKCATENAME})
                    .updateField(REPAYAMOUNT, String.join("+", amountCol))
                    .addFields(new String[]{"'" + row.getString(DATE_STR) + "'", row.getString(MONTHSTR), "to_date('" + DateUtils.formatString(date, "yyyy-MM-dd") + "', 'yy-MM-dd')",
                            "'ALL'", ResManager.loadKDString("'存量数据'", "FinanceingCostAnalsDataHelper_21", TMC_TDA_REPORT
                            , new Object[0]), "repayamount * loanrate"}, new String[]{DATE_STR, MONTHSTR, BIZDATE, SEARCH_PARAM, "paramname", "repayrateamount"});
            // Filters or duplicates this month's rows into the year and month slices before they
            // join the accumulator.
            monthFinanceDataSet = unionFilterData(searchParam, date, monthFinanceDataSet);

            if (financeDataSet != null) {
                financeDataSet = financeDataSet.union(monthFinanceDataSet);
            } else {
                financeDataSet = monthFinanceDataSet;
            }
        }
        // A non-empty search param selects the wide report layout and the localized term labels;
        // without one, the padded per-category layout and the English keys are used.
        boolean isrpt = StringUtils.isNotEmpty(searchParam);
        // Term buckets are computed only for the term view, because only the term grouping reads
        // DATARANGENUMBER.
        if (FINANCEINGTERM.equals(displayType) && financeDataSet != null) {
            financeDataSet = handleDataSet(financeDataSet, isrpt);
        }
        financeDataSet = getGroupByDataSet(displayType, groupby, financeDataSet, isrpt, dateDateSetForAddEmptyRow);
        return financeDataSet;
    }

    /**
     * Adds blank range columns, then makes one pass per bucket: it keeps the rows whose term maps
     * to that bucket and stamps its label and index, and it unions the passes. Rows with a null
     * term match no bucket and are dropped, while each other row lands in exactly one bucket.
     */
    private static DataSet handleDataSet(DataSet ds, boolean isChangeChines) {
        ds = ds.addFields(new String[]{"''", "0"}, new String[]{DATARANGE, DATARANGENUMBER});

        //获取例如"6个月以内","6个月-1年"等类别
        //isChangeChines为true时为中文,否则为英文标识
        List<String> dataRangeList = getDataRangeList(isChangeChines);

        RowMeta rowMeta = ds.getRowMeta();

        // Starting from an empty set with the same fields keeps the schema fixed for the unions
        // that follow.
        DataSet resultDataSet = DecisionAnlsHelper.createEmptyDataSet(rowMeta.getFieldNames(), rowMeta.getDataTypes());

        //按期限区间逐个过滤并标记区间，再合并结果
        int len = dataRangeList.size();
        for (int i = 0; i < len; i++) {
            // Filtering consumes its input, so every pass but the last works on a copy; the last
            // pass uses ds itself because nothing reads it afterwards.
            DataSet filterDs = filterDataSet(i == len - 1 ? ds : ds.copy(), dataRangeList, i)
                    .updateFields(new String[]{DATARANGE, DATARANGENUMBER}, new String[]{"'" + dataRangeList.get(i) + "'", "" + i});
            if (resultDataSet == null) {
                resultDataSet = filterDs;
            } else {
                resultDataSet = resultDataSet.union(filterDs);
            }
        }
        return resultDataSet;

    }

    private static DataSet filterDataSet(DataSet ds, List<String> dataRangeList, int count) {
        return ds.filter(buildFilter(dataRangeList, count));
    }

    /**
     * getDataRangeByTerm is evaluated again for every row in each of the six passes, and its label
     * is compared with the label of the current pass; the labels come from the same list, so
     * either language works.
     */
    private static FilterFunction buildFilter(List<String> dataRangeList, int count) {
        return new FilterFunction() {
            @Override
            public boolean test(Row row) {
                String term = row.getString(TERM);
                if (term != null) {
                    return getDataRangeByTerm(term, dataRangeList).equals(dataRangeList.get(count));
                }
                return false;
            }
        };
    }

    /**
     * Parses terms shaped as a number followed by y, m or d and returns the bucket label by list
     * position: 0 under six months, 1 six months to a year, 2 one to three years, 3 three to five
     * years, 4 five to ten years, 5 over ten years. A whole number of years falls in the lower
     * bucket, and any extra months or days push it into the next one. A prefix that is not numeric
     * throws NumberFormatException.
     */
    private static String getDataRangeByTerm(String term, List<String> dataRangeList) {
        // A null term never gets here because buildFilter excludes it; an empty term is placed in
        // the over-ten-years bucket.
        String result; if(EmptyUtil.isEmpty(term)){
            return dataRangeList.get(5);
        }
        int indexYear = term.indexOf("y");
        int indexMonth = term.indexOf("m");
        int indexDay = term.indexOf("d");
        // A months or days part counts only when its letter is past position 0, meaning that a
        // number precedes it.
        boolean isContainMonthDay = indexMonth > 0 || indexDay > 0;
        if (indexYear > 0) {
            int year = Integer.parseInt(term.substring(0, indexYear));
            // "1y" gives bucket 1 and "1y3m" gives bucket 2.
            if (year == 1) {
                result = dataRangeList.get(2);
                if (!isContainMonthDay) {
                    result = dataRangeList.get(1);
                }
            } else if (1 < year && year <= 3) {
                result = dataRangeList.get(2);
                // "3y" stays in bucket 2, but "3y1d" moves to bucket 3; "5y" and "10y" behave the
                // same way at their own boundaries.
                if (year == 3 && isContainMonthDay) {
                    result = dataRangeList.get(3);
                }
            } else if (3 < year && year <= 5) {
                result = dataRangeList.get(3);
                if (year == 5 && isContainMonthDay) {
                    result = dataRangeList.get(4);
                }
            } else if (5 < year && year <= 10) {
                result = dataRangeList.get(4);
                if (year == 10 && isContainMonthDay) {
                    result = dataRangeList.get(5);
                }
            } else {
                result = dataRangeList.get(5);
            }
        } else if (indexMonth < 0) {
            result = dataRangeList.get(0);
        } else {
            int month = Integer.parseInt(term.substring(0, indexMonth));
            // "6m" gives bucket 0, "6m10d" gives bucket 1, and "7m" or "12m" give bucket 1.
            if (month <= 6) {
                result = dataRangeList.get(0);
                if (month == 6 && indexDay > 0) {
                    result = dataRangeList.get(1);
                }
            } else {
                result = dataRangeList.get(1);
            }
        }
        return result;
    }

    /**
     * The year window runs from the first day of the year up to the snapshot date itself, while
     * the month window runs to the last day of the month. For the query month, a record starting
     * after the query date can therefore count in CurrentMonth but not in CurrentYear.
     */
    public static DataSet unionFilterData(String searchParam, Date date, DataSet monthFinanceDataSet) {
        Date currentYearFirst = DateUtils.getFirstYearDate(date);
        Date currentYearLast = date;
        Date currentMonthFirst = DateUtils.getFirstDayOfMonth(date);
        Date currentMonthLast = DateUtils.getLastDayOfMonth(date);
        Map<String, Object> params = new HashMap<>(8);
        if (StringUtils.isNotEmpty(searchParam)) {
            // For "ALL" the rows keep the 'ALL' tag and the stock-data name set in getMonthData.
            if ("ALL".equals(searchParam)) {
                //全部默认为全覆盖字段，无需变动
            } else {
                if (searchParam.equals("CurrentYear")) {
                    params.put("start", currentYearFirst);
                    params.put("end", currentYearLast);
                } else if (searchParam.equals("CurrentMonth")) {
                    params.put("start", currentMonthFirst);
                    params.put("end", currentMonthLast);
                }
                // getParamName returns a label that includes its single quotes, so updateField
                // treats it as a string literal expression.
                monthFinanceDataSet = monthFinanceDataSet.filter("startintdate >= start and startintdate <= end", params)
                        .updateField("paramname", getParamName(searchParam)).updateField("param", "'" + searchParam + "'");
            }
        } else {
            // Without a search param, every row is kept as ALL, and copies filtered to the year
            // and month windows are added. A record that starts in the snapshot month therefore
            // appears three times, once under each param value.
            params.put("currentYearFirst", currentYearFirst);
            params.put("currentYearLast", currentYearLast);
            // copy() is needed because the original set is still unioned with the slices on the
            // next lines.
            DataSet currentYearDataSet = monthFinanceDataSet.copy().filter("startintdate >= currentYearFirst and startintdate <= currentYearLast", params).updateField("param",
                    "'CurrentYear'").updateField("paramname", getParamName("CurrentYear"));
            params.put("currentMonthFirst", currentMonthFirst);
            params.put("currentMonthLast", currentMonthLast);
            DataSet currentMonthDataSet = monthFinanceDataSet.copy().filter("startintdate >= currentMonthFirst and startintdate <= currentMonthLast", params).updateField("param",
                    "'CurrentMonth'").updateField("paramname", getParamName("CurrentMonth"));
            monthFinanceDataSet = monthFinanceDataSet.union(currentYearDataSet).union(currentMonthDataSet);
        }
        return monthFinanceDataSet;
    }

    /**
     * Any type other than "CurrentYear" gets the new-this-month label.
     */
    private static String getParamName(String type) {
        if ("CurrentYear".equals(type)) {
            return ResManager.loadKDString("'本年新增'", "FinanceingCostAnalsDataHelper_22", TMC_TDA_REPORT, new Object[0]);
        }
        return ResManager.loadKDString("'本月新增'", "FinanceingCostAnalsDataHelper_23", TMC_TDA_REPORT, new Object[0]);
    }

    /**
     * A null input passes through unchanged. isrpt selects the wide layout from getRepdataSet;
     * otherwise getQingRptDataSet builds one row per category with padding.
     */
    private static DataSet getGroupByDataSet(String displayType, String[] groupby, DataSet financeDataSet, boolean isrpt, DataSet dateDateSet) {
        if (financeDataSet != null) {
            //统计
            if (isrpt) {
                financeDataSet = getRepdataSet(financeDataSet, displayType, groupby);
            } else {
                //查询
                financeDataSet = getQingRptDataSet(financeDataSet, displayType, groupby, dateDateSet);
            }
        }
        return financeDataSet;
    }

    /**
     * Every branch maps each row to a category index that is also a position in the key list
     * passed on, so the index becomes the column-name prefix. For the type view, financetype
     * values must lie in 0–3. For the term view, the rows must carry DATARANGENUMBER, which
     * getMonthData adds only when displayType is the term view.
     */
    private static DataSet getRepdataSet(DataSet financeDataSet, String displayType, String[] groupby) {
        if (FINANCEINGCURRENCY.equals(displayType)) {
            // CNY maps to 0, USD to 1, HKD to 2 and any other currency number to 3, matching the
            // order of cny, usd, hkd and other below.
            String expr = "case when currencynumber = '" + CurrencyTypeEnum.CNY.getNumber() + "' then 0 when currencynumber = '" +
                    CurrencyTypeEnum.USD.getNumber() + "' then 1 when currencynumber = '" + CurrencyTypeEnum.HKD.getNumber() + "' then 2 " +
                    "when (currencynumber != '" + CurrencyTypeEnum.CNY.getNumber() + "' and currencynumber != '" + CurrencyTypeEnum.USD.getNumber() +
                    "' and currencynumber != '" + CurrencyTypeEnum.HKD.getNumber() + "') then 3 end";
            financeDataSet = financeDataSet.addField(expr, FINANCEINGCURRENCY);
            List<String> financeCurrencyList = Arrays.asList("cny", "usd", "hkd", "other");
            financeDataSet = getDataSetByFinanceList(financeDataSet, financeCurrencyList, FINANCEINGCURRENCY, groupby);
        } else if (FINANCEINGTERM.equals(displayType)) {
            List<String> financeTermList = Arrays.asList("insixmonth", "sixtotwelvemonth", "onetothreeyear", "threetofiveyear", "fivetotenyear", "overtenyear");
            financeDataSet = getDataSetByFinanceList(financeDataSet, financeTermList, DATARANGENUMBER, groupby);
        } else {
            List<String> financeTypeList = Arrays.asList("bank", "bond", "company", "other");
            financeDataSet = getDataSetByFinanceList(financeDataSet, financeTypeList, FINANCETYPE, groupby);
        }
        return financeDataSet;
    }

    /**
     * For each category index present in the data, it adds four sums whose case expression counts
     * only that category's rows, named key plus rateamount, amount, amountcoloffset and
     * rateamountcoloffset. For example, index 1 in the currency view yields usdamount as the sum
     * of repayamount over USD rows. Categories with no rows get no columns. The avasum totals
     * cover all rows of the group.
     */
    private static DataSet getDataSetByFinanceList(DataSet financeDataSet, List<String> financetypelist, String financeingnumber, String[] groupby) {
        List<Integer> financeTypes = getFinanceTypes(financeDataSet, financeingnumber);
        // param and paramname are added to the caller's keys so the ALL, year and month slices are
        // summed separately.
        GroupbyDataSet groupbyDataSet = financeDataSet.groupBy(ArrayUtils.addAll(groupby, new String[]{"param", "paramname"}));
        for (Integer typeInt : financeTypes) {
            groupbyDataSet.sum("case when " + financeingnumber + " = " + typeInt + " then repayamount * loanrate end", financetypelist.get(typeInt) + "rateamount")
                    .sum("case when " + financeingnumber + " = " + typeInt + " then repayamount end", financetypelist.get(typeInt) + "amount")
                    .sum("case when " + financeingnumber + " = " + typeInt + " then coloffset end", financetypelist.get(typeInt) + "amountcoloffset")
                    .sum("case when " + financeingnumber + " = " + typeInt + " then coloffset * loanrate end", financetypelist.get(typeInt) + "rateamountcoloffset");
        }
        groupbyDataSet.sum("repayamount * loanrate end ", "avasumrateamount").sum(REPAYAMOUNT, "avasumamount")
                .sum(MergeOffsetHandler.COL_OFFSETFILENAME, "avasumamountcoloffset")
                .sum(MergeOffsetHandler.COL_OFFSETFILENAME + " * loanrate", "avasumrateamountcoloffset");
        return groupbyDataSet.finish();
    }

    /**
     * Returns the distinct non-null integer values of the column. It groups a copy so that the
     * caller's set remains readable, and the finally block closes that copy even when reading
     * fails.
     */
    private static List<Integer> getFinanceTypes(DataSet ds, String type) {
        List<Integer> financeTypes = new ArrayList<>(6);
        DataSet copy = null;
        try {
            copy = ds.copy().groupBy(new String[]{type}).finish();
            while (copy.hasNext()) {
                Row row = copy.next();
                Integer financeType = row.getInteger(type);
                if (financeType != null) {
                    financeTypes.add(financeType);
                }
            }
        } finally {
            if (copy != null) {
                copy.close();
            }
        }
        return financeTypes;
    }

    /**
     * Groups by the caller's keys plus the slice, then pads missing combinations through
     * addEmptyRow. The zero rows in addEmptyRow are positional, so groupby must be bizdate, month
     * and dateStr, then the category column: financetype, currencysort, or bankcate followed by
     * bankcatename. For the term view, groupby holds only those three date columns.
     */
    private static DataSet getQingRptDataSet(DataSet financeDataSet, String displayType, String[] groupby, DataSet dateDateSet) {

        if (FINANCEINGTYPE.equals(displayType)) {
            financeDataSet = financeDataSet
                    .groupBy(ArrayUtils.addAll(groupby, new String[]{"param", "paramname"}))
                    .sum(REPAYRATEAMOUNT).sum(REPAYAMOUNT).finish();
            // getFinanceTypes reads financetype from the grouped set, so groupby must include it.
            List<Integer> financeTypes = getFinanceTypes(financeDataSet, FINANCETYPE);
            financeDataSet = addEmptyRow(dateDateSet, financeDataSet, financeTypes, FINANCETYPE);
            // Names types 0–3; other financetype values get no name.
            String expr = "case when financetype = 0 then '%1$s' when financetype = 1 then '%2$s' when financetype = 2 then '%3$s' when financetype = 3 then '%4$s' end";
            financeDataSet = financeDataSet.addField(String.format(expr, ResManager.loadKDString("银行借款", "FinanceingCostAnalsDataHelper_29"
                    , TMC_TDA_REPORT, new Object[0]), ResManager.loadKDString("债券发行", "FinanceingCostAnalsDataHelper_30", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("企业借款", "FinanceingCostAnalsDataHelper_31", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("其他", "FinanceingCostAnalsDataHelper_32", TMC_TDA_REPORT, new Object[0])), FINANCETYPENAME);
        } else if (FINANCEINGBANK.equals(displayType)) {
            // Only rows with a positive bankcate take part in the bank view.
            financeDataSet = financeDataSet.filter("bankcate > 0");
            financeDataSet = financeDataSet
                    .groupBy(ArrayUtils.addAll(groupby, new String[]{"param", "paramname"}))
                    .sum(REPAYRATEAMOUNT).sum(REPAYAMOUNT).finish();
            // addEmptyRow also keeps only the top six banks here and appends the average row and
            // the rate column, so this branch returns directly.
            financeDataSet = addEmptyRow(dateDateSet, financeDataSet, null, BANKCATE);
            return financeDataSet;
        } else if (FINANCEINGTERM.equals(displayType)) {
            GroupbyDataSet groupbyDataSet = financeDataSet.groupBy(ArrayUtils.addAll(groupby, new String[]{"param", "paramname"}));
            // One row per month and slice, with six rate-amount and six amount columns keyed by
            // bucket index plus the two totals, fourteen sums in all, which is the number of zeros
            // addEmptyRow writes for this view.
            financeDataSet = groupbyDataSet.sum("case when " + DATARANGENUMBER + " = " + 0 + " then repayamount * loanrate end ", "insixmonthrateamount")
                    .sum("case when " + DATARANGENUMBER + " = " + 1 + " then repayamount * loanrate end ", "sixtotwelvemonthrateamount")
                    .sum("case when " + DATARANGENUMBER + " = " + 2 + " then repayamount * loanrate end ", "onetothreeyearrateamount")
                    .sum("case when " + DATARANGENUMBER + " = " + 3 + " then repayamount * loanrate end ", "threetofiveyearrateamount")
                    .sum("case when " + DATARANGENUMBER + " = " + 4 + " then repayamount * loanrate end ", "fivetotenyearrateamount")
                    .sum("case when " + DATARANGENUMBER + " = " + 5 + " then repayamount * loanrate end ", "overtenyearrateamount")
                    .sum("case when " + DATARANGENUMBER + " = " + 0 + " then repayamount end", "insixmonthamount")
                    .sum("case when " + DATARANGENUMBER + " = " + 1 + " then repayamount end", "sixtotwelvemonthamount")
                    .sum("case when " + DATARANGENUMBER + " = " + 2 + " then repayamount end", "onetothreeyearamount")
                    .sum("case when " + DATARANGENUMBER + " = " + 3 + " then repayamount end", "threetofiveyearamount")
                    .sum("case when " + DATARANGENUMBER + " = " + 4 + " then repayamount end", "fivetotenyearamount")
                    .sum("case when " + DATARANGENUMBER + " = " + 5 + " then repayamount end", "overtenyearamount")
                    .sum("repayamount * loanrate end ", "avasumrateamount").sum(REPAYAMOUNT, "avasumamount")
                    .finish();
            // Null types and field tell addEmptyRow to pad one row per month and slice, without a
            // category.
            financeDataSet = addEmptyRow(dateDateSet, financeDataSet, null, null);
            return financeDataSet;
        } else {
            String expr = "case when currencynumber = '" + CurrencyTypeEnum.CNY.getNumber() + "' then %1$s when currencynumber = '" +
                    CurrencyTypeEnum.USD.getNumber() + "' then %2$s when currencynumber = '" + CurrencyTypeEnum.HKD.getNumber() + "' then %3$s " +
                    "when (currencynumber != '" + CurrencyTypeEnum.CNY.getNumber() + "' and currencynumber != '" + CurrencyTypeEnum.USD.getNumber() +
                    "' and currencynumber != '" + CurrencyTypeEnum.HKD.getNumber() + "') then %4$s end";
            // The currency index is computed before grouping because groupBy keeps only the key
            // and sum columns, so currencysort must be among the groupby keys.
            financeDataSet = financeDataSet.addField(String.format(expr, "0", "1", "2", "3"), "currencysort");
            financeDataSet = financeDataSet
                    .groupBy(ArrayUtils.addAll(groupby, new String[]{"param", "paramname"}))
                    .sum(REPAYRATEAMOUNT).sum(REPAYAMOUNT).finish();
            List<Integer> financeTypes = getFinanceTypes(financeDataSet, "currencysort");
            financeDataSet = addEmptyRow(dateDateSet, financeDataSet, financeTypes, "currencysort");
            String addCurrencyNameExpr = "case when currencysort = 0 then '%1$s' when currencysort =  1 then '%2$s' when currencysort =  2 " +
                    "then '%3$s' when currencysort =  3 then '%4$s' end";
            // Names are added after padding so that the zero rows get names too.
            financeDataSet = financeDataSet.addField(String.format(addCurrencyNameExpr, ResManager.loadKDString("人民币", "FinanceingCostAnalsDataHelper_33", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("美元", "FinanceingCostAnalsDataHelper_34", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("港币", "FinanceingCostAnalsDataHelper_35", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("其他", "FinanceingCostAnalsDataHelper_32", TMC_TDA_REPORT, new Object[0])), "currencytypename");
        }
        return financeDataSet;
    }

    /**
     * Consumes dateDateSet. For each of the twelve months, each slice and each category, it checks
     * a filtered copy of ds and unions in a zero-valued row when none exists, so every combination
     * has a point. Each check filters a fresh copy because filtering consumes its input. The value
     * arrays follow the grouped field order described in getQingRptDataSet.
     */
    private static DataSet addEmptyRow(DataSet dateDateSet, DataSet ds, List<Integer> financeTypes, String fieldNumber) {
        RowMeta rowMeta = ds.getRowMeta();
        Map<String, String> paramToNameMap = new HashMap<>(6);
        paramToNameMap.put(SEARCH_PARAM_ALL, FinanceStatisticTypeEnum.ALL.getName());
        paramToNameMap.put(SEARCH_PARAM_CURRENTMONTH, FinanceStatisticTypeEnum.MONTH.getName());
        paramToNameMap.put(SEARCH_PARAM_CURRENTYEAR, FinanceStatisticTypeEnum.YEAR.getName());
        Map<Long, String> topBank = new HashMap<>(16);
        // Ranks banks by repayamount summed over every month and slice, so a record counted under
        // ALL, year and month weighs three times.
        if (BANKCATE.equals(fieldNumber)) {
            DataSet topBankDs = ds.copy()
                    .groupBy(new String[]{BANKCATE, BANKCATENAME})
                    .sum(REPAYAMOUNT)
                    .finish()
                    .orderBy(new String[]{"repayamount desc"});
            // Stops at six distinct banks; being a HashMap, topBank does not keep that rank order
            // when it is iterated during padding.
            for (Row topBankRow : topBankDs) {
                topBank.put(topBankRow.getLong(BANKCATE), topBankRow.getString(BANKCATENAME));
                if (topBank.size() == 6) {
                    break;
                }
            }
        }
        while (dateDateSet.hasNext()) {
            Row row = dateDateSet.next();
            String datastr = row.getString(DATE_STR);
            String bizdate = DateUtils.formatString(row.getDate("dateTime"), "yyyy-MM-dd");
            String month = row.getString(MONTHSTR);
            for (Map.Entry<String, String> entry : paramToNameMap.entrySet()) {
                if (financeTypes != null) {
                    for (Integer typeNumber : financeTypes) {
                        String filterConditions = String.format("dateStr = '%1$s' and param = '%2$s' and %3$s = %4$s", datastr, entry.getKey(), fieldNumber, typeNumber);
                        // A zero row is added only when checkEmptyAndClose reports the filtered
                        // copy empty.
                        if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))) {
                            DataSet bizDs = DecisionAnlsHelper.createRow(FinanceingCostAnalsDataHelper.class.getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(),
                                    Collections.singletonList(new Object[]{bizdate, month, datastr, typeNumber, entry.getKey(), entry.getValue(), 0.0, 0.0}));
                            ds = ds.union(bizDs);
                        }
                    }
                } else {
                    if (BANKCATE.equals(fieldNumber)) {
                        for (Map.Entry<Long, String> topBankEntry : topBank.entrySet()) {
                            // Bank padding keys on the bank id only; the bank name is taken from
                            // the ranking map.
                            String filterConditions = String.format("dateStr = '%1$s' and param = '%2$s' and bankcate = %4$s", datastr, entry.getKey(), fieldNumber, topBankEntry.getKey());
                            if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))) {
                                DataSet bizDs = DecisionAnlsHelper.createRow(FinanceingCostAnalsDataHelper.class.getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(),
                                        Collections.singletonList(new Object[]{bizdate, month, datastr, topBankEntry.getKey(), topBankEntry.getValue(), entry.getKey(), entry.getValue(), 0.0, 0.0}));
                                ds = ds.union(bizDs);
                            }
                        }
                    } else {
                        String filterConditions = String.format("dateStr = '%1$s' and param = '%2$s'", datastr, entry.getKey());
                        if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))) {
                            DataSet bizDs = DecisionAnlsHelper.createRow(FinanceingCostAnalsDataHelper.class.getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(),
                                    Collections.singletonList(new Object[]{bizdate, month, datastr, entry.getKey(), entry.getValue(), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                            0.0, 0.0, 0.0, 0.0, 0.0}));
                            ds = ds.union(bizDs);
                        }
                    }
                }
            }
        }
        // The average row sums all banks with a positive bankcate per month and slice, including
        // banks outside the top six, because it is taken before the top-bank filter below.
        if (BANKCATE.equals(fieldNumber)) {
            DataSet averageDataSet = ds.copy()
                    .groupBy(new String[]{BIZDATE, MONTHSTR, DATE_STR, "param", "paramname"})
                    .sum(REPAYAMOUNT).sum(REPAYRATEAMOUNT).finish();
            // The average rows carry bankcate 99 and the weighted-average label.
            averageDataSet = averageDataSet.addFields(new String[]{"99",
                    String.format("'%s'", ResManager.loadKDString("加权平均成本", "FinanceingCostBankDataPlugin_9", TMC_TDA_REPORT,
                    new Object[0]))}, new String[]{BANKCATE, BANKCATENAME});
            // The top-bank filter runs before the average rows are unioned, so those rows are not
            // removed by it.
            ds = ds.filter("bankcate in topbankcate", Collections.singletonMap("topbankcate", topBank.keySet()));
            // select reorders the average columns into ds's field order so the union lines up.
            ds = ds.union(averageDataSet.select(ds.getRowMeta().getFieldNames()));

            // rate is repayrateamount over repayamount: 7 over 200 gives 0.035, and a zero or null
            // amount gives 0.
            ds = ds.addField("case when (repayamount = 0 or repayamount is null)  then 0  else repayrateamount/repayamount end"
                    , "rate").orderBy(new String[]{BIZDATE});
        }
        return ds;
    }

    /**
     * 获得最近12个月的日期集合
     */
    public static DataSet getDateDateSet(Date queryDate) {
        Calendar cal = Calendar.getInstance();
        //数据集
        List<Object[]> result = new ArrayList<>(12);
        cal.setTime(queryDate);
        int nowMonth = DateUtils.getMonth(queryDate);
        result.add(new Object[]{nowMonth, queryDate, 0, DateUtils.formatString(queryDate, "yyyyMM")});
        // The calendar steps back one month at a time from its running value, and getMaxMonthDate
        // turns each step into that month's end.
        for (int i = 0; i < 11; i++) {
            cal.add(Calendar.MONTH, -1);
            Date lastMonthDate = DateUtils.getMaxMonthDate(cal.getTime());
            int month = DateUtils.getMonth(lastMonthDate);
            String showStr = DateUtils.formatString(lastMonthDate, "yyyyMM");
            result.add(new Object[]{month, lastMonthDate, i, showStr});
        }
        // Passes the class name as a string, matching the name used elsewhere in this class.
        return DecisionAnlsHelper.createRow("kd.tmc.tda.report.finance.helper.FinanceingCostAnalsDataHelper",
                new String[]{MONTHSTR, "dateTime", "sort", DATE_STR},
                new DataType[]{DataType.IntegerType, DataType.DateType, DataType.IntegerType, DataType.StringType},
                result);
    }


    /**
     * 获得统计列集合
     */
    public static List<Pair<String, String>> getSumRptCols(String type) {
        // The keys equal the column prefixes built by getDataSetByFinanceList, with avasum for the
        // totals. The type view has three or four categories depending on the company flag, plus
        // avasum.
        List<Pair<String, String>> cols = new ArrayList<>(5);
        if (FINANCEINGCURRENCY.equals(type)) {
            cols.add(new Pair<>("cny", ResManager.loadKDString("人民币", "FinanceingCostAnalsDataHelper_13", TMC_TDA_REPORT, new Object[0])));
            cols.add(new Pair<>("usd", ResManager.loadKDString("美元", "FinanceingCostAnalsDataHelper_14", TMC_TDA_REPORT, new Object[0])));
            cols.add(new Pair<>("hkd", ResManager.loadKDString("港币", "FinanceingCostAnalsDataHelper_15", TMC_TDA_REPORT, new Object[0])));
            cols.add(new Pair<>("other", ResManager.loadKDString("其他", "FinanceingCostAnalsDataHelper_19", TMC_TDA_REPORT, new Object[0])));
        } else if (FINANCEINGTERM.equals(type)) {
            cols.add(new Pair<>("insixmonth", ResManager.loadKDString("6个月以内", "FinanceingCostAnalsDataHelper_24", TMC_TDA_REPORT, new Object[0])));
            cols.add(new Pair<>("sixtotwelvemonth", ResManager.loadKDString("6个月-1年", "FinanceingCostAnalsDataHelper_25", TMC_TDA_REPORT, new Object[0])));
            cols.add(new Pair<>("onetothreeyear", ResManager.loadKDString("1-3年", "FinanceingCostAnalsDataHelper_38", TMC_TDA_REPORT, new Object[0])));
            cols.add(new Pair<>("threetofiveyear", ResManager.loadKDString("3-5年", "FinanceingCostAnalsDataHelper_39", TMC_TDA_REPORT, new Object[0])));
            cols.add(new Pair<>("fivetotenyear", ResManager.loadKDString("5-10年", "FinanceingCostAnalsDataHelper_27", TMC_TDA_REPORT, new Object[0])));
            cols.add(new Pair<>("overtenyear", ResManager.loadKDString("10年以上", "FinanceingCostAnalsDataHelper_28", TMC_TDA_REPORT, new Object[0])));
        } else {
            cols.add(new Pair<>("bank", ResManager.loadKDString("银行借款", "FinanceingCostAnalsDataHelper_16", TMC_TDA_REPORT, new Object[0])));
            cols.add(new Pair<>("bond", ResManager.loadKDString("债券发行", "FinanceingCostAnalsDataHelper_17", TMC_TDA_REPORT, new Object[0])));
            // The company column is listed only when TdaParameterHelper reports the flag as set;
            // the data columns still depend on which financetype values occur.
            boolean containCompany = TdaParameterHelper.getFinCompanyFlag();
            if (containCompany) {
                cols.add(new Pair<>("company", ResManager.loadKDString("企业借款", "FinanceingCostAnalsDataHelper_18", TMC_TDA_REPORT, new Object[0])));
            }
            cols.add(new Pair<>("other", ResManager.loadKDString("其他", "FinanceingCostAnalsDataHelper_19", TMC_TDA_REPORT, new Object[0])));
        }
        cols.add(new Pair<>("avasum", getWeightAvgCostKDString()));
        return cols;
    }

    /**
     * The same label appears as the last report column from getSumRptCols.
     */
    public static String getWeightAvgCostKDString() {
        return ResManager.loadKDString("加权平均成本", "FinanceingCostAnalsDataHelper_20", TMC_TDA_REPORT, new Object[0]);
    }
    /**
     * 获取例如"6个月以内","6个月-1年"等类别
     * isChangeChines为true时为中文,否则为英文标识
     */
    public static List<String> getDataRangeList(Boolean isChangeChines) {
        if (isChangeChines) {
            return Arrays.asList(ResManager.loadKDString("6个月以内", "FinanceingCostAnalsDataHelper_24", TMC_TDA_REPORT, new Object[0])
                    , ResManager.loadKDString("6个月-1年", "FinanceingCostAnalsDataHelper_25", TMC_TDA_REPORT, new Object[0])
                    , ResManager.loadKDString("1-3年", "FinanceingCostAnalsDataHelper_38", TMC_TDA_REPORT, new Object[0])
                    , ResManager.loadKDString("3-5年", "FinanceingCostAnalsDataHelper_39", TMC_TDA_REPORT, new Object[0])
                    , ResManager.loadKDString("5-10年", "FinanceingCostAnalsDataHelper_27", TMC_TDA_REPORT, new Object[0])
                    , ResManager.loadKDString("10年以上", "FinanceingCostAnalsDataHelper_28", TMC_TDA_REPORT, new Object[0]));
        } else {
            // These keys match the term list used in getRepdataSet and the keys in getSumRptCols.
            return Arrays.asList("insixmonth", "sixtotwelvemonth", "onetothreeyear", "threetofiveyear", "fivetotenyear", "overtenyear");
        }
    }
}
