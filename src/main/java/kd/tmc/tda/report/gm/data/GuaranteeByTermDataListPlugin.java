/*
 * Builds the guarantee term report: guarantee contract amounts per org, split into term buckets,
 * with a total column and a grand total row. queryDataSet tags each contract as mortgage/pledge or
 * surety and computes its term. It does this for the requested term type, or for both original and
 * residual terms when none is given. filterResultDataSet then keeps one term type and the selected
 * guarantee classes, and adds zero rows for missing buckets. It pivots amounts by term, joins them
 * onto the org tree, rolls them up and restricts the result to the chosen orgs. getColumns builds
 * the matching amount columns from GuaranteeTermEnum.
 */
package kd.tmc.tda.report.gm.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.message.service.pa.util.StringUtil;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.GuaranteeTermEnum;
import kd.tmc.tda.common.enums.GuaranteeWayEntityEnum;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.gm.helper.GuaranteeReportHelper;
import kd.tmc.tda.report.gm.qing.data.AbstractGuaranteeByTermQingDataPlugin;

/**
 * @description: 担保期限分析表
 */
public class GuaranteeByTermDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String ORG = "org";

    /**
     * Used both as the query parameter key and as the output column name.
     */
    private static final String TERMTYPE = "termType";

    private static final String ORIGINAL = "original";

    private static final String RESIDUAL = "residual";

    private static final String AMOUNT = "amount";

    private static final String ROWID = "rowid";

    /**
     * Holds 'mortgagetype' for mortgage or pledge contracts and 'ensuretype' for all others.
     */
    private static final String IS_MORTGAGE_TYPE = "ismortgagetype";

    private static final String TERMSORT = "termsort";
    /**
     * Order matters: getColumns captions the first four with GuaranteeTermEnum indices 1 to 4 and
     * treats the fifth as the total.
     */
    private static final List<String> AMOUNT_FIELDS =
            Arrays.asList("inoneyearamount", "onetothreeyearamount", "threetofiveyearamount", "overfiveyearamount", "total_amount");


    /**
     * The result carries dutyamount, dates, guarantee class, org and termType, plus the term
     * columns added by GuaranteeReportHelper.addTermByType.
     */
    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        DataSet allDs = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, orgIds);
        String termType = (String) paramMap.get(TERMTYPE);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // 根据担保方式分为抵质押类（抵押、质押）和保证类
        String ismortgageType = String.format("case when guaranteeway='%1$s' or guaranteeway='%2$s' then 'mortgagetype' else 'ensuretype' end",
                GuaranteeWayEntityEnum.MORTGAGE.getValue(), GuaranteeWayEntityEnum.PLEDGE.getValue());
        allDs = allDs.addField(ismortgageType, IS_MORTGAGE_TYPE);
        // termType starts as a single-space placeholder and is overwritten below with the term
        // type each row was computed for.
        allDs = allDs.select(new String[] {"dutyamount", "enddate", "begindate", "ismortgagetype", "org", "' ' as termType"});
        // 未指定期限类型时同时计算原始期限和剩余期限
        if (StringUtil.isEmpty(termType)) {
            // The residual branch is built from a copy, so both term types come from the same
            // contract rows.
            DataSet residualSet = allDs.copy().updateField(TERMTYPE, "'" + RESIDUAL + "'");
            residualSet = GuaranteeReportHelper.addTermByType(residualSet, RESIDUAL, queryDate, false);
            allDs = GuaranteeReportHelper.addTermByType(allDs.updateField(TERMTYPE, "'" + ORIGINAL + "'"), ORIGINAL, queryDate, false);
            // With no term type given, every contract appears twice, once per term type;
            // filterResultDataSet then keeps only one of them.
            return allDs.union(residualSet);
        }
        allDs = allDs.updateField(TERMTYPE, "'" + termType + "'");
        allDs = GuaranteeReportHelper.addTermByType(allDs, termType, queryDate, false);
        return allDs;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        // A missing term type falls back to original, matching one of the two sets queryDataSet
        // unions when none was given.
        Map<String, Object> paramMap = transQueryParam(queryParam);

        String termType = (String) paramMap.get(TERMTYPE);
        if (StringUtil.isEmpty(termType)) {
            termType = ORIGINAL;
        }
        List<String> ismortgagetypeList = (List<String>) paramMap.get(IS_MORTGAGE_TYPE);
        // With no guarantee class selected, both classes are kept.
        if (ismortgagetypeList == null) {
            ismortgagetypeList = Arrays.asList("mortgagetype", "ensuretype");
        } 
        // 基础过滤
        ds = ds.filter(TERMTYPE + " = selectTermType", Collections.singletonMap("selectTermType", termType));
        ds = ds.filter(IS_MORTGAGE_TYPE + " in ismortgagetypeList", Collections.singletonMap("ismortgagetypeList", ismortgagetypeList));
        // The column order here must match the filler values built in addEmptyRow.
        ds = ds.select(new String[] {ORG, "dutyamount as " + AMOUNT, IS_MORTGAGE_TYPE, TERMTYPE, TERMSORT, "term"});

        // The first selected company supplies the org id for filler rows, so the filter must hold
        // at least one company.
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) queryParam.getFilter().getFilterItem("filter_company").getValue();
        ds = addEmptyRow(ds, termType, parentOrgs.get(0).getLong("id"));
        List<String> sumFields = Collections.singletonList(AMOUNT);
        DataSet changeSet = DecisionAnlsHelper.typeGroupFiledSum(ds, ORG, "", "term", sumFields, new ArrayList<>(16));
        // 插入全部核算主体数据
        Long orgview = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgview);
        List<String> selectField = getSelectField(AMOUNT_FIELDS);
        selectField.add("sortcode");
        // The left join from the org tree keeps orgs that have no guarantees; their amount columns
        // come back empty.
        DataSet orgJoinSet = orgDateSet.leftJoin(changeSet).on(ROWID, ORG).select(selectField.toArray(new String[0])).finish();
        DataSet sumDataSet = getSumDataSetByLevel(orgJoinSet, AMOUNT_FIELDS, "sortcode,orgname,mixorgname,rowid orgid");
        List<Long> subOrgids = (List<Long>) paramMap.get("suborgids");
        // When no sub-orgs are given, rows are limited to all the queried orgs instead.
        if (EmptyUtil.isEmpty(subOrgids)) {
            subOrgids = (List<Long>) paramMap.get("allorgids");
        }
        sumDataSet = sumDataSet.filter("rowid in orgidparam", Collections.singletonMap("orgidparam", subOrgids));

        // The grand total row is appended after the org rows.
        DataSet totalSet = addAllTotalDataSet(sumDataSet, AMOUNT_FIELDS, "mixorgname");

        return sumDataSet.union(totalSet);
    }

    /**
     * Adds one zero-amount row for each non-UNKNOWN term bucket absent from ds, so every bucket
     * column appears after the pivot.
     */
    private DataSet addEmptyRow(DataSet ds, String termType, long id) {
        // Grouping a copy on termsort collects the distinct bucket indices present without
        // consuming ds.
        DataSet copy = ds.copy().groupBy(new String[] {TERMSORT}).finish();
        Set<Integer> dateRangs = new HashSet<>(10);
        RowMeta rowMeta = ds.getRowMeta();
        while (copy.hasNext()) {
            Row row = copy.next();
            Integer termsort = row.getInteger(TERMSORT);
            dateRangs.add(termsort);
        }
        for (GuaranteeTermEnum guaranteeTermEnum : GuaranteeTermEnum.values()) {
            if (guaranteeTermEnum != GuaranteeTermEnum.UNKNOWN) {
                Integer dateRangeTermSort = guaranteeTermEnum.getIndex();
                // add returns false for an index already present; e.g. if the data has only
                // indices 1 and 3, a row is added for each other non-UNKNOWN index.
                if (dateRangs.add(dateRangeTermSort)) {
                    // The filler amount is 0.0, so it adds nothing to any sum. Its values follow
                    // the select order: org, amount, class, termType, termsort, term.
                    DataSet gmTermDateSet = DecisionAnlsHelper.createRow(AbstractGuaranteeByTermQingDataPlugin.class.getName(), rowMeta.getFieldNames(), 
                    rowMeta.getDataTypes(), Collections.singletonList(
                                                                new Object[] {id, 0.0, "ensuretype", termType, guaranteeTermEnum.getIndex(),
                                                                guaranteeTermEnum.getNumber()}));
                    ds = ds.union(gmTermDateSet);
                }
            }
        }
        return ds;
    }

    /**
     * Returns a new mutable list: the given amount fields plus org-tree columns and a constant
     * sumlevel of 0; callers may append further fields.
     */
    public static List<String> getSelectField(List<String> sumField) {
        List<String> selectField = new ArrayList<>(30);
        selectField.addAll(sumField);
        selectField.add("mixorgname orgname");
        selectField.add("mixorgname");
        selectField.add(ROWID);
        selectField.add(ORG + " as orgid");
        selectField.add("pid");
        selectField.add("isgroupnode");
        selectField.add("level");
        selectField.add("0 sumlevel");
        return selectField;
    }

    /**
     * Appends one decimal column (scale 2, zeros shown) for each of the first four amount fields,
     * captioned from the enum at the same index, then the total column.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        int index = 1;
        for (String field : AMOUNT_FIELDS) {
            //不需要合计金额列
            if (index == 5) {
                break;
            }
            ReportColumn newCol = new ReportColumn();
            newCol.setFieldKey(field);
            newCol.setFieldType("decimal");
            newCol.setZeroShow(true);
            newCol.setScale(2);
            GuaranteeTermEnum enumByIndex = GuaranteeTermEnum.getEnumByIndex(index);
            newCol.setCaption(new LocaleString(enumByIndex.getText().loadKDString()));
            columns.add(newCol);
            index++;
        }
        
        ReportColumn totalField = new ReportColumn();
        totalField.setFieldKey("total_amount");
        totalField.setFieldType("decimal");
        totalField.setZeroShow(true);
        totalField.setScale(2);
        totalField.setCaption(new LocaleString(ResManager.loadKDString("合计金额", "GuaranteeByTermDataListPlugin_0", "tmc-tda-report", new Object[0])));
        columns.add(totalField);
        return columns;
    }

    @Override
    protected Set<String> getAmountFields() {
        // A new set is built on each call, holding all five amount fields, including the total.
        Set<String> fields = new HashSet<>(10);
        fields.addAll(AMOUNT_FIELDS);
        return fields;
    }
}
