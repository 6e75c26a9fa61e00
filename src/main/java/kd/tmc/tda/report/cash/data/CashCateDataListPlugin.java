/*
 * Builds the cash-category report, which splits each company's funds into bank account, notice
 * deposit, fixed deposit, structured deposit, large certificate and wealth-management columns.
 * queryDataSet fetches fund rows and pivots them into one row per company and offset flag, holding
 * a balance sum and a balance×rate sum per category. filterResultDataSet joins that to the org
 * structure and sums it by org level. It keeps either the group row or the sub-org rows with a
 * positive balance, then appends a negated offset row and a grand-total row. Each category's yield
 * is its balance×rate sum divided by its balance, and the offset and total rows get their yields
 * overridden.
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
 * 资金分类-资金数据集
 * company 公司
 * fundtype 资金分类 0:银行账户  1:通知存款  2:定期存款  3:结构化存款  4:大额存单  5:理财
 * statbalance 资金总额
 * frate 利率
 * statbalancerate=statbalance*frate  资金总额*利率
 */
public class CashCateDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Company id of a fund row; it is joined to the org data set's ROWID.
     */
    private static final String COMPANY = "company";
    /** 资金分类*/
    private static final String FUND_TYPE = "fundtype";
    /** 总资金 = 实际可用 + 实际受限*/
    private static final String BALANCE = "statbalance";
    /** 总资金*利率*/
    private static final String BALANCE_MULTIPLY_RATE = "statbalancerate";
    /** 利率*/
    private static final String RATE = "frate";
    private static final String ROWID = "rowid";
    /**
     * Rows whose flag equals '1' are the ones reversed in the "合并抵消" row.
     */
    private static final String IS_OFFSET = "isoffset";

    /**
     * 收益率列表: 通知存款、定期存款、结构性存款、大额存单、理财及综合收益率
     */
    private static final List<String> PROFIT_LIST = Arrays.asList("noticeprofit", "fixprofit", "structprofit",
            "hugeprofit", "financeprofit", "statprofit");

    /**
     * Resolves the org ids and query date, fetches fund rows with the shared helper and pivots
     * them per company through groupCashCategory.
     */
    @Override
    protected DataSet queryDataSet(ReportQueryParam param) {

        Map<String, Object> paramMap = transQueryParam(param);
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // The selected org is dropped only when other ids remain, so a lone org still queries
        // itself; remove(Object) is chosen because orgId is a Long, so it removes by value, not by
        // index.
        if(!EmptyUtil.isEmpty(orgIds) && orgIds.size() > 1){
            orgIds.remove(orgId);
        }
        DataSet ds = CashFundsDataHelper.getFundDataSet(this.getClass().getName(),
                orgIds,queryDate,paramMap, false, true);

        return groupCashCategory(ds);
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam param) {

        Map<String, Object> paramMap = transQueryParam(param);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");

        // 获取组织架构信息
        DataSet orgDs = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection)param.getFilter().getFilterItem("filter_company").getValue();

        // 将data的数据按不抵消和抵消拆分
        DataSet[] splitDs = ds.copy().splitByFilter(new String[]{"isoffset='1'"},true);
        // 将抵消的数据按财务云集团id汇总
        DataSet offsetDs = splitDs[0].updateField(COMPANY, ((DynamicObject)parentOrgs.get(0)).getString("id"));
        offsetDs = groupby(offsetDs, new String[]{COMPANY});
        // This grouping still contains offset rows, so org totals include them; the negated offset
        // row appended later nets them out of the grand total.
        DataSet allDs = groupby(ds, new String[]{COMPANY});

        List<String> sumFields = getSumField();
        String[] selectFields = DecisionAnlsHelper.getSelectField(sumFields);
        offsetDs = offsetDs.leftJoin(orgDs).on(COMPANY, ROWID).select(selectFields).finish();
        // The org set is the left side here, so every org node appears even with no funds, whereas
        // offset rows keep only their own company.
        allDs = orgDs.leftJoin(allDs).on(ROWID, COMPANY).select(selectFields).finish();
        // 将抵消数据的金额取反
        offsetDs = offsetDs.updateFields(
                new String[]{"mixorgname", "sumlevel", "isgroupnode", BALANCE, "accountbalance", "noticebalance", "fixbalance",
                        "structbalance", "hugebalance", "financebalance",},
                new String[]{ResManager.loadKDString("'合并抵消'", "CashCateDataListPlugin_0", "tmc-tda-report", new Object[0]), "-1", "'0'",
                        BALANCE + " * (-1)", "accountbalance * (-1)", "noticebalance * (-1)",
                        "fixbalance * (-1)", "structbalance * (-1)", "hugebalance * (-1)", "financebalance * (-1)",});

        // 先按组织维度统计一次
        DataSet sumDataSet = getSumDataSetByLevel(allDs, sumFields, "mixorgname,orgid,sortcode");
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");

        // With no sub-org ids only the first filter company's group row is kept; otherwise only
        // the listed sub-orgs are kept, and both require a balance above zero.
        if(EmptyUtil.isEmpty(subOrgIds)){
            // 如果按财务云集团id过滤, 统计集团总计数据
            sumDataSet = sumDataSet.filter(ROWID + "=" + ((DynamicObject)parentOrgs.get(0)).getString("id"))
                    // 集团合计行需要总资金大于0
                    .filter(BALANCE + " > 0");
        } else {
            // 下级组织行需要总资金大于0
            sumDataSet = sumDataSet.filter(ROWID + " in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds))
                    .filter(BALANCE + " > 0");
        }
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"});
        // 合并 allDs 为业务单元数据, sumData为合计数据, offsetDs为抵消数据
        sumDataSet = sumDataSet.union(offsetDs.select(sumDataSet.getRowMeta().getFieldNames()));
        // 添加列汇总列
        sumDataSet = sumDataSet.addField("'groupcol'", "groupcol");
        // 汇总合计列
        DataSet totalSet = addSubTotalDataSet(sumDataSet, Collections.singletonList("groupcol"),sumFields,"mixorgname");
        DataSet resultDs = sumDataSet.union(totalSet);
        resultDs = calculateProfit(resultDs);
        // Yields of rows with sumlevel 1 are replaced by the yields of all non-offset data taken
        // together.
        return handleProfit(resultDs, getNoOffSetProfits(splitDs[1]));
    }

    /**
     * 获取不抵消的各种产品收益率
     * @param noOffSetDs 不抵消数据集
     */
    private String[] getNoOffSetProfits(DataSet noOffSetDs){
        // Positions match PROFIT_LIST, and the entries stay null when there are no non-offset
        // rows.
        int len = PROFIT_LIST.size();
        String[] array = new String[len];
        // 不抵消数据整体汇总后计算收益率
        noOffSetDs = groupby(noOffSetDs, new String[]{IS_OFFSET});
        noOffSetDs = calculateProfit(noOffSetDs);
        if(noOffSetDs.hasNext()){
            Row row = noOffSetDs.next();
            for(int i=0; i<len; i++){
                array[i] = DecisionCommonHelper.toPlainString(row.getString(PROFIT_LIST.get(i)));
            }
        }
        return array;
    }

    /**
     * 计算收益率
     * @param resultDs 分组后的结果集
     */
    private DataSet calculateProfit(DataSet resultDs){

        // Each category's yield is its rate-weighted sum over its balance, or 0 when the balance
        // is 0; the *1.0 keeps the division decimal, statprofit is a placeholder and the *str
        // columns start blank.
        String resultRowFields = String.join(",", resultDs.getRowMeta().getFieldNames())
                + ",case when accountbalance=0 then 0 else accountbalancerate*1.0/accountbalance end as accountprofit,case when noticebalance=0 then 0 else noticebalancerate*1.0/noticebalance end as noticeprofit,case when fixbalance=0 then 0 else fixbalancerate*1.0/fixbalance end as fixprofit,case when structbalance=0 then 0 else structbalancerate*1.0/structbalance end as structprofit,case when hugebalance=0 then 0 else hugebalancerate*1.0/hugebalance end as hugeprofit,case when financebalance=0 then 0 else financebalancerate*1.0/financebalance end as financeprofit"
                + ",0 statprofit,' ' noticeprofitstr, ' ' fixprofitstr, ' ' structprofitstr, ' ' hugeprofitstr, ' ' financeprofitstr, ' ' statprofitstr";
        resultDs = resultDs.select(resultRowFields);

        // 获取综合收益率
        String sumProfit = "(noticebalance+fixbalance+structbalance+hugebalance+financebalance)";
        String sumBalanceRate = "(noticebalancerate+fixbalancerate+structbalancerate+hugebalancerate+financebalancerate)";
        String sumCaseWhen = "case when " + sumProfit + "=0 then 0 else " + sumBalanceRate + "*1.0/" + sumProfit + " end";
        resultDs = resultDs.updateField("statprofit", sumCaseWhen);
        return resultDs;
    }

    /**
     * 处理收益率列表数据, 计算
     * @param ds 被处理的数据集
     * @param noOffSetProfits 不抵消行的收益率列表
     */
    private DataSet handleProfit(DataSet ds, String[] noOffSetProfits){
        // The case order matters: a negative yield or an offset row (sumlevel -1) becomes 0.00
        // first, then total rows (sumlevel 1) get the precomputed literal, and other rows keep
        // their own value.
        for(int i=0; i<PROFIT_LIST.size(); i++){
            String profitKey = PROFIT_LIST.get(i);
            ds = ds.updateField(profitKey, String.format("case when (%1$s <0 or sumlevel=-1) then 0.00 when sumlevel=1 then %2$s else %1$s end", profitKey, noOffSetProfits[i]));
        }
        return ds;
    }

    /** 根据资金分类分组, 合计金额信息数据集, 结构为: 公司, 是否抵消, 各分类资金金额信息*/
    private DataSet groupCashCategory(DataSet allDs){

        // The total balance is available plus restricted, and frate is kept for weighting.
        String selectProps = "company,finorgtype, realvalibalance+realrestrictedamt statbalance, frate, isoffset, fundtype";
        allDs = allDs.select(selectProps);
        // Summing statbalance*frate gives a rate-weighted sum; for example, 100 at 0.03 and 200 at
        // 0.05 give 13.
        DataSet groupDs = allDs.groupBy(new String[]{"company", "fundtype", "isoffset"}).sum("statbalance").sum("statbalance*frate", "statbalancerate")
                .finish().orderBy(new String[]{"company", "fundtype"});

        //行转列
        String props = "company,fundtype,isoffset,statbalance,statbalancerate,case when fundtype=0 then statbalance else 0 end as accountbalance,case when fundtype=0 then statbalancerate else 0 end as accountbalancerate,case when fundtype=1 then statbalance else 0 end as noticebalance,case when fundtype=1 then statbalancerate else 0 end as noticebalancerate,case when fundtype=2 then statbalance else 0 end as fixbalance,case when fundtype=2 then statbalancerate else 0 end as fixbalancerate,case when fundtype=3 then statbalance else 0 end as structbalance,case when fundtype=3 then statbalancerate else 0 end as structbalancerate,case when fundtype=4 then statbalance else 0 end as hugebalance,case when fundtype=4 then statbalancerate else 0 end as hugebalancerate,case when fundtype=5 then statbalance else 0 end as financebalance,case when fundtype=5 then statbalancerate else 0 end as financebalancerate";
        // Each row fills only its own fund type's two columns and leaves the others at 0, so
        // summing per company below merges the categories into one row.
        groupDs = groupDs.select(props);
        groupDs = groupby(groupDs, new String[]{"company", "isoffset"});
        return groupDs;
    }

    /** groupby公共方法*/
    private DataSet groupby(DataSet ds, String[] groups){
        // Shared aggregation of the total and the six categories, balance and balance×rate each;
        // the result holds only the group fields and these sums, ordered by the group fields.
        ds = ds.groupBy(groups).sum(BALANCE).sum(BALANCE_MULTIPLY_RATE).sum("accountbalance").sum("accountbalancerate")
                .sum("noticebalance").sum("noticebalancerate").sum("fixbalance").sum("fixbalancerate")
                .sum("structbalance").sum("structbalancerate").sum("hugebalance").sum("hugebalancerate")
                .sum("financebalance").sum("financebalancerate").finish().orderBy(groups);
        return ds;
    }

    /**
     * Only the balance columns are reported to the base class as amount fields, not the
     * balance×rate sums.
     */
    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(16);
        fields.add(BALANCE);
        fields.add("accountbalance");
        fields.add("noticebalance");
        fields.add("fixbalance");
        fields.add("structbalance");
        fields.add("hugebalance");
        fields.add("financebalance");
        return fields;
    }


    /**
     * The seven balance columns come first, then the seven matching balance×rate columns; this
     * list drives the selected fields and the level sums.
     */
    private List<String> getSumField(){
        List<String> sumFields = new ArrayList<>(14);
        sumFields.add(BALANCE);
        sumFields.add("accountbalance");
        sumFields.add("noticebalance");
        sumFields.add("fixbalance");
        sumFields.add("structbalance");
        sumFields.add("hugebalance");
        sumFields.add("financebalance");
        sumFields.add(BALANCE_MULTIPLY_RATE);
        sumFields.add("accountbalancerate");
        sumFields.add("noticebalancerate");
        sumFields.add("fixbalancerate");
        sumFields.add("structbalancerate");
        sumFields.add("hugebalancerate");
        sumFields.add("financebalancerate");
        return sumFields;
    }
}
