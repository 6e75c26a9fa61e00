/*
 * Abstract base for the inter-company loan financing detail report. getDataSet loads loans through
 * either a term-based or a plain helper query, depending on isTerm, and lets extensions replace
 * the result. It then derives in/out-group, offset and overdue flags, turns guarantee codes into
 * labels and fills the reference rate from enabled md_datarate rows. The other overrides fix the
 * summed, sort, count and hyperlink columns for the shared detail base class. The two static hooks
 * route columns and data through IInterLoanDetailInterface plugins and keep the input when no
 * plugin returns anything.
 */
package kd.tmc.tda.report.interloan.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.tmc.tda.extpoint.interloan.IInterLoanDetailInterface;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.InterCompanyLoansDataHelper;
import kd.tmc.tda.common.helper.InterCompanyLoansTermHelper;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinanceTermDateHelper;

/**
 * 内部借款融资明细表报表插件
 */
public abstract class AbstractInterLoanDetailDataListPlugin extends AbstractDetailDataPlugin {

    private static final Log logger = LogFactory.getLog(AbstractInterLoanDetailDataListPlugin.class);

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = (List) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        // isDebt and isTerm must be present in paramMap, because casting a missing value to
        // boolean throws NullPointerException on unboxing.
        boolean isDebt = (boolean) paramMap.get("isDebt");
        boolean isTerm = (boolean) paramMap.get("isTerm");
        String comloanRange = (String) paramMap.get("comloanrange");

        DataSet ds;
        // Both helpers take the same arguments; only isTerm chooses between the plain and the
        // term-based loan query.
        if (!isTerm) {
            ds = InterCompanyLoansDataHelper.getInterCompanyLoanData(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId, orgId, TmcOrgDataHelper.getOrgDateSet(orgViewId),
                    isDebt, comloanRange);
        }
        else {
            ds = InterCompanyLoansTermHelper.getInterLoanTermData(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId, orgId, TmcOrgDataHelper.getOrgDateSet(orgViewId),
                    isDebt, comloanRange);
        }

        // Extensions see the raw helper output, before any flag or rate column below is added.
        ds = getDetailDataSetExt(ds, paramMap);

