/*
 * Produces guarantee contract totals for a chart, grouped by finance class and guarantee way.
 * getDataSet sums amount and dutyamount per isfinance and guaranteeway pair and tags each group as
 * mortgagetype or ensuretype. It then splits dutyamount into finance and non-finance columns,
 * renames amount to totalamount, and appends constant ensuretype and ensuretypename columns.
 * Clicking a chart point sends the clicked type values to the contract amount summary report.
 */
package kd.tmc.tda.report.gm.qing.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.GuaranteeWayEntityEnum;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.gm.helper.GuaranteeReportHelper;

/**
 * @description 担保合同情况分析
 */
public class GuaranteeContractAnalysisQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {
    private static final String IS_MORTGAGE_TYPE = "ismortgagetype"; // 是否含抵质押字段

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"totalamount", ResManager.loadKDString("担保合同金额", "GuaranteeContractAnalysisQingDataPlugin_1", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"financeamount", ResManager.loadKDString("融资类", "GuaranteeContractAnalysisQingDataPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"nofinanceamount", ResManager.loadKDString("非融资类", "GuaranteeContractAnalysisQingDataPlugin_3", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        // The duty amount caption comes from getDutyAmountName.
        field.add(new Object[]{"dutyamount", this.getDutyAmountName(), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"isfinance", ResManager.loadKDString("是否融资类", "GuaranteeContractAnalysisQingDataPlugin_5", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{IS_MORTGAGE_TYPE, ResManager.loadKDString("是否含抵质押", "GuaranteeContractAnalysisQingDataPlugin_7", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"ensuretypename", ResManager.loadKDString("不含抵质押", "GuaranteeContractAnalysisQingDataPlugin_8", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        // This column carries the constant filter value added at the end of getDataSet.
        field.add(new Object[]{"ensuretype", ResManager.loadKDString("过滤参数", "GuaranteeContractAnalysisQingDataPlugin_9", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet contractDs = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap,getOrgIds(paramMap));
        // 根据是否融资、担保方式分组求和
        contractDs = contractDs.groupBy(new String[]{"isfinance", "guaranteeway"}).sum("amount").sum("dutyamount").finish();
        // 担保方式取得是否含抵质押
        String ismortgageType = String.format("case when guaranteeway='%1$s' or guaranteeway='%2$s' then 'mortgagetype' else 'ensuretype' end"
                , GuaranteeWayEntityEnum.MORTGAGE.getValue()
                , GuaranteeWayEntityEnum.PLEDGE.getValue());
        // guaranteeway is a group key, so each grouped row maps to exactly one type tag.
        contractDs = contractDs.addField(ismortgageType, IS_MORTGAGE_TYPE);

        // A finance group with dutyamount 500 gets financeamount 500 and nofinanceamount 0, a
        // nofinance group gets the reverse, and any other isfinance value gets 0 in both.
        String props = "isfinance,guaranteeway,ismortgagetype,amount totalamount,dutyamount,case when isfinance='finance' then dutyamount else 0 end as financeamount," +
                "case when isfinance='nofinance' then dutyamount else 0 end as nofinanceamount";
        // Every row gets ensuretype = 'ensuretype' and the localized label; the label resource
        // itself contains the quotes, so it is evaluated as a string literal.
        return contractDs.select(props)
                .addFields(new String[]{"'ensuretype'", ResManager.loadKDString("'不含抵质押'", "GuaranteeContractAnalysisQingDataPlugin_10", "tmc-tda-report")}
                        , new String[]{"ensuretype", "ensuretypename"});
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_gmcontractamtsumrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // The type field is the key, so the linkage ids are type values.
        return IS_MORTGAGE_TYPE;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        // The target form is fixed here, and the formId argument only reaches the super call.
        parameter.setFormId("tda_gmcontractamtsumrpt");
        // A new map replaces any existing custom params, so only ismortgagetype is sent.
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put(IS_MORTGAGE_TYPE, ids);
        parameter.setCustomParams(customParams);
        fireLinkageShowForm(view, parameter);
    }

    /**
     * 金额字段
     */
    @Override
    protected Set<String> getAmountFields() {
        // Only these four numeric columns are declared as amounts; the text columns are not.
        Set<String> fields = new HashSet<>(8);
        fields.add("totalamount");
        fields.add("financeamount");
        fields.add("nofinanceamount");
        fields.add("dutyamount");
        return fields;
    }

    private String getDutyAmountName() {
        return ResManager.loadKDString("担保责任总额", "GuaranteeContractAnalysisQingDataPlugin_4", "tmc-tda-report");
    }
}
