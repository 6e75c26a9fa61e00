/*
 * Builds the Qing data set for interest-bearing debt grouped by interest type (fixed or float),
 * with column definitions and a link to the detail report. getDataSet loads finance rows for the
 * queried orgs and drops equity rows. It then sums the balance and merge offsets per interest
 * type, adds the offsets into the balance, fills in rows for absent types and appends a localized
 * name column.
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
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @description 按利率类型的带息负债分析
 */

public class InterestDebtByInterestTypeDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String INTEREST_TYPE = "interesttype";
    private static final String REPAY_AMOUNT = "repayamount";
    // 排除权益
    private static final String UN_EQUITY = "isequity = false";

    /**
     * Each entry is {field key, localized caption, Qing field type code, false}; interesttypename
     * is the column getDataSet adds last.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<Object[]>();
        fields.add(new Object[] {
            INTEREST_TYPE, ResManager.loadKDString("利率类型", "InterestDebtByInterestTypeDataPlugin_1", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        fields.add(new Object[] {
            REPAY_AMOUNT, ResManager.loadKDString("还款余额", "InterestDebtByInterestTypeDataPlugin_2", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false });
        fields.add(new Object[] {
            "interesttypename", ResManager.loadKDString("利率类型名称", "InterestDebtByInterestTypeDataPlugin_3", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        return fields;
    }

    /**
     * orgview and org in paramMap must be DynamicObjects; the ids from getOrgIds are stored as
     * allorgids before the helper reads them back.
     */
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> allorgids = getOrgIds(paramMap);
        paramMap.put("allorgids", allorgids);
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        DataSet financeDataSet = FinanceDataHelper.getFinanceDataSet(createAlgoKey(""),
            (List<Long>) paramMap.get("allorgids"),  DecisionAnlsHelper.getQueryDate(paramMap), baseCurrency, orgViewId, orgId);
        // Only the type, amount and offset columns matter after this point; org is dropped by the
        // grouping below.
        financeDataSet = financeDataSet.filter(UN_EQUITY).select(
            new String[] {"org", INTEREST_TYPE, REPAY_AMOUNT, 
            MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME});
        // Per type, both offset sums are added into repayamount; e.g. fixed with 500, row offset
        // -50 and column offset 0 reports 450.
        DataSet result = financeDataSet.groupBy(new String[] {INTEREST_TYPE}).sum(REPAY_AMOUNT)
                .sum(MergeOffsetHandler.ROW_OFFSETFILENAME).sum(MergeOffsetHandler.COL_OFFSETFILENAME).finish();
        // 处理抵消金额求和
        result = result.updateField(REPAY_AMOUNT,
                String.join("+", REPAY_AMOUNT, MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME));
        // fixed and float are the expected types; the filler supplies four values, matching the
        // four grouped columns (type, amount and two offsets).
        result = DecisionAnlsHelper.creatAbsentRow(result, INTEREST_TYPE, Arrays.asList("fixed", "float"), 0,
        () -> new Object[] { "" , "0" , "0" , "0" });

        // Any interesttype other than float or fixed gets a single space as its name.
        String typeName = String.format("case when interesttype='float' then '%1$s' when interesttype='fixed' then '%2$s' else ' ' end",
			ResManager.loadKDString("浮动利率", "InterestDebtByInterestTypeDataPlugin_4", "tmc-tda-report", new Object[0]),
			ResManager.loadKDString("固定利率", "InterestDebtByInterestTypeDataPlugin_5", "tmc-tda-report", new Object[0]));
        return result.addField(typeName, "interesttypename");
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_interdebtbyinttyperpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // The same key, interesttype, is returned for every report id.
        return INTEREST_TYPE;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        // After the base linkage handling, the linked report form is opened from the view
        // registered for pageId.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_interdebtbyinttyperpt");
        fireLinkageShowForm(view, showParameter);
    }
    @Override
    protected Set<String> getAmountFields() {
        // repayamount is the only amount field.
        return Collections.singleton(REPAY_AMOUNT);
    }
}
