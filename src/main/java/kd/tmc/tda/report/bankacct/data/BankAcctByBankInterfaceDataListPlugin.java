/*
 * Builds a bank-account report that counts, for each organization in an org view, accounts opened
 * with and without a bank interface, split into domestic and overseas, along with RPA counts,
 * other-institution accounts and opening rates. queryDataSet loads accounts and left-joins RPA
 * counts from an extension point. filterResultDataSet then pivots those rows into per-org columns
 * via processDataSet, rolls them up along the org tree and appends a total row. It then derives
 * subtotals and rates and hands the result to an extension point. processDataSet appends the
 * dynamic bankcate_ and fincom_ fields to the instance list allSumFilds, and filterResultDataSet's
 * total row and tree roll-up depend on that list.
 */
package kd.tmc.tda.report.bankacct.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.sdk.tmc.tda.extpoint.bankacct.IBankAcctByBankInterfaceRPA;
import kd.sdk.tmc.tda.extpoint.bankacct.IBankAcctInterface;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.TdaFinOrgTypeEnum;
import kd.tmc.tda.common.helper.BasicParamHelper;
import kd.tmc.tda.report.bankacct.extpoint.BankInterfaceRPADefaultExt;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * Report data plugin; getColumns inserts one column for each configured financial-institution type
 * so that the dynamic bankcate_ fields built in processDataSet have matching report columns.
 */
public class BankAcctByBankInterfaceDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final Log logger = LogFactory.getLog(BankAcctByBankInterfaceDataListPlugin.class);
    /**
     * Order matters: indexes 0 to 3 are read by position in filterResultDataSet as domestic-false,
     * domestic-true, overseas-false and overseas-true when building the rate formulas.
     */
    private static final List<String> FINCOM_FIELDS = Arrays.asList("fincom_domestic_bi_false","fincom_domestic_bi_true","fincom_overseas_bi_false","fincom_overseas_bi_true");
    private static final String ORG = "org";
    private static final String ORG_NAME = "org_name";
    private static final String MIX_ORGNAME = "mixorgname";
    private static final String ROWID = "rowid";
    private static final String PID = "pid";
    private static final String ISGROUPNODE = "isgroupnode";
    private static final String LEVEL = "level";
    private static final String BANK_INTERFACE = "bankinterface";
    private static final String BANK_ACCTS = "bankaccts";
    private static final String COMPANY_ACCTS = "companyaccts";
    private static final String ACCTS = "accts";
    private static final String DOMESTIC_BI_TRUE = "domestic_bi_true";
    private static final String DOMESTIC_BI_FALSE = "domestic_bi_false";
    private static final String DOMESTIC_RPA = "domestic_rpa";
    private static final String DOMESTIC_SUBTOTAL = "domestic_subtotal";
    private static final String OVERSEAS_BI_TRUE = "overseas_bi_true";
    private static final String OVERSEAS_BI_FALSE = "overseas_bi_false";
    private static final String OVERSEAS_RPA = "overseas_rpa";
    private static final String OVERSEAS_SUBTOTAL = "overseas_subtotal";
    private static final String RPA_COUNT = "rpa_count";
    private static final String DOMESTIC_OPENING_RATE = "domestic_opening_rate";
    private static final String OVERSEAS_OPENING_RATE = "overseas_opening_rate";
    private static final String OPENING_RATE = "opening_rate";
    /**
     * Base pivot columns every org row must carry; processDataSet adds any that no data produced,
     * so later formulas can always reference them.
     */
    private static List<String> sumFields = new ArrayList<>(Arrays.asList(DOMESTIC_BI_TRUE,DOMESTIC_BI_FALSE,OVERSEAS_BI_TRUE,OVERSEAS_BI_FALSE,DOMESTIC_RPA,OVERSEAS_RPA));
    /**
     * Per-instance copy of sumFields that processDataSet extends with the bankcate_ and fincom_
     * columns before it is used for tree sums and the total row.
     */
    List<String> allSumFilds = new ArrayList<>(sumFields);


    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        // 1.拼接查询对象
        Map<String, Object> transQueryParam = transQueryParam(reportQueryParam);
        // 2.获取数据
        DataSet bankAcctRPASet = getBankAcctRPASet(transQueryParam);
        // 3.返回数据筛选字段减少收集数据量
        return bankAcctRPASet.select(new String[]{"id", ORG, "areas", "finorgtype", "bankinterface", "rpa_count", "bankcate"});
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        // 1.获取报表数据集元数据
        RowMeta rowMeta = ds.getRowMeta();
        // 2.如果查询到的数据为空，则返回一个空数据集
        if (ds.isEmpty()) {
            // 返回空数据集
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
        }
        // 3.筛选条件拼接
        Map<String, Object> reportQueryMap = transQueryParam(queryParam);
        // 4.处理ds数据
        ds = processDataSet(ds, reportQueryMap);

        // 判断使用子组织
        List<Long> subOrgIds;
        // Explicit sub-organization ids take precedence; the full org id list is used only when
        // none were given.
        if (EmptyUtil.isNoEmpty(reportQueryMap.get("suborgids"))) {
            subOrgIds = (List<Long>) reportQueryMap.get("suborgids");
        } else {
            subOrgIds = (List<Long>) reportQueryMap.get("allorgids");
        }
        // 如果子组织id不为空，则根据子组织id对数据进行过滤
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            // Keeps only rows whose org is in the chosen id list, written as an in-list
            // expression.
            ds = ds.where(ORG + " in (" + TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
        }
        // 添加合计行
        DataSet sDataSet = DecisionAnlsHelper.addAllTotalDataSet(ds, allSumFilds, ORG_NAME);
        // The total row was taken from ds before this sort, so it stays last after the union
        // below.
        if (Arrays.asList(ds.getRowMeta().getFieldNames()).contains("sortcode")) {
            ds = ds.orderBy(new String[]{"sortcode"});
        }
        // 将添加合计行的子数据集合并到原始数据集中
        DataSet resultSet = ds.union(sDataSet);
        // Column produced by the bankcate_ pivot for the financial-company institution type; it
        // exists only if such accounts were found.
        String companyField = "bankcate_" + TdaFinOrgTypeEnum.FINCOMP.getValue();
        // 不包含财务公司分类字段时，公司账户数取0
        if (resultSet.getRowMeta().getFieldIndex(companyField,false) < 0) {
            resultSet = resultSet.addField("0", COMPANY_ACCTS);
        } else {
            resultSet = resultSet.addField(companyField, COMPANY_ACCTS);
        }
        // Example: 6 interface and 4 non-interface domestic accounts give domestic_subtotal 10.
        resultSet = resultSet.addField(DOMESTIC_BI_TRUE + " + " + DOMESTIC_BI_FALSE, DOMESTIC_SUBTOTAL);
        resultSet = resultSet.addField(OVERSEAS_BI_TRUE + " + " + OVERSEAS_BI_FALSE, OVERSEAS_SUBTOTAL);
        // 添加银行账户总计
        resultSet = resultSet.addField(DOMESTIC_SUBTOTAL + " + " + OVERSEAS_SUBTOTAL, BANK_ACCTS);
        // 添加账户总计，包含动态的银行分类列
        String accts = String.join("+", Arrays.stream(resultSet.getRowMeta().getFieldNames()).filter(fieldName -> fieldName.startsWith("bankcate_")).collect(Collectors.toSet()));
        // accts is empty when no bankcate_ column exists, and "bank_accts + " would then be an
        // invalid expression, so bank_accts alone is used.
        if (EmptyUtil.isNoEmpty(accts)) {
            resultSet = resultSet.addField(BANK_ACCTS + " + " + accts, ACCTS);
        } else {
            resultSet = resultSet.addField(BANK_ACCTS, ACCTS);
        }
        // 更新值为空的不合理数据
        resultSet = DecisionAnlsHelper.updateValueWhenNull(resultSet,
                Arrays.asList(DOMESTIC_BI_TRUE, DOMESTIC_SUBTOTAL, FINCOM_FIELDS.get(0), FINCOM_FIELDS.get(1),
                        OVERSEAS_BI_TRUE, OVERSEAS_SUBTOTAL, FINCOM_FIELDS.get(2), FINCOM_FIELDS.get(3), COMPANY_ACCTS, ACCTS));
        // 添加国内开户率
        resultSet = resultSet.addField("case when (" + DOMESTIC_SUBTOTAL + " + " + FINCOM_FIELDS.get(0) + " + " + FINCOM_FIELDS.get(1) + ") = 0 then 0.00 " +
                "else (" + DOMESTIC_BI_TRUE + " + " + FINCOM_FIELDS.get(1) + ")*1.0/(" + DOMESTIC_SUBTOTAL + " + " + FINCOM_FIELDS.get(0) + " + " + FINCOM_FIELDS.get(1) + ") end"
                , DOMESTIC_OPENING_RATE);
        // 添加境外开户率
        resultSet = resultSet.addField("case when (" + OVERSEAS_SUBTOTAL + " + " + FINCOM_FIELDS.get(2) + " + " + FINCOM_FIELDS.get(3) + ") = 0 then 0.00 " +
                        "else (" + OVERSEAS_BI_TRUE + " + " + FINCOM_FIELDS.get(3) + ")*1.0/(" + OVERSEAS_SUBTOTAL + " + " + FINCOM_FIELDS.get(2) + " + " + FINCOM_FIELDS.get(3) + ") end"
                , OVERSEAS_OPENING_RATE);
        // 添加总开户率
        resultSet = resultSet.addField("case when (" + DOMESTIC_SUBTOTAL + " + " + OVERSEAS_SUBTOTAL + " + " + COMPANY_ACCTS + ") = 0 then 0.00 " +
                        "else (" + DOMESTIC_BI_TRUE + " + " + OVERSEAS_BI_TRUE + " + " + FINCOM_FIELDS.get(1) + " + " + FINCOM_FIELDS.get(3) + ")*1.0/(" + DOMESTIC_SUBTOTAL + " + " + OVERSEAS_SUBTOTAL + " + " + COMPANY_ACCTS + ") end"
                , OPENING_RATE);
        // Drops org rows, and a total row, that end up with no accounts of any kind.
        resultSet = resultSet.filter("accts != 0 and accts != null");
        // 通过扩展点处理结果数据集
        resultSet = getReportDataSetExt(resultSet, queryParam);
        // 返回结果集,添加rowid -> orgid
        return resultSet.addField(ROWID, "orgid");
    }


    /**
     * 获取查询后的数据
     */
    private DataSet getBankAcctRPASet(Map<String, Object> reportQueryMap) {
        // 查询
        DataSet bankAcctSet = BankAcctHelper.query(this.getClass().getName(), reportQueryMap);
        // 筛选返回字段，减少收集数量
        bankAcctSet = bankAcctSet.select(new String[]{"id", ORG, "areas", "finorgtype", "bankinterface", "bankcate"});
        // 拆分数据集，第一组用于收集需要查询rpa的账户
        DataSet[] bankAcctSets = bankAcctSet.splitByFilter(new String[]{"true", "true"}, false);
        // Both split conditions are the constant true, so each output holds the same rows; the
        // first is consumed here to collect ids and the second is kept for the join.
        Iterator<Row> iterator = bankAcctSets[0].iterator();
        // 如果第一组没有数据，则rpa笔数填0
        if (!iterator.hasNext()) {
            // With no accounts, no extension call is made and every row gets an RPA count of 0.
            return bankAcctSets[1].addField("0", RPA_COUNT);
        }
        // 获取需要填充rpa的数据的账户ID列表
        List<Long> acctIds = new ArrayList<>();
        // Collects every account id so the extension can return RPA counts for all of them in one
        // call.
        while (iterator.hasNext()) {
            Row next = iterator.next();
            acctIds.add(next.getLong("id"));
        }
        // 账户ID做参数，通过扩展点获取RPA数据集
        DataSet rpaDataSetByExtPoint = getRPADataSetByExtPoint(Collections.singletonMap("acctIds", acctIds));
        // 关联RPA数据集和账户数据集，rpa_count为账户的RPA笔数
        DataSet bankAcctRPASet = bankAcctSets[1].leftJoin(rpaDataSetByExtPoint)
                .on("id","acct_id")
                .select(bankAcctSets[1].getRowMeta().getFieldNames(),new String[]{"rpa_count"})
                .finish();
        // Accounts without a matching acct_id row keep a null rpa_count, which processDataSet
        // treats as 0.
        return bankAcctRPASet;
    }


    /**
     * 通过扩展点获取rpa数据
     */
    private DataSet getRPADataSetByExtPoint(Map<String, Object> param) {
        // Default implementation used when no plugin is registered for the RPA extension point.
        IBankAcctByBankInterfaceRPA interfaceRPA = new BankInterfaceRPADefaultExt();
        PluginProxy<IBankAcctByBankInterfaceRPA> pluginProxy = PluginProxy.create(interfaceRPA, IBankAcctByBankInterfaceRPA.class, "kd.sdk.tmc.tda.extpoint.bankacct.RPA", null);

        // Only the first returned element is used, and it is cast to DataSet, so an implementation
        // must return a DataSet.
        List<Object> dataSet = pluginProxy.callReplaceIfPresent(given -> given.queryRPADataSet(param));
        return (DataSet) dataSet.get(0);
    }

    /**
     * ds按组织进行汇总处理
     */
    private DataSet processDataSet(DataSet ds, Map<String, Object> reportQueryMap) {

        // 筛选后业务领域配置数据
        ds = BasicParamHelper.getBasicParamApplicationConfigs(ds, "bankapplyconditiontag");
        // 按财务机构类型配置拆分账户数据集
        DataSet[] splitDataSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(ds);

        // 拆分银行账户数据集，分别用于统计银行接口和RPA笔数
        DataSet[] bankAcctSets = splitDataSets[0].splitByFilter(new String[]{"true", "true"}, false);

        // 银行账户
        DataSet interfaceSet = bankAcctSets[0].select(new String[]{ORG, "concat(areas,concat('_',bankinterface)) as bankinterface"}).addField("1", "count")
                .groupBy(new String[]{ORG, BANK_INTERFACE}).sum("count").finish();
        // 通过银行接口数据转列（将原来的行展开，将银行接口作为列）
        interfaceSet = DecisionAnlsHelper.ChangeRowToColDataSet(interfaceSet, BANK_INTERFACE, ORG, "");

        // RPA笔数按境内外汇总后行转列
        DataSet rpaSet = bankAcctSets[1]
                .select(new String[]{ORG,
                        "case when areas = 'domestic' then 'domestic_rpa' else 'overseas_rpa' end as rpa",
                        "case when rpa_count is Null then 0 else rpa_count end as count"})
                .groupBy(new String[]{ORG, "rpa"}).sum("count").finish();
        // Pivots to columns domestic_rpa and overseas_rpa; any account whose areas is not
        // 'domestic' counts as overseas.
        rpaSet = DecisionAnlsHelper.ChangeRowToColDataSet(rpaSet, "rpa", ORG, "");

        // 关联银行接口数据和rpa笔数字段
        DataSet bankSet = interfaceSet.leftJoin(rpaSet).on(ORG, ORG)
                .select(BankAcctHelper.getFieldNameSet(interfaceSet.getRowMeta().getFieldNames(), rpaSet.getRowMeta().getFieldNames()).toArray(new String[0]))
                .finish();
        // 补齐bankSet中缺失的汇总字段
        bankSet = DecisionAnlsHelper.addAbsentFields(bankSet, sumFields);

        // 融资机构账户
        DataSet[] fincoms = splitDataSets[2].splitByFilter(new String[]{"true", "true"}, false);
        // The split consumed the original set, so slot 2 is replaced with an unread copy before
        // getUnBankAcctSet reads splitDataSets again.
        splitDataSets[2] = fincoms[0];
        DataSet fincom = fincoms[1].select(new String[]{ORG, "concat(areas,concat('_',bankinterface)) as bankinterface"}).addField("1", "count")
                .groupBy(new String[]{ORG, BANK_INTERFACE}).sum("count").finish();
        // The "fincom_" prefix gives names such as fincom_domestic_bi_true; addAbsentFields then
        // guarantees all four exist.
        fincom = DecisionAnlsHelper.ChangeRowToColDataSet(fincom, BANK_INTERFACE, ORG, "fincom_");
        fincom = DecisionAnlsHelper.addAbsentFields(fincom, FINCOM_FIELDS);

        // 非开销户账户
        DataSet unBankAcctSet = BankAcctHelper.getUnBankAcctSet(splitDataSets);
        // Counts accounts per org and bank category; the pivot then names each column
        // bankcate_<category value>.
        unBankAcctSet = unBankAcctSet.select(new String[]{ORG, "bankcate"}).addField("1", "count").groupBy(new String[]{ORG, "bankcate"}).sum("count").finish();
        unBankAcctSet = DecisionAnlsHelper.ChangeRowToColDataSet(unBankAcctSet, "bankcate", ORG, "bankcate_");

        // 组织数据集
        Long orgViewId = ((DynamicObject) reportQueryMap.get("orgview")).getLong("id");
        // The org tree drives the rows: orgs with no accounts still appear, with null sums, until
        // removeNoDataTreeDs drops them.
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        DataSet leftJoinDataSet = orgDateSet.leftJoin(bankSet).on(ORG, ORG)
                .select(new String[]{ORG, ROWID, PID, ISGROUPNODE, LEVEL, MIX_ORGNAME + " as " + ORG_NAME, "sortcode"}, sumFields.toArray(new String[0]))
                .finish();

        // Only the bankcate_ columns are taken from the pivot so the org key is not duplicated in
        // the join.
        List<String> unbankfields = Arrays.stream(unBankAcctSet.getRowMeta().getFieldNames()).filter(fieldName -> fieldName.startsWith("bankcate_")).collect(Collectors.toList());
        leftJoinDataSet = leftJoinDataSet.leftJoin(unBankAcctSet).on(ORG, ORG)
                .select(leftJoinDataSet.getRowMeta().getFieldNames(), unbankfields.toArray(new String[0]))
                .finish()
                // 添加sumlevel字段
                .addField("0", "sumlevel");
        // 获取融资机构账户的详细数据
        leftJoinDataSet = leftJoinDataSet.leftJoin(fincom).on(ORG, ORG)
                .select(leftJoinDataSet.getRowMeta().getFieldNames(), FINCOM_FIELDS.toArray(new String[0]))
                .finish();
        // Must run before the level sum below, which adds up every field in allSumFilds, dynamic
        // ones included, up the org tree.
        this.allSumFilds.addAll(unbankfields);
        this.allSumFilds.addAll(FINCOM_FIELDS);
        // 按组织层级汇总allSumFilds中的字段
        DataSet sumResultSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinDataSet, allSumFilds, ORG + "," + ORG_NAME + "," + "sortcode");

        // 移除无数据的树数据
        return DecisionAnlsHelper.removeNoDataTreeDs(sumResultSet, allSumFilds, false);
    }

    /**
     * 按财务机构类型配置插入银行分类列，再通过扩展点调整报表列
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Institution-type values sorted in descending order; because each one is inserted at the
        // same position, the final column order is ascending.
        List<String> amFinOrgTypeConfigs = BankAcctHelper.getAmFinOrgTypeConfigs().stream()
                .sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        // Fixed insert position; columns must already hold at least 5 entries, or List.add throws
        // IndexOutOfBoundsException.
        int index = 5;
        // Example: configs "1" and "3" are sorted to "3","1"; "3" goes in at index 5, then "1" at
        // index 5 pushes it right, giving bankcate_1 then bankcate_3.
        for (String finOrgTypeValue : amFinOrgTypeConfigs) {
            String name = TdaFinOrgTypeEnum.getName(finOrgTypeValue);
            columns.add(index, createColumn("bankcate_" + finOrgTypeValue, name, false));
        }
        // 通过扩展点调整报表列
        columns = getReportColumnsExt(columns);
        return columns;
    }

    /**
     * Builds a visible-or-hidden integer column that shows zeros, for the dynamic bankcate_
     * counts.
     */
    private ReportColumn createColumn(String fieldKey, String caption, boolean isHide) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setFieldType("integer");
        reportColumn.setZeroShow(true);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setHide(isHide);
        return reportColumn;
    }


    /**
     * 调用扩展点根据dataset数据筛选dataset
     */
    public static DataSet getReportDataSetExt(DataSet dataSet, ReportQueryParam queryParam) {
        // callReplace lets a registered implementation replace the final data set.
        PluginProxy<IBankAcctInterface> pluginProxy = PluginProxy.create(IBankAcctInterface.class, "kd.sdk.tmc.tda.extpoint.bankacct.IBankAcctInterface.reportDataSetExt");
        List<DataSet> resultList = pluginProxy.callReplace((f) -> {
            return f.reportDataSetExt(dataSet, queryParam);
        });
        // Falls back to the unchanged data set when no plugin answers or the first answer is
        // empty.
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            logger.info("IBankAcctInterface.reportDataSetExt 不为空");
            return resultList.get(0);
        } else {
            logger.info("IBankAcctInterface.reportDataSetExt 拓展返回为空");
            return dataSet;
        }
    }

    /**
     * 调用扩展点获取对应报表数据列
     */
    private static List<AbstractReportColumn> getReportColumnsExt(List<AbstractReportColumn> reportColumns) {
        // Same replace-or-fallback pattern as getReportDataSetExt, applied to the column list
        // after the dynamic columns are inserted.
        PluginProxy<IBankAcctInterface> pluginProxy = PluginProxy.create(IBankAcctInterface.class, "kd.sdk.tmc.tda.extpoint.bankacct.IBankAcctInterface.reportColumnsExt");
        List<List<AbstractReportColumn>> resultList = pluginProxy.callReplace(f -> f.reportColumnsExt(reportColumns));
        // An empty list from the first plugin counts as no answer, so a plugin cannot remove every
        // column this way.
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            logger.info("IBankAcctInterface.reportColumnsExt 返回结果报表列数:" + resultList.get(0).size());
            return resultList.get(0);
        }
        logger.info("IBankAcctInterface.reportColumnsExt 拓展返回为空");
        return reportColumns;
    }


}
