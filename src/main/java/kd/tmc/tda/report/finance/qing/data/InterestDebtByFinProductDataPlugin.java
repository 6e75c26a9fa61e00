/*
 * Builds the Qing data set for interest-bearing debt grouped by financing type, together with the
 * column definitions and the link to the detail report. getDataSet loads finance rows for the
 * queried orgs and drops equity rows. It then moves in-group finance company loans into their own
 * type and folds merge offsets into the balance. Rows are filled in for expected types that are
 * absent, types 3 and 4 are swapped, and a localized name column is added. fireLinkageInfo and
 * getLinkReport both point at the same linked report form.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.util.Arrays;
import java.util.Collections;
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
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.common.helper.TdaParameterHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
* @description 按融资产品的带息负债分析
*/
public class InterestDebtByFinProductDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static String FINANCE_TYPE = "financetype";
    private static String REPAY_AMOUNT = "repayamount";
    // 排除权益
    private String UN_EQUITY = "isequity = false";

    /**
     * Each entry is {field key, localized caption, Qing field type code, false}; the keys match
     * the columns getDataSet returns, and financetypename is the last column it adds.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<Object[]>();
        fields.add(new Object[] {
            FINANCE_TYPE, ResManager.loadKDString("融资类型", "InterestDebtByFinProductDataPlugin_1", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        fields.add(new Object[] {
            REPAY_AMOUNT, ResManager.loadKDString("还款余额", "InterestDebtByFinProductDataPlugin_2", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false });
        fields.add(new Object[] {
            "financetypename", ResManager.loadKDString("融资类型名称", "InterestDebtByFinProductDataPlugin_3", "tmc-tda-report", new Object[0]),
            QingFieldType.String.toNumber(), false });
        return fields;
    }

    /**
     * paramMap must hold orgview and org as DynamicObjects, or the id lookups fail; the org ids
     * from getOrgIds are stored under allorgids and read back for the query.
     */
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> allorgids = getOrgIds(paramMap);
        paramMap.put("allorgids", allorgids);
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        DataSet financeDataSet = FinanceDataHelper.getFinanceDataSet(createAlgoKey(""),
            (List<Long>) paramMap.get("allorgids"),  DecisionAnlsHelper.getQueryDate(paramMap), baseCurrency, orgViewId, orgId);
        // Equity rows are removed before the split, so they never count toward any financing type.
        financeDataSet = financeDataSet.filter(UN_EQUITY);

        //分离出集团内财务公司借款，归为融资类型4
        DataSet[] splitDataSet = financeDataSet.splitByFilter(new String[]{"isoutgroup = 0 and creditortype = 'fincom'"}, true);
        // Index 0 holds the in-group rows whose creditor is fincom, which are forced to type 4
        // whatever type they carried; index 1 holds the rest, which are unioned back unchanged.
        DataSet finCom = splitDataSet[0].updateField(FINANCE_TYPE, "4");
        financeDataSet = finCom.union(splitDataSet[1]);
        // After grouping drops org, the result has four columns: financetype, repayamount and the
        // two offset sums, which is why the filler row below supplies four values.
        financeDataSet = financeDataSet.select(new String[] { "org", FINANCE_TYPE, REPAY_AMOUNT,
                MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME });
        // Offsets are summed per type and then added into repayamount; e.g. a balance of 100 with
        // row offset -20 and column offset -5 reports 75.
        DataSet result = financeDataSet.groupBy(new String[] {FINANCE_TYPE}).sum(REPAY_AMOUNT)
                .sum(MergeOffsetHandler.ROW_OFFSETFILENAME).sum(MergeOffsetHandler.COL_OFFSETFILENAME).finish();
        // 处理抵消金额求和
        result = result.updateField(REPAY_AMOUNT,
                String.join("+", REPAY_AMOUNT, MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME));
        // Type 2 is put in the expected list only when the finance company flag is set; otherwise
        // no filler row is requested for it.
        boolean containCompany = TdaParameterHelper.getFinCompanyFlag();
        List<String> financeTypeList;
        if (containCompany) {
            financeTypeList = Arrays.asList("0", "1", "2", "3", "4");
        } else {
            financeTypeList = Arrays.asList("0", "1", "3", "4");
        }
        // 补齐缺失融资类型的行数据
        result = DecisionAnlsHelper.creatAbsentRow(result, FINANCE_TYPE, financeTypeList, 0,
        () -> new Object[] { "" , "0" , "0" , "0" });

        // 互换融资类型3和4
        DataSet[] splitOther = result.splitByFilter(new String[]{"financetype = 3", "financetype = 4"}, true);
        // Index 2 holds rows matching neither filter. After the swap, the finance company loans
        // set to 4 above end up as type 3, and rows first typed 3 become 4. The case expression
        // below therefore gives type 3 the finance company label and type 4 the other label.
        result = splitOther[2].union(splitOther[0].updateField(FINANCE_TYPE, "4"),
                                    splitOther[1].updateField(FINANCE_TYPE, "3"));

        // Type codes outside 0 to 4 are labeled with a single space.
        String typeName = String.format(
            "case when financetype=0 then '%1$s' when financetype=1 then '%2$s' when financetype=2 then '%3$s' when financetype=4 then '%4$s'"
                + "when financetype=3 then '%5$s' else ' ' end",
			ResManager.loadKDString("银行借款", "InterestDebtByFinProductDataPlugin_4", "tmc-tda-report", new Object[0]),
			ResManager.loadKDString("发行债券", "InterestDebtByFinProductDataPlugin_5", "tmc-tda-report", new Object[0]),
			ResManager.loadKDString("企业借款", "InterestDebtByFinProductDataPlugin_6", "tmc-tda-report", new Object[0]),
			ResManager.loadKDString("其他", "InterestDebtByFinProductDataPlugin_7", "tmc-tda-report", new Object[0]),
			ResManager.loadKDString("财司借款", "InterestDebtByFinProductDataPlugin_8", "tmc-tda-report", new Object[0]));
        return result.addField(typeName, "financetypename");
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_interdebtbyfinprorpt");
    }

    /**
     * Every report id maps to financetype as the key passed to the linked report.
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        return FINANCE_TYPE;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        // After the base linkage handling, the linked report form is opened from the view
        // registered for pageId.
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_interdebtbyfinprorpt");
        fireLinkageShowForm(view, showParameter);
    }

    /**
     * Only repayamount is reported as an amount field.
     */
    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(REPAY_AMOUNT);
    }
}
