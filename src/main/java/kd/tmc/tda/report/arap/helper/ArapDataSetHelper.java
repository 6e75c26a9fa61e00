/*
 * Builds the receivable/payable summary data set from tda_arap_sumbill for the report plugins.
 * doQueryArapSummaryData selects rows whose paymentday falls in the months from getPaymentDays and
 * whose org is in the given list, then converts amount to the base currency. When the query-cache
 * flag is on and the key is not marked no-cache, queryArapSummaryData caches the data for every
 * org in the view and narrows it to the selected org tree. Otherwise it queries that tree
 * directly. The other static methods translate custsupptype codes into localized labels and turn a
 * selected row id into the custom parameters the form plugins read.
 */
package kd.tmc.tda.report.arap.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.cache.CacheManager;
import kd.tmc.tda.common.helper.SysParamHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 描述: 应收应付
 */
public class ArapDataSetHelper {

    private static final Log logger = LogFactory.getLog(ArapDataSetHelper.class);

    /**
     * These getters load localized labels through ResManager. The SQL-like case expressions in
     * this class embed those labels.
     */
    private static String getInsideStr() {
        return ResManager.loadKDString("内部", "ArapDataSetHelper_1", "tmc-tda-report", new Object[0]);
    }

    private static String getOutsideStr() {
        return ResManager.loadKDString("外部", "ArapDataSetHelper_2", "tmc-tda-report", new Object[0]);
    }

    private static String getAllsideStr() {
        return ResManager.loadKDString("全部", "ArapDataSetHelper_3", "tmc-tda-report", new Object[0]);
    }

    private static String getARfinarBillStr() {
        return ResManager.loadKDString("应收账款", "ArapDataSetHelper_4", "tmc-tda-report", new Object[0]);
    }

    private static String getCasrecBill() {
        return ResManager.loadKDString("预收账款", "ArapDataSetHelper_5", "tmc-tda-report", new Object[0]);
    }

    private static String getApFinapBillStr() {
        return ResManager.loadKDString("应付账款", "ArapDataSetHelper_6", "tmc-tda-report", new Object[0]);
    }

    private static String getCasPayBillStr() {
        return ResManager.loadKDString("预付账款", "ArapDataSetHelper_7", "tmc-tda-report", new Object[0]);
    }

    /**
     * Selected columns plus a derived billname from billtype. The labels are concatenated when the
     * class initializes, so they use the language resolved at that moment. Any other billtype gets
     * no matching branch and thus a null billname.
     */
    private final static String SETTLE_FIELD = "billtype, paymentday, agingseq, agingname, entry.currency.id as currency, entry.amount as amount, entry.count as count, entry.custsupptype as custsupptype, org.id as orgid, org.name as orgname, org.simplename as simplename," +
            "entry.customer as customerid, entry.customername as customername, entry.supplier as supplierid, entry.suppliername as suppliername," +
            "case when billtype = 'ar_finarbill' then '" + getARfinarBillStr() + "' when billtype = 'cas_recbill' then '" + getCasrecBill() + "' when billtype = 'ap_finapbill' then '" + getApFinapBillStr() +
            "' when billtype = 'cas_paybill' then '" + getCasPayBillStr() + "' end as billname ";

