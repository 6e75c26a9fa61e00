/*
 * Breaks cash down by currency (cny, hkd, usd, other) and area (areatype 0 or 1), with three ratio
 * columns. queryDataSet sums available plus restricted amounts per company, offset flag, bank
 * category property, currency bucket, area and finorgtype. filterResultDataSet spreads that amount
 * into the AMOUNT_FIELDS columns and builds a negated offset row under the first selected company.
 * It rolls the per-company sums up the org tree, filters and orders them, and appends a total row.
 * calculateProfit then derives in_percentage, out_percentage and percentage, and handleProfit
 * adjusts them by row level and formats them as percent strings. getNoOffSetProfits supplies the
 * ratios for level-1 rows.
 */
package kd.tmc.tda.report.cash.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 按银行类别的占比
 */
public class CashDomesticDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String COMPANY = "company";
    private static final String IS_OFFSET = "isoffset";
    private static final String BANKCATE_PROPERTY ="bankcateproperty";
    private static final String CURRENCY_NUMBER ="currencynumber";
    private static final String AREA_TYPE ="areatype";
    private static final String AMOUNT ="amount";
    private static final String ROWID = "rowid";
    /**
     * Order matters: negativeAmountFields builds expressions in this order and pairs them by index
     * with this list. The *_valibalance columns are filled from areatype 0 rows and the
     * *_restricted columns from areatype 1 rows.
     */
    private final static List<String> AMOUNT_FIELDS = Arrays.asList(
            "in_percentage_amount",
            "cny_valibalance", "hkd_valibalance", "usd_valibalance", "other_valibalance",
            "subtotal_valibalance", "subtotal_in_bank_amount",
            "out_percentage_amount",
            "cny_restricted", "usd_restricted", "hkd_restricted", "other_restricted",
            "subtotal_restricted", "subtotal_out_bank_amount",
            "percentage_amount",
            "cny_total", "hkd_total", "usd_total", "other_total",
            "subtotal_total", "subtotal_bank_amount"
    );

    /**
     * Indexes match the array from getNoOffSetProfits, and handleProfit pairs them by position.
     */
    private final static List<String> PROFIT_LIST = Arrays.asList(
            "in_percentage", "out_percentage", "percentage"
    );

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        List<Long> allOrgIds = (List<Long>) paramMap.get("allorgids");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // The list taken from paramMap is changed in place here: the current org id is removed by
        // value (Long overload) when more than one id is present.
        if (allOrgIds != null && allOrgIds.size() > 1) {
            allOrgIds.remove(orgId);
        }
        DataSet allDs = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), allOrgIds, queryDate, paramMap, false, true);
        // Null bankcateproperty becomes ''. areatype is 0 when isdomestic_fund is '1' or null,
        // otherwise 1. Codes other than CNY, HKD and USD become 'other' and the rest are
        // lowercased, e.g. 'USD' gives 'usd' and 'EUR' gives 'other'.
        String sic = "company,isoffset,realvalibalance+realrestrictedamt as amount,finorgtype ," +
                "case when bankcateproperty is null then '' else bankcateproperty end as bankcateproperty," +
                "case when isdomestic_fund = '1' or isdomestic_fund is null then 0 else 1 end " +
                " as areatype," +
                "case when currencynumber != 'CNY' and currencynumber != 'HKD' and currencynumber != 'USD' " +
                "then 'other' else lower(currencynumber) end as currencynumber";
        allDs = allDs.select(sic);
        return allDs.groupBy(new String[]{COMPANY, IS_OFFSET, BANKCATE_PROPERTY, CURRENCY_NUMBER, AREA_TYPE, "finorgtype"}).sum(AMOUNT).finish();
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam param) {
        // Reshapes the rows into one row per company and offset flag, with every AMOUNT_FIELDS
        // column summed.
        ds = this.groupByCurrencyAndArea(ds);

        Map<String, Object> paramMap = this.transQueryParam(param);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDs = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) param.getFilter().getFilterItem("filter_company").getValue();

        // splitDs[0] holds the offset rows and splitDs[1] the remaining rows; the latter feeds the
        // level-1 ratios at the end.
        DataSet[] splitDs = ds.copy().splitByFilter(new String[]{"isoffset='1'"}, true);

        // All offset rows are moved onto the first selected company, so grouping by company yields
        // one offset row.
        DataSet offsetDs = splitDs[0].updateField("company", parentOrgs.get(0).getString("id"));
        offsetDs = this.groupby(offsetDs, new String[]{"company"});
        // Built from the full set, offset rows included.
        DataSet allDs = this.groupby(ds, new String[]{"company"});
        String[] selectFields = DecisionAnlsHelper.getSelectField(AMOUNT_FIELDS);
        offsetDs = offsetDs.leftJoin(orgDs).on(COMPANY, ROWID).select(selectFields).finish();
        allDs = orgDs.leftJoin(allDs).on(ROWID, COMPANY).select(selectFields).finish();
        // 合并抵消
        offsetDs = offsetDs.updateFields(new String[]{"mixorgname", "sumlevel", "isgroupnode"},
                new String[]{ResManager.loadKDString("'合并抵消'", "CashCateDataListPlugin_0", "tmc-tda-report"), "-1", "'0'"});
        // All 21 amounts are negated pairwise. The sumlevel of -1 set just above later makes
        // handleProfit force this row's ratios to 0.
        offsetDs = offsetDs.updateFields(AMOUNT_FIELDS.toArray(new String[0]), negativeAmountFields());

        // 按层级汇总
        DataSet sumDataSet = this.getSumDataSetByLevel(allDs, AMOUNT_FIELDS, "mixorgname,orgid,sortcode");

        // 按组织过滤
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        if (EmptyUtil.isEmpty(subOrgIds)) {
            // With no sub-orgs, only the first selected company's row is kept. In both branches
            // rows whose subtotal_total is not above 0 are dropped.
            sumDataSet = sumDataSet.filter("rowid=" + parentOrgs.get(0).getString("id")).filter("subtotal_total > 0");
        } else {
            sumDataSet = sumDataSet.filter("rowid in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds)).filter("subtotal_total > 0");
        }
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"});
        // The offset row is projected onto the rolled-up fields so the union columns match; it
        // follows the sorted org rows.
        sumDataSet = sumDataSet.union(offsetDs.select(sumDataSet.getRowMeta().getFieldNames()));

        // 计算银行合计
        sumDataSet = sumDataSet.addField("'" + "groupcol" + "'", "groupcol");
        DataSet totalSet = this.addSubTotalDataSet(sumDataSet, Collections.singletonList("groupcol"), AMOUNT_FIELDS, "mixorgname");
        DataSet resultDs = sumDataSet.union(totalSet);

        // 计算占比
        resultDs = this.calculateProfit(resultDs);

        // Level-1 rows take their ratios from the non-offset rows alone rather than from their
        // rolled-up amounts.
        return this.handleProfit(resultDs, this.getNoOffSetProfits(splitDs[1]));
    }

    /**
     * Each ratio is amount over its denominator, or 0.00 when the denominator is 0. The *1.0 keeps
     * the division decimal, e.g. 30 over subtotal_in_bank_amount 120 gives in_percentage 0.25.
     */
    private DataSet calculateProfit(DataSet resultDs) {
        String resultRowFields = String.join(",", resultDs.getRowMeta().getFieldNames()) +
                ",case when subtotal_in_bank_amount=0 then 0.00 else in_percentage_amount*1.0/subtotal_in_bank_amount end as in_percentage," +
                "case when subtotal_out_bank_amount=0 then 0.00 else out_percentage_amount*1.0/subtotal_out_bank_amount end as out_percentage," +
                "case when subtotal_bank_amount=0 then 0.00 else percentage_amount*1.0/subtotal_bank_amount end as percentage";
        return resultDs.select(resultRowFields);
    }

    private DataSet handleProfit(DataSet ds, String[] noOffSetProfits) {
        for (int i = 0; i < PROFIT_LIST.size(); i++) {
            String profitKey = PROFIT_LIST.get(i);
            // A ratio below 0, or on the offset row (sumlevel -1), becomes 0.00. A level-1 row
            // takes the matching non-offset ratio, and any other row keeps its own value.
            ds = ds.updateField(profitKey, String.format("case when (%1$s <0 or sumlevel=-1) then 0.00 when sumlevel=1 then %2$s else %1$s end", profitKey, noOffSetProfits[i]));
        }
        // Null ratios left after the previous step are set to 0.00, so the string columns never
        // format a null.
        ds = ds.updateFields(new String[]{"in_percentage", "out_percentage", "percentage"},
                new String[]{"case when in_percentage is null then 0.00 else in_percentage end",
                        "case when out_percentage is null then 0.00 else out_percentage end",
                        "case when percentage is null then 0.00 else percentage end"});
        // Each ratio is multiplied by 100, rounded to two decimals and followed by '%', e.g. 0.25
        // gives 25 then '%'.
        return ds.addFields(new String[]{
                "concat(round(in_percentage*100, 2), '%')",
                "concat(round(out_percentage*100, 2), '%')",
                "concat(round(percentage*100, 2), '%')"}, new String[]{"in_percentage_str", "out_percentage_str", "percentage_str"});
    }

    /**
     * If there are no non-offset rows, every array entry stays null.
     */
    private String[] getNoOffSetProfits(DataSet noOffSetDs) {
        int len = PROFIT_LIST.size();
        String[] array = new String[len];
        // Grouping by isoffset merges the rows per offset value; only the first resulting row is
        // read below.
        noOffSetDs = this.groupby(noOffSetDs, new String[]{IS_OFFSET});
        noOffSetDs = this.calculateProfit(noOffSetDs);
        if (noOffSetDs.hasNext()) {
            Row row = noOffSetDs.next();
            for (int i = 0; i < len; i++) {
                // Stored as strings because handleProfit inserts them into an expression text.
                array[i] = DecisionCommonHelper.toPlainString(row.getString(PROFIT_LIST.get(i)));
            }
        }
        return array;
    }

    @Override
    protected Set<String> getAmountFields() {
        return new HashSet<>(AMOUNT_FIELDS);
    }

    /**
     * 所有金额字段分组汇总
     */
    private DataSet groupByCurrencyAndArea(DataSet ds) {
        //按币种、境内外拆分金额
        String props = "company,isoffset," +
                "case when finorgtype='0' and bankcateproperty='1' and areatype=0 then amount else 0 end as in_percentage_amount," +
                "case when currencynumber='cny' and areatype=0 then amount else 0 end as cny_valibalance," +
                "case when currencynumber='hkd' and areatype=0 then amount else 0 end as hkd_valibalance," +
                "case when currencynumber='usd' and areatype=0 then amount else 0 end as usd_valibalance," +
                "case when currencynumber='other' and areatype=0 then amount else 0 end as other_valibalance," +
                "case when areatype=0 then amount else 0 end as subtotal_valibalance," +
                "case when areatype=0 and finorgtype='0' then amount else 0 end as subtotal_in_bank_amount," +
                "case when finorgtype='0' and bankcateproperty='1' and areatype=1 then amount else 0 end as out_percentage_amount," +
                "case when currencynumber='cny' and areatype=1 then amount else 0 end as cny_restricted," +
                "case when currencynumber='hkd' and areatype=1 then amount else 0 end as hkd_restricted," +
                "case when currencynumber='usd' and areatype=1 then amount else 0 end as usd_restricted," +
                "case when currencynumber='other' and areatype=1 then amount else 0 end as other_restricted," +
                "case when areatype=1 then amount else 0 end as subtotal_restricted," +
                "case when areatype=1 and finorgtype='0' then amount else 0 end as subtotal_out_bank_amount," +
                "case when finorgtype='0' and bankcateproperty='1' then amount else 0 end as percentage_amount," +
                "case when currencynumber='cny' then amount else 0 end as cny_total," +
                "case when currencynumber='hkd' then amount else 0 end as hkd_total," +
                "case when currencynumber='usd' then amount else 0 end as usd_total," +
                "case when currencynumber='other' then amount else 0 end as other_total," +
                "amount as subtotal_total," +
                "case when finorgtype='0' then amount else 0 end as subtotal_bank_amount";
        // Each row's amount is copied into every column whose conditions it meets, with 0
        // elsewhere. Example: currency 'usd', areatype 1, finorgtype '0', bankcateproperty '1',
        // amount 80 adds 80 to out_percentage_amount, usd_restricted, subtotal_restricted,
        // subtotal_out_bank_amount, percentage_amount, usd_total, subtotal_total and
        // subtotal_bank_amount.
        ds = ds.select(props);
        return this.groupby(ds, new String[]{"company", "isoffset"});
    }

    /**
     * Shared by the reshape, the offset row, the per-company sums and the non-offset ratios; it
     * sums every AMOUNT_FIELDS column and sorts by the group keys.
     */
    private DataSet groupby(DataSet ds, String[] groups) {
        GroupbyDataSet groupbyDs = ds.groupBy(groups);
        for (String amountField : AMOUNT_FIELDS) {
            groupbyDs = groupbyDs.sum(amountField);
        }
        return groupbyDs.finish()
                .orderBy(groups);
    }

    /**
     * Produces "field* (-1)" for each amount field, in list order, as the update expressions for
     * the offset row.
     */
    private String[] negativeAmountFields() {
        String[] array = new String[AMOUNT_FIELDS.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = AMOUNT_FIELDS.get(i) + "* (-1)";
        }
        return array;
    }

}
