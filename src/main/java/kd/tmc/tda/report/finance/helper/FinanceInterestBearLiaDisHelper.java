/*
 * Prepares the data behind the interest-bearing debt distribution by remaining term. Each row's
 * residueterm text is mapped to one of fifteen term buckets, and missing bucket rows are filled
 * with zeros. Start-date rows can be narrowed to the current month or year. A weighted average
 * remaining term is computed per organisation, for offset rows and for the full amount.
 * getDataRangeList is the shared source of bucket keys and labels, and a bucket's list position
 * doubles as its order value.
 */
package kd.tmc.tda.report.finance.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.FinanceNatureTypeEnum;
import kd.tmc.tda.common.enums.FinanceStatisticTypeEnum;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @description: 计息债务负债分布
 */
public class FinanceInterestBearLiaDisHelper {

    private static final String DATARANGE = "datarange";
    private static final String ORDER = "order";

    /**
     * These statistic and financing-nature codes are crossed with every bucket when
     * addQingZeroDataRange fills in zero rows.
     */
    private static final String[] statTypes = {"all", "month", "year"};
    private static final String[] financeTypes = {"ALL", "IN", "OUT"};
    /**
     * Keys under which getDataByResidueterm hands the bucket array and its order array back
     * through paramMap.
     */
    public static final String DATA_RANGE_ARRAY = "dataRangeArray";
    public static final String ORDER_ARRAY = "orderArray";

    /**
     * 返回各期限的字符串定义
     *
     * @param isChangeChines 是否从系统语言获取期限对应的文字描述
     * @return 各期限的字符串
     */
    public static List<String> getDataRangeList(Boolean isChangeChines) {
        // Both lists hold fifteen entries in the same order: 0 to 12 run from one month to ten
        // years, 13 is beyond ten years and 14 is overdue. Code elsewhere picks buckets by these
        // indexes, so reordering or adding entries shifts every bucket.
        if (isChangeChines) {
            // 柱状图的横轴分类（按顺序）
            return Arrays.asList(ResManager.loadKDString("1个月",
                    "FinanceInterestBearLiaDisHelper_0", "tmc-tda-report", new Object[0]),
                    ResManager.loadKDString("3个月", "FinanceInterestBearLiaDisHelper_1", "tmc-tda-report",
                            new Object[0]),ResManager.loadKDString("6个月",
                            "FinanceInterestBearLiaDisHelper_2", "tmc-tda-report", new Object[0]),
                    ResManager.loadKDString("1年",
                            "FinanceInterestBearLiaDisHelper_3", "tmc-tda-report", new Object[0]),
                    ResManager.loadKDString("2年",
                            "FinanceInterestBearLiaDisHelper_4", "tmc-tda-report", new Object[0]),
                    ResManager.loadKDString("3年",
                            "FinanceInterestBearLiaDisHelper_5", "tmc-tda-report", new Object[0]),
                    ResManager.loadKDString("4年",
                            "FinanceInterestBearLiaDisHelper_6", "tmc-tda-report", new Object[0]),
                    ResManager.loadKDString("5年",
                            "FinanceInterestBearLiaDisHelper_7", "tmc-tda-report", new Object[0]),
                    ResManager.loadKDString("6年",
                            "FinanceInterestBearLiaDisHelper_8", "tmc-tda-report", new Object[0]),
                    ResManager.loadKDString("7年",
                            "FinanceInterestBearLiaDisHelper_9", "tmc-tda-report", new Object[0]),
                    ResManager.loadKDString("8年",
                            "FinanceInterestBearLiaDisHelper_10", "tmc-tda-report", new Object[0]),
                    ResManager.loadKDString("9年",
                            "FinanceInterestBearLiaDisHelper_11", "tmc-tda-report", new Object[0]),
                    ResManager.loadKDString("10年",
                            "FinanceInterestBearLiaDisHelper_12", "tmc-tda-report", new Object[0]),
                    ResManager.loadKDString("10年以上",
                            "FinanceInterestBearLiaDisHelper_13", "tmc-tda-report", new Object[0]),
                    ResManager.loadKDString("逾期",
                            "FinanceInterestBearLiaDisHelper_14", "tmc-tda-report", new Object[0]));
        } else {
            return Arrays.asList("onemonth", "threemonth", "sixmonth", "oneyear", "twoyear", "threeyear", "fouryear",
                    "fiveyear", "sixyear", "sevenyear", "eightyear", "nineyear",
                    "thenyear", "overtenyear", "overtime");
        }
    }