    /**
     * period is the number of payment-day months to read, and algoKey names the cached entry and
     * the log line.
     */
    public static DataSet queryArapSummaryData(String algoKey, Map<String, Object> paramMap, int period) {
        String cacheKey = getCacheKey(paramMap);
        boolean isQueryDataCache = SysParamHelper.getQueryCacheFlag();
        boolean isNoCache = DataSetCacheManagerHelper.isNoCache(cacheKey);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // 获取本位币
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        DataSet filterDs;
        // Only the cached branch loads the whole org view; the direct branch limits the query to
        // the selected org tree.
        if (isQueryDataCache && !isNoCache) {
            List<Long> allViewOrgs = TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId);
            List<Long> orgIdSet = getOrgIds(paramMap);
            // The cached set spans every org of the view, so any org selected within the same view
            // and date reuses it. The filter then keeps only orgid values in the selected org and
            // its subordinates.
            filterDs = CacheManager.getCacheOrElseGet(orgViewId, algoKey, cacheKey, () -> doQueryArapSummaryData(algoKey, period, queryDate, orgViewId, allViewOrgs, baseCurrency))
                    .filter("orgid in orgids", Collections.singletonMap("orgids", orgIdSet));
            return filterDs;
        } else {
            List<Long> allorgids = getOrgIds(paramMap);
            return doQueryArapSummaryData(algoKey, period, queryDate, orgViewId, allorgids, baseCurrency);
        }
    }

    private static DataSet doQueryArapSummaryData(String algoKey, int period, Date queryDate, Long orgViewId, List<Long> allOrgIds, Long baseCurrency) {
        long start = System.currentTimeMillis();
        // A period of zero or less yields no payment days.
        List<String> paymentdays = getPaymentDays(queryDate, period);
        QFilter qFilter = new QFilter("paymentday", "in", paymentdays);
        qFilter.and("org.id", "in", allOrgIds);
        // Appending the Class object puts its toString text, with a leading class prefix, into the
        // query name.
        DataSet allDs = QueryServiceHelper.queryDataSet(new StringBuilder().append("tda-decisanls-algo-").append(ArapDataSetHelper.class).append(".queryArapSummaryData").toString(),
                "tda_arap_sumbill", SETTLE_FIELD, qFilter.toArray(), null);
        // Only the amount column is converted, from each row's currency to baseCurrency at the
        // rate for queryDate in this org view.
        allDs = AmountTransHelper.tranDataSetRate(allDs, orgViewId, baseCurrency, "currency", Collections.singleton("amount"), queryDate);
        // The log line records the elapsed milliseconds for this algorithm key.
        logger.info("应收应付：" + algoKey + "cost:" + (System.currentTimeMillis() - start));
        return allDs;
    }

    /**
     * 获取组织id
     *
     * @param paramMap
     * @return
     */
    protected static List<Long> getOrgIds(Map<String, Object> paramMap) {
        // 选择的组织支持累计
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        return TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId, Collections.singletonList(orgId), true);
    }

    /**
     * @description 获取查询日期前 period 个月的到账日期  yyyy-MM
     * @param queryDate
     * @param period
     * @return
     */
    public static List<String> getPaymentDays(Date queryDate, int period) {
        // The loop runs i from period down to 1, so period 3 adds offsets 3, 2, 1 in that order,
        // each formatted as yyyy-MM. The capacity of 12 is only a sizing hint.
        List<String> paymentDays = new ArrayList<>(12);
        for (int i = period; i > 0; i--) {
            Date lastMonth = DateUtils.getLastMonth(queryDate, i);
            String yearMonth = DateUtils.formatString(lastMonth, "yyyy-MM");
            paymentDays.add(yearMonth);
        }
        return paymentDays;
    }

    public static DataSet updateCustsuppTypeAndPaymentDay(DataSet deal) {
        // Codes inside, outside and allside become localized labels. Any other value, null
        // included, matches no branch and becomes null.
        return deal.updateField("custsupptype", "case when " + "custsupptype" + " = 'inside' then '"
                + getInsideStr() + "' " + "when "
                + "custsupptype" + " = 'outside' then '"
                + getOutsideStr() + "' " + "when "
                + "custsupptype" + " = 'allside' then '"
                + getAllsideStr() + "'"
                + "  end ");
    }

    public static void setParameterFilter(List<String> ids, ReportShowParameter parameter) {
        // Only the first id is used. Its text before the first underscore becomes custsupptype and
        // the next part becomes paymentDay, e.g. inside_X gives inside and X. An id without an
        // underscore throws ArrayIndexOutOfBoundsException.
        String[] split = ids.get(0).split("_");
        String custSuppType = split[0];
        String paymentDay = split[1];
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("paymentDay", paymentDay);
        customParams.put("custsupptype", custSuppType);
        // The new map replaces any custom parameters the show parameter already had.
        parameter.setCustomParams(customParams);
    }

    public static String getCacheKey(Map<String, Object> paramMap) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Object baseCurrency = paramMap.get("basecurrency");
        // For org view 10 and base currency 1 the key reads ArapDataSetHelper-cachekey-10-, the
        // query date as yyyy-MM-dd, then -1. The selected org is left out because the cached data
        // covers the whole view.
        return "ArapDataSetHelper-cachekey-" + orgViewId + "-" + DateUtils.formatString(queryDate, "yyyy-MM-dd") + "-" + baseCurrency;
    }

}
