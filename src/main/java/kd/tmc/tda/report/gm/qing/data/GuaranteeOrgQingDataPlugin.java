/*
 * Builds the Qing light-analysis data on guarantee liability by organization. Contract liability
 * amounts are summed per org and split into over-shareholding and by-shareholding amounts. They
 * are then bucketed into four quadrants: financing class (finance or nofinance) crossed with
 * security type (mortgagetype for mortgage or pledge, ensuretype otherwise). getDataSet drives the
 * flow, sending each quadrant through getSetByFinanceType to join it onto the org tree and roll it
 * up by level. It then unions the quadrants and has addAbsentFinance pad missing combinations with
 * zero rows. The param column, built from the raw codes, is the linkage key, and fireLinkageInfo
 * opens the tda_exceedstocksumrpt report with the selected values.
 */
package kd.tmc.tda.report.gm.qing.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.enums.GuaranteeWayEntityEnum;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.gm.helper.GuaranteeReportHelper;

/**
 * 担保责任单位分布轻分析数据插件
 */
public class GuaranteeOrgQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String ROWID = "rowid";
    private static final String GUARANTEEORG = "guaranteeorg";
    private static String PID = "pid";
    private static String LEVEL = "level";
    private static String ISGROUPNODE = "isgroupnode";
    private static String ISFINANCE = "isfinance";
    /**
     * Order matters here: getSetByFinanceType sums index 0 (stockamount) and then index 1
     * (exceedstock) in its groupBy, and getAmountFields hands out a copy of this list.
     */
    private List<String> SUM_FIELDS = Arrays.asList("stockamount", "exceedstock");
    private final static String PARAM = "param";
    private final static String SIMPLENAME = "simplename";

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        // Each entry holds the field key, a localized caption, a Qing field type code and a
        // boolean flag; each key must match a column produced by getDataSet.
        field.add(new Object[]{"simplename", ResManager.loadKDString("组织简称", "GuaranteeOrgQingDataPlugin_2", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{ISFINANCE, ResManager.loadKDString("融资分类", "GuaranteeOrgQingDataPlugin_3", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"exceedstock", ResManager.loadKDString("超股比担保", "GuaranteeOrgQingDataPlugin_5", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"stockamount", ResManager.loadKDString("按股比担保", "GuaranteeOrgQingDataPlugin_6", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        // 参数字段
        field.add(new Object[]{"param", ResManager.loadKDString("参数", "GuaranteeOrgQingDataPlugin_8", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        // 担保类型
        field.add(new Object[]{"ismortgagetype", ResManager.loadKDString("是否含抵质押", "GuaranteeContractGuaranteedPlugin_12", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // 获取担保合同数据
        DataSet allDs = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, getOrgIds(paramMap));
        // 按组织、是否超股比、融资分类、担保方式聚合担保责任金额
        allDs = allDs.groupBy(new String[]{"org", "isexceedstock", "isfinance", "guaranteeway"}).sum("dutyamount").finish();

        // Mortgage and pledge ways both map to mortgagetype and every other way to ensuretype. The
        // second groupBy below then collapses the guarantee ways, so each org keeps one row per
        // exceed flag, finance class and security type.
        String ismortgageType = "case when guaranteeway='%1$s' or guaranteeway='%2$s' then 'mortgagetype' else 'ensuretype' end";
        ismortgageType = String.format(ismortgageType, GuaranteeWayEntityEnum.MORTGAGE.getValue(), GuaranteeWayEntityEnum.PLEDGE.getValue());
        allDs = allDs.addField(ismortgageType, "ismortgagetype");
        allDs = allDs.groupBy(new String[]{"org", "isexceedstock", "isfinance", "ismortgagetype"}).sum("dutyamount").finish();
        // 拆分超股比与按股比金额
        String props = "org guaranteeorg,isexceedstock,isfinance,ismortgagetype,case when isexceedstock=true then dutyamount else 0 end as exceedstock,case when isexceedstock=false then dutyamount else 0 end as stockamount";
        // After this select, org is renamed guaranteeorg and each row carries its amount in
        // exactly one of exceedstock or stockamount, with 0 in the other. For example, a row with
        // isexceedstock true and 500 gives exceedstock 500 and stockamount 0.
        allDs = allDs.select(props);

        // Three conditions yield four data sets. The code treats the fourth, dataSets[3], as the
        // rows none of the conditions matched and labels them nofinance/ensuretype.
        DataSet[] dataSets = allDs.splitByFilter(new String[]{"isfinance='finance' and ismortgagetype='mortgagetype'", "isfinance='finance' and ismortgagetype='ensuretype'", "isfinance='nofinance' and ismortgagetype='mortgagetype'"}, true);
        DataSet resultDataSet = getSetByFinanceType(dataSets[0], "finance", "mortgagetype", paramMap);
        resultDataSet = resultDataSet.union(getSetByFinanceType(dataSets[1], "finance", "ensuretype", paramMap));
        resultDataSet = resultDataSet.union(getSetByFinanceType(dataSets[2], "nofinance", "mortgagetype", paramMap));
        resultDataSet = resultDataSet.union(getSetByFinanceType(dataSets[3], "nofinance", "ensuretype", paramMap));
        // Padding runs after the union so it sees the simplename values of all four quadrants at
        // once.
        resultDataSet = addAbsentFinance(resultDataSet);
        // param is built from the raw codes before isfinance is relabeled below, so it stays a
        // value such as finance,mortgagetype; it is also the key returned by getFormPrimaryKey.
        resultDataSet = resultDataSet.addField("CONCAT(isfinance + ',' +  ismortgagetype)", PARAM);

        String isfinanceStr = "case when isfinance='finance' then '%1$s' when isfinance='nofinance' then '%2$s' end";
        isfinanceStr = String.format(isfinanceStr, GuaranteeReportHelper.getFinanceType(), GuaranteeReportHelper.getNoFinanceType());
        // Only the two codes finance and nofinance are mapped; their display text comes from
        // GuaranteeReportHelper.
        return resultDataSet.updateField("isfinance", isfinanceStr);
    }

    /**
     * Makes sure every simplename has a row for all four finance/type combinations, so each org
     * shows in every quadrant. For example, an org present only under finance and mortgagetype
     * gets three zero-amount rows. Each check filters a fresh copy, so up to four times the number
     * of names filters run.
     */
    private DataSet addAbsentFinance(DataSet ds) {
        List<String> ismortgagetype = Arrays.asList("mortgagetype", "ensuretype");
        List<String> isfinance = Arrays.asList("finance", "nofinance");
        // Names are read from a copy so that ds itself can still be filtered and unioned below.
        List<String> simplename = DecisionCommonHelper.getFieldValues(ds.copy(), SIMPLENAME, String.class).stream().collect(Collectors.toList());
        RowMeta rowMeta = ds.getRowMeta();
        for (int i = 0; i < ismortgagetype.size(); i++) {
            for (int j = 0; j < isfinance.size(); j++) {
                for (int k = 0; k < simplename.size(); k++) {
                    String filterConditions = String.format("simplename='%1$s' and isfinance='%2$s' and ismortgagetype='%3$s'", simplename.get(k), isfinance.get(j), ismortgagetype.get(i));
                    if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))) {
                        // Values follow the column order of the grouped set from
                        // getSetByFinanceType: pid, isgroupnode, level, simplename, isfinance and
                        // ismortgagetype, then stockamount and exceedstock as 0.0.
                        DataSet bizDs = DecisionAnlsHelper.createRow(this.getClass().getName(), rowMeta.getFieldNames(),
                                rowMeta.getDataTypes(),
                                Collections.singletonList(new Object[]{1, "1", "1", simplename.get(k), isfinance.get(j), ismortgagetype.get(i), 0.0D, 0.0D}));
                        ds = ds.union(bizDs);
                    }
                }
            }
        }
        return ds;
    }


    /**
     * Turns one quadrant into rolled-up per-org rows for the org view and current org in paramMap.
     * The full org data set is left-joined with the quadrant on rowid = guaranteeorg, so orgs
     * without contracts still appear.
     */
    private DataSet getSetByFinanceType(DataSet allDs, String financeType, String ismortgageType, Map<String, Object> paramMap) {

        Long orgViewid = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long currentOrgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> subOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewid, currentOrgId, true);
        DataSet allOrgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewid);

        List<String> fieldList = getFieldList();
        // Positions 1 and 2 become constant literals, so joined rows from orgs with no contract
        // still carry this quadrant's codes instead of null.
        fieldList.set(1, String.format("'%s' as isfinance", financeType));
        fieldList.set(2, String.format("'%s' as ismortgagetype", ismortgageType));
        DataSet allDsJoinOrg = allOrgDataSet.leftJoin(allDs)
                .on("rowid", GUARANTEEORG)
                .select(fieldList.toArray(new String[fieldList.size()]))
                .finish();

        DataSet sumDataSetByLevel = DecisionAnlsHelper.getSumDataSetByLevel(allDsJoinOrg, SUM_FIELDS, "simplename,isfinance,ismortgagetype");
        // With no org ids, an empty set with the same row meta is used, which keeps the later
        // unions column-compatible.
        if (CollectionUtils.isEmpty(subOrgIds)) {
            sumDataSetByLevel = DecisionAnlsHelper.createEmptyDataSet(sumDataSetByLevel.getRowMeta().getFieldNames(), sumDataSetByLevel.getRowMeta().getDataTypes());
        } else {
            // Otherwise only orgs in subOrgIds with a positive total are kept. An org with 0 in
            // both amounts is dropped here and may come back as a padded zero row in
            // addAbsentFinance.
            sumDataSetByLevel = sumDataSetByLevel.filter(ROWID + " in orgidparam", Collections.singletonMap("orgidparam", subOrgIds)).filter("stockamount + exceedstock > 0");
        }
        // The six group columns followed by the two sums give the eight-column layout that
        // addAbsentFinance builds its padding rows for.
        DataSet groupSet = sumDataSetByLevel.groupBy(new String[]{
                PID, ISGROUPNODE, LEVEL, SIMPLENAME, ISFINANCE, "ismortgagetype"})
                .sum(SUM_FIELDS.get(0))
                .sum(SUM_FIELDS.get(1)).finish();

        return groupSet;
    }

    /**
     * 需要求和的字段
     */
    @Override
    protected Set<String> getAmountFields() {
        // Returns a new set on each call, so callers cannot change SUM_FIELDS through it.
        return new HashSet<>(SUM_FIELDS);
    }

    /**
     * getSetByFinanceType overwrites indexes 1 and 2, so the order of the first three entries must
     * not change. mixorgname is exposed as simplename, and sumlevel starts at 0.
     */
    private static List<String> getFieldList() {
        List<String> fieldList = new ArrayList<>(12);
        fieldList.add(ROWID);
        fieldList.add("isfinance isfinance");
        fieldList.add("ismortgagetype ismortgagetype");
        fieldList.add("stockamount stockamount");
        fieldList.add("exceedstock exceedstock");
        fieldList.add("mixorgname simplename");
        fieldList.add(GUARANTEEORG);
        fieldList.add(ISGROUPNODE);
        fieldList.add(LEVEL);
        fieldList.add(PID);
        fieldList.add("0 as sumlevel");
        return fieldList;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_exceedstocksumrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // The same param key is returned whatever reportId is passed.
        return PARAM;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        // 表单标识
        parameter.setFormId("tda_exceedstocksumrpt");
        // 传递选中的超股比担保类型参数到联查报表
        Map<String, Object> customParams = new HashMap<>(4);
        // The ids list is passed unchanged under the key exceedstocktype to the
        // tda_exceedstocksumrpt report.
        customParams.put("exceedstocktype", ids);
        parameter.setCustomParams(customParams);
        // 报表名称
        parameter.setCaption(ResManager.loadKDString("担保责任单位分布表", "GuaranteeOrgQingDataPlugin_7", "tmc-tda-report"));
        fireLinkageShowForm(view, parameter);
    }

}
