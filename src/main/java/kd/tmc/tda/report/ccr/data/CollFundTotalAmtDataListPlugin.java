/*
 * Builds a per-organization detail of collected-fund totals for one period and area. queryDataSet
 * loads fund rows, defaults a null domestic flag to '1', and sums the seven amounts per company,
 * domestic flag, period term and offset flag. filterResultDataSet first narrows these rows to one
 * term and area through filterByParam and derives a negated merge-offset row for the selected org.
 * It then sums per company, rolls the amounts up the org-view tree, drops rows without data, and
 * narrows to the requested orgs in sortcode order. Percentages are added last, followed by the
 * offset row and a grand total.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.report.ccr.helper.CashConcentrationDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * <p>资金归集总金额明细统计（国内外）<p/>
 */

public class CollFundTotalAmtDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final Log LOGGER = LogFactory.getLog(CollFundTotalAmtDataListPlugin.class);
    /**
     * Area value meaning domestic and foreign together; when it is chosen, no domestic condition
     * is added to the filter.
     */
    private static final String AREA_ALL = "2";
    private static final String IS_OFF_SET = "isoffset";
    private static final String ORGID = "orgid";
    private static final String COMPANY = "company";
    private static final String AMOUNT = "amount";
    private static final String FINANCEAMOUNT = "financeamount";
    private static final String COMPANYAMOUNT = "companyamount";
    private static final String COLLECTAMOUNT = "collectamount";
    private static final String COLLECTABLEAMOUNT = "collectableamount";
    private static final String NOCOLLECTAMOUNT = "nocollectamount";
    private static final String UNCOLLECTAMOUNT = "uncollectamount";
    private static final List<String> AMOUNT_FIELDS = Arrays.asList(AMOUNT, FINANCEAMOUNT, COMPANYAMOUNT, COLLECTAMOUNT,
            COLLECTABLEAMOUNT, NOCOLLECTAMOUNT, UNCOLLECTAMOUNT);
    private static final List<String> OFFSET_FIELDS = Arrays.asList(AMOUNT, COLLECTABLEAMOUNT,
            NOCOLLECTAMOUNT, UNCOLLECTAMOUNT);

    /**
     * Keeps term as a grouping key so that filterByParam can later pick one period out of the
     * loaded rows.
     */
    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        List<Long> orgIds = (List) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        DataSet ds = CashConcentrationDataHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, true);

        // isdomestic 为空时按 '1' 处理
        ds = ds.updateField("isdomestic", "case when isdomestic is null then '1' else isdomestic end");
        ds = groupby(ds, new String[]{COMPANY, "isdomestic", "term", IS_OFF_SET});
        return ds;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        // Filtering first means the offset row, the company totals and the grand total all cover
        // only the chosen term and area.
        ds = filterByParam(ds, paramMap);

        // 1. 获取核心参数
        // orgview
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");

        // 2. 构造组织树结构
        DataSet allOrgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);

        // 轧差抵消
        List<Long> orgIdSet = (List) paramMap.get("allorgids");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        if (!EmptyUtil.isEmpty(orgIdSet) && orgIdSet.size() > 1) {
            orgIdSet = new ArrayList<>(orgIdSet);
            orgIdSet.remove(orgId);
        }


        // Takes only offset-flagged rows from the other orgs in scope and moves them onto the
        // selected org; the company totals below still include these rows, which the negated
        // offset row then counteracts.
        DataSet offsetDs = ds.filter(IS_OFF_SET + "='1'")
                .filter(COMPANY + " in suborgids", Collections.singletonMap("suborgids", orgIdSet))
                .updateField(COMPANY, orgId.toString());
        // Grouping after the company rewrite folds all matching offset rows into one row for the
        // selected org.
        offsetDs = groupby(offsetDs, new String[]{COMPANY});

        // 汇总本级数据
        ds = groupby(ds, new String[]{COMPANY});

        // 生成offsetDS
        String[] offsetFields = DecisionAnlsHelper.getSelectField(OFFSET_FIELDS);
        offsetDs = offsetDs.leftJoin(allOrgDataSet).on(COMPANY, "orgid").select(offsetFields).finish();
        String offsetName = ResManager.loadKDString("合并抵消", "CollFundTotalAmtDataListPlugin_00", "tmc-tda-report", new Object[0]);
        // Only four amounts are negated here; the two rates and the other three amounts are added
        // as zeros after the tree rows get their rates.
        offsetDs = offsetDs.updateFields(new String[]{"mixorgname", "sumlevel", "isgroupnode",
                        AMOUNT, COLLECTABLEAMOUNT, NOCOLLECTAMOUNT, UNCOLLECTAMOUNT},
                new String[]{"'" + offsetName + "'", "0", "'0'", "amount * (-1)",
                        "collectableamount * (-1)", "nocollectamount * (-1)", "uncollectamount * (-1)"});

        // 关联组织树
        String[] selectFields = DecisionAnlsHelper.getSelectField(AMOUNT_FIELDS);
        // Joining from the org tree keeps every org, and the level summing then adds child amounts
        // into their parents.
        DataSet dataSet = allOrgDataSet.leftJoin(ds).on("rowid", COMPANY).select(selectFields).finish();

        // 汇总数据集
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(dataSet, AMOUNT_FIELDS,
                "orgid,mixorgname,sortcode");

        // 汇总之后，去除数据为0的行
        sumDataSet = DecisionAnlsHelper.removeNoDataTreeDs(sumDataSet, AMOUNT_FIELDS, false);

        // 过滤组织数据
        List<Long> filterOrg = (List) paramMap.get("suborgids");
        if (EmptyUtil.isEmpty(filterOrg)) {
            filterOrg = (List) paramMap.get("allorgids");
        }
        // The filter uses the sub-orgs, or all orgs in scope when none are given, and sorting by
        // sortcode keeps parents ahead of their children in tree order.
        sumDataSet = sumDataSet.filter(ORGID + " in filterorg", Collections.singletonMap("filterorg", filterOrg))
                .orderBy(new String[]{"sortcode"});

        // 增加可归集资金总比例、已归集资金与可归集资金比例字段
        sumDataSet = sumDataSet.addFields(new String[]{"case when amount is null or amount = 0 then 0.00 else collectamount/amount*100 end",
                        "case when collectableamount is null or collectableamount = 0 then 0.00 else collectamount/collectableamount*100 end"},
                new String[]{"allfundrate", "fundrate"});
        // 补齐offsetDS字段
        offsetDs = offsetDs.addFields(new String[]{"0", "0", "0", "0", "0"},
                new String[]{"allfundrate", "fundrate", FINANCEAMOUNT, COMPANYAMOUNT, COLLECTAMOUNT});

        // Selecting the tree rows' field names puts the offset columns in the same order before
        // the union.
        sumDataSet = sumDataSet.union(offsetDs.select(sumDataSet.getRowMeta().getFieldNames()));

        Long currencyId = (Long) paramMap.get("basecurrency");
        sumDataSet = sumDataSet.addField(String.valueOf(currencyId), "listcurrency");

        // 合计行
        DataSet totalDataSet = addAllTotalDataSet(sumDataSet, AMOUNT_FIELDS, Collections.singletonList("listcurrency"), "orgname");
        // The total row's rates are worked out again from its summed amounts, e.g. collected 45 of
        // collectable 60 gives a fundrate of 75, and a zero divisor gives 0.00.
        totalDataSet = totalDataSet.updateFields(new String[]{"allfundrate", "fundrate"},
                new String[]{"case when amount is null or amount = 0 then 0.00 else collectamount/amount*100 end",
                        "case when collectableamount is null or collectableamount = 0 then 0.00 else collectamount/collectableamount*100 end"});
        return sumDataSet.union(totalDataSet);
    }

    /**
     * Builds one filter expression from the ccrdate and isdomestic parameters. An empty term falls
     * back to the month caption of the query date, and an empty area falls back to all areas. For
     * example, term T with area '1' yields term = 'T' and isdomestic = '1', while area '2' yields
     * only the term condition.
     */
    private DataSet filterByParam(DataSet ds, Map<String, Object> paramMap) {
        // 读取过滤参数
        String termDate = (String) paramMap.get("ccrdate");
        String isDomestic = (String) paramMap.get("isdomestic");
        LOGGER.info("CollFundTotalAmtDataListPlugin filterResultDataSet param termDate: " + termDate + " isDomestic: " + isDomestic);
        // 未指定期间时按月取查询日期对应的期间
        if (EmptyUtil.isEmpty(termDate)) {
            // The month caption is built with offset 0, so the period containing the query date is
            // used.
            DateRangeEnum rangeEnum = DateRangeEnum.getEnumByValue(DateRangeEnum.MONTH.getValue());
            Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
            termDate = FinanceCostDateHelper.getDateCaption(queryDate, rangeEnum.getValue(), rangeEnum.getShortName(),
                    0);
        }
        // 未指定地区时默认全部
        if (EmptyUtil.isEmpty(isDomestic)) {
            isDomestic = AREA_ALL;
        }

        // 拼接过滤条件
        StringBuilder condition = new StringBuilder("term").append(" = '").append(termDate).append("'");
        if (!AREA_ALL.equals(isDomestic)) {
            condition.append(" and ").append("isdomestic").append(" = '").append(isDomestic).append("'");
        }
        ds = ds.filter(condition.toString());
        return ds;
    }

    @Override
    protected Set<String> getAmountFields() {
        return new HashSet<>(AMOUNT_FIELDS);
    }

    // 查询结果集求和运算
    private DataSet groupby(DataSet ds, String[] groups) {
        // Each result row holds only the group keys and the seven sums; other columns are dropped.
        ds = ds.groupBy(groups)
                .sum(AMOUNT)
                .sum(FINANCEAMOUNT)
                .sum(COMPANYAMOUNT)
                .sum(COLLECTAMOUNT)
                .sum(COLLECTABLEAMOUNT)
                .sum(NOCOLLECTAMOUNT)
                .sum(UNCOLLECTAMOUNT)
                .finish();
        return ds;
    }

}
