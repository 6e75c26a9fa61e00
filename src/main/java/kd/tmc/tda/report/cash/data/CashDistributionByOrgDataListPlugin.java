/*
 * Builds a per-organization cash report of available balance, restricted amount and their sum.
 * queryDataSet fetches fund rows for the selected organizations and sums the two balances per
 * company and offset flag. It then adds totalcash as their sum. filterResultDataSet moves the
 * offset rows onto the current summary organization and negates them into one "合并抵消" row. It joins
 * the per-company sums onto the org view tree, rolls them up by level and keeps only the requested
 * organizations with a nonzero total. Last, it appends a grand total row.
 */
package kd.tmc.tda.report.cash.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 报表数据处理
 */
public class CashDistributionByOrgDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String COMPANY ="company";
    private static final String REALRESTRICTEDAMT ="realrestrictedamt";
    private static final String REALVALIBALANCE ="realvalibalance";
    private static final String TOTAL_CASH ="totalcash";
    private static final String ISOFFSET = "isoffset";
    /**
     * Order matters: element 0 of the select list built from this list is overwritten with the org
     * name column in filterResultDataSet.
     */
    private static final List<String> SUM_FIELDS = Arrays.asList(REALVALIBALANCE, REALRESTRICTEDAMT, TOTAL_CASH);

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // 获取所有组织包含子组织
        String selectStr = String.join(",", COMPANY, REALVALIBALANCE, REALRESTRICTEDAMT, ISOFFSET);
        List<Long> allOrgids = (List<Long>) paramMap.get("allorgids");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // With more than one id, the current summary org is dropped from a copy, so the list held
        // in paramMap is left as it was; orgId is a Long, so remove(Object) drops that value, not
        // an index. A one-element list keeps the org.
        if (!EmptyUtil.isEmpty(allOrgids) && allOrgids.size() > 1) {
            allOrgids = new ArrayList<>(allOrgids);
            allOrgids.remove(orgId);
        }
        DataSet dataSet = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), allOrgids, queryDate, paramMap, false, true)
                .select(selectStr);
        // Grouping by isoffset as well as company keeps offset rows apart, so filterResultDataSet
        // can split them out again; the select after finish restores the column order.
        dataSet = dataSet.groupBy(new String[]{COMPANY, ISOFFSET})
                .sum(REALRESTRICTEDAMT)
                .sum(REALVALIBALANCE)
                .finish().select(selectStr);
        // totalcash is derived per row, e.g. realvalibalance 100 plus realrestrictedamt 20 gives
        // 120.
        return dataSet.addField(String.join("+", REALVALIBALANCE, REALRESTRICTEDAMT), TOTAL_CASH);
    }

    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(4);
        fields.add(REALRESTRICTEDAMT);
        fields.add(REALVALIBALANCE);
        fields.add(TOTAL_CASH);
        return fields;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // 当前汇总组织
        Long currentOrgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // 本位币
        Long currencyId = (Long) paramMap.get("basecurrency");

        // Two copies: the first keeps every row for the org roll-up, the second is narrowed to
        // offset rows.
        DataSet[] dataSets = DataSetHelper.copy(ds);
        ds = dataSets[0];
        // Every offset row is reassigned to the current summary org, so the group by below
        // collapses them into a single row.
        DataSet offsetDataSet = dataSets[1]
                .filter("isoffset= '1'")
                .updateField(COMPANY, currentOrgId.toString());
        offsetDataSet = offsetDataSet.groupBy(new String[]{COMPANY})
                .sum(REALRESTRICTEDAMT)
                .sum(REALVALIBALANCE)
                .sum(TOTAL_CASH)
                .finish();
        // 所有组织
        DataSet allOrgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // (-1)*(合并抵销)
        String[] selectFields = DecisionAnlsHelper.getSelectField(SUM_FIELDS);
        // Slot 0 of the select list takes the org's mixorgname under the name orgname, for joins
        // against the org tree.
        selectFields[0] = "mixorgname as orgname";
        offsetDataSet = offsetDataSet.leftJoin(allOrgDataSet)
                .on(COMPANY, "rowid")
                .select(selectFields)
                .finish();
        // The offset row is shown as a leaf ('0' group node, level 0) with negated amounts, e.g.
        // an offset totalcash of 50 becomes -50.
        offsetDataSet = offsetDataSet.updateFields(new String[]{"orgname", REALVALIBALANCE, REALRESTRICTEDAMT, TOTAL_CASH, "isgroupnode", "sumlevel"}, new String[]{ResManager.loadKDString("'合并抵消'", "CashCateDataListPlugin_0", "tmc-tda-report", new Object[0]), "realvalibalance * (-1)", "realrestrictedamt * (-1)", "totalcash * (-1)", "'0'", "0"});
        // 非抵销数据
        DataSet allDs = ds.groupBy(new String[]{COMPANY})
                .sum(REALRESTRICTEDAMT)
                .sum(REALVALIBALANCE)
                .sum(TOTAL_CASH)
                .finish();
        // 关联组织数据
        DataSet dataSet = allOrgDataSet.leftJoin(allDs)
                .on("rowid", COMPANY)
                .select(selectFields)
                .finish();
        // 通过汇总字段获取对应层级的汇总数据
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(dataSet, SUM_FIELDS, "orgid,orgname,sortcode");
        //组织过滤
        List<Long> filterOrg = (List<Long>) paramMap.get("suborgids");
        // With no sub-orgs chosen it falls back to all org ids; if both are empty, no org filter
        // is applied.
        if (EmptyUtil.isEmpty(filterOrg)) {
            filterOrg = (List<Long>) paramMap.get("allorgids");
        }
        if (EmptyUtil.isNoEmpty(filterOrg)) {
            sumDataSet = sumDataSet.filter("orgid in filterorg", Collections.singletonMap("filterorg", filterOrg));
        }
        // Drops rows whose total is zero or null and orders by sortcode before the offset row is
        // appended, so that row comes last.
        sumDataSet = sumDataSet.filter("totalcash != 0 and totalcash != null").orderBy(new String[]{"sortcode"});
        // The rolled-up set already has an orgname column, so slot 0 goes back to the plain name.
        selectFields[0] = "orgname";
        sumDataSet = sumDataSet.select(selectFields).union(offsetDataSet);
        // The base currency id is added as a constant column and serves as the grouping key for
        // the total row.
        sumDataSet = sumDataSet.addField(String.valueOf(currencyId), "listcurrency");
        // The total is taken over rows that include the negative offset row, so offsets lower the
        // grand total.
        DataSet totalDataSet = this.addAllTotalDataSet(sumDataSet, SUM_FIELDS, Collections.singletonList("listcurrency"), "orgname");
        return sumDataSet.union(totalDataSet);
    }
}
