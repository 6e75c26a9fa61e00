/*
 * Turns repayment detail rows into a per-organisation, per-date table for the equity financing
 * analysis. Amounts are summed by org and date, then pivoted so each date gets its own repay and
 * rate columns. The result is joined onto the organisation tree, rolled up through all levels, and
 * given a rate-to-repay percent per date. dealRow drives the whole chain; getSelectField only
 * lists the columns carried through the join.
 */
package kd.tmc.tda.report.finance.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 *
 * @Description: ETR为股权类-金融负债-融资股权分析
 */
public class FinanceEquityAnalDataHelper {
    public static final String REPAYAMOUNT = "repayamount";
    public static final String RATEAMOUNT = "rateamount";
    public static final String PERCENT = "percent";
    public static final String DATESTRING = "datestring";
    /**
     * A pivoted column name is this prefix, the date string and the measure joined with no
     * separator, for example datestring_20221103repayamount.
     */
    public static final String DATESTRINGPREFIX = "datestring_";
    public static final String MIXORGNAME = "mixorgname";
    public static final String ORG = "org";

    /**
     * 数据处理
     * 1.转列，获取日期区间的repayamount,rateamount金额
     * 2.缺失的转列字段补齐，并将null替换为0
     * 3.组织数据集去关联合并，生成账簿组织树的数据结构
     * 4.将各日期字段根据账簿组织树汇总
     * 5.算出percent的值 = rateamount/repayamount
     *
     * @param dateStringFields 日期(["20221103","20221203"])
     * @param orgViewId 组织视图Id
     * @param uionResult 明细数据集
     * @return
     */
    public static DataSet dealRow(List<String> dateStringFields, Long orgViewId, DataSet uionResult) {
        // 对于repayamount为null替换为0
        uionResult = uionResult.updateField(REPAYAMOUNT,"case when repayamount is null then 0 else repayamount end");
        // 计算rateamount = loanrate * repayamount
        uionResult = uionResult.addField("repayamount * loanrate", RATEAMOUNT);
        // 分组求和，按照账簿和日期字段汇总
        uionResult = uionResult.select(new String[]{ORG, DATESTRING, REPAYAMOUNT, RATEAMOUNT})
                .groupBy(new String[]{ORG, DATESTRING}).sum(REPAYAMOUNT).sum(RATEAMOUNT).finish();
        // 将datestring内的日期数据转列
        uionResult = DecisionAnlsHelper.ChangeMultRowToColDataSet(uionResult, DATESTRING, ORG, DATESTRINGPREFIX,
                Arrays.asList(new String[] { "repayamount", "rateamount" }));
        // Field names are read once after the pivot, so a date that had no rows is detected as
        // missing and added below as a constant zero column.
        List<String> fieldname = Arrays.asList(uionResult.getRowMeta().getFieldNames());
        List<String> sumField = new ArrayList<>(8);
        // 遍历日期做对应转列后的字段处理，使字段同样完成将null转换为0的操作
        for(String dateStringField : dateStringFields){
            String repayChangeRowFiled = DATESTRINGPREFIX + dateStringField + REPAYAMOUNT;
            String rateChangeRowFiled = DATESTRINGPREFIX + dateStringField + RATEAMOUNT;
            // sumField collects every pivoted column in date order; it names both the columns kept
            // through the join and the columns rolled up by level.
            sumField.add(repayChangeRowFiled);
            sumField.add(rateChangeRowFiled);
            // 转列后缺少该日期的字段时，补齐字段
            if(!fieldname.contains(repayChangeRowFiled)){
                uionResult = uionResult.addField("0", repayChangeRowFiled);
            }
            if(!fieldname.contains(rateChangeRowFiled)){
                uionResult = uionResult.addField("0", rateChangeRowFiled);
            }
            // Columns that exist can still hold null, so each one is rewritten to zero before the
            // join and roll-up.
            uionResult = uionResult.updateField(repayChangeRowFiled,"case when " + repayChangeRowFiled + " is null then 0 else " + repayChangeRowFiled + " end")
                    .updateField(rateChangeRowFiled,"case when " + rateChangeRowFiled + " is null then 0 else " + rateChangeRowFiled + " end");
        }
        // 获取账簿组织
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // 关联组织数据结构
        List<String> selectField = getSelectField(sumField);
        // The left join from the org tree keeps every organisation, including those with no detail
        // rows, whose measure columns then come out null.
        DataSet orgJoinSet = orgDateSet.leftJoin(uionResult).on("rowid", ORG).
                select(selectField.toArray(new String[0])).finish();
        // 全级别组织的组织数据结构汇总
        DataSet result = DecisionAnlsHelper.getSumDataSetByLevel(orgJoinSet, sumField,
                MIXORGNAME + ",orgid,sortcode");
        StringBuilder nullFilterString = new  StringBuilder();
        for(String dateStringField : dateStringFields){
            String repayChangeRowFiled = DATESTRINGPREFIX + dateStringField + REPAYAMOUNT;
            nullFilterString.append(repayChangeRowFiled).append(" is not null or ");
            String rateChangeRowFiled = DATESTRINGPREFIX + dateStringField + RATEAMOUNT;
            nullFilterString.append(rateChangeRowFiled).append(" is not null or ");
            // percent is added after the roll-up, so a parent row gets the ratio of its summed
            // amounts rather than a sum of its children's ratios. A zero repay amount yields 0
            // instead of a division.
            String percentChangeRowFiled = DATESTRINGPREFIX + dateStringField + PERCENT;
            nullFilterString.append(percentChangeRowFiled).append(" is not null or ");
            // 得到百分比,例如: datestring_20221103percent = datestring_20221103rateamount / datestring_20221103repayamount
            result = result.addField("case when " + repayChangeRowFiled + " = 0 then 0 else "
                    + rateChangeRowFiled + " / " + repayChangeRowFiled  + " end", percentChangeRowFiled);
        }
        // The trailing false closes the chain of or-terms so the expression stays valid. If
        // dateStringFields is empty the filter is just false and every row is dropped.
        nullFilterString.append("false");
        // 过滤掉上述字段全为null的行
        return result.filter(nullFilterString.toString());
    }

    /**
     * Next to the summed columns, keeps the tree columns of the org dataset and adds a constant
     * sumlevel of 0.
     */
    private static List<String>  getSelectField(List<String> sumField) {
        List<String> selectField = new ArrayList<String>(30);
        selectField.addAll(sumField);
        selectField.add("orgname");
        selectField.add(MIXORGNAME);
        selectField.add("rowid");
        selectField.add("orgid");
        selectField.add("pid");
        selectField.add("isgroupnode");
        selectField.add("level");
        selectField.add("0 sumlevel");
        selectField.add("sortcode");
        return selectField;
    }

}
