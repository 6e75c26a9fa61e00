/*
 * Builds the Qing chart data for equity analysis, with one row per organization and amount and
 * percentage columns for the query date and for a comparison date. getDataSet loads finance equity
 * rows through FinanceEquityDataHelper and keeps only the rows for those two date strings.
 * FinanceEquityAnalDataHelper.dealRow then turns them into per-date columns, which are copied into
 * the four fixed keys that getColumnItems declares. Rows are limited to the second-level
 * organizations under the selected organization, or to that organization alone when it has none.
 * Clicking the chart opens the tda_equityanalrpt report.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.helper.FinanceEquityDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinanceEquityAnalDataHelper;

/**
 * <p>描述<br>
 * <pre>
 * Module : 司库--决策分析--图表
 * 权益分析
 * </pre></p>
 *
 */

public class EquityAnalysisQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {
    /**
     * Fixed column keys shared by getColumnItems, the addField targets in getDataSet and
     * getAmountFields; suffix 0 is the query date and suffix 1 is the comparison date computed in
     * getDataSet.
     */
    private static final String LASTMONTH_0_REPAYAMOUNT = "lastmonth_0repayamount";
    private static final String LASTMONTH_1_REPAYAMOUNT = "lastmonth_1repayamount";
    private static final String LASTMONTH_0_PERCENTAGE = "lastmonth_0percentage";
    private static final String LASTMONTH_1_PERCENTAGE = "lastmonth_1percentage";
    /**
     * Form id of the drill-through report, returned by getLinkReport and set again in
     * fireLinkageInfo.
     */
    private static final String TDA_EQUITYANALRPT = "tda_equityanalrpt";

    @Override
    protected List<Object[]> getColumnItems() {

        // Each entry holds the field key, its localized caption, the Qing type code and a false
        // flag; the key must match a field name in the dataset that getDataSet returns.
        List<Object[]> field = new LinkedList<Object[]>();
        field.add(new Object[]{"mixorgname", ResManager.loadKDString("单位名称", "EquityAnalysisQingAnlsPlugin_1",
                "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});

        field.add(new Object[]{LASTMONTH_0_REPAYAMOUNT, ResManager.loadKDString("本月", "EquityAnalysisQingAnlsPlugin_2",
                "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});

        field.add(new Object[]{LASTMONTH_1_REPAYAMOUNT, ResManager.loadKDString("年初", "EquityAnalysisQingAnlsPlugin_3",
                "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});

        field.add(new Object[]{LASTMONTH_0_PERCENTAGE, ResManager.loadKDString("本月成本", "EquityAnalysisQingAnlsPlugin_4",
                "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});

        field.add(new Object[]{LASTMONTH_1_PERCENTAGE, ResManager.loadKDString("年初成本", "EquityAnalysisQingAnlsPlugin_5",
                "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});

        return field;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList(TDA_EQUITYANALRPT);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // The same key, the organization name, is used whatever reportId is passed.
        return "mixorgname";
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        // The view is found by pageId in the current session, and the new parameter carries only
        // the form id, so no clicked ids are passed on here beyond what super does.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param =  new ReportShowParameter();
        param.setFormId(TDA_EQUITYANALRPT);
        fireLinkageShowForm(view, param);

    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        List<Long> orgIds = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // The yyyyMMdd pattern must match the datestring values in the loaded data, because the
        // split filters below compare them as plain strings.
        String queryDateString = DateUtils.formatString(queryDate , "yyyyMMdd");
        Date lastYearSameDate = DateUtils.getLastDateOfAnyMonth(queryDate, -12);
        Date lastMonthDate = DateUtils.getLastYearDate(lastYearSameDate);
        String lastMonthDateString = DateUtils.formatString(lastMonthDate , "yyyyMMdd");
        // The order, query date first, is handed to dealRow and should match the order of the
        // split filters.
        List<String> dateStringFields = Arrays.asList(queryDateString, lastMonthDateString);

        // Both orgview and org must be present as DynamicObjects in paramMap, or the cast or
        // getLong fails.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");

        DataSet allData = FinanceEquityDataHelper.getFinanceDataSet(this.getClass().getName() + "queryDate", orgIds, queryDate,
                baseCurrency, orgViewId);

        // splitByFilter returns one DataSet per filter in the same order, so index 0 holds the
        // query-date rows and index 1 the comparison-date rows; rows for any other date do not
        // reach the union.
        DataSet[] splitDataSet = allData.splitByFilter(new String[]{"datestring = '" + queryDateString + "'", "datestring = '" + lastMonthDateString + "'"}, false);
        DataSet queryDateResult = splitDataSet[0];
        DataSet lastMonthDateResult = splitDataSet[1];

        DataSet uionResult = queryDateResult.union(lastMonthDateResult);

        // dealRow must produce columns named "datestring_" + date + "repayamount" and
        // "...percent", because the next four lines read exactly those names.
        DataSet result = FinanceEquityAnalDataHelper.dealRow(dateStringFields, orgViewId, uionResult);

        // The date-specific columns are copied into fixed names so that the chart fields do not
        // change with the query date; for a query date string D, "datestring_Drepayamount" becomes
        // lastmonth_0repayamount.
        result = result.addField("datestring_" + queryDateString + "repayamount", LASTMONTH_0_REPAYAMOUNT);
        result = result.addField("datestring_" + lastMonthDateString + "repayamount", LASTMONTH_1_REPAYAMOUNT);
        result = result.addField("datestring_" + queryDateString + "percent", LASTMONTH_0_PERCENTAGE);
        result = result.addField("datestring_" + lastMonthDateString + "percent", LASTMONTH_1_PERCENTAGE);

        List<Long> secondOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, orgId, true);
        // An empty or null list falls through to the else branch, which keeps only the row whose
        // rowid equals the selected org id.
        if (CollectionUtils.isNotEmpty(secondOrgIds)) {
            result = result.filter("rowid in secondOrgIds", Collections.singletonMap("secondOrgIds", secondOrgIds));
        } else {
            result = result.filter("rowid = id", Collections.singletonMap("id", orgId));
        }

        return result;
    }

    @Override
    protected Set<String> getAmountFields() {
        // Only the two repay amount columns are listed; the two percentage columns are left out.
        Set<String> fields = new HashSet<>(4);
        fields.add(LASTMONTH_0_REPAYAMOUNT);
        fields.add(LASTMONTH_1_REPAYAMOUNT);
        return fields;
    }




}
