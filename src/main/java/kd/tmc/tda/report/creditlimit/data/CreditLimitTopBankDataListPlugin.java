/*
 * Builds a report of credit limits per organization, spread into column groups by bank category,
 * each with total, used and remaining amounts. queryDataSet loads the credit limits for the org
 * view, base currency and query date, and derives the remaining amount. filterResultDataSet
 * narrows those rows by the domestic/overseas display type and folds banks outside the top list
 * into the other-bank category. It then pivots categories into columns, joins them onto the
 * organization tree with level subtotals, and appends a grand total row. getColumns repeats the
 * same load to decide which category column groups to declare.
 */
package kd.tmc.tda.report.creditlimit.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.helper.CreditDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 银行授信分布统计表（按银行类别）
 */
public class CreditLimitTopBankDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Key of the display type in the query parameters. The form plugin adds it to the filter
     * before each query, and its value selects an AcctDisplayByBankTypeEnum.
     */
    private static final String DISPLAY_TYPE = "displayType";

    private static final String ORG = "org";
    private static final String BANKCATE = "bankcate";
    /**
     * Prefix of the pivoted category columns. A column key is the prefix, then a category id, then
     * an amount field; for example, bankcate_1totalamt is the total limit of other banks.
     */
    private static final String PREFIX = "bankcate_";
    /**
     * Fixed category ids for finance companies and for banks outside the top list. They are
     * written into the bankcate field and are also used as column group keys.
     */
    private static final String FINCOMP_ID = "2";
    private static final String OHTERBANK_ID = "1";

    /**
     * Holds the sum of all category total limits in a row. Rows where it is not positive are
     * dropped, and it is also shown as the last column.
     */
    private static final String STAT = "stat";

    private static final String ROWID = "rowid";


    /**
     * 授信总额度
     */
    private static final String TOTALAMT = "totalamt";

    /**
     * 已用额度
     */
    private static final String USEAMT = "useamt";

    /**
     * 剩余额度
     */
    private static final String BALANCE = "balance";
    /**
     * Amount fields, in the order their child columns appear inside each category group.
     */
    private static List<String> amountFieldName = Arrays.asList(TOTALAMT,USEAMT,BALANCE);
    
    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);

        // orgview must be present as a DynamicObject in the parameters, or this line throws a
        // NullPointerException.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        // getColumns uses the same query date, org view, base currency and org list, so the column
        // groups and the data are derived from the same credit limits.
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        //查询所有信贷额度
        DataSet allCreditLimitDateSet = CreditDataHelper.getAllCreditLimit(this.getClass().getName(), orgViewId, (List) paramMap.get("allorgids"), queryDate, baseCurrency).filter(DecisionAnlsHelper.getCreditFilter().toString());
        //剩余额度=授信总额度-已用额度
        return allCreditLimitDateSet
                //剩余额度
                .addField(String.format("%s - %s", TOTALAMT, USEAMT), BALANCE);
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        // The three amount fields go through AmountTransHelper first, so every later split, sum
        // and total works on the rows it returns.
        ds = AmountTransHelper.dealRowOtherValue(ds, paramMap,amountFieldName.stream().collect(Collectors.toSet()));
        String displayType = (String) paramMap.get(DISPLAY_TYPE);
        // The display type enum is used twice: once for the account-type filter and once to decide
        // whether finance company rows are added.
        AcctDisplayByBankTypeEnum displayByBankTypeEnum = AcctDisplayByBankTypeEnum.getEnumByValue(displayType);
        //选择境内，筛选境内，选择境外，筛选境外，全部，根据哑账户的类型筛选
        DataSet bankCreditLimitSet = DecisionAnlsHelper.getAcctByType(ds.copy(), displayByBankTypeEnum);
        //拆分为前列银行与其余银行
        Pair<DataSet, DataSet> splitDataSet = DecisionAnlsHelper.splitCreditLimitTopBank(bankCreditLimitSet);
        // Value0 holds the top banks and Value1 holds the rest. Value1 may be null; in that case
        // only the top banks are kept and no other-bank rows exist.
        DataSet topBankCreditLimitSet = splitDataSet.getValue0();
        DataSet unionSet = topBankCreditLimitSet;
        if (splitDataSet.getValue1() != null) {
            //其余银行归为其他银行类别
            DataSet nonTopBankCreditLimitSet = splitDataSet.getValue1().updateField(BANKCATE, OHTERBANK_ID);
            // The remaining banks are relabelled to category 1 before the union, so after grouping
            // they sum into one other-bank column per organization.
            unionSet = topBankCreditLimitSet.union(nonTopBankCreditLimitSet);
        }
        //如果是境内，需要查询所有的境内财务公司，融合到一列中
        if (displayByBankTypeEnum == AcctDisplayByBankTypeEnum.DOMESTIC) {
            // Finance company limits are read from a separate copy of ds, not from the
            // display-type filtered set. They are labelled category 2 so that they sum into a
            // single column.
            DataSet finCompCreditLimitSet = DecisionAnlsHelper.getfinCompCreditLimit(ds.copy()).updateField(BANKCATE, FINCOMP_ID);
            unionSet = unionSet.union(finCompCreditLimitSet);
        }
        //把银行具体的信息分组聚合
        DataSet groupSet = unionSet.select(new String[]{ORG, BANKCATE, TOTALAMT, USEAMT, BALANCE}).groupBy(new String[]{ORG, BANKCATE}).sum(TOTALAMT).sum(USEAMT).sum(BALANCE).finish();
        //银行种类转换为列
        DataSet result = DecisionAnlsHelper.ChangeMultRowToColDataSet(groupSet, BANKCATE, ORG, PREFIX, amountFieldName);
        //查询组织视图下的组织数据
        Long orgview = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // The full organization tree of the view is the left side of the join, so organizations
        // without limits still get a row until the stat filter below removes it.
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgview);
        //求银行类别列的名字
        List<String> sumField = getSumField(result);

        // The selected fields are the pivoted columns plus the tree fields; '0 sumlevel' adds a
        // constant sumlevel of 0 to every row.
        List<String> selectField = getSelectField(sumField);
        //join起来
        DataSet orgJoinSet = orgDateSet.leftJoin(result).on(ROWID, ORG).select(selectField.toArray(new String[0])).finish();
        //获取子层级合计行
        DataSet sumDataSet = getSumDataSetByLevel(orgJoinSet, sumField, "orgname,mixorgname,sortcode");

        // suborgids limits the rows to chosen organizations; when it is empty, the full allorgids
        // list is used instead.
        List<Long> secondOrgIds = (List<Long>) paramMap.get("suborgids");
        if (EmptyUtil.isEmpty(secondOrgIds)) {
            //没有指定某层级查询，则默认查询全部
            secondOrgIds = (List<Long>) paramMap.get("allorgids");
        }

        if (!EmptyUtil.isEmpty(secondOrgIds)) {
            // The list is bound as the named parameter secondOrgIds. Subtotals are built before
            // this filter, so the rows that remain keep the totals computed over the full tree.
            sumDataSet = sumDataSet.filter("rowid in secondOrgIds", Collections.singletonMap("secondOrgIds", secondOrgIds));
        }
        // 过滤有数据的行
        sumDataSet = sumDataSet.addField(String.join("+", sumField.stream().filter(f -> {
            // Only the total-limit columns feed stat. For example, bankcate_1totalamt and
            // bankcate_2totalamt give the expression bankcate_1totalamt+bankcate_2totalamt; the
            // set's order does not change the sum.
            return f.endsWith(TOTALAMT);
        }).collect(Collectors.toSet())), STAT).addField("'groupcol'", "groupcol");
        // groupcol is the same constant on every row, so grouping by it later yields a single
        // grand total row. Sorting by sortcode keeps the tree order.
        sumDataSet = sumDataSet.filter("stat > 0").orderBy(new String[]{"sortcode"});
        //合计行也需汇总stat列
        sumField.add(STAT);
        //返回超级合计行
        DataSet totalSet = addSubTotalDataSet(sumDataSet, Collections.singletonList("groupcol"), sumField, "orgname").updateField("orgname", ResManager.loadKDString("'合计'", "CreditLimitTopBankDataListPlugin_1", "tmc-tda-report", new Object[0]));
        // stat is added to sumField before totalling so that the grand total row also sums it. The
        // caption is quoted because updateField takes an expression. The total row is placed after
        // the sorted detail rows.
        return sumDataSet.union(totalSet);
    }

    /**
     * Collects every pivoted category column present in the data. This list drives both the
     * subtotals and the stat expression.
     */
    private static List<String> getSumField(DataSet result) {
        List<String> sumField = new ArrayList<>(25);
        for (String fieldName : result.getRowMeta().getFieldNames()) {
            if (fieldName.startsWith(PREFIX)) {
                sumField.add(fieldName);
            }
        }
        return sumField;
    }

    private static List<String> getSelectField(List<String> sumField) {
        List<String> selectField = new ArrayList<>(30);
        selectField.addAll(sumField);

        selectField.add("orgname");
        selectField.add("mixorgname");
        selectField.add(ROWID);
        selectField.add("pid");
        selectField.add("isgroupnode");
        selectField.add("level");
        selectField.add("0 sumlevel");
        selectField.add("sortcode");
        return selectField;
    }

    /**
     * Maps each category id to a column caption: the top categories from the helper, plus other
     * banks, plus finance companies for the ALL or DOMESTIC display types. Each key becomes the
     * suffix of a column group key.
     */
    private Map<String, String> getTopNineTeenBankType(AcctDisplayByBankTypeEnum displayByBankTypeEnum, DataSet allCreditLimitSet) {
        DataSet bankCreditLimitSet = DecisionAnlsHelper.getAcctByType(allCreditLimitSet, displayByBankTypeEnum);
        Map<String, String> topBank = DecisionAnlsHelper.getTopCreditLimitBankCate(bankCreditLimitSet.copy());
        topBank.put(OHTERBANK_ID, ResManager.loadKDString("其他银行", "CreditLimitTopBankDataListPlugin_2", "tmc-tda-report", new Object[0]));
        if (displayByBankTypeEnum == AcctDisplayByBankTypeEnum.ALL || displayByBankTypeEnum == AcctDisplayByBankTypeEnum.DOMESTIC) {
            topBank.put(FINCOMP_ID, ResManager.loadKDString("财务公司", "CreditLimitTopBankDataListPlugin_3", "tmc-tda-report", new Object[0]));
        }
        return topBank;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Reads the same parameters as queryDataSet via getQueryParam, so the declared columns
        // follow the same filter values as the data.
        Map<String, Object> paramMap = transQueryParam(getQueryParam());
        String displayType = (String) paramMap.get(DISPLAY_TYPE);
        AcctDisplayByBankTypeEnum displayByBankTypeEnum = AcctDisplayByBankTypeEnum.getEnumByValue(displayType);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        //查询所有信贷额度
        DataSet allCreditLimitSet = CreditDataHelper.getAllCreditLimit(this.getClass().getName(), orgViewId, (List) paramMap.get("allorgids"), queryDate, baseCurrency).filter(DecisionAnlsHelper.getCreditFilter().toString());
        // Each map entry becomes one column group whose key, such as bankcate_2, is the prefix of
        // its three child columns.
        Map<String, String> topBank = getTopNineTeenBankType(displayByBankTypeEnum, allCreditLimitSet);
        for (Map.Entry<String, String> topBankEntry : topBank.entrySet()) {
            ReportColumnGroup newColGroup = new ReportColumnGroup();
            newColGroup.setFieldKey(PREFIX + topBankEntry.getKey());
            newColGroup.setCaption(new LocaleString(topBankEntry.getValue()));
            for(String amountField : amountFieldName){
                String caption="";
                switch (amountField){
                    case TOTALAMT:
                        caption=ResManager.loadKDString("授信总额度", "CreditLimitTopBankDataListPlugin_4", "tmc-tda-report", new Object[0]);;
                        break;
                    case USEAMT:
                        caption=ResManager.loadKDString("已用额度", "CreditLimitTopBankDataListPlugin_5", "tmc-tda-report", new Object[0]);;
                        break;
                    case BALANCE:
                        caption=ResManager.loadKDString("剩余额度", "CreditLimitTopBankDataListPlugin_6", "tmc-tda-report", new Object[0]);;
                        break;
                }
            ReportColumn newCol = new ReportColumn();
            // A child key appends the amount field to the group key; for example, bankcate_2 and
            // balance give bankcate_2balance, the form the stat expression and getSumField rely
            // on.
            newCol.setFieldKey(PREFIX + topBankEntry.getKey()+amountField);
            newCol.setFieldType("decimal");
            newCol.setScale(2);
            newCol.setZeroShow(true);
            newCol.setCaption(new LocaleString(caption));
            newColGroup.getChildren().add(newCol);
            }
            columns.add(newColGroup);
        }
        // A single stat column ends the header, showing the per-row sum of total limits computed
        // in filterResultDataSet.
        ReportColumn newCol = new ReportColumn();
        newCol.setFieldKey(STAT);
        newCol.setFieldType("decimal");
        newCol.setScale(2);
        newCol.setZeroShow(true);
        newCol.setCaption(new LocaleString(ResManager.loadKDString("合计", "CreditLimitTopBankDataListPlugin_7", "tmc-tda-report", new Object[0])));
        columns.add(newCol);
        return columns;
    }
}