        // 栏目拼接 是否集团外 是否对抵 是否逾期
        ds = ds.addFields(new String[]{"case when isoutgroup = 0 then 'in' else 'out' end", "case when rowoffset = 0.0 and coloffset = 0.0 then 0 else 1 end", "0"}, new String[]{"isoutgroup1", "isoffset", "isoverdue"});
        // 当对抵数据 提款、还款金额为0
        ds = ds.updateFields(new String[]{"drawamount", "repayamount"}, new String[]{"case when isoffset = 1 then 0.0 else drawamount end", "case when isoffset = 1 then 0.0 else repayamount end"});
        // 获取当前参照利率下的利率
        QFilter mdRateFilter = new QFilter("enable", "=", "1");
        // 取利率维护表的基准利率、基准日期、利率值
        DataSet mdRateDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "md_datarate", "referrate,bizdate,endprice", mdRateFilter.toArray(), "referrate asc,bizdate asc");
        List<Map<String, Object>> mdRateList = new ArrayList<>(10);
        for (Row row : mdRateDataSet) {
            Map<String, Object> tempMap = new HashMap<>(4);
            tempMap.put("referrate", row.get("referrate"));
            tempMap.put("bizdate", row.get("bizdate"));
            tempMap.put("endprice", row.get("endprice"));
            mdRateList.add(tempMap);
        }
        // groupingBy keeps encounter order, so each referrate's list stays ascending by bizdate,
        // following the query's sort.
        Map<Long, List<Map<String, Object>>> mdRateMap = mdRateList.stream().collect(Collectors.groupingBy(o -> (Long) o.get("referrate")));
        // The meta is captured before map and returned unchanged by getResultRowMeta, so the array
        // written in map must keep the same columns.
        RowMeta rowMeta = ds.getRowMeta();

        ds = ds.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);
                // 逾期根据还款额大于0且查询日期晚于到期日进行判断
                int isOverDueIndex = rowMeta.getFieldIndex("isoverdue");
                BigDecimal repayAmount = row.getBigDecimal("repayamount");
                Date expiredate = row.getDate("expiredate");
                // A row is overdue only when some repayment amount remains and queryDate is
                // strictly after expiredate; a loan expiring on the query date itself is not
                // overdue.
                if(repayAmount != null && expiredate != null && queryDate.compareTo(expiredate) > 0 && (repayAmount.compareTo(BigDecimal.ZERO) > 0)){
                    data[isOverDueIndex] = 1;
                }
                // 担保方式数字转文字 担保方式（1：信用，2：保证，3：保证金，4：抵押，5：质押，6：其他，7：信用/无担保）
                int guaranteeIndex = rowMeta.getFieldIndex("guarantee");
                if (StringUtils.isNotEmpty(row.getString("guarantee"))) {
                    // Each code digit in the comma list becomes its localized label, and empty
                    // pieces are dropped on the rejoin. For example, "2,4," ends as the 保证 and 抵押
                    // labels joined by one comma.
                    data[guaranteeIndex] = Arrays.stream(
                            row.getString("guarantee").replace("1", ResManager.loadKDString("信用", "FinanceDetailDataListPlugin_80", "tmc-tda-report"))
                                    .replace("7", ResManager.loadKDString("信用/无担保", "FinanceDetailDataListPlugin_81", "tmc-tda-report"))
                                    .replace("6", ResManager.loadKDString("其他", "FinanceDetailDataListPlugin_82", "tmc-tda-report"))
                                    .replace("5", ResManager.loadKDString("质押", "FinanceDetailDataListPlugin_83", "tmc-tda-report"))
                                    .replace("4", ResManager.loadKDString("抵押", "FinanceDetailDataListPlugin_84", "tmc-tda-report"))
                                    .replace("3", ResManager.loadKDString("保证金", "FinanceDetailDataListPlugin_85", "tmc-tda-report"))
                                    .replace("2", ResManager.loadKDString("保证", "FinanceDetailDataListPlugin_86", "tmc-tda-report")).split(","))
                            .filter(s -> !StringUtils.isBlank(s))
                            .collect(Collectors.joining(","));
                }


                int index = rowMeta.getFieldIndex("referenceratevalue");
                Long referencerate = row.getLong("referencerate");
                // 未设置参照利率时不处理
                if (referencerate == null) {
                    // Returning here leaves referenceratevalue as loaded; the overdue flag and
                    // guarantee text were already updated.
                    return data;
                }
                Date startintdate = row.getDate("startintdate");
                List<Map<String, Object>> mdRateTempMap = mdRateMap.get(referencerate);
                // 如果利率没维护 参控利率取业务表
                if (!EmptyUtil.isEmpty(mdRateTempMap)) {
                    // Keeps the rates effective on or before startintdate, and the last one is the
                    // latest. For example, with rates dated day 10 and day 20 and interest
                    // starting on day 15, the day-10 endprice is used.
                    List<Map<String, Object>> tempList = mdRateTempMap.stream().filter(m -> m.get("bizdate") != null && ((Date) m.get("bizdate")).getTime() <= startintdate.getTime()).collect(Collectors.toList());
                    // When every rate starts after startintdate, the loaded value is kept as well.
                    if (!EmptyUtil.isEmpty(tempList)) {
                        Map<String, Object> rateRow = tempList.get(tempList.size() - 1);
                        data[index] = rateRow.get("endprice");
                    }
                }
                return data;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });

        // 增加是否对抵(Number用于对抵数据统计)
        ds = ds.addField("isoffset", "isoffsetNum");

        // Term parsing runs last, on the fully mapped data set.
        ds = FinanceTermDateHelper.parseTerm(ds);

        return ds;
    }

    @Override
    protected List<String> getSumLists() {
        // These sum columns are also what getNotNullFilterStr builds its filter from.
        return Arrays.asList("repayamount", "drawamount");
    }

    @Override
    protected List<String> getOrderByList() {
        return Arrays.asList("loantype", "finproductname");
    }

    @Override
    public Map<String, String> getHyperlinkMap() {
        // A click on billno links using the row's id column; getHyperlinkEntity opens cfm_loanbill
        // whatever the event.
        return Collections.singletonMap("billno", "id");
    }

    @Override
    protected String getCountField() {
        return "isoffsetNum";
    }

    @Override
    public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
        Function<HyperLinkClickEvent, String> hyperLinkFunction = hyperLinkClickEvent -> {
            String linkEntity = "cfm_loanbill";
            return linkEntity;
        };
        return hyperLinkFunction;
    }

    @Override
    protected Boolean getIsRemoveNoDataFlag() {
        // Rows are not removed for lacking data here; getNotNullFilterStr decides which rows count
        // as non-empty.
        return Boolean.FALSE;
    }

    /**
     * 过滤条件不为空串
     *
     * @return 过滤条件不为空串
     */
    @Override
    protected String getNotNullFilterStr() {
        // Offset rows have drawamount and repayamount zeroed, so the extra isoffsetNum test keeps
        // them from being filtered out as empty.
        String filterStr = getFilterStr(getSumLists());
        return filterStr + " or (isoffsetNum != 0)";
    }

    /**
     * 内部借款融资明细表 列增加扩展 钩子
     *
     * @param fieldColumns 原始明细列
     * @return 扩展后的明细列，扩展为空时返回原始明细列
     */
    protected static List<Object[]> getDetailColumnItemsExt(List<Object[]> fieldColumns) {
        // 扩展点：明细列
        PluginProxy<IInterLoanDetailInterface> pluginProxy = PluginProxy.create(IInterLoanDetailInterface.class, "kd.sdk.tmc.tda.extpoint.interloan.IInterLoanDetailInterface.detailColumnItemsExt");
        List<List<Object[]>> resultList = pluginProxy.callReplace(plugin -> {
            return plugin.detailColumnItemsExt(fieldColumns);
        });
        // Only the first element of the returned list is used, and only when it is non-empty;
        // otherwise the original columns are kept.
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            logger.info("IInterLoanDetailInterface.detailColumnItemsExt 不为空，明细列数：" + resultList.get(0).size());
            return resultList.get(0);
        }
        logger.info("IInterLoanDetailInterface.detailColumnItemsExt 拓展返回为空");
        return fieldColumns;
    }

    /**
     * 内部借款融资明细表 数据dateSet 钩子
     *
     * @param result   查询后的原始数据集
     * @param paramMap 参数map
     * @return 扩展后的数据集，扩展为空时返回原始数据集
     */
    protected static DataSet getDetailDataSetExt(DataSet result, Map<String, Object> paramMap) {
        // 扩展点：明细数据集
        PluginProxy<IInterLoanDetailInterface> pluginProxy = PluginProxy.create(IInterLoanDetailInterface.class, "kd.sdk.tmc.tda.extpoint.interloan.IInterLoanDetailInterface.detailDataSetExt");
        List<DataSet> resultList = pluginProxy.callReplace(plugin -> {
            return plugin.detailDataSetExt(result, paramMap);
        });
        // Same rule as the column hook: the first returned data set is used when non-empty,
        // otherwise result is returned untouched.
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            logger.info("IInterLoanDetailInterface.detailDataSetExt 不为空");
            return resultList.get(0);
        }
        logger.info("IInterLoanDetailInterface.detailColumnItemsExt 拓展返回为空");
        return result;
    }
}
