/*
 * Builds a per-organization report of fund distribution and collection amounts. queryDataSet loads
 * fund rows for the orgs in scope, sums the seven amounts per company, offset flag and domestic
 * flag, and can keep a single area. filterResultDataSet keeps non-zero company totals and rolls
 * them up the org-view tree. It then narrows the rows to the requested orgs, adds two collection
 * percentages, and appends a negated merge-offset row for the selected org and a grand total row.
 */
package kd.tmc.tda.report.ccr.data;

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
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.ccr.helper.CashConcentrationDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * <p>按组织汇总的资金分布详情<p/>
 */

public class CollFundDistByOrgDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String AMOUNT = "amount";
    private static final String FINANCE_AMOUNT = "financeamount";
    private static final String COMPANY_AMOUNT = "companyamount";
    private static final String COLLECT_AMOUNT = "collectamount";
    private static final String COLLECTABLE_AMOUNT = "collectableamount";
    private static final String NOCOLLECT_AMOUNT = "nocollectamount";
    private static final String UNCOLLECT_AMOUNT = "uncollectamount";
    private static final String IS_OFFSET = "isoffset";
    private static final String IS_DOMESTIC = "isdomestic";
    private static final String COMPANY = "company";
    /**
     * The seven columns that every grouping sums, that make up totalamount, that are rolled up the
     * tree and totalled, and that getAmountFields reports.
     */
    private static final List<String> AMOUNT_FIELDS = Arrays.asList(AMOUNT, FINANCE_AMOUNT, COMPANY_AMOUNT, COLLECT_AMOUNT,
            COLLECTABLE_AMOUNT, NOCOLLECT_AMOUNT, UNCOLLECT_AMOUNT);
    private static final List<String> OFFSET_FIELDS = Arrays.asList(AMOUNT, COLLECTABLE_AMOUNT,
            NOCOLLECT_AMOUNT, UNCOLLECT_AMOUNT);

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        List<Long> allOrgIds = (List) paramMap.get("allorgids");
        DataSet fundDataSet = CashConcentrationDataHelper.getFundDataSet(this.getClass().getName(), allOrgIds, queryDate,
                paramMap, false);

        // isdomestic 为空时按 '1' 处理
        fundDataSet = fundDataSet.updateField(IS_DOMESTIC, "case when isdomestic is null then '1' else isdomestic end");
        // Defaulting the flag before grouping puts rows with a null flag into the '1' group
        // instead of a separate null group.
        fundDataSet = groupby(fundDataSet, new String[]{COMPANY, IS_OFFSET, IS_DOMESTIC});

        String areaType = (String) queryParam.getCustomParam().get("dateRange");
        // An empty dateRange or '2' keeps both domestic and foreign rows; any other value, such as
        // '1', keeps only rows whose domestic flag equals it.
        if (!EmptyUtil.isEmpty(areaType) && !"2".equals(areaType)) {
            return fundDataSet.filter(IS_DOMESTIC + " = '" + areaType + "'");
        }
        return fundDataSet;
    }


    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {

        Map<String, Object> paramMap = transQueryParam(queryParam);
        // 1. 获取核心参数
        // orgview
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // baseCurrency
        Long currencyId = (Long) paramMap.get("basecurrency");

        // 2. 构造组织树结构
        DataSet allOrgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);

        // 按抵消标识拆分数据集
        DataSet[] dataSets = ds.splitByFilter(new String[]{"true", IS_OFFSET + " = '1'"}, false);

        // 按公司汇总金额
        ds = groupby(dataSets[0], new String[]{COMPANY});
        // 拼接 --> amount + financeamount + companyamount ...
        String sumStr = String.join("+", AMOUNT_FIELDS);
        // totalamount adds all seven amounts, e.g. 100 + 0 + 20 + 30 + 50 + 20 + 0 = 220;
        // companies whose sum is zero or null are dropped before the tree join.
        ds = ds.addField(sumStr, "totalamount");
        ds = ds.filter("totalamount != 0 and totalamount != null");

        // 轧差抵消
        List<Long> orgIdSet = (List) paramMap.get("allorgids");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // With more than one org in scope the selected org is removed, so only offset rows of the
        // other orgs are moved onto it; copying first leaves the parameter map's list unchanged.
        if (!EmptyUtil.isEmpty(orgIdSet) && orgIdSet.size() > 1) {
            orgIdSet = new ArrayList<>(orgIdSet);
            orgIdSet.remove(orgId);
        }
        DataSet offsetDs = dataSets[1].filter("company in suborgids", Collections.singletonMap("suborgids", orgIdSet))
                .updateField(COMPANY, orgId.toString());

        offsetDs = groupby(offsetDs, new String[]{COMPANY});

        // 生成offsetDS
        String[] offsetFields = DecisionAnlsHelper.getSelectField(OFFSET_FIELDS);
        offsetDs = offsetDs.leftJoin(allOrgDataSet).on(COMPANY, "orgid").select(offsetFields).finish();
        String offsetName = ResManager.loadKDString("合并抵消", "CollFundDistByOrgDataListPlugin_0", "tmc-tda-report", new Object[0]);
        // Labels the row with the localized merge-offset name at level 0 as a non-group node and
        // flips the sign of the four offset amounts, e.g. amount 80 becomes -80.
        offsetDs = offsetDs.updateFields(new String[]{"mixorgname", "sumlevel", "isgroupnode",
                        AMOUNT, COLLECTABLE_AMOUNT, NOCOLLECT_AMOUNT, UNCOLLECT_AMOUNT},
                new String[]{"'" + offsetName + "'", "0", "'0'", "amount * (-1)",
                        "collectableamount * (-1)", "nocollectamount * (-1)", "uncollectamount * (-1)"});
        // Adds the columns the tree rows have and the offset row lacks, so the later union by
        // field name lines up.
        offsetDs = offsetDs.addFields(new String[]{"0", "0", "0", "0", "0"},
                new String[]{"allfundrate", "fundrate", FINANCE_AMOUNT, COMPANY_AMOUNT, COLLECT_AMOUNT});
        // Runs after negation, so collectable 50 gives -50 in both collectableamount and
        // nocollectamount.
        offsetDs = offsetDs.updateField(NOCOLLECT_AMOUNT, COLLECTABLE_AMOUNT);

        // 关联组织树
        String[] selectFields = DecisionAnlsHelper.getSelectField(AMOUNT_FIELDS);
        // Starting from the org tree keeps every org, with null amounts where a company had no
        // rows, before child amounts are added into their parents by level.
        DataSet dataSet = allOrgDataSet.leftJoin(ds).on("rowid", "company").select(selectFields).finish();

        // 汇总数据集
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(dataSet, AMOUNT_FIELDS,
                "orgid,mixorgname,sortcode");

        // 过滤组织范围
        List<Long> filterOrg = (List) paramMap.get("suborgids");
        if (EmptyUtil.isEmpty(filterOrg)) {
            filterOrg = (List) paramMap.get("allorgids");
        }
        // Falls back to all orgs in scope when no sub-orgs are given; if both lists are empty,
        // every tree row is kept.
        if (EmptyUtil.isNoEmpty(filterOrg)) {
            sumDataSet = sumDataSet.filter("orgid in filterorg", Collections.singletonMap("filterorg", filterOrg));
        }
        // 增加可归集资金总比例、已归集资金与可归集资金比例字段
        sumDataSet = sumDataSet.addFields(new String[]{"case when amount is null or amount = 0 then 0.00 else collectamount/amount*100 end",
                        "case when collectableamount is null or collectableamount = 0 then 0.00 else collectamount/collectableamount*100 end"},
                new String[]{"allfundrate", "fundrate"});

        // 并入合并抵消行
        sumDataSet = sumDataSet.union(offsetDs.select(sumDataSet.getRowMeta().getFieldNames()));

        sumDataSet = sumDataSet.addField(String.valueOf(currencyId), "listcurrency");

        // 合计行
        DataSet totalDataSet = addAllTotalDataSet(sumDataSet, AMOUNT_FIELDS, Collections.singletonList("listcurrency"), "orgname");
        // Percentages on the total row are recomputed from the summed amounts rather than added:
        // allfundrate is collectamount / amount * 100 and fundrate is collectamount /
        // collectableamount * 100, e.g. 30 of 120 gives 25, and a null or zero divisor gives 0.00.
        totalDataSet = totalDataSet.updateFields(new String[]{"allfundrate", "fundrate"},
                new String[]{"case when amount is null or amount = 0 then 0.00 else collectamount/amount*100 end",
                        "case when collectableamount is null or collectableamount = 0 then 0.00 else collectamount/collectableamount*100 end"});
        return sumDataSet.union(totalDataSet);
    }

    @Override
    protected Set<String> getAmountFields() {
        return new HashSet<>(AMOUNT_FIELDS);
    }

    // 查询结果集求和运算
    private DataSet groupby(DataSet ds, String[] groups) {
        // Each result row holds only the group keys and the seven sums, so any other column is
        // dropped.
        ds = ds.groupBy(groups)
                .sum(AMOUNT)
                .sum(FINANCE_AMOUNT)
                .sum(COMPANY_AMOUNT)
                .sum(COLLECT_AMOUNT)
                .sum(COLLECTABLE_AMOUNT)
                .sum(NOCOLLECT_AMOUNT)
                .sum(UNCOLLECT_AMOUNT)
                .finish();
        return ds;
    }
}
