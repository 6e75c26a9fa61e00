/*
 * Builds a chart of guarantee duty amounts by term bucket. Each bucket is split into mortgage or
 * pledge guarantees and all other guarantees. getDataSet loads guarantee contracts for the
 * selected orgs and tags each row with a type. It then has GuaranteeReportHelper add term and
 * termsort for the subclass's getTermType at the query date, and sums dutyamount per term, sort
 * and type. addEmptyRange then adds zero rows for missing term and type pairs, so every bucket
 * appears. The linkage and click handlers pass the term type and the selected type values to the
 * detail report.
 */
package kd.tmc.tda.report.gm.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.GuaranteeTermEnum;
import kd.tmc.tda.common.enums.GuaranteeWayEntityEnum;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.gm.helper.GuaranteeReportHelper;

/**
 * @description 根据类型取担保期限或担保剩余期限分布情况
 */
public abstract class AbstractGuaranteeByTermQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {
    private static final String DUTYAMOUNT = "dutyamount"; // 担保责任金额字段
    private static final String TERM = "term"; // 期限字段
    /**
     * termsort holds the GuaranteeTermEnum index, which addEmptyRange uses to find missing
     * buckets.
     */
    private static final String TERMSORT = "termsort"; // 期限排序字段
    private static final String IS_MORTGAGE_TYPE = "ismortgagetype"; // 是否含抵质押字段

    @Override
    protected List<Object[]> getColumnItems() {
        // Diagram subclasses drop index 3, the ismortgagetype column, so reordering these entries
        // changes which column they remove.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{DUTYAMOUNT, ResManager.loadKDString("担保责任金额", "GuaranteeByOriginalTermQingDataPlugin_0", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{TERM, ResManager.loadKDString("期限", "GuaranteeByOriginalTermQingDataPlugin_1", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{TERMSORT, ResManager.loadKDString("期限排序", "GuaranteeByOriginalTermQingDataPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{IS_MORTGAGE_TYPE, ResManager.loadKDString("是否含抵质押", "GuaranteeByOriginalTermQingDataPlugin_3", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet allDs = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, getOrgIds(paramMap));
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        allDs = allDs.select(new String[]{DUTYAMOUNT, "enddate", "begindate", "guaranteeway"});
        // Rows with guarantee way mortgage or pledge become 'mortgagetype', and every other way
        // becomes 'ensuretype'.
        String ismortgageType = String.format("case when guaranteeway='%1$s' or guaranteeway='%2$s' then 'mortgagetype' else 'ensuretype' end", GuaranteeWayEntityEnum.MORTGAGE.getValue(), GuaranteeWayEntityEnum.PLEDGE.getValue());
        allDs = allDs.addField(ismortgageType, IS_MORTGAGE_TYPE);
        allDs = GuaranteeReportHelper.addTermByType(allDs, getTermType(), queryDate, true);
        // 分类汇总
        allDs = allDs.groupBy(new String[]{TERM, TERMSORT, IS_MORTGAGE_TYPE}).sum(DUTYAMOUNT).finish();
        // After grouping, the fields are term, termsort, ismortgagetype, dutyamount, and the
        // filler rows in addEmptyRange must follow this order.
        return addEmptyRange(allDs);
    }

    /**
     * 金额字段
     */
    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(DUTYAMOUNT);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Using the type field as the key means the ids reaching fireLinkageInfo are type values,
        // which it forwards under ismortgagetype.
        return IS_MORTGAGE_TYPE;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(formId);
        // The target report receives both the term type and the clicked type values.
        parameter.getCustomParams().put("termType", getTermType());
        parameter.getCustomParams().put(IS_MORTGAGE_TYPE, ids);
        fireLinkageShowForm(view, parameter);
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        Map<String, Object> customParams = param.getCustomParams();
        String termType = getTermType();
        customParams.put("termType", termType);

        // Only the exact value "ensuretype" restricts the link to non-mortgage rows; any other
        // value, or none, links both types.
        String areaRange = (String) paramMap.get("ensuretype");
        List<String> typeList = "ensuretype".equals(areaRange) ? Collections.singletonList("ensuretype") : Arrays.asList("ensuretype", "mortgagetype");
        customParams.put(IS_MORTGAGE_TYPE, typeList);
        // "original" opens the original-term report, and any other term type, such as "residual",
        // opens the residual-term report.
        String formId = "original".equals(termType) ? "tda_gmoriginaltermrpt" : "tda_gmresidualtermrpt";
        param.setFormId(formId);
    }

    protected abstract String getTermType();

    /**
     * Checks each GuaranteeTermEnum value against both types, so up to twice the enum size of zero
     * rows can be added. For example, if the data has only a finance-free bucket of index 1 for
     * ensuretype, every other index/type pair gets a row with amount 0.
     */
    private DataSet addEmptyRange(DataSet ds) {
        List<String> isMortgageTypes = Arrays.asList("mortgagetype", "ensuretype");
        RowMeta rowMeta = ds.getRowMeta();

        for (GuaranteeTermEnum guaranteeTermEnum : GuaranteeTermEnum.values()) {
            for (String isMortgageType : isMortgageTypes) {
                String filterConditions = String.format("%1$s=%2$s and %3$s='%4$s'", TERMSORT, guaranteeTermEnum.getIndex(), IS_MORTGAGE_TYPE, isMortgageType);
                // Filtering a copy leaves ds intact for the union and for the following checks; a
                // zero row is added only when the check reports the pair empty.
                if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))) {
                    // The row uses the bucket's localized text, its index, the type and a zero
                    // duty amount, matching the grouped field order.
                    DataSet bizDs = DecisionAnlsHelper.createRow(this.getClass().getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(),
                            Collections.singletonList(new Object[]{guaranteeTermEnum.getText().loadKDString(), guaranteeTermEnum.getIndex(), isMortgageType, 0D}));
                    ds = ds.union(bizDs);
                }
            }
        }
        return ds;
    }
}