    /**
     * 处理startintdate：按月或按年过滤起息日在统计区间内的数据，并将startintdate替换为统计类型
     *
     * @param allds 数据集
     * @param queryDate 截止日期
     * @param type 月或年 "month","year"
     * @return 处理后的数据集
     */
    public static DataSet dealStartintdateByType(DataSet allds, Date queryDate, String type) {
        Map<String, Object> paramsMap = new HashMap<>(4);
        // type must not be null because equals is called on it. Any type other than month or year
        // returns the data unfiltered.
        if (type.equals(FinanceStatisticTypeEnum.MONTH.getValue())) {
            Date firstDay = DateUtils.getFirstDayOfMonth(queryDate);
            Date lastDay = DateUtils.getLastDayOfMonth(queryDate);
            paramsMap.put("firstDay", firstDay);
            // The key lsatDay is spelled the same way in the filter expression, which is how the
            // expression finds the bound date.
            paramsMap.put("lsatDay", lastDay);
            // After filtering, startintdate holds the statistic type text instead of a date, so
            // the column now works as a category.
            allds =
                    allds.filter("startintdate >= firstDay and startintdate <= lsatDay", paramsMap).updateField("startintdate",
                            "'" + FinanceStatisticTypeEnum.MONTH.getValue() + "'");
        } else if (type.equals(FinanceStatisticTypeEnum.YEAR.getValue())) {
            // The year range ends at the query date itself, giving year-to-date, while the month
            // range covers the whole month of the query date.
            Date firstDay = DateUtils.getFirstYearDate(queryDate);
            paramsMap.put("firstDay", firstDay);
            paramsMap.put("lsatDay", queryDate);
            allds =
                    allds.filter("startintdate >= firstDay and startintdate <= lsatDay", paramsMap).updateField("startintdate",
                            "'" + FinanceStatisticTypeEnum.YEAR.getValue() + "'");
        }
        return allds;
    }

    /**
     * 补齐各个区间数据集
     *
     * @param monthDataSet 合并后dataSet
     * @param typeEnum 区间类型
     * @param className 类名
     * @param queryDate 日期
     * @param orgId 账簿Id
     */
    public static DataSet addZeroDataRange(DataSet monthDataSet, FinanceStatisticTypeEnum typeEnum, String className, Date queryDate, long orgId) {
        // 添加0值项
        Iterator<Row> it = monthDataSet.copy().iterator();
        // The bucket values present are read from a copy, so the original dataset is still
        // available for the unions and the return.
        Set<String> dataRangeSet  = new HashSet<>(16);
        while (it.hasNext()) {
            Row row = it.next();
            dataRangeSet.add(row.getString(DATARANGE));
        }
        RowMeta rowMeta = monthDataSet.getRowMeta();
        // Keys, not localized labels, are compared here, so datarange must already hold keys such
        // as onemonth.
        List<String> allCurrencyList = FinanceInterestBearLiaDisHelper.getDataRangeList(false);
        int count = 0;
        for (String str : allCurrencyList){
            if(!dataRangeSet.contains(str)){
                // The zero row is positional: orgId, 0, the bucket key, its index and 0 must match
                // the dataset's field order and types. count is the bucket index, the same order
                // value getDataByResidueterm gives real rows.
                DataSet creatDataSet = DecisionAnlsHelper.createRow(className, rowMeta.getFieldNames(), rowMeta.getDataTypes(),
                        Collections.singletonList(new Object[]{orgId, 0, allCurrencyList.get(count), count, 0}));
                monthDataSet = monthDataSet.union(creatDataSet);
            }
            ++count;
        }
        return monthDataSet;
    }

