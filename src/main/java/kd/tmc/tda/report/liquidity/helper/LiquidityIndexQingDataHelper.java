/*
 * Builds the liquidity-index report data for one organisation. It reads liquidity bills for three
 * periods: the query month, the same month a year earlier, and the previous month. It then pivots
 * the three period rows of each organisation into one wide row, with renamed indicator columns for
 * each period. Last, it adds year-on-year and month-on-month change ratios for all eight
 * indicators. getFilter has to run before changeRowToColDataSet because it fills aliasMap, and the
 * pivot reads that map and removes entries from it. A period with no bill data still gets a column
 * set, filled by a zero row.
 */
package kd.tmc.tda.report.liquidity.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.cache.CacheManager;
import kd.tmc.tda.common.helper.SysParamHelper;
import kd.tmc.tda.report.common.helper.AbstractDecisionDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class LiquidityIndexQingDataHelper extends AbstractDecisionDataHelper {
    protected static final String TMC_TDA_REPORT = "tmc-tda-report";


    /**
     * Bill columns for the accounting year and period. Filters match on them, and the query
     * concatenates them into the period key.
     */
    private static final String ACCOUNTYEAR = "accountyear";
    private static final String ACCOUNTPERIOD = "accountperiod";
    /**
     * Each indicator has three names: its bill column, then the aliases used for its last-year and
     * last-month values in the pivoted row.
     */
    private static final String ASSETSDEBTRATE = "assetsdebtrate";
    private static final String LASTYEARRATE_ALM = "lastyearrate_alm";
    private static final String LASTMONTHRATE_ALM = "lastmonthrate_alm";
    private static final String INTDEBTRATE = "intdebtrate";
    private static final String LASTYEARRATE_IBR = "lastyearrate_ibr";
    private static final String LASTMONTHRATE_IBR = "lastmonthrate_ibr";
    private static final String QUICKRATIO = "quickratio";
    private static final String LASTYEARRATE_QR = "lastyearrate_qr";
    private static final String LASTMONTHRATE_QR = "lastmonthrate_qr";
    private static final String FLOWRATIO = "flowratio";
    private static final String LASTYEARRATE_FR = "lastyearrate_fr";
    private static final String LASTMONTHRATE_FR = "lastmonthrate_fr";
    private static final String INTCOVERRATIO = "intcoverratio";
    private static final String LASTYEARRATE_ICR = "lastyearrate_icr";
    private static final String LASTMONTHRATE_ICR = "lastmonthrate_icr";
    private static final String FUNDDUETHREEMTHRATIO = "fundduethreemthratio";
    private static final String LASTYEARRATE_FDTMR = "lastyearrate_fdtmr";
    private static final String LASTMONTHRATE_FDTMR = "lastmonthrate_fdtmr";
    private static final String DUETHREEMONTHAMT = "duethreemonthamt";
    private static final String LASTYEARRATE_DTMA = "lastyearrate_dtma";
    private static final String LASTMONTHRATE_DTMA = "lastmonthrate_dtma";
    private static final String DUETHREEMONTHRATIO = "duethreemonthratio";
    private static final String LASTYEARRATE_DTMR = "lastyearrate_dtmr";
    private static final String LASTMONTHRATE_DTMR = "lastmonthrate_dtmr";

    /**
     * Maps a period key such as "20245" to the aliases for that period's eight indicators.
     * getFilter fills it; changeRowToColDataSet removes entries as it meets them. It is instance
     * state, so the two calls share it within one query.
     */
    private Map<String, List<String>> aliasMap = new HashMap<>(4);

    // 当前期间选择的字段
    private static final List<String> selectFieldsCur = Stream.of(
            ASSETSDEBTRATE,
            INTDEBTRATE,
            QUICKRATIO,
            FLOWRATIO,
            INTCOVERRATIO,
            FUNDDUETHREEMTHRATIO,
            DUETHREEMONTHAMT,
            DUETHREEMONTHRATIO
    ).collect(Collectors.toList());

    // 上一年选择的字段
    private static final List<String> selectFieldsLastyear = Stream.of(
            LASTYEARRATE_ALM,
            LASTYEARRATE_IBR,
            LASTYEARRATE_QR,
            LASTYEARRATE_FR,
            LASTYEARRATE_ICR,
            LASTYEARRATE_FDTMR,
            LASTYEARRATE_DTMA,
            LASTYEARRATE_DTMR
    ).collect(Collectors.toList());

    // 上一月选择的字段
    private static final List<String> selectFieldsLastmonth = Stream.of(
            LASTMONTHRATE_ALM,
            LASTMONTHRATE_IBR,
            LASTMONTHRATE_QR,
            LASTMONTHRATE_FR,
            LASTMONTHRATE_ICR,
            LASTMONTHRATE_FDTMR,
            LASTMONTHRATE_DTMA,
            LASTMONTHRATE_DTMR
    ).collect(Collectors.toList());


    /**
     * Decides how wide the query is. With the query cache on and this key not marked no-cache, it
     * queries every organisation in the view, so one cached data set can serve any organisation.
     * It then filters down to the requested org.
     */
    @Override
    protected DataSet queryDataSetFromDb(Map<String, Object> paramMap, String algoKey) {
        boolean isQueryCache = SysParamHelper.getQueryCacheFlag();
        String cacheKey = this.getCacheKey(paramMap, algoKey);
        // Caching needs both the system switch and a key that DataSetCacheManagerHelper has not
        // excluded.
        boolean useCache = isQueryCache && !DataSetCacheManagerHelper.isNoCache(cacheKey);
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // The cache key holds no org id, so a cached result must cover all orgs of the view.
        // Without the cache, only the requested org is queried.
        List<Long> orgIds = useCache ? TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId) : Collections.singletonList(orgId);


        // The supplier is called only when CacheManager has no entry for the key, and it receives
        // the org list chosen above.
        DataSet result = CacheManager.getCacheOrElseGet(orgViewId, algoKey, cacheKey, () -> this.queryLiquidityBill(paramMap, orgIds, algoKey));
        if (useCache) {
            // Narrows the view-wide result to the requested org. This filter is needed because the
            // cached rows belong to all orgs.
            result = result.filter("orgid = " + orgId);
        }
        return result;
    }

    /**
     * Queries the three periods in one pass, pivots them by period, and adds sixteen change-ratio
     * columns. The raw query data set is closed in the finally block whether or not the later
     * steps succeed.
     */
    private DataSet queryLiquidityBill(Map<String, Object> paramMap, List<Long> orgIds, String algoKey) {

        // This call also fills aliasMap, so it must come before the pivot below.
        List<QFilter> list = this.getFilter(paramMap, orgIds);
        DataSet curDs = null;

        try {
            String selectFieldStr = StringUtils.join(selectFieldsCur.toArray(), ",");

            // The period column is built as accountyear followed by accountperiod, so 2024 and 5
            // give "20245". This must equal the keys getFilter puts into aliasMap.
            curDs = QueryServiceHelper.queryDataSet(algoKey, "tda_liquiditybill", "org.name as orgname, org.id as orgid," +
                    "concat(accountyear,accountperiod) as period," +
                    selectFieldStr, list.toArray(new QFilter[list.size()]), null);

            // Produces one row per orgid and orgname. Each row holds the current, last-year and
            // last-month columns of every indicator.
            DataSet resultDs = this.changeRowToColDataSet(curDs, "period", "orgid,orgname", aliasMap);

            // Each ratio is (current minus base) divided by base, and becomes 0.0 when either
            // value is zero. For example, an assetsdebtrate of 0.6 against a lastyearrate_alm of
            // 0.5 gives 0.2. A current value of 0 gives 0.0 rather than -1.
            resultDs = resultDs.addFields(new String[]{"case when (lastyearrate_alm =0 or assetsdebtrate=0)  then 0.0 else ((assetsdebtrate-lastyearrate_alm)/lastyearrate_alm) end",
                            "case when (lastmonthrate_alm = 0 or assetsdebtrate=0) then 0.0 else ((assetsdebtrate-lastmonthrate_alm)/lastmonthrate_alm) end",

                            "case when (lastyearrate_ibr = 0 or intdebtrate=0) then 0.0 else ((intdebtrate-lastyearrate_ibr)/lastyearrate_ibr) end",
                            "case when (lastmonthrate_ibr = 0 or intdebtrate=0) then 0.0 else ((intdebtrate-lastmonthrate_ibr)/lastmonthrate_ibr) end",

                            "case when (lastyearrate_qr = 0 or quickratio=0) then 0.0 else ((quickratio-lastyearrate_qr)/lastyearrate_qr) end",
                            "case when (lastmonthrate_qr = 0 or quickratio=0) then 0.0 else ((quickratio-lastmonthrate_qr)/lastmonthrate_qr) end",

                            "case when (lastyearrate_fr = 0 or flowratio=0) then 0.0 else ((flowratio-lastyearrate_fr)/lastyearrate_fr) end",
                            "case when (lastmonthrate_fr = 0 or flowratio=0) then 0.0 else ((flowratio-lastmonthrate_fr)/lastmonthrate_fr) end",

                            "case when (lastyearrate_icr = 0 or intcoverratio=0) then 0.0 else ((intcoverratio-lastyearrate_icr)/lastyearrate_icr) end",
                            "case when (lastmonthrate_icr = 0 or intcoverratio=0) then 0.0 else ((intcoverratio-lastmonthrate_icr)/lastmonthrate_icr) end",

                            "case when (lastyearrate_fdtmr = 0 or fundduethreemthratio=0) then 0.0 else ((fundduethreemthratio-lastyearrate_fdtmr)/lastyearrate_fdtmr) end",
                            "case when (lastmonthrate_fdtmr = 0 or fundduethreemthratio=0) then 0.0 else ((fundduethreemthratio-lastmonthrate_fdtmr)/lastmonthrate_fdtmr) end",

                            "case when (lastyearrate_dtma = 0 or duethreemonthamt=0) then 0.0 else ((duethreemonthamt-lastyearrate_dtma)/lastyearrate_dtma) end",
                            "case when (lastmonthrate_dtma = 0 or duethreemonthamt=0) then 0.0 else ((duethreemonthamt-lastmonthrate_dtma)/lastmonthrate_dtma) end",

                            "case when (lastyearrate_dtmr = 0 or duethreemonthratio=0) then 0.0 else ((duethreemonthratio-lastyearrate_dtmr)/lastyearrate_dtmr) end",
                            "case when (lastmonthrate_dtmr = 0 or duethreemonthratio=0) then 0.0 else ((duethreemonthratio-lastmonthrate_dtmr)/lastmonthrate_dtmr) end"
                    },
                    new String[]{
                            "lastyearrate_alm_rate",
                            "lastmonthrate_alm_rate",

                            "lastyearrate_ibr_rate",
                            "lastmonthrate_ibr_rate",

                            "lastyearrate_qr_rate",
                            "lastmonthrate_qr_rate",

                            "lastyearrate_fr_rate",
                            "lastmonthrate_fr_rate",

                            "lastyearrate_icr_rate",
                            "lastmonthrate_icr_rate",

                            "lastyearrate_fdtmr_rate",
                            "lastmonthrate_fdtmr_rate",

                            "lastyearrate_dtma_rate",
                            "lastmonthrate_dtma_rate",

                            "lastyearrate_dtmr_rate",
                            "lastmonthrate_dtmr_rate"
                    });


            // The returned set is derived from copies of curDs, which the pivot reads, so curDs
            // itself can be closed here.
            return resultDs;
        } finally {
            if (curDs != null) {
                curDs.close();
            }
        }
    }

    /**
     * 构建组织与期间（当期、上年同期、上一月）的查询条件，并登记各期间对应的字段别名
     */
    private List<QFilter> getFilter(Map<String, Object> paramMap, List<Long> orgIds) {
        // 过滤条件
        List<QFilter> list = new ArrayList<>(3);
        // 组织
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // Limits the rows to the org view, and to the orgs chosen by queryDataSetFromDb.
        QFilter qFilter = new QFilter("orgview.id", QCP.equals, orgViewId);
        qFilter.and("org.id", QCP.in, orgIds);
        list.add(qFilter);
        // 查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // Year, month, last year and last month all come from LiquidityDateHelper, based on the
        // query date.
        Map<String, Integer> periodMap = LiquidityDateHelper.getYearAndMonth(queryDate);
        Integer year             = periodMap.get("year");
        Integer lastMonth        = periodMap.get("lastmonth");
        Integer lastYear         = periodMap.get("lastyear");
        Integer month            = periodMap.get("month");
        // The previous month may fall in another year, so the year for that period is looked up
        // separately.
        Integer lastPeriodYear   = LiquidityDateHelper.getLastPeriodYear(periodMap); // 上一月份年份

        QFilter curFilter        = new QFilter(ACCOUNTYEAR, QCP.equals, year).and(ACCOUNTPERIOD, QCP.equals, month);
        QFilter lastYearFilter   = new QFilter(ACCOUNTYEAR, QCP.equals, lastYear).and(ACCOUNTPERIOD, QCP.equals, month);
        QFilter lastPeriodFilter = new QFilter(ACCOUNTYEAR, QCP.equals, lastPeriodYear).and(ACCOUNTPERIOD, QCP.equals, lastMonth);
        // The three period conditions are OR-ed together, so one query returns up to three rows
        // per org.
        QFilter periodFilter     = curFilter.or(lastYearFilter).or(lastPeriodFilter);
        list.add(periodFilter);

        // Keys are built by joining the number strings, the same way the query's concat builds
        // them. Each period gets the alias list for its role.
        aliasMap.put(year.toString() + month, selectFieldsCur);
        aliasMap.put(lastYear.toString() + month.toString(), selectFieldsLastyear);
        aliasMap.put(lastPeriodYear.toString() + lastMonth.toString(), selectFieldsLastmonth);

        return list;
    }

    /**
     * 行转列：按期间拆分数据集，给各期间的指标取别名后按分组字段关联成一行
     *
     * @param ds             数据集
     * @param changeField    用于拆分的期间字段
     * @param groupFieldName 分组字段，逗号分隔
     * @param map            期间与字段别名的对应关系
     */
    private DataSet changeRowToColDataSet(DataSet ds, String changeField, String groupFieldName, Map<String, List<String>> map) {
        // Iterates over a copy so that ds stays unconsumed for the per-period filters and the
        // final grouping.
        DataSet tempDs = ds.copy();
        Set<DataSet> dsSet = new HashSet<>(16);
        Map<String, String> dsFieldName = new HashMap<>(16);
        // These keep the values of the last row read. A zero row for a missing period takes them.
        // With no rows at all they stay "" and 0.
        String orgName = "";
        Long orgId = 0L;

        while (tempDs.hasNext()) {
            Row row = tempDs.next();
            orgName = row.getString("orgname");
            orgId = row.getLong("orgId");
            String fieldValue = row.getString(changeField);
            // 该期间对应的字段别名
            List<String> fieldNameList = map.remove(fieldValue);
            String filter = changeField + " = '" + fieldValue + "'";

            // Later rows of a period already handled are skipped, so each period gives only one
            // data set even when many orgs share it.
            if (dsFieldName.get(fieldValue) == null) {
                StringBuilder fieldsStr = new StringBuilder(groupFieldName);
                // The positions 0 to 7 depend on the selectFields lists keeping the same indicator
                // order as these appends.
                fieldsStr.append(",").append(ASSETSDEBTRATE).append(" as ").append(fieldNameList.get(0));
                fieldsStr.append(",").append(INTDEBTRATE).append(" as ").append(fieldNameList.get(1));
                fieldsStr.append(",").append(QUICKRATIO).append(" as ").append(fieldNameList.get(2));
                fieldsStr.append(",").append(FLOWRATIO).append(" as ").append(fieldNameList.get(3));
                fieldsStr.append(",").append(INTCOVERRATIO).append(" as ").append(fieldNameList.get(4));
                fieldsStr.append(",").append(FUNDDUETHREEMTHRATIO).append(" as ").append(fieldNameList.get(5));
                fieldsStr.append(",").append(DUETHREEMONTHAMT).append(" as ").append(fieldNameList.get(6));
                fieldsStr.append(",").append(DUETHREEMONTHRATIO).append(" as ").append(fieldNameList.get(7));

                // Holds only this period's rows, with the group fields and the renamed indicators.
                DataSet ds1 = ds.copy().filter(filter).select(fieldsStr.toString());

                dsSet.add(ds1);
                dsFieldName.put(fieldValue, "");
            }
        }

        // 没有数据的期间
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            // 指定名称字段
            List<String> fieldNameList = entry.getValue();

            // These periods have no rows, so the filter gives an empty set that still has the
            // aliased column layout. creatEmptyRow then fills it.
            String filter = changeField + " = '" + entry.getKey() + "'";

            if (dsFieldName.get(entry.getKey()) == null) {
                StringBuilder fieldsStr = new StringBuilder(groupFieldName);
                fieldsStr.append(",").append(ASSETSDEBTRATE).append(" as ").append(fieldNameList.get(0));
                fieldsStr.append(",").append(INTDEBTRATE).append(" as ").append(fieldNameList.get(1));
                fieldsStr.append(",").append(QUICKRATIO).append(" as ").append(fieldNameList.get(2));
                fieldsStr.append(",").append(FLOWRATIO).append(" as ").append(fieldNameList.get(3));
                fieldsStr.append(",").append(INTCOVERRATIO).append(" as ").append(fieldNameList.get(4));
                fieldsStr.append(",").append(FUNDDUETHREEMTHRATIO).append(" as ").append(fieldNameList.get(5));
                fieldsStr.append(",").append(DUETHREEMONTHAMT).append(" as ").append(fieldNameList.get(6));
                fieldsStr.append(",").append(DUETHREEMONTHRATIO).append(" as ").append(fieldNameList.get(7));

                DataSet ds1 = ds.copy().filter(filter).select(fieldsStr.toString());

                // Adds a zero row, so the left join below still supplies this period's columns.
                ds1 = creatEmptyRow(ds1, orgName, orgId);

                dsSet.add(ds1);
                dsFieldName.put(entry.getKey(), "");
            }
        }

        // The base of the joins: one row per distinct orgid and orgname combination.
        DataSet result = ds.select(groupFieldName).groupBy(groupFieldName.split(",")).finish();

        // Each period set is left-joined onto the running result on the group fields, which keeps
        // every org even when a period has no row for it.
        for (DataSet dsTemp : dsSet) {
            if (result == null) {
                result = dsTemp;
                continue;
            }

            List<String> fieldNameList = new ArrayList<>();

            // The selected columns are the period set's fields, then any result fields it lacks.
            // This keeps earlier periods' aliases and avoids repeating the group fields.
            Collections.addAll(fieldNameList, dsTemp.getRowMeta().getFieldNames());

            for (String fieldName : result.getRowMeta().getFieldNames()) {
                if (!fieldNameList.contains(fieldName)) {
                    fieldNameList.add(fieldName);
                }
            }

            JoinDataSet temp = result.join(dsTemp, JoinType.LEFT);

            for (String groupField : groupFieldName.split(",")) {
                // The group fields are trimmed because they come from splitting a comma-separated
                // string.
                temp = temp.on(groupField.trim(), groupField.trim());
            }

            // finish() turns the join into a data set, which becomes the left side of the next
            // join.
            result = temp.select(fieldNameList.toArray(new String[fieldNameList.size()])).finish();
        }

        return result;

    }

    /**
     * 数据集为空时补一行指标为 0 的数据
     *
     * @param resultDs 数据集
     * @param orgName  组织名称
     * @param orgId    组织 id
     */
    private DataSet creatEmptyRow(DataSet resultDs, String orgName, Long orgId) {
        // Tests a copy so the set that is returned is not consumed by the emptiness check.
        if (resultDs.copy().isEmpty()) {
            RowMeta rowMeta = resultDs.getRowMeta();
            // The values must follow the column order of rowMeta: orgid, orgname, then the eight
            // indicators. This matches groupFieldName followed by the aliases built in
            // changeRowToColDataSet.
            DataSet bizDs = DecisionAnlsHelper.createRow(this.getClass().getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(),
                    Collections.singletonList(new Object[]{orgId, orgName, 0, 0, 0, 0, 0, 0, 0, 0}));
            // Adds the zero row to the empty set while keeping its column layout.
            return resultDs.union(bizDs);
        }
        return resultDs;
    }

    /**
     * The key is made from the algo key, the org view id and the query month, for example
     * "algo-100-202405". Different orgs of one view in the same month therefore share one cache
     * entry.
     */
    private String getCacheKey(Map<String, Object> paramMap, String algoKey) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        return algoKey + "-" + orgViewId + "-" + DateUtils.formatString(queryDate, "yyyyMM");
    }
}
