/*
 * Builds the inter-company borrowing report by remaining term, with one row per organisation and
 * one decimal column per term bucket plus a total. Loan-term rows are filtered to non-equity and
 * have their row offset added to the amount due. They are sorted into buckets, pivoted per
 * organisation, joined to the organisation tree and rolled up by level. Rows with a negative
 * column offset become separate consolidation-offset rows, and a subtotal row is appended.
 * orderFields and dataRangeValues are filled once by getSumField during queryDataSet, so
 * getColumns and getAmountFields only give dynamic columns after a query has run on the same
 * instance.
 */
package kd.tmc.tda.report.interloan.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.InterCompanyLoansTermHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinanceInterestBearLiaDisHelper;

public class BorrowTermDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String ISOFFSET = "isoffset";
    private List<String> orderFields = new ArrayList<>(32);
    private List<String> dataRangeValues = new ArrayList<>(32);

    @Override
    protected DataSet queryDataSet(ReportQueryParam param) {
        /**
         * 1、查询借款数据
         * 2、按orgid进行汇总
         */
        // 1、查询借款、委贷日期、期限、组织结构树形
        Map<String, Object> paramMap = transQueryParam(param);
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        DataSet orgDs = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // 根据参数判断借款还是委贷
        boolean isDebit = isDebit(paramMap);
        String comloanRange = (String) paramMap.get("comloanrange");
        // 集团借贷数据
        DataSet ds = InterCompanyLoansTermHelper.getInterLoanTermData(createAlgoKey(""), orgIds,
            queryDate, baseCurrency, orgViewId, orgId, null, isDebit, comloanRange);

        // 如果是委贷，则组织字段取交易对手字段
        if (!isDebit) {
            // When the flag is false, each row is attributed to its creditor instead of its own
            // organisation.
            ds = ds.updateField("org", "creditor");
        }

        // 默认非权益，过滤专项权益，专项列暂不做处理
        ds = ds.filter("isequity=false").select(
            "org orgid,residueterm,exrepaymentdate,repayamount,rowoffset,coloffset,'' as datarange,0 as order,perpetualbond,'0' isoffset");

        // 应还本金 = 应还本金 + 抵消金额
        ds = ds.updateField("repayamount", "repayamount + rowoffset");
        // 注入参数，按借还款区间，转换到对应分组
        ds = FinanceInterestBearLiaDisHelper.getDataByResidueterm(ds, paramMap, true);

        // ds is read again below for the column-offset rows, so a copy is grouped here.
        DataSet allDs = groupby(ds.copy(), paramMap);
        //存明细-按合并抵消维度汇总
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection)param.getFilter().getFilterItem("filter_company").getValue();
        // Each row with a negative coloffset becomes an offset row whose amount is the coloffset,
        // booked to the first selected company, with isoffset '1'. For example, coloffset -500 in
        // bucket 2 adds -500 to order_2 and stat of that company's offset row.
        DataSet colOffsetDs = ds.copy().filter("coloffset < 0").updateFields(
            new String[] { "repayamount", "orgid", ISOFFSET}, new String[] { "coloffset", parentOrgs.get(0).getString("id"),"'1'" });
        colOffsetDs = groupby(colOffsetDs, paramMap);
        List<String> sumFields = getSumField(paramMap);

        // The RIGHT join keeps every organisation in the tree even without loans, while the LEFT
        // join below keeps only organisations that have offset rows.
        allDs = unionOrgInfo(allDs, orgDs, sumFields, JoinType.RIGHT);
        colOffsetDs = unionOrgInfo(colOffsetDs, orgDs, sumFields, JoinType.LEFT).updateFields(
                new String[] { "sumlevel", "isgroupnode", "mixorgname"}, new String[] { "-1", "'0'",ResManager.loadKDString("'合并抵消'", "FinanceTermDateDataListPlugin_0", "tmc-tda-report")});
        // Totals are rolled up through the tree levels, and only rows with a positive overall stat
        // are kept. orgid is then replaced by rowid.
        DataSet sumDataSet = getSumDataSetByLevel(allDs, sumFields, "mixorgname,orgid,sortcode").filter("stat > 0").updateField("orgid", "rowid");
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        // Without sub-organisations only the selected parent company's row remains; otherwise only
        // the listed sub-organisations remain.
        if(EmptyUtil.isEmpty(subOrgIds)){
            sumDataSet = sumDataSet.filter("orgid=" + parentOrgs.get(0).getString("id")).filter("stat > 0");
        }else{
            sumDataSet = sumDataSet.filter("orgid in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds)).filter("stat > 0");
        }
        // The offset rows are projected onto the summary's column list so the union lines up. The
        // constant groupcol makes the subtotal below cover every row.
        sumDataSet = sumDataSet.orderBy(new String[] {"sortcode"}).union(colOffsetDs.select(sumDataSet.getRowMeta().getFieldNames())).addField("'groupcol'", "groupcol");
        DataSet totalSet = addSubTotalDataSet(sumDataSet, Collections.singletonList("groupcol"), sumFields, "mixorgname");
        return sumDataSet.union(totalSet);
    }

    private DataSet groupby(DataSet ds, Map<String, Object> paramMap) {

        int[] orders = (int[]) paramMap.get("orderArray");
        /**
         * 当前数据应还本金归属于哪个分组
         * 转换为行列
         * orgid:a, 1 , 1000
         * orgid:a, 2 , 2000
         * orgid:a, 3 , 3000
         * ->
         * orgid:a, 1000, 2000, 3000
         */

        StringBuilder sb = new StringBuilder("orgid,order,isoffset,repayamount as stat");
        // For orders [1,2,3], a row with order 2 and repayamount 2000 gets order_1=0,
        // order_2=2000, order_3=0 and stat=2000.
        for (int order : orders) {
            sb.append(",case when order=").append(order).append(" then repayamount else 0.0 end as order_").append(order);
        }

        ds = ds.select(sb.toString());

        // 分组求和
        GroupbyDataSet groupbyDataSet = ds.groupBy(new String[] { "orgid" });
        List<String> sumFields = getSumField(paramMap);
        for (String sumField : sumFields) {
            groupbyDataSet = groupbyDataSet.sum(sumField);
        }
        return groupbyDataSet.finish();
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Before getSumField has run, or if it produced nothing, the incoming columns are returned
        // unchanged.
        if (EmptyUtil.isAnyoneEmpty(orderFields, dataRangeValues)) {
            return columns;
        }

        // 超期列放在最前
        int indexOfOverTime = orderFields.size() - 2;
        // size minus 2 is the last term bucket, just before stat. For orderFields [order_0,
        // order_1, order_2, stat] the column order becomes order_2, order_0, order_1, stat.
        columns.add(createReportColumn(orderFields.get(indexOfOverTime), dataRangeValues.get(indexOfOverTime)));

        // 按顺序放入动态列
        for (int i = 0 ; i < orderFields.size(); i++) {
            if (i != indexOfOverTime) {
                columns.add(createReportColumn(orderFields.get(i), dataRangeValues.get(i)));
            }
        }
        return columns;
    }

    /**
     * Each dynamic column shows two decimal places and displays zeros instead of blanks.
     */
    private ReportColumn createReportColumn(String fieldKey, String caption) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setFieldType("decimal");
        reportColumn.setZeroShow(true);
        reportColumn.setScale(2);
        reportColumn.setCaption(new LocaleString(caption));
        return reportColumn;
    }

    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(orderFields);
        return fields;
    }

    private List<String> getSumField(Map<String, Object> paramMap) {
        // The lists are cached after the first call, so later calls ignore paramMap even if its
        // orderArray differs.
        if (EmptyUtil.isNoEmpty(orderFields)) {
            return orderFields;
        }
        // 需要显示的分组
        int[] orders = (int[]) paramMap.get("orderArray");
        String[] dataRanges = (String[]) paramMap.get("dataRangeArray");
        for (int order : orders) {
            orderFields.add("order_" + order);
            // dataRangeArray is indexed by the order value, so every order must be a valid index
            // into it.
            dataRangeValues.add(dataRanges[order]);
        }
        // The stat column always comes last, with the caption meaning total.
        orderFields.add("stat");
        dataRangeValues.add(ResManager.loadKDString("合计", "FinanceTermDateDataListPlugin_1", "tmc-tda-report"));
        return orderFields;
    }


    private boolean isDebit(Map<String, Object> paramMap) {
        // A missing flag counts as false.
        Object isDebit = paramMap.get("isDebit");
        if (isDebit == null){
            return false;
        }else{
            return (boolean) isDebit;
        }
    }

    private DataSet unionOrgInfo(DataSet ds, DataSet orgDs, List<String> sumFields, JoinType joinType) {
        // Rows are matched on orgid, and the select list is built from the same sum fields so that
        // the pivoted columns survive the join.
        return ds.join(orgDs, joinType)
                .on("orgid", "orgid")
                .select(DecisionAnlsHelper.getSelectField(sumFields))
                .finish();
    }

}