    /**
     * 处理dataSet，重新赋datarange (residueterm 规则确定档期)
     * @param ds ds
     * @param paramMap  参数
     */
    public static DataSet getDataByResidueterm(DataSet ds, Map<String, Object> paramMap, boolean isChangeChines) {
        // ORDER_ARRAY is simply 0 to size-1, matching the list positions.
        List<String> dataRangeList = getDataRangeList(isChangeChines);
        paramMap.put(DATA_RANGE_ARRAY, dataRangeList.toArray(new String[0]));
        paramMap.put(ORDER_ARRAY, buildOrderArray(dataRangeList.size()));
        // Index 0 of the split holds non-perpetual rows with an empty residueterm; index 1 holds
        // all the others.
        DataSet[] splitDataSet = ds.splitByFilter(new String[] { "perpetualbond = false and residueterm = ''" }, true);
        // 非永续债且剩余期限为空的数据归入第一个期限
        DataSet overTimeDataSet = splitDataSet[0].updateFields(new String[] { DATARANGE, ORDER },
                new String[] { "'" + dataRangeList.get(0) + "'", "0" });
        DataSet allDataSet = splitDataSet[1];

        RowMeta rowMeta = ds.getRowMeta();
        allDataSet = allDataSet.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }

            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>(64);
                String residueterm = row.getString("residueterm");

