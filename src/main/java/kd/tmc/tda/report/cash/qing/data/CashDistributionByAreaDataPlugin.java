/*
 * Supplies the per-country cash balance data set for a Qing chart. getDataSet queries positions
 * through the helper for the user's permitted orgs, drops offset rows and sums the balance per
 * country. getTopDataSet then keeps the largest countries and folds the rest into a single "other
 * countries" row. Linkage opens the tda_cashdisbyarearpt report keyed by country name.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.report.cash.helper.CashDistributionByAreaHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

public class CashDistributionByAreaDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final Log logger = LogFactory.getLog(CashDistributionByAreaDataPlugin.class);

    private static String COUNTRY = "country";
    private static String COUNTRY_NAME = "countryname";
    /**
     * Rank cutoff: countries ranked 1 to 15 by balance keep their own rows, and every lower-ranked
     * country is merged.
     */
    private static int TOP_NUM = 15;
    private static String TOP_NUM_STR = "topNum";

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<Object[]>();
        // Each column entry is {field key, localized caption, Qing field type number, false}; the
        // key must match a field name in the returned data set.
        fields.add(new Object[]{COUNTRY, ResManager.loadKDString("国家", "CashDistributionByAreaDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(),false});
        fields.add(new Object[]{COUNTRY_NAME, ResManager.loadKDString("国家名称", "CashDistributionByAreaDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{CashDistributionByAreaHelper.BALANCE, ResManager.loadKDString("当前余额", "CashDistributionByAreaDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"qingsort", ResManager.loadKDString("排序", "CashBankQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(),false});
        return fields;
    }


    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        //获取该用户有权限的所有组织
        List allorgids = this.getOrgIds(paramMap);
        // The permitted org list reaches the helper query only through paramMap, under the key
        // allorgids.
        paramMap.put("allorgids", allorgids);
        DataSet query = CashDistributionByAreaHelper.query(paramMap);
        // The check runs on a copy so the original data set is still available to return or to
        // process further.
        if (query.copy().isEmpty()) {
            logger.info("头寸区域分布 -- 头寸查询结果为空");
            // An empty result is returned as is, skipping the grouping and the top-N split.
            return query;
        }
        // Rows with isoffset '1' are excluded, and the remaining rows collapse to one row per
        // country code and name with the balances summed.
        query = query.filter("isoffset != '1'")
                .groupBy(new String[]{COUNTRY, COUNTRY_NAME})
                .sum(CashDistributionByAreaHelper.BALANCE)
                .finish();
        return this.getTopDataSet(query);
    }

    private DataSet getTopDataSet(DataSet dataSet) {
        // The original column order is captured so both halves can be selected into the same shape
        // before the union.
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        // Sorting by balance descending and then adding a running total of the constant 1 gives
        // each row its 1-based rank in topNum, e.g. the sixteenth-largest country gets 16.
        DataSet topSet = dataSet.orderBy(new String[]{CashDistributionByAreaHelper.BALANCE + " desc"})
                .addBalanceField("1", TOP_NUM_STR);
        // splitSet[0] holds ranks up to TOP_NUM and splitSet[1] holds the rest, e.g. 20 countries
        // give 15 kept rows and 5 to merge.
        DataSet[] splitSet = topSet.splitByFilter(new String[]{TOP_NUM_STR + " <= " + TOP_NUM}, true);
        String otherCountry = ResManager.loadKDString("其他国家", "CashDistributionByAreaDataListPlugin_4", "tmc-tda-report", new Object[]{});
        // The overflow rows are summed into one row, given country 0 and the localized name, and
        // reselected to the original column order so the union lines up.
        DataSet otherSet = splitSet[1].groupBy()
                .sum(CashDistributionByAreaHelper.BALANCE)
                .finish()
                .addFields(new String[]{"0L", "'" + otherCountry + "'"}, new String[]{COUNTRY, COUNTRY_NAME})
                .select(fieldNames);
        DataSet resultSet = splitSet[0].select(fieldNames);
        // The merged row is appended after the top rows.
        return resultSet.union(otherSet);
    }


    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_cashdisbyarearpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Linkage rows are identified by country name, the same field the merged row carries as
        // its label.
        return COUNTRY_NAME;
    }

    @Override
    public void fireLinkageInfo(final List<String> ids, final String pageId, final String formId, final String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        // The current page view is looked up so the base class can open the linked report form in
        // it.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_cashdisbyarearpt");
        this.fireLinkageShowForm(view, showParameter);
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(CashDistributionByAreaHelper.BALANCE);
    }
}
