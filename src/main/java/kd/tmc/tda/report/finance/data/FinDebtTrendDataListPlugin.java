/*
 * Builds a debt trend report: for each trend date from the helper it queries finance rows for the
 * chosen org and its subordinates, adds the row offset into repayamount, and sums repayamount and
 * the column offset per org and date. It then pivots the dates into columns named
 * "<date>_repayamount" and "<date>_<column offset>". filterResultDataSet joins that set onto the
 * org hierarchy, rolls up the levels, and keeps the drilled or expanded orgs with a positive
 * total. It then appends a merge-offset row and a total row. getSumField fills the sumFields and
 * mergeFields instance fields, which getColumns and getAmountFields later read, so they depend on
 * filterResultDataSet running first.
 */
package kd.tmc.tda.report.finance.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinDebtTrendDataHelper;

/**
 * @Description  负债趋势数据处理
 **/
public class FinDebtTrendDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String ORGID = "orgid";
    private static final String ROWID = "rowid";
    private static final String GROUP_COL = "groupcol";
    private static final String REPAYAMOUNT = "repayamount";
    private static final String DATE_TYPE = "datetype";
    /**
     * Filled by getSumField from the pivoted field names, then changed in place:
     * filterResultDataSet appends mergeFields to it and removes total_repayamount, and getColumns
     * removes mergeFields again and sorts it.
     */
    private List<String> sumFields;
    /**
     * Null until getSumField builds it together with sumFields; filterResultDataSet calls addAll
     * on it, so getSumField must have run first.
     */
    private List<String> mergeFields;


    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        //从自定义参数里面获取过滤条件
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long currencyId = (Long) paramMap.get("basecurrency");
        //取出组合条件下的组织id
        Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
        //获取所有下级组织
        List<Long> orgIdSet = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId), true);
        //查询日期(当前日期/核算日期)
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        //获取趋势统计的日期
        DataSet dateDataSet = FinDebtTrendDataHelper.getDateDataSet("tda_findebttrendrpt", queryDate);

        // Stays null when the date set has no rows, and the method then returns null.
        DataSet financeDataset = null;
        //算法平台中的方法遍历
        while (dateDataSet.hasNext()) {
            Row row = dateDataSet.next();
            Date date = row.getDate("dateTime");
            String dateStr = row.getString("dateStr");
            //查询该日期下，满足前面查询参数的主干数据
            DataSet trendDateDataset = FinanceDataHelper.getFinanceDataSet(this.getClass().getName(), orgIdSet, date, currencyId, orgViewId, orgId)
                    //不显示股权投资的企业
                    .filter("isequity = false")
                    //保留字段
                    .select("org orgid, repayamount, rowoffset, coloffset")
                    //将本位币金额和行抵销本位币金额相加
                    .updateField(REPAYAMOUNT, String.join("+", REPAYAMOUNT, MergeOffsetHandler.ROW_OFFSETFILENAME));
            //新增字段datetype
            trendDateDataset = trendDateDataset.addField(dateStr, DATE_TYPE);
            //根据orgid datetype组织分组，repayamount、coloffset字段求和
            trendDateDataset = trendDateDataset.groupBy(new String[] {ORGID, DATE_TYPE})
                .sum(REPAYAMOUNT)
                .sum(MergeOffsetHandler.COL_OFFSETFILENAME)
                .finish();
            //处理多个日期的情况
            if (financeDataset != null) {
                // Every per-date set has the same fields (orgid, datetype, repayamount,
                // coloffset), so the union lines up column by column.
                financeDataset = financeDataset.union(trendDateDataset);
            } else {
                financeDataset = trendDateDataset;
            }
        }
        if (financeDataset == null) {
            return null;
        }
        //行转列
        return convertTrendField(financeDataset);
    }

    @Override
    protected DataSet filterResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);

        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        //获取所有的字段名称
        List<String> sumField = getSumField(dataSet);
        // getSumField returns the sumFields list itself, so this appends the merge fields to the
        // instance field; getColumns strips them out again.
        sumField.addAll(mergeFields);
        //取出全部带层级的组织
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        //根据层级组织数据,左连接主干数据
        DataSet orgJoinSet = orgDateSet.leftJoin(dataSet)
                .on(ROWID, ORGID)
                .select(DecisionAnlsHelper.getSelectField(sumField))
                .finish();
        //计算各层级汇总数据
        dataSet = getSumDataSetByLevel(orgJoinSet, sumField, "sortcode, orgid, mixorgname");

        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) queryParam.getFilter().getFilterItem("filter_company").getValue();
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        //如果未展开，只取穿透组织的数据;否则取展开组织的数据
        if (EmptyUtil.isEmpty(subOrgIds)) {
            // When not expanded, only the first selected company's row is kept, and only if its
            // total over all dates is positive.
            dataSet = dataSet.filter("rowid=" + parentOrgs.get(0).getString("id")).filter("total_repayamount > 0");
        } else {
            dataSet = dataSet.filter("rowid in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds))
                    .filter("total_repayamount > 0");
        }
        //取出需要的字段
        dataSet = dataSet.orderBy(new String[]{"sortcode"}).addField("'groupcol'", GROUP_COL)
                .removeFields("total_repayamount");

        // total_repayamount ends with "repayamount", so it was collected as a sum field; it is
        // dropped here to match the columns left in the dataset.
        sumFields.remove("total_repayamount");
        // Emptiness is tested on a copy so the set itself is left for the steps below.
        if (dataSet.copy().isEmpty()) {
            queryParam.getCustomParam().put("isEmpty",true);
            return dataSet;
        } else {
            queryParam.getCustomParam().put("isEmpty",false);
        }

        //抵销明细
        DataSet mergeSet = offsetMerge(dataSet, mergeFields, sumFields);
        // The offset row is added before the totals, so the total row includes the offsets.
        dataSet = dataSet.union(mergeSet);

        //获取合计
        DataSet totalSet = addSubTotalDataSet(dataSet, Collections.singletonList(GROUP_COL), sumFields, "mixorgname");
        return dataSet.union(totalSet);
    }

    /**
     * Adds one right-aligned two-decimal column per date field, captioned with the date prefix;
     * returns the columns unchanged when no sum fields have been collected.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        if (sumFields == null || sumFields.isEmpty()) {
            return columns;
        }
        // Removes the merge fields that filterResultDataSet appended to this same list.
        sumFields.removeAll(mergeFields);

        //排序
        sumFields.sort((s1, s2) -> {
            s1 = s1.split("_")[0];
            s2 = s2.split("_")[0];
            // The prefix before "_" must parse as an integer or this throws NumberFormatException;
            // e.g. "3_repayamount" vs "12_repayamount" gives 3 - 12 < 0, so 3 sorts first.
            return Integer.parseInt(s1) - Integer.parseInt(s2);
        });
        for (String sumField : sumFields) {
            String[] splits = sumField.split("_");
            String typeName = splits[0];

            ReportColumn newCol = new ReportColumn();
            newCol.setHideSingleColumnRow(false);
            newCol.setFieldKey(sumField);
            newCol.setFieldType("decimal");
            newCol.setScale(2);
            newCol.setZeroShow(true);
            newCol.setCaption(new LocaleString(typeName));
            ColumnStyle style = new ColumnStyle();
            style.setTextAlign("right");
            newCol.setStyle(style);
            columns.add(newCol);
        }

        return columns;
    }

    @Override
    protected Set<String> getAmountFields() {
        //需要千分位的字段
        Set<String> fields = new HashSet<>(16);
        if (EmptyUtil.isNoEmpty(sumFields)) {
            fields.addAll(sumFields);
        }
        return fields;
    }

    private DataSet convertTrendField(DataSet dataSet) {
        // baseSet holds one row per org with its repayment summed over all dates as
        // total_repayamount; the split yields one set per datetype value.
        DataSet baseSet = dataSet.copy().groupBy(new String[] { "orgid" }).sum(REPAYAMOUNT, "total_repayamount").finish(); DataSet[] groupSets = dataSet.splitByGroup(new String[] { "datetype" });
        for (DataSet groupSet : groupSets) {
            // The date label is read from a copy so groupSet still has all its rows for the
            // groupBy below.
            Row row = groupSet.copy().next();
            String dateStr = row.getString("datetype");
            groupSet = groupSet.groupBy(new String[] { "orgid" }).sum(REPAYAMOUNT, dateStr + "_" + "repayamount")
                    .sum(MergeOffsetHandler.COL_OFFSETFILENAME, dateStr + "_" + MergeOffsetHandler.COL_OFFSETFILENAME)
                    .finish();
            //将这个日期下对应的Set结合原来的Set

            baseSet = baseSet.leftJoin(groupSet).on("orgid", "orgid")
                    .select(baseSet.getRowMeta().getFieldNames(), new String[] { dateStr + "_" + "repayamount", dateStr + "_" + MergeOffsetHandler.COL_OFFSETFILENAME })
                    .finish();
        }
        return baseSet;
    }


    /**
     * 生成合并抵销明细行
     * @param bizSet 全部业务数据
     * @param mergeFields 合并字段
     * @param sumFields 合计字段
     * @return 合并抵销明细数据
     */
    protected DataSet offsetMerge(DataSet bizSet, List<String> mergeFields, List<String> sumFields) {
        //根据层次的汇总数据
        GroupbyDataSet merTemp = bizSet.copy().filter("sumlevel = 0").groupBy(new String[]{GROUP_COL});
        //求各个抵销字段的合计
        for (String mergeField : mergeFields) {
            merTemp.sum(mergeField);
        }
        DataSet mergeSet = merTemp.finish();
        // With a single group there is at most one row; null sums are stored as zero so
        // toPlainString below cannot fail on them.
        Iterator<Row> rowIterator = mergeSet.copy().iterator();
        Map<String, BigDecimal> mergeFieldMap = new HashMap<>(16);
        while (rowIterator.hasNext()){
            Row row = rowIterator.next();
            for (String mergeField : mergeFields) {
                mergeFieldMap.put(mergeField,EmptyUtil.isNoEmpty(row.getBigDecimal(mergeField))?row.getBigDecimal(mergeField):BigDecimal.ZERO);
            }
        }
        List<String> selectFields = new LinkedList<>();
        for (String fieldName : bizSet.getRowMeta().getFieldNames()) {
            if ("mixorgname".equals(fieldName)) {
                //组织名称等于合并抵销
                selectFields.add(getLoadKDString() + " as " + "orgname");
            } else if ("sumlevel".equals(fieldName)) {
                //等级等于0
                selectFields.add("0 as sumlevel");
            } else if (GROUP_COL.equals(fieldName)) {
                selectFields.add(fieldName);
            } else if (sumFields.contains(fieldName)) {
                if (!mergeFieldMap.isEmpty()) {
                    // Maps e.g. "202301_repayamount" to the "202301_" column-offset sum, so each
                    // date column of the offset row shows that date's column offset as a constant.
                    String mergeFiledName = fieldName.split("_")[0] + "_" + MergeOffsetHandler.COL_OFFSETFILENAME;
                    selectFields.add(mergeFieldMap.get(mergeFiledName).toPlainString() + " as " + fieldName);
                } else {
                    // An empty map means there were no sumlevel 0 rows, so the amounts stay null.
                    selectFields.add("NULL as " + fieldName);
                }
            } else {
                selectFields.add("NULL as " + fieldName);
            }
        }
        // Projects the grouped row into the same field layout as bizSet so the caller can union
        // it.
        return mergeSet.select(String.join(",", selectFields));
    }


    /**
     * 获取合计字段
     */
    private List<String> getSumField(DataSet ds) {
        // Returns the cached list on later calls, so field names come from the first dataset seen.
        if (sumFields != null && !sumFields.isEmpty()) {
            return sumFields;
        }

        sumFields = new ArrayList<>(16);
        mergeFields = new ArrayList<>(16);

        for (String fieldName : ds.getRowMeta().getFieldNames()) {
            // Classification is by suffix only, so total_repayamount also lands in sumFields here.
            if (fieldName.endsWith(REPAYAMOUNT)) {
                sumFields.add(fieldName);
            } else if (fieldName.endsWith(MergeOffsetHandler.COL_OFFSETFILENAME)) {
                mergeFields.add(fieldName);
            }
        }

        return sumFields;
    }

    private static String getLoadKDString() {
        // The label is wrapped in single quotes because offsetMerge puts it into a select
        // expression as a string literal.
        return ResManager.loadKDString("'合并抵消'", "AbstractFinDebtDistDataListPlugin_0", "tmc-tda-report", new Object[0]);
    }
}
