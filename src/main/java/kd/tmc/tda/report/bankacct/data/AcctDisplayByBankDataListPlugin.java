/*
 * Builds a report of bank account counts per organization, with one column per bank category.
 * queryDataSet fetches the accounts ordered by opening organization. filterResultDataSet narrows
 * them by display type, splits bank accounts into top categories and the rest, counts per
 * organization and category, pivots the categories into bankcate_ columns, joins the organization
 * tree, sums by level and appends a total row. getColumns builds the matching columns from the
 * topBankCate set that filterResultDataSet writes into the shared custom parameters, so it expects
 * that step to have run first.
 */
package kd.tmc.tda.report.bankacct.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.enums.TdaFinOrgTypeEnum;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class AcctDisplayByBankDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Key in the custom parameters holding the display type, which filterResultDataSet and
     * getColumns map to AcctDisplayByBankTypeEnum.
     */
    private static final String DISPLAY_TYPE = "displayType";

    private static final String OPENORG = "openorg";
    private static final String BANKCATE = "bankcate";
    /**
     * Prefix of the pivoted count columns: category X becomes column bankcate_X, and getSumField
     * and getColumns rely on this same naming.
     */
    private static final String PREFIX = "bankcate_";
    private static final String FINCOMP_ID = TdaFinOrgTypeEnum.FINCOMP.getValue();
    private static final String SETTLE_ID = TdaFinOrgTypeEnum.CLEARINGHOUSE.getValue();
    private static final String TRDPARTPAY_ID = TdaFinOrgTypeEnum.TRDPARTPAY.getValue();
    private static final String OTHERACCT_ID = TdaFinOrgTypeEnum.OTHERACCT.getValue();
    /**
     * Pseudo category for the other-banks column, whose key is therefore bankcate_0.
     */
    private static final String OHTERBANK_ID = "0";
    private static final String STAT = "stat";
    private static final String ROWID = "rowid";
    /**
     * Count handed to DecisionAnlsHelper.splitTopBank when separating top bank accounts from the
     * rest.
     */
    public static final int TOP_NUMBER = 15;

    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        // 1 获取参数
        Map<String, Object> paramMap = transQueryParam(param);

        // 2 获取所有账户 (银行帐号,金融机构类型,企业,行别编码,银行名称)
        DataSet allAcctSet = BankAcctHelper.query(getClass().getName(), paramMap)
                .select("bankaccountnumber,finorgtype,org openorg,bankcate,bankname, " +
                        " case when areas = 'domestic' then '1' else '0' end as isdomestic");
        // 3 返回按组织排序的数据集，后续在filterResultDataSet中处理
        DataSet result = allAcctSet.orderBy(new String[]{OPENORG});
        return result;
    }

    /**
     * 行转列
     **/
    @Override
    protected DataSet filterResultDataSet(DataSet allAcctSet, ReportQueryParam queryParam) {
        // 4 过滤数据
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Map<String, Object> customParam = queryParam.getCustomParam();
        String displayType = null;
        // customParam may be null or empty, in which case displayType stays null and null is
        // passed to getEnumByValue.
        if(EmptyUtil.isNoEmpty(customParam)){
            displayType = (String) customParam.get(DISPLAY_TYPE);
        }
        AcctDisplayByBankTypeEnum displayByBankTypeEnum = AcctDisplayByBankTypeEnum.getEnumByValue(displayType);
        // 4.1 获取国内 or 国外账户
        allAcctSet = DecisionAnlsHelper.getAcctSetByType(allAcctSet, displayByBankTypeEnum);
        // 4.2 按金融机构类型配置拆分账户
        DataSet[] allAcctSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(allAcctSet);

        // 5 拆分出行别Top15的银行账户
        Pair<DataSet,DataSet> splitDataSet = DecisionAnlsHelper.splitTopBank(allAcctSets[0], TOP_NUMBER);
        DataSet topBankAcctSet = splitDataSet.getValue0();

        // 6 设置前台显示时，选中的行别
        Set<String> topBankCate = DecisionAnlsHelper.getTopBanks(topBankAcctSet.copy(), BANKCATE);
        // Stored in the shared query parameters so getColumns can decide which columns to hide. A
        // copy is read here because topBankAcctSet is still needed in the union below.
        getQueryParam().getCustomParam().put("topBankCate",topBankCate);

        // 7 处理非Top15的其他银行账户
        Boolean hasOtherBank = Boolean.FALSE;
        DataSet unionSet;
        // Each non-top account is counted twice, once under its own category and once under 0. For
        // example, an organization with 2 non-top accounts in category A and 1 in B gets
        // bankcate_A=2, bankcate_B=1 and bankcate_0=3. With no non-top accounts, no bankcate_0
        // column is produced and hasOtherBank stays false.
        if (!splitDataSet.getValue1().isEmpty()) {
            // 7.1 设置标记
            hasOtherBank = Boolean.TRUE;
            // 7.2 其他银行账户
            DataSet otherBankSet = splitDataSet.getValue1();

            // 7.3 复制一份其他银行账户，行别置换为'0'，用于"其他银行"汇总列
            DataSet nonTopBankAcctSet = otherBankSet.copy().updateField(BANKCATE, OHTERBANK_ID);

            // 7.4 Top15行别账户与其他账户合并
            unionSet = topBankAcctSet.union(new DataSet[]{otherBankSet, nonTopBankAcctSet});
        }else {
            unionSet = topBankAcctSet;
        }
        // 8 合并其余金融机构类型的账户
        unionSet = unionSet.union(BankAcctHelper.getUnBankAcctSet(allAcctSets));

        // 9 按[组织,行别]分组计数
        DataSet groupSet = unionSet.groupBy(new String[]{OPENORG, BANKCATE})
                .count("count").finish();

        // 10 行转列
        DataSet result = ChangeRowToColDataSet(groupSet, BANKCATE, OPENORG, PREFIX);

        // 11 获取组织信息
        Long orgview = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // The organization tree of the chosen view is left-joined on rowid = openorg, so
        // organizations without accounts still get a row with empty counts.
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgview);

        // 12 需要汇总的列
        final List<String> sumField = getSumField(result);
        final List<String> selectField = getSelectField(sumField);
        // 13 组织关联统计结果
        DataSet orgJoinSet = orgDateSet.leftJoin(result).on(ROWID, OPENORG)
                .select(selectField.toArray(new String[0])).finish();

        // 14 按组织层级汇总
        DataSet resultSet = getSumDataSetByLevel(orgJoinSet, sumField, "orgname,mixorgname,sortcode");

        // 15 新增每行总计列，"其他银行"列与各行别列重复计数，不计入总计
        sumField.remove("bankcate_0");
        // bankcate_0 was removed just before because it repeats counts already in the other
        // category columns, so stat becomes an expression such as bankcate_A+bankcate_B. The
        // constant groupcol gives every row the same group key, so addSubTotalDataSet later yields
        // a single total row.
        resultSet = resultSet.addField(String.join("+", sumField), STAT).addField("'groupcol'", "groupcol");

        // 16 过滤掉明细为0的
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        // When no subordinate organizations are given, only the first selected company is used.
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) queryParam.getFilter().getFilterItem("filter_company").getValue();

        // Both branches keep only rows with stat > 0: either the single row of the selected
        // company, or the rows whose rowid is in subOrgIds.
        if(EmptyUtil.isEmpty(subOrgIds)) {//未选择下级组织
            resultSet = resultSet.filter(ROWID + "=" + parentOrgs.get(0).getString("id"))
                    .filter(STAT + "> 0");
        }else {//筛选了组织
            resultSet = resultSet.filter(ROWID + " in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds))
                    .filter(STAT + "> 0");
        }

        // stat is added back, and bankcate_0 too when that column exists, so the total row sums
        // them as well.
        sumField.add("stat");
        if (hasOtherBank) {
            sumField.add("bankcate_0");
        }

        // 17 添加合计行
        DataSet totalSet = addSubTotalDataSet(resultSet, Collections.singletonList("groupcol"), sumField, "orgname")
                .updateField("mixorgname", ResManager.loadKDString("'合计'", "AcctDisplayByBankDataListPlugin_1", "tmc-tda-report", new Object[0]));
        // Rows are sorted by sortcode first, so the total row is appended after the sorted
        // organization rows.
        resultSet = resultSet.orderBy(new String[]{"sortcode"});
        resultSet = resultSet.union(totalSet);
        return  resultSet;
    }

    /**
     * 获取行转列后的行别列
     */
    private static List<String> getSumField(DataSet result) {
        // Keeps the bankcate_ fields in row meta order; for example, fields openorg, bankcate_A,
        // bankcate_0 yield [bankcate_A, bankcate_0].
        List<String> sumField = new ArrayList<>(25);
        for (String fieldName : result.getRowMeta().getFieldNames()) {
            if (fieldName.startsWith(PREFIX)) {
                sumField.add(fieldName);
            }
        }
        return sumField;
    }

    /**
     * 组织关联统计结果时的查询字段
     */
    private static List<String> getSelectField(List<String> sumField) {
        // Lists the count columns first, then the organization tree fields used for level summing
        // and sorting, and the constant expression 0 named sumlevel.
        List<String> selectField = new ArrayList<>(30);
        selectField.addAll(sumField);
        selectField.add("orgname");
        selectField.add("mixorgname");
        selectField.add("rowid");
        selectField.add("pid");
        selectField.add("isgroupnode");
        selectField.add("level");
        selectField.add("0 sumlevel");
        selectField.add("sortcode");
        return selectField;
    }

    /**
     * 获取列表显示的行别列 (行别id -> 名称)
     * @param paramMap
     * @return
     */
    private Map<String, String> getTopBankType(AcctDisplayByBankTypeEnum displayByBankTypeEnum, Map<String, Object> paramMap) {
        // 1 获取账户 (银行帐号,金融机构类型,企业,行别编码,银行名称)
        DataSet allAcctSet = BankAcctHelper.query(getClass().getName(), paramMap)
                .select("bankaccountnumber,finorgtype,org openorg,bankcate,bankname, " +
                        "case when areas = 'domestic' then '1' else '0' end as isdomestic");

        // 2 获取当前显示的国内或国外账户
        DataSet bankAcctSet = DecisionAnlsHelper.getAcctByType(allAcctSet, displayByBankTypeEnum);
        // Runs its own account query with the same parameters as queryDataSet. The result maps
        // each category id to its display name, and the pseudo columns below are added to that
        // map.
        Map<String, String> topBank = DecisionAnlsHelper.getTopBankCate(bankAcctSet.copy(),0);

        // 3 添加其他银行列到前台列表
        // 3.1 其他银行bankcate为0
        topBank.put(OHTERBANK_ID, ResManager.loadKDString("其他银行","AcctDisplayByBankDataListPlugin_2","tmc-tda-report",new Object[0]));

        // 3.2 添加财务公司汇总列
        if (displayByBankTypeEnum == AcctDisplayByBankTypeEnum.ALL || displayByBankTypeEnum == AcctDisplayByBankTypeEnum.DOMESTIC) {
            // The finance company column is added only for the ALL and DOMESTIC display types.
            topBank.put(FINCOMP_ID, ResManager.loadKDString("财务公司","AcctDisplayByBankDataListPlugin_3","tmc-tda-report",new Object[0]));
        }
        //按金融机构类型配置添加结算中心、第三方账户、其他金融机构列
        Set<String> amFinOrgTypeConfigs = BankAcctHelper.getAmFinOrgTypeConfigs();
        // Each of these three columns is added only when its type is in the configured financial
        // institution types.
        if(amFinOrgTypeConfigs.contains(TdaFinOrgTypeEnum.CLEARINGHOUSE.getValue())){
            topBank.put(SETTLE_ID,ResManager.loadKDString("结算中心","AcctDisplayByBankDataListPlugin_5","tmc-tda-report",new Object[0]));
        }
        if(amFinOrgTypeConfigs.contains(TdaFinOrgTypeEnum.TRDPARTPAY.getValue())){
            topBank.put(TRDPARTPAY_ID,ResManager.loadKDString("第三方账户","AcctDisplayByBankDataListPlugin_6","tmc-tda-report",new Object[0]));
        }
        if(amFinOrgTypeConfigs.contains(TdaFinOrgTypeEnum.OTHERACCT.getValue())){
            topBank.put(OTHERACCT_ID,ResManager.loadKDString("其他金融机构","AcctDisplayByBankDataListPlugin_7","tmc-tda-report",new Object[0]));
        }
        return topBank;
    }

    /**
     * 构造报表列
     * @param columns
     * @return List<AbstractReportColumn>
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // 1 获取参数
        Map<String, Object> paramMap = transQueryParam(getQueryParam());
        // 2 获取显示的国内或国外账户
        String displayType = (String) getQueryParam().getCustomParam().get(DISPLAY_TYPE);
        // displayType is read from the custom parameters, and topBankCate, read below, must
        // already have been stored by filterResultDataSet.
        AcctDisplayByBankTypeEnum displayByBankTypeEnum = AcctDisplayByBankTypeEnum.getEnumByValue(displayType);

        // 3 获取行别列
        Map<String, String> topBank = getTopBankType(displayByBankTypeEnum, paramMap);

        // 4 获取前台选中行
        Set<String> topBankCate = (Set<String>) getQueryParam().getCustomParam().get("topBankCate");
        // 财务公司、结算中心、第三方账户、其他金融机构列始终视为选中
        topBankCate.addAll(Arrays.asList(FINCOMP_ID,SETTLE_ID,TRDPARTPAY_ID,OTHERACCT_ID));

        // A missing isShowAll is treated as false.
        Boolean isShowAll = (Boolean) getQueryParam().getCustomParam().get("isShowAll");

        // Creates one integer column per topBank entry, keyed bankcate_ plus the category id so
        // that it lines up with the pivoted fields.
        for (Map.Entry<String, String> topBankEntry : topBank.entrySet()) {
            // 1 设置动态行别字段
            String fieldKey = PREFIX + topBankEntry.getKey();
            ReportColumn newCol = new ReportColumn();
            newCol.setFieldKey(fieldKey);
            newCol.setFieldType("integer");
            newCol.setZeroShow(true);
            newCol.setCaption(new LocaleString(topBankEntry.getValue()));
            if (topBankEntry.getKey().equals(OHTERBANK_ID)) {
                newCol.setHyperlink(true);
            }
            // 2 设置未选中行别列的隐藏效果
            String bankCate = topBankEntry.getKey();
            // Selected categories and the four institution columns always stay visible. An
            // unselected column is hidden unless isShowAll is true, and column 0 behaves the
            // opposite way. For example, with isShowAll false, an unselected category C is hidden
            // while bankcate_0 is shown.
            if (!topBankCate.isEmpty() && !topBankCate.contains(bankCate)) {
                if (isShowAll != null && isShowAll) {
                    newCol.setHide(false);
                    if(OHTERBANK_ID.equals(bankCate)){
                        newCol.setHide(true);
                    }
                } else {
                    newCol.setHide(true);
                    if(OHTERBANK_ID.equals(bankCate)){
                        newCol.setHide(false);
                    }
                }

            }
            columns.add(newCol);
        }

        // The row total column goes last and matches the stat field computed in
        // filterResultDataSet.
        ReportColumn newCol = new ReportColumn();
        newCol.setFieldKey(STAT);
        newCol.setFieldType("integer");
        newCol.setZeroShow(true);
        newCol.setCaption(new LocaleString(ResManager.loadKDString("合计","AcctDisplayByBankDataListPlugin_4","tmc-tda-report",new Object[0])));
        columns.add(newCol);
        return columns;
    }
}