                String termType;
                // The term -1d is sent straight to bucket 14 (overdue). Everything else is parsed,
                // including perpetual bonds with an empty term, which land in bucket 13 (beyond
                // ten years).
                if ("-1d".equals(residueterm)) {
                    termType = dataRangeList.get(14);
                } else {
                    termType = getDataRangeByResidueterm(residueterm, dataRangeList);
                }
                int order = dataRangeList.indexOf(termType);
                // Each output row is rebuilt in the input field order with only datarange and
                // order replaced, so it still fits ds's row meta.
                for (String fieldName : rowMeta.getFieldNames()) {
                    if (DATARANGE.equals(fieldName)) {
                        rowInfo.add(termType);
                    } else if (ORDER.equals(fieldName)) {
                        rowInfo.add(order);
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }
        });

        return allDataSet.union(overTimeDataSet);
    }

    /**
     * residueterm is read as numbers followed by y, m or d. A year part decides on its own, and
     * extra month or day parts push an exact boundary up one bucket. For example, 2y gives index 4
     * (two years), 2y1m gives 5, 10y gives 12 and 11y gives 13. indexOf returns -1 when a unit is
     * absent, so > 0 means the unit follows at least one character.
     */
    private static String getDataRangeByResidueterm(String residueterm, List<String> dataRangeList) {
        if (EmptyUtil.isEmpty(residueterm)) {
            return dataRangeList.get(13);
        }
        int indexYear = residueterm.indexOf("y");
        int indexMonth = residueterm.indexOf("m");
        int indexDay = residueterm.indexOf("d");
        String result;
        boolean isContainMounthDay = indexMonth > 0 || indexDay > 0;
        if (indexYear > 0) {
            // The year is the text before y; a non-numeric prefix throws NumberFormatException.
            int year = Integer.parseInt(residueterm.substring(0, indexYear));
            if (year > 10) {
                result = dataRangeList.get(13);
            } else {
                result = dataRangeList.get(year + 3);
                if (!isContainMounthDay) {
                    result = dataRangeList.get(year + 2);
                }
            }
            return result;
        }
        // Without y or m only days remain, for example 20d, which falls in the one-month bucket.
        if (indexMonth < 0) {
            return dataRangeList.get(0);
        }
        // Exactly 1, 3 or 6 months stay in that bucket, and a day part moves them up one: 3m gives
        // index 1 and 3m5d gives index 2. Any month value outside the branches below goes to index
        // 3, one year.
        int month = Integer.parseInt(residueterm.substring(0, indexMonth));
        if (month == 1) {
            result = dataRangeList.get(1);
            if (indexDay < 0) {
                result = dataRangeList.get(0);
            }
        } else if (month > 1 && month < 3) {
            result = dataRangeList.get(1);
        } else if (month == 3) {
            result = dataRangeList.get(2);
            if (indexDay < 0) {
                result = dataRangeList.get(1);
            }
        } else if (month > 3 && month < 6) {
            result = dataRangeList.get(2);
        } else if (month == 6) {
            result = dataRangeList.get(3);
            if (indexDay < 0) {
                result = dataRangeList.get(2);
            }
        } else {
            result = dataRangeList.get(3);
        }
        return result;
    }

    /**
     * 按期限、统计类型和融资性质补齐缺失的0值数据
     *
     * @param monthDataSet dataSet
     * @param className  类
     * @return 数据集
     */
    public static DataSet addQingZeroDataRange(DataSet monthDataSet, String className) {
        // Presence is tracked per bucket and param pair. param is expected in the form
        // stat,financingnature, the same form written into new rows, so lookups match the
        // getAllDataAndParamList entries.
        Set<String> dataRangeAndParamSet = new HashSet<>(16);
        RowMeta rowMeta = monthDataSet.getRowMeta();
        DataSet copyDataSet = monthDataSet.copy();
        while (copyDataSet.hasNext()) {
            Row row = copyDataSet.next();
            String dataRange = row.getString(DATARANGE);
            dataRangeAndParamSet.add(dataRange + ',' + row.getString("param"));
        }
        // Localized labels are used here, so datarange must already hold labels, and a label
        // containing a comma would break the split below.
        List<String> allDataRangeList = getDataRangeList(true);

        List<String> allDataAndParamList = getAllDataAndParamList(allDataRangeList);

        for (String str : allDataAndParamList) {
            if(!dataRangeAndParamSet.contains(str)){
                String[] dataRangeAndParamStrs = str.split(",");
                String datarange = dataRangeAndParamStrs[0];
                String stat = dataRangeAndParamStrs[1];
                int order = allDataRangeList.indexOf(datarange);
                String financingnature = dataRangeAndParamStrs[2];
                String statname = FinanceStatisticTypeEnum.getNameByValue(stat);
                String financingnaturename = FinanceNatureTypeEnum.getNameByValue(financingnature);
                // The eight positional values must follow the dataset's field order: label, 0,
                // order, stat code and name, financing nature code and name, then the combined
                // param.
                DataSet creatDataSet = DecisionAnlsHelper.createRow(className, rowMeta.getFieldNames(), rowMeta.getDataTypes(),
                        Collections.singletonList(new Object[]{datarange, 0, order, stat, statname, financingnature, financingnaturename, stat + ',' + financingnature}));
                monthDataSet = monthDataSet.union(creatDataSet);
            }
        }
        // The overdue bucket's order 14 becomes -1, so it comes ahead of all term buckets when
        // ordered ascending.
        return monthDataSet.updateField(ORDER,"case when order=14 then -1 else order end");
    }

    /**
     * Produces 15 × 3 × 3 = 135 entries of the form bucket,stat,financetype, with the bucket
     * outermost and the financing type innermost.
     */
    private static List<String> getAllDataAndParamList(List<String> allDataRangeList) {
        List<String > allDataAndParamList = new ArrayList<>(128);
        for (String dataRange : allDataRangeList) {
            for (String statType : statTypes) {
                for (String financeType : financeTypes) {
                    allDataAndParamList.add(dataRange + ',' + statType + ',' + financeType);
                }
            }
        }
        return allDataAndParamList;
    }

    /**
     * 根据期限的个数生成排序
     *
     * @param size 个数
     */
    private static int[] buildOrderArray(int size) {
        int[] array = new int[size];

        for (int i = 0; i < size; i++) {
            array[i] = i;
        }

        return array;
    }

    /**
     * 计算剩余天数，并按组织、冲抵、全额分别汇总平均期限
     */
    public static DataSet[] dealDayNum(DataSet detailData, Date queryDate, DataSet orgDataSet) {
        // days starts at 0 and avgrepayamout copies repayamount. rowMeta is captured after both
        // are added, so the map's output keeps them.
        detailData = detailData.addFields(new String[]{"0", "repayamount"}, new String[]{"days", "avgrepayamout"});
        RowMeta rowMeta = detailData.getRowMeta();
        detailData = detailData.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);

                Date exRepaymentDate = row.getDate("exrepaymentdate");

                int daysIndex = rowMeta.getFieldIndex("days", false);
                // A missing repayment date, or a zero or negative day difference, counts as 1 day,
                // so every row keeps a positive weight.
                if (EmptyUtil.isEmpty(exRepaymentDate)) {
                    data[daysIndex] = 1;
                } else {
                    int days = DateUtils.getDiffDays(queryDate, exRepaymentDate);
                    if (days <= 0) {
                        days = 1;
                    }
                    data[daysIndex] = days;
                }
                return data;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
        // 计算dmavgrepayamout = days * avgrepayamout
        detailData = detailData.addField("days * avgrepayamout", "dmavgrepayamout");
        // 区分是否冲抵/全额
        DataSet[] splitDataSet = detailData.splitByFilter(new String[] { "rowoffset = 0 and perpetualbond = false",
                "coloffset < 0 and perpetualbond = false", "rowoffset = 0 and coloffset = 0 and perpetualbond = false" }, false);

        // 未冲抵-分组求和dmavgrepayamout=SUM(days * avgrepayamout),avgrepayamout = SUM(avgrepayamout)
        DataSet sumData = splitDataSet[0].groupBy(new String[]{"org"})
                .sum("dmavgrepayamout").sum("avgrepayamout").finish();
        // 关联组织
        DataSet leftJoinSet =  orgDataSet.leftJoin(sumData).on("org", "org")
                .select(new String[]{"rowid", "pid", "isgroupnode", "level", "mixorgname as org_name","sortcode"}, sumData.getRowMeta().getFieldNames())
                        .finish().addField("0", "sumlevel");
        // The roll-up sums dmavgrepayamout and avgrepayamout through the tree before dividing, so
        // a parent's term is weighted by amount rather than an average of its children's terms.
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinSet, Arrays.asList(
                "dmavgrepayamout", "avgrepayamout"), "");
        // avgterm is in years: 100 due in 365 days and 300 due in 730 days give 255500 / (400 ×
        // 365) = 1.75. A zero or null total amount yields 0.
        sumDataSet = sumDataSet.select("rowid,case when avgrepayamout = 0 or avgrepayamout is null then 0 else dmavgrepayamout/(avgrepayamout*365) end as avgterm ");
        // 冲抵-avgterm = sum(dmavgrepayamout)/(sum(avgrepayamout)*365)
        DataSet offsetData = splitDataSet[1].groupBy()
                .sum("dmavgrepayamout").sum("avgrepayamout").finish();
        // With no group fields, the offset set and the full-amount set each reduce to a single row
        // holding one average term.
        offsetData = offsetData.select("case when avgrepayamout = 0 or avgrepayamout is null  then 0 else dmavgrepayamout/(avgrepayamout*365) end  as avgterm ");
        // 全额-avgterm = sum(dmavgrepayamout)/(sum(avgrepayamout)*365)
        DataSet total = splitDataSet[2].groupBy().sum("dmavgrepayamout").sum("avgrepayamout").finish();
        total = total.select("case when avgrepayamout = 0 or avgrepayamout is null  then 0 else dmavgrepayamout/(avgrepayamout*365) end as avgterm ");
        // The result holds the per-org terms keyed by rowid, then the offset term, then the
        // full-amount term.
        return new DataSet[]{sumDataSet, offsetData, total};
    }

}
