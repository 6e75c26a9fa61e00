/*
 * Builds a report of interest-bearing debt per organization, split by interest type and by the
 * isoutgroup flag. queryDataSet loads the finance rows and keeps only non-equity rows with the
 * needed columns. filterResultDataSet then sums them per org, pivots the type/flag pairs into
 * columns and attaches them to the org tree with level subtotals. It adds one consolidation-offset
 * row, recomputes the total columns, keeps the requested orgs and appends a grand-total row.
 * COUNT_FIELDS is instance state read by filterResultDataSet, getOffsetRow and getAmountFields.
 */
package kd.tmc.tda.report.finance.data;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 有息负债按企业和计息方式统计
 */
public class InterestDebtByInterestTypeDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private String INTEREST_TYPE = "interesttype";
    private String REPAY_AMOUNT = "repayamount";
    private String IS_OUT_GROUP = "isoutgroup";
    private String UN_EQUITY = "isequity = false";
    private String GROUP_INTEREST = "group_interest";
    private String FIXED = "fixed";
    private String FLOAT = "float";
    private String TOTAL = "total";
    /**
     * Order matters: filterResultDataSet and getOffsetRow use entries 0 to 5 by position, where 2
     * and 5 are the per-flag totals of 0+1 and 3+4.
     */
    private List<String> COUNT_FIELDS = Arrays
            .asList("fixed_0", "float_0", "total_0", "fixed_1", "float_1", "total_1", FIXED, FLOAT, TOTAL);

    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        Map<String, Object> paramMap = this.transQueryParam(reportQueryParam);
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // Finance rows are fetched for every org id in "allorgids", at the query date, converted
        // to the base currency, within the chosen org view and org.
        DataSet query = FinanceDataHelper.getFinanceDataSet(this.createAlgoKey(""),
                (List) paramMap.get("allorgids"), DecisionAnlsHelper.getQueryDate(paramMap), baseCurrency, orgViewId,
                orgId);
        // Rows with isequity true are dropped, and only the org, flag, interest type, amount and
        // the two offset columns go on to filterResultDataSet.
        return query.filter(this.UN_EQUITY)
                .select(new String[]{"org", this.IS_OUT_GROUP, this.INTEREST_TYPE, this.REPAY_AMOUNT, MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME});
    }

    @Override
    protected DataSet filterResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        RowMeta rowMeta = dataSet.getRowMeta();
        // With no data, COUNT_FIELDS is replaced by an empty list, so getAmountFields then reports
        // no amount fields for this instance.
        if (dataSet.isEmpty()) {
            COUNT_FIELDS = Collections.emptyList();
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
        }
        // One row per org, flag and interest type, with the amount and both offset columns summed.
        dataSet = dataSet.groupBy(new String[]{"org", this.IS_OUT_GROUP, this.INTEREST_TYPE})
                .sum(this.REPAY_AMOUNT)
                .sum(MergeOffsetHandler.ROW_OFFSETFILENAME)
                .sum(MergeOffsetHandler.COL_OFFSETFILENAME)
                .finish();
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // Both filters are "true", giving two sets over the grouped rows: the first feeds the
        // per-org columns, the second the column-offset row.
        DataSet[] dataSets = dataSet.splitByFilter(new String[]{"true", "true"}, false);
        // The row offset is added to the amount, and the pivot key joins type and flag, e.g. type
        // "fixed" with flag 0 gives "fixed_0".
        DataSet interestSet = dataSets[0].select(new String[]{"org", this.REPAY_AMOUNT + "+" + MergeOffsetHandler.ROW_OFFSETFILENAME + " as " + "count", "concat(interesttype, concat('_',isoutgroup)) as group_interest"});
        // Each group_interest value becomes its own column per org, holding that pair's count.
        interestSet = DecisionAnlsHelper.ChangeRowToColDataSet(interestSet,
                this.GROUP_INTEREST, "org", "");
        // Columns for pairs that never occur are added, because the later sums refer to all nine
        // names.
        interestSet = DecisionAnlsHelper.addAbsentFields(interestSet,
                this.COUNT_FIELDS);
        // The left join keeps every org of the view, even those without debt, and carries the tree
        // fields used for sorting and roll-up.
        interestSet = orgDateSet.leftJoin(interestSet).on("org", "org")
                .select(new String[]{"rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode"}, interestSet.getRowMeta().getFieldNames())
                .finish().addField("0", "sumlevel");
        // The count columns are summed up the org tree level by level.
        interestSet = DecisionAnlsHelper.getSumDataSetByLevel(interestSet, this.COUNT_FIELDS, "mixorgname,sortcode");
        // Offset rows of the selected org itself are left out before the single offset row is
        // built.
        DataSet colOffsetSet = this.getOffsetRow(dataSets[1].filter("org != " + orgId), interestSet);
        // The totals are recomputed after the union so the offset row is covered too; the order is
        // needed because total uses the just-updated fixed and float. E.g. fixed_0=10, float_0=5,
        // fixed_1=2, float_1=3 gives total_0=15, total_1=5, fixed=12, float=8, total=20.
        DataSet result = interestSet.orderBy(new String[]{"sortcode"}).union(colOffsetSet).updateField(this.COUNT_FIELDS.get(2), this.COUNT_FIELDS.get(0) + " + " + this.COUNT_FIELDS.get(1)).updateField(this.COUNT_FIELDS.get(5), this.COUNT_FIELDS.get(3) + " + " + this.COUNT_FIELDS.get(4)).updateField(this.FIXED, this.COUNT_FIELDS.get(0) + " + " + this.COUNT_FIELDS.get(3)).updateField(this.FLOAT, this.COUNT_FIELDS.get(1) + " + " + this.COUNT_FIELDS.get(4)).updateField(this.TOTAL, this.FIXED + " + " + this.FLOAT);
        List<Long> subOrgIds;
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            subOrgIds = (List) paramMap.get("suborgids");
        } else {
            subOrgIds = (List) paramMap.get("allorgids");
        }

        // Adding 0 to the id list keeps rows whose rowid is 0 through the filter; the list taken
        // from paramMap is changed in place.
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            subOrgIds.add(0L);
            result = result.where("rowid in (" + TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
        }

        // The grand-total row is built from the filtered rows only, so the orgs removed by the
        // filter are not counted in it.
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(result, this.COUNT_FIELDS, "mixorgname");
        result = result.union(totalDataSet);
        // mixorgname is copied to org_name and rowid to orgid as extra output columns.
        return result.addField("mixorgname", "org_name").addField("rowid", "orgid");
    }

    @Override
    protected Set<String> getAmountFields() {
        // A new set is built each call, so callers get their own copy of the current COUNT_FIELDS
        // names.
        return new HashSet(this.COUNT_FIELDS);
    }

    /**
     * Builds one labelled row holding the column offsets, summed per interest type over all the
     * offset rows passed in.
     */
    private DataSet getOffsetRow(DataSet dataSet, DataSet interestSet) {
        if (dataSet.isEmpty()) {
            // An empty set with interestSet's schema is returned so the union in
            // filterResultDataSet still lines up.
            return DecisionAnlsHelper
                    .createEmptyDataSet(interestSet.getRowMeta().getFieldNames(), interestSet.getRowMeta().getDataTypes());
        }
        // Offsets are summed per interest type into "count", and a constant org of 0 gives every
        // sum the same key for the pivot.
        DataSet colOffsetSet = dataSet.groupBy(new String[]{this.INTEREST_TYPE}).sum(MergeOffsetHandler.COL_OFFSETFILENAME, "count").finish().addField("0", "org");
        colOffsetSet = DecisionAnlsHelper.ChangeRowToColDataSet(colOffsetSet, this.INTEREST_TYPE, "org", "");
        // The fixed and float columns are ensured so the reads below find them even if one type is
        // absent.
        colOffsetSet = DecisionAnlsHelper.addAbsentFields(colOffsetSet, Arrays.asList(this.FIXED, this.FLOAT));
        String offsetName = ResManager
                .loadKDString("合并抵消", "CashDistributionByAreaDataListPlugin_3", "tmc-tda-report", new Object[0]);
        BigDecimal fixedValue = BigDecimal.ZERO;
        BigDecimal floatValue = BigDecimal.ZERO;
        Iterator iterator = colOffsetSet.iterator();
        // Only the first pivoted row is read; with the constant org key the pivot gives one row,
        // and null values stay zero.
        if (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            if (Objects.nonNull(row.getBigDecimal(this.FIXED))) {
                fixedValue = row.getBigDecimal(this.FIXED);
            }

            if (Objects.nonNull(row.getBigDecimal(this.FLOAT))) {
                floatValue = row.getBigDecimal(this.FLOAT);
            }
        }

        // A default row gets the localized offset label, and each offset sum goes into both its
        // flag-0 column and its overall column, e.g. a fixed offset of -1200.50 fills fixed_0 and
        // fixed.
        colOffsetSet = DecisionAnlsHelper
                .createRowByDefault(interestSet.getRowMeta().getFieldNames(), interestSet.getRowMeta().getDataTypes())
                .updateFields(new String[]{"mixorgname", this.COUNT_FIELDS.get(0), this.COUNT_FIELDS.get(1), this.FIXED, this.FLOAT},
                        new String[]{"'" + offsetName + "'", fixedValue.toPlainString(), floatValue.toPlainString(), fixedValue.toPlainString(), floatValue.toPlainString()});
        return colOffsetSet;
    }
}
