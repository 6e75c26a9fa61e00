/*
 * Builds a twelve-month fund inflow/outflow trend report per organization. queryDataSet loads
 * monthly transaction summaries between the first day of the month twelve months before the query
 * month and the last day of the previous month. filterResultDataSet then totals credit (inflow)
 * and debit (outflow) per org and yyyyMM month, pivots the months into columns, and left-joins the
 * data onto the organization view. After that it adds a net-inflow column per month, rolls the
 * rows up by level, keeps the selected orgs, drops all-zero rows and appends a total row.
 * getColumns builds one column group per month, newest first. It reads starDate, which only
 * initDate sets, so a query must have run on the same instance before it.
 */
package kd.tmc.tda.report.settle.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class FundFlowTrendDataListPlugin extends AbstractDecisionAnlsDataPlugin {
    private String SEPARATOR_COMMA = ",";
    private String ORG = "org";
    private String ORG_NAME = "orgname";
    private String MONTH_DATE = "monthdate";
    /**
     * Set by initDate. For a query date in month M, starDate is the first day of M-12 and endDate
     * is the last day of M-1, giving exactly dateOffset whole months.
     */
    private Date starDate = null;
    private Date endDate = null;
    // 展示周期默认12个月
    private int dateOffset = 12;

    private String COMPANY = "org";
    private String CURRENCY = "currency";
    //流入金额
    private String CREDIT_AMOUNT = "creditamount";
    //流出金额
    private String DEBIT_AMOUNT = "debitamount";
    //净流入
    private String NET_INFLOW = "net_inflow";

    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        //获取查询条件
        Map<String, Object> reportQueryMap = transQueryParam(reportQueryParam);
        //获取组织视图id
        Long orgViewId = ((DynamicObject) reportQueryMap.get("orgview")).getLong("id");
        //获取本位币id
        Long baseCurrencyId = (Long) reportQueryMap.get("basecurrency");
        //获取查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(reportQueryMap);
        //获取查询的日期范围
        HashMap<String, Object> dateMap = new HashMap<>(2);
        // Besides building the filter text, this call sets starDate and endDate and stores them in
        // dateMap under the parameter names that the filter uses.
        String dateFilterStr = getDateFilterStr(reportQueryMap, dateMap);
        DataSet transDetailDataSet = SettleDataHelper.queryTransDetailsSummary(this.getClass().getName(), orgViewId, baseCurrencyId, (List<Long>) reportQueryMap.get("allorgids"), queryDate)
                .filter(dateFilterStr, dateMap)
                .select(new String[]{COMPANY, MONTH_DATE, CURRENCY, CREDIT_AMOUNT, DEBIT_AMOUNT});
        return transDetailDataSet;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        RowMeta rowMeta = ds.getRowMeta();
        // An empty input returns an empty set with the same row meta, so none of the pivot or join
        // steps run on no data.
        if (ds.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
        } else {
            Map<String, Object> paramMap = transQueryParam(queryParam);
            Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
            // 获取组织视图下的组织数据
            DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);

            //去掉月份中的后面天
            ds = ds.addField("replace(substr(monthdate,0,7),'-','')", "date_type");
            //分组汇总
            DataSet transDetailGroupByDataSet = ds.groupBy(new String[]{ORG, "date_type"}).sum(CREDIT_AMOUNT).sum(DEBIT_AMOUNT).finish();
            //流入金额行转列
            DataSet creditAmountSet = transDetailGroupByDataSet.copy().addField("case when true then creditamount end", "count");
            // The column prefix must match the creditamount_ + yyyyMM names that
            // addNetInflowFields and getColumns build. The debit pivot follows the same rule.
            creditAmountSet = DecisionAnlsHelper.ChangeRowToColDataSet(creditAmountSet, "date_type", ORG, CREDIT_AMOUNT + "_");
            //流出金额行转列
            DataSet debitAmountSet = transDetailGroupByDataSet.addField("case when true then debitamount end", "count");
            debitAmountSet = DecisionAnlsHelper.ChangeRowToColDataSet(debitAmountSet, "date_type", ORG, DEBIT_AMOUNT + "_");

            DataSet transDataSet = this.mergeDS(creditAmountSet, debitAmountSet, new String[]{ORG}, new String[]{ORG});
            // The organization view is the left side, so every org in the view keeps a row even
            // when it has no transactions. orgname is dropped here and rebuilt from mixorgname
            // after the roll-up.
            transDataSet = this.mergeDS(orgDateSet, transDataSet, new String[]{ORG}, new String[]{ORG}).removeFields(new String[]{ORG_NAME});
            // sumlevel 0 marks detail rows before the level roll-up. addNetInflowFields also fills
            // in zero columns for months that have no data.
            transDataSet = this.addNetInflowFields(transDataSet, paramMap).addField("0","sumlevel");
            // 数据集汇总合并
            DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(transDataSet, this.getSumFieldNames(transDataSet), ORG + SEPARATOR_COMMA + "mixorgname,sortcode");
            // 加混合名称
            DataSet filterDataSet = sumDataSet.addField("case when true then mixorgname end", ORG_NAME);
            //获取筛选的组织id
            List<Long> subOrgIds;
            // suborgids narrows the output when present. Otherwise every org in allorgids is kept.
            if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
                subOrgIds = (List<Long>) paramMap.get("suborgids");
            } else {
                subOrgIds = (List<Long>) paramMap.get("allorgids");
            }

            // If both lists are empty, no org filter is applied.
            if (CollectionUtils.isNotEmpty(subOrgIds)) {
                filterDataSet = filterDataSet.where("org in ids", Collections.singletonMap("ids", subOrgIds));
            }
            // 处理全为0的行
            List<String> sumFieldNames = this.getSumFieldNames(filterDataSet);
            // A row is dropped only when every month's inflow, outflow and net inflow is zero.
            filterDataSet = this.removeAllZeroRow(filterDataSet, new HashSet(sumFieldNames));
            // The total is built after the org filter and the zero-row removal, so it sums only
            // the rows that are shown.
            DataSet totalDataSet = this.addAllTotalDataSet(filterDataSet, sumFieldNames, ORG_NAME);
            filterDataSet = filterDataSet.orderBy(new String[]{"sortcode"});
            DataSet resultSet = filterDataSet.union(totalDataSet);
            resultSet = AmountTransHelper.dealRowOtherValue(resultSet, paramMap, new HashSet(sumFieldNames));
            return resultSet;
        }
    }


    /**
     * Left-joins ds2 onto ds1 on key pairs matched by index, and selects ds1's fields plus those
     * ds2 fields whose names ds1 lacks. A shared name such as org is taken from ds1. The loop runs
     * over rightJoinFieldName, so leftJoinFieldName must be at least as long. ds1 rows without a
     * match get null for ds2's fields.
     */
    private DataSet mergeDS(DataSet ds1, DataSet ds2, String[] leftJoinFieldName, String[] rightJoinFieldName) {
        List<String> fieldNameList = new ArrayList(16);
        Collections.addAll(fieldNameList, ds1.getRowMeta().getFieldNames());

        for (String fieldName : ds2.getRowMeta().getFieldNames()) {
            if (!fieldNameList.contains(fieldName)) {
                fieldNameList.add(fieldName);
            }
        }

        JoinDataSet ds = ds1.join(ds2, JoinType.LEFT);

        for (int index = 0; index < rightJoinFieldName.length; ++index) {
            ds.on(leftJoinFieldName[index].trim(), rightJoinFieldName[index].trim());
        }

        return ds.select(fieldNameList.toArray(new String[fieldNameList.size()])).finish();
    }

    /**
     * Picks every field whose name ends in a digit, which covers creditamount_yyyyMM,
     * debitamount_yyyyMM and net_inflow_i. For example, net_inflow_0 matches and mixorgname does
     * not. Any other field ending in a digit would also be summed.
     */
    private List<String> getSumFieldNames(DataSet dataSet) {
        List<String> sumFieldNames = new ArrayList();
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        for (String fieldName : fieldNames) {
            if (Pattern.matches(".*\\d$", fieldName)) {
                sumFieldNames.add(fieldName);
            }
        }
        return sumFieldNames;
    }

    /**
     * 计算净流入金额
     * 净流入=流入金额-流出金额
     * 通过12个月的的流入金额与流出金额计算
     */
    private DataSet addNetInflowFields(DataSet transDataSet, Map<String, Object> paramMap) {
        // The names are captured once before the loop. The fields added inside the loop never
        // collide with these checks.
        Set<String> fieldNames = new HashSet(Arrays.asList(transDataSet.getRowMeta().getFieldNames()));
        initDate(paramMap);
        for (int i = 0; i < dateOffset; i++) {
            // i = 0 is the oldest month (starDate) and i = dateOffset-1 is the month before the
            // query month. The net column is indexed by i, while the credit and debit columns are
            // keyed by yyyyMM.
            Date dateGroup = DateUtils.getFirstDateOfAnyMonth(starDate, i);
            String dateGroupStr = DateUtils.formatString(dateGroup, "yyyyMM");
            String creditKey = CREDIT_AMOUNT + "_" + dateGroupStr;
            String debitKey = DEBIT_AMOUNT + "_" + dateGroupStr;
            // A month missing from the pivot gets a zero column, so the expression below and
            // getColumns always find both keys.
            if (!fieldNames.contains(creditKey)) {
                transDataSet = transDataSet.addField("0", creditKey);
            }
            if (!fieldNames.contains(debitKey)) {
                transDataSet = transDataSet.addField("0", debitKey);
            }
            // The net inflow is computed per row as inflow minus outflow for the same month. For
            // example, 500 in and 200 out gives 300.
            transDataSet = transDataSet.addField(creditKey + "-" + debitKey, NET_INFLOW + "_" + i);
        }
        return transDataSet;
    }

    /**
     * 获取查询月份数据的日期范围
     */
    private String getDateFilterStr(Map<String, Object> reportQueryMap, Map<String, Object> dateMap) {
        initDate(reportQueryMap);
        dateMap.put("starDate", starDate);
        dateMap.put("endDate", endDate);
        // Produces monthdate>=starDate and monthdate<=endDate with named parameters, so both
        // bounds are inclusive.
        String dateFilterStr = new StringBuilder().append("monthdate").append(">=").append("starDate and ").append(MONTH_DATE).append("<=").append("endDate").toString();
        return dateFilterStr;
    }

    /**
     * 根据查询日期计算起止日期
     */
    private void initDate(Map<String, Object> reportQueryMap) {
        // Both bounds are derived from the query month alone, so repeated calls with the same
        // parameters give the same window.
        Date currentDate = DecisionAnlsHelper.getQueryDate(reportQueryMap);
        starDate = DateUtils.getFirstDateOfAnyMonth(currentDate, -dateOffset);
        endDate = DateUtils.getLastDateOfAnyMonth(currentDate, -1);
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

        // Counting i down from dateOffset-1 puts the newest month's group first. Reusing i for
        // netInflowKey pairs each group with the net column built for that same month in
        // addNetInflowFields.
        for (int i = dateOffset - 1; i >= 0; i--) {
            Date dateGroup = DateUtils.getFirstDateOfAnyMonth(starDate, i);
            String dateGroupStr = DateUtils.formatString(dateGroup, "yyyyMM");
            String creditKey = CREDIT_AMOUNT + "_" + dateGroupStr;
            String debitKey = DEBIT_AMOUNT + "_" + dateGroupStr;
            String netInflowKey = NET_INFLOW + "_" + i;

            ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
            // The group key is the bare yyyyMM string. Its child columns carry the full field
            // names.
            reportColumnGroup.setFieldKey(dateGroupStr);
            // The caption is year + localized 年 + month + localized 月.
            reportColumnGroup.setCaption(new LocaleString(DateUtils.getYear(dateGroup)
                    + new LocaleString(ResManager.loadKDString("年", "FundFlowTrendDataPulgin_8", "tmc-tda-report",
                    new Object[0])).toString() + DateUtils.getMonth(dateGroup)
                    + new LocaleString(ResManager.loadKDString("月", "FundFlowTrendDataPulgin_9", "tmc-tda-report",
                    new Object[0]))));
            reportColumnGroup.getChildren().add(createColumn(creditKey, ResManager.loadKDString("流入", "FundFlowTrendDataPulgin_6", "tmc-tda-report",
                    new Object[0])));
            reportColumnGroup.getChildren().add(createColumn(debitKey, ResManager.loadKDString("流出", "FundFlowTrendDataPulgin_7", "tmc-tda-report",
                    new Object[0])));
            reportColumnGroup.getChildren().add(createColumn(netInflowKey, ResManager.loadKDString("净流入", "FundFlowTrendDataPulgin_2", "tmc-tda-report",
                    new Object[0])));

            columns.add(reportColumnGroup);
        }
        return columns;
    }

    /**
     * Every trend column is a decimal shown with two decimals and a fixed width of 100px. Zeros
     * are displayed rather than left blank.
     */
    private ReportColumn createColumn(String fieldKey, String caption) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setFieldType("decimal");
        reportColumn.setScale(2);
        reportColumn.setZeroShow(true);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setWidth(new LocaleString("100px"));
        return reportColumn;
    }
}
