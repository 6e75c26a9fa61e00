/*
 * Summarizes large receipts and payments per organisation and business date, then rolls them up
 * the organisation tree. queryDataSet converts source amounts to the base currency and counts
 * inflow and outflow rows by pivoting labelled counts into columns. It then sums the amounts and
 * joins counts with amounts on orgid and bizdate. filterResultDataSet re-applies the date range,
 * totals each organisation over all dates, joins the result onto the organisation tree and
 * aggregates by level. It then keeps the requested organisations and appends a total row.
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

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 大额收付款汇总数据插件
 */
public class BigAmountFlowSumDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String ORG_ID = "orgid";
    private static final String ROW_ID = "rowid";
    private static final String BIZ_DATE = "bizdate";
    /**
     * The count names double as pivot labels: count rows carry them in distribute, and the pivot
     * turns each label into a column of that name.
     */
    private static final String INFLOW_NUM = "bigamtnuminflowsum";
    private static final String INFLOW_AMT = "bigamtcurinflowsum";
    private static final String OUTFLOW_NUM = "bigamtnumoutflowsum";
    private static final String OUTFLOW_AMT = "bigamtcuroutflowsum";

    /**
     * Inflow amounts are read from creditamount and outflow amounts from debitamount.
     */
    private static final String SOURCE_INFLOW = "creditamount";
    private static final String SOURCE_OUTFLOW = "debitamount";

    private static final List<String> SUM_FIELD = Arrays.asList(INFLOW_NUM, INFLOW_AMT,
                    OUTFLOW_NUM,OUTFLOW_AMT);
    private static final List<String> TOTAL_SUM_FIELD = Arrays.asList(INFLOW_NUM, INFLOW_AMT,
                    OUTFLOW_NUM, OUTFLOW_AMT);

    /**
     * Organisation tree columns kept after joining the sums; sumlevel is fixed at 0 for these
     * rows.
     */
    private static final List<String> ORG_SELECTFIELD = Arrays.asList(
            ORG_ID, ROW_ID, "mixorgname", "pid", "isgroupnode", "level", "0 " +
            " as sumlevel", "sortcode");

    /**
     * 按组织、日期汇总大额收付款笔数和金额
     */
    @Override
    protected DataSet queryDataSet(ReportQueryParam reportQueryParam) {

        Map<String, Object> paramMap = transQueryParam(reportQueryParam);

        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long currencyId = (Long)paramMap.get("basecurrency");
        Date queryDate = DateUtils.getDataFormat(DecisionAnlsHelper.getQueryDate(paramMap),false);
        String dateRange = (String) paramMap.get("dateRange");

        Map<String, Object> dateParamsMap = new HashMap<>(2);
        String filterDateStr = SettleDataHelper.getFilterDateStr(queryDate, dateRange, dateParamsMap);

        //查询大额收付款变动明细数据（完整）
        DataSet bigAmtBillSet = SettleDataHelper.queryBigAmtSet(
                this.getClass().getName(), orgViewId, (List<Long>) paramMap.get("allorgids"), queryDate)
                .filter(filterDateStr, dateParamsMap).select(new String[]{ORG_ID, ROW_ID,
                        SOURCE_INFLOW, SOURCE_OUTFLOW, BIZ_DATE, "currency","entityname"});

        //根据来源单据进行过滤
        DynamicObject bigAmountSet = BusinessDataServiceHelper.loadSingle("tda_bigamountset","bigamountgetterway",new QFilter[0]);
        String sourceType = bigAmountSet.getString("bigamountgetterway");
        bigAmtBillSet = bigAmtBillSet.addField("case entityname when 'cas_paybill' then '0' when 'cas_recbill' then '0' when 'bei_transdetail' then '1' end","sourcetype");
        // Same source-type rule as the detail lists: '0' for pay and receipt bills and '1' for
        // bank transaction detail, compared with bigamountgetterway.
        bigAmtBillSet = bigAmtBillSet.filter("sourcetype = '"+sourceType+"'");


        //金额转换后的dataset
        DataSet exchangeSet = AmountTransHelper.tranDataSetRate(bigAmtBillSet, orgViewId, currencyId, "currency", getTransAmountFields(), queryDate);
        //按组织、日期汇总流入流出笔数
        DataSet[] flowNumSets = exchangeSet.copy().splitByFilter(new String[]{SOURCE_OUTFLOW + " = 0", SOURCE_INFLOW + " = 0"}, false);

        // Each row gets a constant distribute label naming its target column, so counts for one
        // organisation and date are grouped per label.
        DataSet inFlowNumSet = flowNumSets[0].select(new String[]{ORG_ID, BIZ_DATE,"'" + INFLOW_NUM + "'" + " distribute"})
                .groupBy(new String[]{ORG_ID, "distribute", BIZ_DATE}).count().finish();
        DataSet outFlowNumSet = flowNumSets[1].select(new String[]{ORG_ID, BIZ_DATE,"'" + OUTFLOW_NUM + "'" + " distribute"})
                .groupBy(new String[]{ORG_ID, "distribute", BIZ_DATE}).count().finish();
        DataSet numUnion = inFlowNumSet.union(outFlowNumSet);
        // Example: org 1 on date D with 2 inflows and 1 outflow gives one row with 2 in
        // bigamtnuminflowsum and 1 in bigamtnumoutflowsum.
        numUnion = changeRowToColDataSet(numUnion,"distribute", ORG_ID + ","+BIZ_DATE,"");
        // Needed when only one direction had rows, since the pivot then creates only that column.
        numUnion = updateCols(numUnion);
        numUnion = numUnion.select(new String[]{ORG_ID,INFLOW_NUM,OUTFLOW_NUM,BIZ_DATE});

        //流入流出金额
        DataSet[] flowAmtSets = exchangeSet.splitByFilter(new String[]{SOURCE_OUTFLOW + " = 0", SOURCE_INFLOW + " = 0"}, false);
        //按组织、日期汇总流入流出金额
        DataSet inFlowAmtSet = flowAmtSets[0].filter(SOURCE_OUTFLOW + " = 0").
                groupBy(new String[]{ORG_ID, ROW_ID, BIZ_DATE}).sum(SOURCE_INFLOW, INFLOW_AMT).finish();
        // The filter repeats the split condition; amounts are grouped by orgid, rowid and bizdate.
        DataSet outFlowAmtSet = flowAmtSets[1].filter(SOURCE_INFLOW + " = 0").
                groupBy(new String[]{ORG_ID, ROW_ID, BIZ_DATE}).sum(SOURCE_OUTFLOW, OUTFLOW_AMT).finish();

        //金额数汇总合并
        DataSet dataUnion = numUnion.leftJoin(inFlowAmtSet).on(ORG_ID, ORG_ID).on(BIZ_DATE,BIZ_DATE)
                .select(new String[]{ORG_ID, ROW_ID, INFLOW_NUM, INFLOW_AMT, OUTFLOW_NUM,BIZ_DATE})
                .finish();
        // Left joins keep every counted organisation-date row; the amount sets are matched only on
        // orgid and bizdate.
        dataUnion = dataUnion.leftJoin(outFlowAmtSet).on(ORG_ID, ORG_ID).on(BIZ_DATE,BIZ_DATE)
                .select(new String[]{ORG_ID, ROW_ID, INFLOW_NUM, INFLOW_AMT, OUTFLOW_NUM, OUTFLOW_AMT,BIZ_DATE})
                .finish();

        return dataUnion;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet bigAmtBillSet, ReportQueryParam queryParam) {

        Map<String, Object> paramMap = transQueryParam(queryParam);

        String dateRange = (String)paramMap.get("dateRange");
        Map<String, Object> dateParamsMap = new HashMap<>(2);
        Date queryDate = DateUtils.getDataFormat(DecisionAnlsHelper.getQueryDate(paramMap), false);

        //按日期维度过滤
        String filterDateStr = SettleDataHelper.getFilterDateStr(queryDate, dateRange, dateParamsMap);
        // The incoming rows still carry bizdate, so the same date range is re-applied before dates
        // are collapsed.
        bigAmtBillSet = bigAmtBillSet.filter(filterDateStr, dateParamsMap);

        // Sums each organisation over all remaining dates, leaving one row per orgid.
        bigAmtBillSet = bigAmtBillSet.groupBy(new String[]{ORG_ID}).sum(INFLOW_NUM)
                .sum(INFLOW_AMT).sum(OUTFLOW_NUM).sum(OUTFLOW_AMT).finish();

        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long currencyId = (Long)paramMap.get("basecurrency");

        //获取组织树DataSet
        DataSet orgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // Starting from the organisation tree keeps organisations that have no big-amount rows.
        DataSet resultSet = orgDataSet.leftJoin(bigAmtBillSet).on(ORG_ID, ORG_ID)
                .select(ORG_SELECTFIELD.toArray(new String[]{}),
                        SUM_FIELD.toArray(new String[]{})).finish();

        // stat is the expression adding all four count and amount columns; listcurrency is the
        // base currency id.
        DataSet sumDataSet = getSumDataSetByLevel(resultSet, SUM_FIELD, "mixorgname,sortcode")
                .addFields(new String[]{String.valueOf(currencyId), String.join("+", SUM_FIELD)},
                        new String[]{"listcurrency", "stat"});
        //过滤子组织id的数据
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            // suborgids, when present, narrow the rows; otherwise every organisation in allorgids
            // is kept.
            sumDataSet = sumDataSet.filter("rowid in orgFilter", Collections.singletonMap("orgFilter", paramMap.get("suborgids")));
        } else {
            sumDataSet = sumDataSet.filter("rowid in orgFilter", Collections.singletonMap("orgFilter", paramMap.get("allorgids")));
        }

        // The total row is built from the filtered rows, so it covers only the organisations
        // shown.
        DataSet totalSet = addAllTotalDataSet(sumDataSet, TOTAL_SUM_FIELD, Collections.singletonList("listcurrency"), "mixorgname");

        //排序
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"});
        // The sorted rows are unioned with the total row; orgname and orgid are added as copies of
        // mixorgname and rowid.
        return sumDataSet.union(totalSet).addFields(new String[]{"mixorgname", ROW_ID}, new String[]{"orgname", ORG_ID});
    }

    /**
     * Source columns converted to the base currency in queryDataSet.
     */
    private Set<String> getTransAmountFields() {
        Set<String> fields = new HashSet<>(2);
        fields.add(SOURCE_INFLOW);
        fields.add(SOURCE_OUTFLOW);
        return fields;
    }

    /**
     * Lists only the two amount sums; the count columns are left out.
     */
    @Override
    protected Set<String> getAmountFields() {
        HashSet<String> fields = new HashSet<>(2);
        fields.add(INFLOW_AMT);
        fields.add(OUTFLOW_AMT);
        return fields;
    }

    /**
     * 如果行列转换后只有流入或流出笔数，需要补充缺失的笔数字段
     */
    private DataSet updateCols(DataSet dataSet)
    {
        // Reads the field list once; each missing count column is added as a literal 0 for every
        // row.
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        if(!ArrayUtils.contains(fieldNames,INFLOW_NUM))
        {
            dataSet = dataSet.addField("0",INFLOW_NUM);
        }
        if(!ArrayUtils.contains(fieldNames,OUTFLOW_NUM))
        {
            dataSet = dataSet.addField("0",OUTFLOW_NUM);
        }
        return dataSet;
    }

    /**
     * 行转列 分组
     * @param ds               Dataset
     * @param changeField      需要转化的字段
     * @param groupFieldName   分组字段, 以逗号","分隔
     * @param beginChangeField 转换后的字段前缀
     * @return dataset
     */
    private DataSet changeRowToColDataSet(DataSet ds, String changeField, String groupFieldName, String beginChangeField) {
        // Each distinct value of changeField becomes a column named beginChangeField plus the
        // value, holding the summed count field per group key. The input is scanned through a
        // copy, so ds stays usable for the later copies.
        DataSet tempDs = ds.copy();
        Set<DataSet> dsSet = new HashSet<>(10);
        Map<String, String> dsFieldName = new HashMap<>(10);
        while (tempDs.hasNext()) {
            Row row = tempDs.next();
            DataType dateType = tempDs.getRowMeta().getField(changeField).getDataType();
            String fieldValue = row.getString(changeField);
            String fieldName = beginChangeField + fieldValue;
            String filter = changeField + " = '" + fieldValue + "'";
            // String values are quoted in the filter; other types are compared unquoted.
            if (!dateType.equals(DataType.StringType)) {
                filter = changeField + " = " + fieldValue;
            }
            // dsFieldName records values already handled, so each distinct value is grouped only
            // once.
            if (dsFieldName.get(fieldValue) == null) {
                DataSet ds1 = ds.copy().filter(filter).groupBy(groupFieldName.split(",")).sum("count", fieldName).finish();
                dsSet.add(ds1);
                dsFieldName.put(fieldValue, "");
            }
        }
        // The base holds each distinct group key once, so every key keeps a row even when some
        // values never occur for it.
        DataSet result = ds.copy().select(groupFieldName).groupBy(groupFieldName.split(",")).finish();
        for (DataSet dsTemp : dsSet) {
            if (result == null) {
                result = dsTemp;
                continue;
            }
            List<String> fieldNameList = new ArrayList<>();
            Collections.addAll(fieldNameList, dsTemp.getRowMeta().getFieldNames());
            // Fields of the per-value set come first, then any of result's fields not yet listed,
            // so each column appears once in the join output.
            for (String fieldName : result.getRowMeta().getFieldNames()) {
                if (!fieldNameList.contains(fieldName))
                    fieldNameList.add(fieldName);
            }
            // A left join on every group field, trimmed, adds this value's column to the
            // accumulated result.
            JoinDataSet temp = result.join(dsTemp, JoinType.LEFT);
            for (String groupField : groupFieldName.split(",")) {
                temp = temp.on(groupField.trim(), groupField.trim());
            }
            result = temp.select(fieldNameList.toArray(new String[fieldNameList.size()])).finish();
        }
        return result;
    }

}
