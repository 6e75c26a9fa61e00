/*
 * Builds the data for a fund distribution by area report. `query` loads fund balances for the
 * chosen organizations and fills in a default country where none is set. `processDataSet` then
 * totals the balances per organization and country. It turns each country into its own column and
 * joins the result onto the organization tree. Finally it sums the area columns up the tree
 * levels. `filterResultDataSet` trims that result to the requested organizations, and
 * `getCountFields` finds the pivoted columns by their prefix.
 */
package kd.tmc.tda.report.cash.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 资金地区分布表助手
 */
public class CashDistributionByAreaHelper {

    /**
     * Passed to the fund data helper as the key of the query.
     */
    private static String ALGO_KEY = "FundDistributionByArea";

    private static String ORG = "org";

    private static String MIX_ORGNAME = "mixorgname";
    private static String ROWID = "rowid";
    private static String PID = "pid";
    private static String ISGROUPNODE = "isgroupnode";
    private static String LEVEL = "level";


    private static String COUNTRY = "country";
    private static String COUNTRY_NAME = "countryname";

    public static String BALANCE = "balance";

    /**
     * Prefix given to every column produced by pivoting countries; `getCountFields` depends on it
     * to find those columns again.
     */
    public static String AREA_PREFIX = "area_";

    public static String IS_OFFSET = "isoffset";
    
    /**
     * 基本查询
     *
     * @param paramMap
     * @return
     */
    public static DataSet query(Map<String, Object> paramMap) {

        // `allorgids` is the full list of organizations to load, and the selected organization
        // itself is read from `org`.
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        // 所选组织
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        
        // 排除组织自己
        if (!EmptyUtil.isEmpty(orgIds) && orgIds.size() > 1){
            // Copied so that removing the selected organization does not change the list still
            // held in `paramMap`.
            orgIds = new ArrayList<>(orgIds);
            // `orgId` is a `Long`, so this calls `remove(Object)` and drops that id rather than an
            // index; with only one id the list is left as is.
            orgIds.remove(orgId);
        }

        // Renames `company` to `org` and `amount` to `balance`, the names `processDataSet` groups
        // and sums on.
        DataSet balanceDataSet = CashFundsDataHelper.getFundDataSet(ALGO_KEY, orgIds, DecisionAnlsHelper.getQueryDate(paramMap), paramMap, false, true)
                .select(new String[]{"company org", "currency", COUNTRY, COUNTRY_NAME, "amount balance", IS_OFFSET});
        RowMeta rowMeta = balanceDataSet.getRowMeta();
        // An empty result is replaced by an empty data set with the same row meta, so later steps
        // still see the expected columns.
        if (balanceDataSet.isEmpty()){
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
        }
        // 名称替换
        return updateCountry(balanceDataSet);
    }

    /**
     * 更新国家空
     */
    public static DataSet updateCountry(DataSet ds) {
        // A country that is null or 0 gets the default id 1000001, so those rows group together
        // with that country.
        String countryExpr = "case when country = null or country = 0 then 1000001L else country end";
        // Any row with no country, or already at 1000001, gets the localized label loaded by
        // `getKdString` in place of its country name.
        String countryNameExpr = "case when country = null or country = 0 or country = 1000001 then '" + getKdString()  + "' else countryname end";
        return ds.updateFields(new String[]{COUNTRY, COUNTRY_NAME}, new String[]{countryExpr, countryNameExpr});
    }

    private static String getKdString() {
        return ResManager.loadKDString("中国大陆", "CashDistributionByAreaDataListPlugin_2", "tmc-tda-report");
    }

    /**
     * 信息处理
     *
     * @param dataSet
     * @return
     */
    public static DataSet processDataSet(DataSet dataSet, Map<String, Object> reportQueryMap) {
        // 组织、国家去重并求和
        dataSet = dataSet.groupBy(new String[]{ORG, COUNTRY}).sum(BALANCE).finish();
        // 计数列得到有地区分布列
        dataSet = dataSet.addField("case when true then balance end", "count");
        // Pivots one row per organization and country into one row per organization, with a column
        // per country named with `AREA_PREFIX`.
        dataSet = DecisionAnlsHelper.ChangeRowToColDataSet(dataSet, COUNTRY, ORG, AREA_PREFIX);
        // 组织信息拉链
        Long orgViewId = ((DynamicObject) reportQueryMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // The join is a left join so every organization in the chosen view stays in the tree; an
        // organization with no balances has empty area columns.
        DataSet leftJoinSet = orgDateSet.leftJoin(dataSet).on(ORG, ORG)
                .select(new String[]{ORG, ROWID, PID, ISGROUPNODE, LEVEL, MIX_ORGNAME, "sortcode"}, getCountFields(dataSet).toArray(new String[0]))
                .finish()
                .addField("0", "sumlevel");
        // Rolls the area columns up the tree by level, taking `org`, `mixorgname` and `sortcode`
        // as the columns to keep.
        DataSet sumResultSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinSet, getCountFields(leftJoinSet), TmcBusinessBaseHelper.listToString(Arrays.asList(ORG, MIX_ORGNAME, "sortcode")));

        return sumResultSet;
    }

    /**
     * 过滤数据
     *
     * @param sumResultSet
     * @param paramMap
     * @return
     */
    public static DataSet filterResultDataSet(DataSet sumResultSet, Map<String, Object> paramMap) {
        List<Long> subOrgIds;
        // `suborgids` takes precedence when present; otherwise the filter uses `allorgids`.
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            subOrgIds = (List<Long>) paramMap.get("suborgids");
        } else {
            subOrgIds = (List<Long>) paramMap.get("allorgids");
        }
        // With no ids at all the result is returned unfiltered.
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            sumResultSet = sumResultSet.where("org in (" + TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
        }

        return sumResultSet;
    }

    /**
     * Returns the area columns in row meta order, so the pivoted countries keep the column order
     * of the data set.
     */
    public static List<String> getCountFields(DataSet dataSet) {
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        List<String> countFilds = new ArrayList<>();
        Arrays.stream(fieldNames).forEach(fieldName -> {
                if (fieldName.startsWith(AREA_PREFIX)) {
                    countFilds.add(fieldName);
                }
            });
        return countFilds;
    }
}
