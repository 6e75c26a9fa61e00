/*
 * Builds a financing-structure analysis dataset for a Qing report from valid financing details,
 * with amounts for the current month, the year to date and the full outstanding stock. getDataSet
 * reclassifies the detail rows into seven amount columns and aggregates each period by in-group
 * and out-group through getSumDataSet. It keeps only second-level orgs with a positive total, then
 * pivots each aggregated row into one row per financing type for the in-group, out-group and
 * combined views. dealStartintdateByType supplies the period filters and fills the parameter map
 * those filters read. Clicking the chart opens the tda_findebtsumrpt report.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.enums.FinanceStatisticTypeEnum;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.TdaParameterHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @description: 融资结构分析
 */
public class FinanceStruAnalyQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String SIMPLENAME = "simplename";
    private static final String BANKLOANS = "bankloans";
    private static final String ISSUANCEOFBOND = "issuanceofbond";
    private static final String BUSINESSBORROW = "businessborrow";
    private static final String FINCOMPAMT = "fincompamt";
    private static final String FINLEASINGAMT = "finleasingamt";
    private static final String SETTLECENTERAMT = "settlecenteramt";
    private static final String OTHERAMOUNT = "otheramount";
    private static final String ORGID = "org";
    private static final String PARAM = "param";
    private static final String PARAMNAME = "paramname";
    private static final String FINANCETYPE = "financetype";
    private static final String AMOUNT = "amount";
    private static final String FINANCETYPENAME = "financetypename";
    private static final String STATISTICS_TYPE = "statisticsType";
    private static final String ISOUTGROUP = "isoutgroup";
    private static final String FINANCINGNATURE = "financingnature";
    private static final String FINANCINGNATURENAME = "financingnaturename";


    /**
     * The seven amount columns that DecisionAnlsHelper.getSumDataSetByLevel rolls up inside
     * getSumDataSet.
     */
    private List<String> SUM_FIELDS = Arrays.asList(new String[] { BANKLOANS, ISSUANCEOFBOND, BUSINESSBORROW, FINCOMPAMT,FINLEASINGAMT,SETTLECENTERAMT, OTHERAMOUNT});

    /**
     * Column order of the pivoted output. buildDataSetRow must add its values in exactly this
     * order, and newDataTypes must keep the same positions.
     */
    private static final String[] newFieldNames = {SIMPLENAME,PARAM,PARAMNAME,FINANCETYPE,FINANCETYPENAME,AMOUNT,ISOUTGROUP};

    private static final DataType[] newDataTypes = {DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType,DataType.StringType,DataType.BigDecimalType,DataType.IntegerType};

    /**
     * Each entry is field key, localized label, Qing field type and a false flag; only amount is
     * numeric. The financingnature columns are not built by the row builder but added at the end
     * of getDataSet, while isoutgroup is in the data and not declared here.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{SIMPLENAME,
                ResManager.loadKDString("组织简称", "FinanceStruAnalyQingAnlsPlugin_1", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[]{PARAM,
                ResManager.loadKDString("参数", "FinanceStruAnalyQingAnlsPlugin_6", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[]{PARAMNAME,
                ResManager.loadKDString("参数名称", "FinanceStruAnalyQingAnlsPlugin_7", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[]{FINANCETYPE,
                ResManager.loadKDString("融资结构类型", "FinanceStruAnalyQingAnlsPlugin_8", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[]{FINANCETYPENAME,
                ResManager.loadKDString("融资结构类型名称", "FinanceStruAnalyQingAnlsPlugin_9", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[]{AMOUNT,
                ResManager.loadKDString("金额", "FinanceStruAnalyQingAnlsPlugin_10", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{FINANCINGNATURE,
                ResManager.loadKDString("融资性质", "FinanceStruAnalyQingAnlsPlugin_11", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[]{FINANCINGNATURENAME,
                ResManager.loadKDString("融资性质名称", "FinanceStruAnalyQingAnlsPlugin_12", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        return field;
    }

    /**
     * Returns one row per organization short name, period parameter, financing nature and
     * financing type, with the amount for that combination.
     */
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = getOrgIds(paramMap);

        // 查询日期 startintdate
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // 获取有效融资明细
        DataSet ds = FinanceDataHelper.getFinanceDataSet(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId, orgId);
        // The balance used in every amount column below is repayamount with rowoffset added.
        ds = ds.updateField("repayamount","repayamount + rowoffset");

        // 结算中心负债
        DataSet[] splitDataSet = ds.splitByFilter(new String[] { "isoutgroup = 0 and sourcetype = 0 and creditortype = 'settlecenter'",
                "isoutgroup = 0 and creditortype = 'fincom'"}, true);
        DataSet settleDataSet = splitDataSet[0].updateField("financetype", "5");
        DataSet finCompDataSet = splitDataSet[1].updateField("financetype", "4");

        // Regroups the relabelled settlement-center and finance-company rows with the untouched
        // rest, so the financetype codes 4 and 5 now mark in-group settlement and finance-company
        // debt.
        ds = settleDataSet.union(new DataSet[] { finCompDataSet, splitDataSet[2]});
        // Spreads each row's balance into exactly one amount column by financetype, and for type 3
        // also by sourcetype. For example, financetype 3 with sourcetype 0 and balance 100 gives
        // otheramount 100 and zero elsewhere. A type 3 row whose sourcetype is neither 0 nor 3
        // lands in no column.
        ds = ds.select("org,isoutgroup,startintdate"
                + ",case when financetype = 0 then repayamount else 0 end as bankloans"
                + ",case when financetype = 1 then repayamount else 0 end as issuanceofbond "
                + ",case when financetype = 2 then repayamount else 0 end as businessborrow"
                + ",case when sourcetype = 3 and financetype = 3 then repayamount else 0 end as finleasingamt"
                + ",case when financetype = 4 then repayamount else 0 end as fincompamt"
                + ",case when financetype = 5 then repayamount else 0 end as settlecenteramt"
                + ",case when sourcetype = 0 and financetype = 3 then repayamount else 0 end as otheramount");

        // Second-level orgs under the selected org; the result is later narrowed to these rowids.
        List<Long> subOrgIds = TmcOrgDataHelper.getSecondOrgIds(orgViewId, orgId, true, true);
        List<String> fieldList = getFieldList();
        DataSet allOrgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        Map<String, Object> paramsMap = new HashMap<>(8);
        // Both calls write their date bounds into paramsMap, and the returned filter strings refer
        // to those keys by name, so paramsMap must be passed with them to splitByFilter.
        String monthExpr = dealStartintdateByType(queryDate, FinanceStatisticTypeEnum.MONTH.getValue(), paramsMap);
        String yearExpr = dealStartintdateByType(queryDate, FinanceStatisticTypeEnum.YEAR.getValue(), paramsMap);
        String[] filterExprs = { monthExpr, yearExpr };
        // ds is copied here because the uncopied ds is still needed for the stock totals. With
        // false, only the month and year subsets are returned and rows outside both ranges are
        // dropped.
        DataSet[] splitDs = DataSetHelper.splitByFilter(ds.copy(), filterExprs, paramsMap, false);

        // 月新增
        DataSet monthDataSet = splitDs[0].updateField("startintdate", "'" + FinanceStatisticTypeEnum.MONTH.getValue() + "'");
        // The startintdate column is overwritten with the period code before aggregation. The org
        // dataset is copied because the original is reserved for the stock call.
        monthDataSet = getSumDataSet(allOrgDataSet.copy(), monthDataSet, fieldList, FinanceStatisticTypeEnum.MONTH);

        // 年新增
        DataSet yearDataSet = splitDs[1].updateField("startintdate", "'" + FinanceStatisticTypeEnum.YEAR.getValue() + "'");
        yearDataSet = getSumDataSet(allOrgDataSet.copy(), yearDataSet, fieldList, FinanceStatisticTypeEnum.YEAR);

        // 存量
        DataSet stockDataSet = getSumDataSet(allOrgDataSet, ds, fieldList, FinanceStatisticTypeEnum.ALL);

        // Stacks month, year and stock aggregates; the param column added in getSumDataSet tells
        // the three apart.
        DataSet unionDataSet = monthDataSet.union(new DataSet[] { yearDataSet, stockDataSet });
        RowMeta rowMeta = unionDataSet.getRowMeta();
        // With no aggregated rows at all, the method returns early with an empty dataset of the
        // union's row layout.
        if (unionDataSet.isEmpty())
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
        // Without any second-level orgs the union is emptied, so the loop below runs zero times
        // and only an empty pivoted result with the built schema remains.
        if (CollectionUtils.isEmpty(subOrgIds)) {
            unionDataSet = DecisionAnlsHelper.createEmptyDataSet(unionDataSet.getRowMeta());
        } else {
            // Drops rows whose rowid is outside the second-level orgs and rows whose seven amounts
            // do not sum above zero. A row with all zeros or a negative net total is discarded.
            unionDataSet = unionDataSet.copy()
                    .filter("rowid in orgidparam", Collections.singletonMap("orgidparam", subOrgIds))
                    .filter(
                            "bankloans + issuanceofbond + businessborrow + finleasingamt + fincompamt + settlecenteramt + otheramount > 0");
        }
        // Rows with the same short name, period and in/out flag are summed together, so two orgs
        // sharing a simplename merge into one row here.
        DataSet groupSet = unionDataSet.groupBy(new String[]{SIMPLENAME,PARAM,PARAMNAME,ISOUTGROUP}).sum(BANKLOANS).sum(ISSUANCEOFBOND).sum(BUSINESSBORROW).sum(FINCOMPAMT).sum(FINLEASINGAMT).sum(SETTLECENTERAMT).sum(OTHERAMOUNT).finish();
        RowMeta builderMeta = RowMetaFactory.createRowMeta(newFieldNames, newDataTypes);
        DataSetBuilder builder = Algo.create("FinanceStruAnalyQingAnlsPlugin.newDataSet").createDataSetBuilder(builderMeta);
        // These two parameter flags decide whether company-borrowing (type 3) and
        // settlement-center (type 6) rows are emitted at all; the other types are always written,
        // even with a zero amount.
        boolean containCompany = TdaParameterHelper.getFinCompanyFlag();
        boolean containSettle = TdaParameterHelper.getFinSettleFinFlag();
        for (Row row: groupSet) {
            String simpleName = row.getString(SIMPLENAME);
            String param = row.getString(PARAM);
            String paramName = row.getString(PARAMNAME);
            BigDecimal bankAmount = row.getBigDecimal(BANKLOANS);
            BigDecimal bondAmount = row.getBigDecimal(ISSUANCEOFBOND);
            BigDecimal companyAmount = row.getBigDecimal(BUSINESSBORROW);
            BigDecimal finCompAmount = row.getBigDecimal(FINCOMPAMT);
            BigDecimal finLeasingAmount = row.getBigDecimal(FINLEASINGAMT);
            BigDecimal settleCenterAmount = row.getBigDecimal(SETTLECENTERAMT);
            BigDecimal otherAmount = row.getBigDecimal(OTHERAMOUNT);
            Integer isOut = row.getInteger(ISOUTGROUP);


            // Out-group rows get bank, bond, optional company and other. Other is otheramount plus
            // finleasingamt: bank 100, other 20 and leasing 30 give rows 1 = 100, 2 = 0 and 7 =
            // 50, all tagged 1.
            if (isOut == 1) {
                List<Object> bankRow = buildDataSetRow(simpleName, param, paramName, "1", bankAmount, isOut,ResManager.loadKDString("银行借款", "FinanceStruAnalyQingAnlsPlugin_2", "tmc-tda-report", new Object[0]));
                builder.append(bankRow.toArray());
                List<Object> bondRow = buildDataSetRow(simpleName, param,paramName,"2",bondAmount,isOut,ResManager.loadKDString("发行债券", "FinanceStruAnalyQingAnlsPlugin_3", "tmc-tda-report", new Object[0]));
                builder.append(bondRow.toArray());
                if (containCompany) {
                    List<Object> companyRowOut = buildDataSetRow(simpleName, param, paramName, "3", companyAmount, isOut,ResManager.loadKDString("企业借款", "FinanceStruAnalyQingAnlsPlugin_4", "tmc-tda-report", new Object[0]));
                    builder.append(companyRowOut.toArray());
                }
                List<Object> otherRow = buildDataSetRow(simpleName, param, paramName, "7", otherAmount.add(finLeasingAmount), isOut,ResManager.loadKDString("其他", "FinanceStruAnalyQingAnlsPlugin_5", "tmc-tda-report", new Object[0]));
                builder.append(otherRow.toArray());
            } else {
                List<Object> finCompRow = buildDataSetRow(simpleName, param, paramName, "4", finCompAmount, isOut,ResManager.loadKDString( "财司借款", "FinanceStruAnalyQingAnlsPlugin_13", "tmc-tda-report", new Object[0]));
                builder.append(finCompRow.toArray());
                if(containSettle){
                    List<Object> settleCenterRow = buildDataSetRow(simpleName, param, paramName, "6", settleCenterAmount, isOut,ResManager.loadKDString( "结算中心", "FinanceStruAnalyQingAnlsPlugin_15", "tmc-tda-report", new Object[0]));
                    builder.append(settleCenterRow.toArray());
                }
                List<Object> finLeasingRow = buildDataSetRow(simpleName, param, paramName, "5", finLeasingAmount, isOut,ResManager.loadKDString( "融资租赁", "FinanceStruAnalyQingAnlsPlugin_14", "tmc-tda-report", new Object[0]));
                builder.append(finLeasingRow.toArray());
                if(containCompany){
                    List<Object> companyRowIn = buildDataSetRow(simpleName, param, paramName, "3", companyAmount, isOut,ResManager.loadKDString("企业借款", "FinanceStruAnalyQingAnlsPlugin_4", "tmc-tda-report", new Object[0]));
                    builder.append(companyRowIn.toArray());
                }
            }
            // Every grouped row, in-group or out, also writes a set tagged 3 for the combined
            // view. A name and period with both in-group and out-group rows therefore produces two
            // such sets. In this set, leasing is folded into type 7 rather than given a type 5
            // row.
            List<Object> allBankRow = buildDataSetRow(simpleName, param, paramName, "1", bankAmount, 3,ResManager.loadKDString("银行借款", "FinanceStruAnalyQingAnlsPlugin_2", "tmc-tda-report", new Object[0]));
            builder.append(allBankRow.toArray());
            List<Object> allBondRow = buildDataSetRow(simpleName, param,paramName,"2",bondAmount,3,ResManager.loadKDString("发行债券", "FinanceStruAnalyQingAnlsPlugin_3", "tmc-tda-report", new Object[0]));
            builder.append(allBondRow.toArray());
            if (containCompany) {
                List<Object> allCompanyRow = buildDataSetRow(simpleName, param, paramName, "3", companyAmount, 3,ResManager.loadKDString("企业借款", "FinanceStruAnalyQingAnlsPlugin_4", "tmc-tda-report", new Object[0]));
                builder.append(allCompanyRow.toArray());
            }
            List<Object> allFinCompRow = buildDataSetRow(simpleName, param, paramName, "4", finCompAmount,3,ResManager.loadKDString( "财司借款", "FinanceStruAnalyQingAnlsPlugin_13", "tmc-tda-report", new Object[0]));
            builder.append(allFinCompRow.toArray());
            if(containSettle){
                List<Object> allSettleCenterRow = buildDataSetRow(simpleName, param, paramName, "6", settleCenterAmount, 3,ResManager.loadKDString( "结算中心", "FinanceStruAnalyQingAnlsPlugin_15", "tmc-tda-report", new Object[0]));
                builder.append(allSettleCenterRow.toArray());
            }
            List<Object> allOtherRow = buildDataSetRow(simpleName, param, paramName, "7", otherAmount.add(finLeasingAmount), 3,ResManager.loadKDString("其他", "FinanceStruAnalyQingAnlsPlugin_5", "tmc-tda-report", new Object[0]));
            builder.append(allOtherRow.toArray());
        }
        // The built rows are extended with the two financing-nature columns derived from
        // isoutgroup.
        DataSet resultDS = builder.build();
        String financeNameStr = "case when isoutgroup = 1 then '%1$s' when isoutgroup = 0 then '%2$s' else '%3$s' end as financingnaturename";
        String financeNameExpr = String.format(financeNameStr, ResManager.loadKDString("集团外", "FinanceStruAnalyQingAnlsPlugin_16", "tmc-tda-report", new Object[0])
                , ResManager.loadKDString("集团内", "FinanceStruAnalyQingAnlsPlugin_17", "tmc-tda-report", new Object[0])
                ,ResManager.loadKDString("全部", "FinanceStruAnalyQingAnlsPlugin_18", "tmc-tda-report", new Object[0]));
        // Maps isoutgroup 1 to nature '3' (out-group), 0 to '2' (in-group) and the combined value
        // 3 to '1' (all), with the matching localized names from financeNameExpr.
        resultDS = resultDS.addFields(new String[]{"case when isoutgroup = 1 then '3' when isoutgroup = 0 then '2' else '1' end as financingnature", financeNameExpr}, new String[] {FINANCINGNATURE,FINANCINGNATURENAME});

        return resultDS;
    }

    /**
     * The parameters arrive with finTypeName last, but the row places it before the amount to
     * match newFieldNames.
     */
    private List<Object> buildDataSetRow(String simpleName,String param,String paramName,String finType,BigDecimal amt,Integer isOut,String finTypeName) {
        List<Object> row = new ArrayList<>(newFieldNames.length);
        row.add(simpleName);
        row.add(param);
        row.add(paramName);
        row.add(finType);
        row.add(finTypeName);
        row.add(amt);
        row.add(isOut);
        return row;
    }

    /**
     * Builds a named-parameter filter on startintdate for the given period and stores the bound
     * dates in paramsMap under the names the filter uses.
     */
    private static String dealStartintdateByType(Date queryDate, String type, Map<String, Object> paramsMap) {
        if (type.equals(FinanceStatisticTypeEnum.MONTH.getValue())) {
            QFilter qFilter = new QFilter("startintdate", ">=", "monthFirstDay");
            qFilter.and("startintdate", "<=", "monthLsatDay");
            paramsMap.put("monthFirstDay", DateUtils.getFirstDayOfMonth(queryDate));
            paramsMap.put("monthLsatDay", DateUtils.getLastDayOfMonth(queryDate));
            // Removing the quotes turns the quoted key names into references that splitByFilter
            // resolves from paramsMap.
            return qFilter.toString().replace("'", "");
        }
        if (type.equals(FinanceStatisticTypeEnum.YEAR.getValue())) {
            QFilter qFilter = new QFilter("startintdate", ">=", "yearFirstDay");
            qFilter.and("startintdate", "<=", "yearLsatDay");
            paramsMap.put("yearFirstDay", DateUtils.getFirstYearDate(queryDate));
            // The year window ends at the query date itself, while the month window spans the
            // whole month containing it.
            paramsMap.put("yearLsatDay", queryDate);
            return qFilter.toString().replace("'", "");
        }
        // Any other type yields an empty filter string and adds nothing to paramsMap.
        return "";
    }

    /**
     * Returns per-org totals for one period, with one set for in-group and one for out-group rows,
     * each rolled up by org level and tagged with the period's param and name.
     */
    private DataSet getSumDataSet(DataSet allOrgDataSet, DataSet sourceDataSet, List<String> fieldList, FinanceStatisticTypeEnum typeEnum) {
        // 01 集团内外分组
        DataSet inOutDs[] = sourceDataSet.splitByFilter(new String[]{"isoutgroup=0", "isoutgroup=1"}, false);
        for (int i = 0; i < inOutDs.length; i++) {
            sourceDataSet = inOutDs[i]
                    .groupBy(new String[]{ORGID})
                    .sum(BANKLOANS).sum(ISSUANCEOFBOND).sum(BUSINESSBORROW).sum(FINCOMPAMT).sum(FINLEASINGAMT).sum(SETTLECENTERAMT).sum(OTHERAMOUNT)
                    .finish();

            // Left-joining from the full org tree keeps orgs with no financing so the level
            // roll-up can still add their children's amounts into them.
            DataSet allDsJoinOrg = allOrgDataSet
                    .leftJoin(sourceDataSet)
                    .on("rowid", ORGID)
                    .select(fieldList.toArray(new String[fieldList.size()]))
                    .finish();
            //sumLevel对集团自己和子节点进行过滤   list添加simplename
            inOutDs[i] = DecisionAnlsHelper.getSumDataSetByLevel(allDsJoinOrg, SUM_FIELDS, "simplename")
                    .addField(String.valueOf(i), ISOUTGROUP);
        }

        // Combines the in-group and out-group rolled-up sets into one dataset.
        DataSet resultSet = inOutDs[0].union(inOutDs[1]);

        // 03 增加融资结构类型参数，融资结构类型参数名称字段
        return resultSet.addFields(new String[]{"'" + typeEnum.getValue() + "'", "'" + typeEnum.getName() + "'"}, new String[]{PARAM, PARAMNAME});
    }

    /**
     * Projection used after the org join: org tree columns for the level roll-up plus the seven
     * amounts.
     */
    private static List<String> getFieldList() {
        List<String> fieldList = new ArrayList<>(16);
        fieldList.add("rowid");
        fieldList.add(BANKLOANS);
        fieldList.add(ISSUANCEOFBOND);
        fieldList.add(BUSINESSBORROW);
        fieldList.add(FINCOMPAMT);
        fieldList.add(FINLEASINGAMT);
        fieldList.add(SETTLECENTERAMT);
        fieldList.add(OTHERAMOUNT);
        fieldList.add("isgroupnode");
        fieldList.add("level");
        fieldList.add("pid");
        // Seeds sumlevel at 0 for every row before the level roll-up.
        fieldList.add("0 as sumlevel");
        // Exposes mixorgname under the simplename key that the roll-up and the later grouping use.
        fieldList.add("mixorgname simplename");
        return fieldList;
    }

    @Override
    protected Set<String> getAmountFields() {
        // Only the pivoted amount column is treated as a monetary field.
        return Collections.singleton("amount");
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // Opens the linked debt summary report with the first clicked id as its statistics type.
        // An empty id list fails at ids.get(0) before any form is shown.
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("tda_findebtsumrpt");
        parameter.getCustomParams().put(STATISTICS_TYPE, ids.get(0));
        fireLinkageShowForm(view, parameter);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Returns param for every report id.
        return "param";
    }

    @Override
    protected List<String> getLinkReport() {
        // The only linked report, the same form that fireLinkageInfo opens.
        return Collections.singletonList("tda_findebtsumrpt");
    }
}
