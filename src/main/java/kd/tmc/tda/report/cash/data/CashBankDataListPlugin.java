/*
 * Builds a report of cash balances per organization, with one column per bank category. The 15
 * banks with the largest balances are kept visible by default, the remaining banks are also summed
 * into an other-banks column, and finance company and clearing house funds get extra columns.
 * queryDataSet loads per-company balances (available plus restricted) grouped by bank category.
 * filterResultDataSet then keeps domestic or overseas accounts, pivots categories into columns,
 * joins every organization of the org view and rolls them up by level. It adds stat, bankSum and
 * ratio columns, a total row and, when offset-flagged balances exist, a consolidation offset row.
 * Column definitions built from the total row are stored in the query's custom parameters under
 * "topBankMap", and "topBankCate" is stored beside them; getColumns and getReportCol read these
 * back, so they must run after filterResultDataSet.
 */
package kd.tmc.tda.report.cash.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.helper.BasicParamHelper;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * <p>按银行类别展示资金余额分布的报表数据插件</p>
 */
public class CashBankDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Key in the transformed query parameters holding the display choice; any value other than the
     * domestic one makes the report use overseas rows.
     */
    private static final String DISPLAY_TYPE = "displayType";
    private static final String BANKCATE = "bankcate";
    /**
     * Prefix of the pivoted columns; with VALIBALANCE appended, category id 12 becomes column
     * "bankcate_12valibalance", and getSumField picks columns by this prefix.
     */
    private static final String PREFIX = BANKCATE + "_";
    /**
     * Category id given to copies of the non-top banks, so its column repeats amounts already held
     * in their own columns; stat and bankSum leave it out to avoid counting them twice.
     */
    private static final String OHTERBANK_ID = "99";
    private static final String STAT = "stat";
    private static final String ROWID = "rowid";
    private static final String VALIBALANCE = "valibalance";
    private static final String COMPANY = "company";
    private static final String AMOUNTRATE = "amountrate";
    private static final String BANKNAME = "bankname";
    private static final String ORGNAME = "orgname";
    private static final String TMC_TDA_REPORT = "tmc-tda-report";
    private static final String BANK_SUM = "bankSum";
    private static final String ISOFFSET = "isoffset";
    private static final String SUM_OFFSET = "sumOffset";
    private static final String SUM_CLEARINGHOUSE_OFFSET = "sumClearinghouseOffset";
    private static final String SUM_FINCOMP_OFFSET = "sumFinCompOffset";
    /**
     * Number of banks, ranked by balance, that setTopBank keeps as the visible top set; the rest
     * are also copied into the other-banks column.
     */
    public static final int TOP_NUMBER = 15;

    @Override
    protected DataSet queryDataSet(ReportQueryParam param) {
        Map<String, Object> paramMap = this.transQueryParam(param);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // The org list is handed over as is, and getQueryDataSet may change it in place by
        // removing the selected org.
        return getQueryDataSet((List<Long>) paramMap.get("allorgids"), queryDate, paramMap);
    }

    /**
     * 获取查询结果
     *
     * @param orgIds
     * @param queryDate
     * @param paramMap
     * @return
     */
    private DataSet getQueryDataSet(List<Long> orgIds, Date queryDate, Map<String, Object> paramMap) {
        DynamicObject orgObj = (DynamicObject) paramMap.get("org");
        Long orgId = orgObj.getLong("id");
        // 多个组织时去掉当前选中的组织本身
        if (!EmptyUtil.isEmpty(orgIds) && orgIds.size() > 1) {
            // remove is called with a Long object, so it removes the matching element rather than
            // treating the id as an index.
            orgIds.remove(orgId);
        }
        DataSet fundDataSet = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, false, true);
        //过滤人民银行
        String filterBankString = String.format("bankcatename not like '%1$s%2$s%3$s'", "%", ResManager.loadKDString("人民银行", "CashBankQingAnlsPlugin_8", TMC_TDA_REPORT, new Object[0]), "%");
        // The localized name is wrapped in % on both sides, so any category whose name contains it
        // is dropped.
        fundDataSet = fundDataSet.filter(filterBankString);
        List<String> finOrgTypeList = Arrays.asList(FinOrgTypeEnum.BANK.getValue(), FinOrgTypeEnum.FINCOMP.getValue(), FinOrgTypeEnum.CLEARINGHOUSE.getValue());
        // Only bank, finance company and clearing house institutions stay; valibalance becomes
        // available plus restricted amount, and the category name and id are renamed bankname and
        // bankcate for all later steps.
        fundDataSet = fundDataSet.filter("finorgtype in finorgtypes", Collections.singletonMap("finorgtypes", finOrgTypeList))
                .updateField(VALIBALANCE, "realvalibalance + realrestrictedamt")
                .select(new String[]{COMPANY, "bankcatename bankname", "bankcateid bankcate", "isdomestic", "finorgtype", VALIBALANCE, ISOFFSET});

        // 按 公司 + 银行名称 + 银行id 求和
        fundDataSet = fundDataSet.groupBy(new String[]{COMPANY, BANKNAME, BANKCATE, "isdomestic", "finorgtype", ISOFFSET}).sum(VALIBALANCE).finish();
        return fundDataSet;
    }

    /**
     * 数据转换， 行转列
     *
     * @param ds
     * @param queryParam
     * @return
     */
    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        // valibalance is passed through AmountTransHelper with the query parameters before any
        // sums, so every later figure uses the adjusted amount.
        ds = AmountTransHelper.dealRowOtherValue(ds, paramMap, Collections.singleton(VALIBALANCE));

        // Offset-flagged rows are summed separately: the whole balance, plus the parts with
        // finorgtype '1' (clearing house) and '3' (finance company); copy() leaves ds usable for
        // the steps after this.
        DataSet offsetDataSet = ds.copy().filter("isoffset = '1'").select("valibalance,isdomestic," +
                 "case when finorgtype = '1' then valibalance else 0 end as sumClearinghouseOffset," +
                 "case when finorgtype = '3' then valibalance else 0 end as sumFinCompOffset" );
        String displayType = (String) paramMap.get(DISPLAY_TYPE);
        if (AcctDisplayByBankTypeEnum.DOMESTIC.getValue().equals(displayType)) {
            offsetDataSet = offsetDataSet.filter("isdomestic = '1' ");
        } else {
            offsetDataSet = offsetDataSet.filter("isdomestic = '0' ");
        }
        // Collapses to one row holding sumOffset, sumFinCompOffset and sumClearinghouseOffset; the
        // constant "2" in sumleveloffset is the key later matched against sumlevel of the total
        // set.
        offsetDataSet = offsetDataSet.groupBy().sum(VALIBALANCE, SUM_OFFSET).sum(SUM_FINCOMP_OFFSET).sum(SUM_CLEARINGHOUSE_OFFSET).finish().addField("2","sumleveloffset");

        // 按境内/境外筛选银行账户数据
        AcctDisplayByBankTypeEnum displayByBankTypeEnum = AcctDisplayByBankTypeEnum.getEnumByValue(displayType);
        // Another copy, because ds itself is consumed last by setFinCompanyData.
        DataSet bankDataSet = DecisionAnlsHelper.getAcctByType(ds.copy(), displayByBankTypeEnum);

        // 获取前多少的银行的数据
        DataSet unionSet = setTopBank(bankDataSet);
        // 增加金融公司和结算中心的数据
        unionSet = setFinCompanyData(ds, displayByBankTypeEnum, unionSet);
        // 银行名称的映射
        Map<Long, String> bankMap = getBankColKayAndNameMap(unionSet.copy().groupBy(new String[]{BANKCATE, BANKNAME}).finish());
        // 行列转化
        DataSet groupSet = unionSet.select(new String[]{COMPANY, BANKCATE, VALIBALANCE}).groupBy(new String[]{COMPANY, BANKCATE}).sum(VALIBALANCE).finish();
        // One row per company and one column per category, e.g. a company with categories 5 and 99
        // gets bankcate_5valibalance and bankcate_99valibalance.
        DataSet result = DecisionAnlsHelper.ChangeMultRowToColDataSet(groupSet, BANKCATE, COMPANY, PREFIX, Collections.singletonList(VALIBALANCE));
        // 把所有的数据取出公司的基本数据，防止左连接的时候数据丢失
        Long orgview = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgview);
        List<String> sumField = getSumField(result);
        // 查询字段
        List<String> selectField = getSelectField(sumField);
        // sortcode is added after getSelectField so it is selected in the join without being
        // treated as a sum field.
        selectField.add("sortcode");
        // The left join from the org view keeps organizations that have no balance; their category
        // columns stay null.
        DataSet orgJoinSet = orgDateSet.leftJoin(result).on(ROWID, COMPANY).select(selectField.toArray(new String[0])).finish();
        // 按组织层级汇总
        DataSet sumDataSet = getSumDataSetByLevel(orgJoinSet, sumField, "sortcode,orgname,mixorgname,rowid orgid");
        // stat sums every pivoted balance column except other banks, including finance company and
        // clearing house. Example: bank 5 = 300, bank 7 = 100 (also copied into 99 = 100), finance
        // company 50 → stat 450.
        Set<String> sumColSet = sumField.stream().filter(f -> f.endsWith(VALIBALANCE)).collect(Collectors.toSet());
        sumColSet.remove("bankcate_" + OHTERBANK_ID + "valibalance");
        // When no such column exists the literal "0" keeps stat defined.
        sumDataSet = sumDataSet.addField(CollectionUtils.isNotEmpty(sumColSet) ? String.join("+", sumColSet) : "0", STAT);
        // 按排序码排序，同一排序码下合计大的排在前面
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode", STAT + " desc"});
        // The first filter_company entry is taken as the head organization, so the filter must
        // hold at least one org.
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) queryParam.getFilter().getFilterItem("filter_company").getValue();
        // 是不是汇总数据
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        // Both branches also drop rows whose stat is zero or negative.
        if (EmptyUtil.isEmpty(subOrgIds)) {
            // 只保留头部数据和合计大于0的数据
            sumDataSet = sumDataSet.filter("rowid=" + parentOrgs.get(0).getString("id")).filter(STAT + " > 0");
        } else {
            // 只保留汇总数据和合计大于0的数据
            sumDataSet = sumDataSet.filter("rowid in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds)).filter(STAT + " > 0");
        }

        // 展示的字段
        List<String> showColName = new ArrayList<>(sumField);
        // 某一层级的合计，增加小计
        Set<String> bankCols = getBankCols(sumField);
        // bankSum is the banks-only subtotal: category columns minus finance company, clearing
        // house and other banks.
        bankCols.remove("bankcate_" + OHTERBANK_ID + "valibalance");

        sumDataSet = sumDataSet.addField(CollectionUtils.isNotEmpty(bankCols) ? String.join("+", bankCols) : "0", BANK_SUM);
        sumField.add(BANK_SUM);
        // sumField now also lists bankSum and stat, so the total row and the null handling cover
        // them.
        sumField.add(STAT);

        // 合计行
        DataSet totalSet = addAllTotalDataSet(sumDataSet, sumField, ORGNAME);
        // Offset branch: the matched total row is reduced by the offsets and a separate negative
        // row is shown. Example: stat 1000, sumOffset 200 of which finance company 150 and
        // clearing house 50 → total stat 800, bankcate_3 and bankcate_1 lowered by 150 and 50, and
        // an offset row with stat -200, bankcate_3 -150, bankcate_1 -50.
        if (!offsetDataSet.isEmpty()){
            // Total rows whose sumlevel is not "2" find no match, and their offset sums are set to
            // 0 here.
            DataSet offsetJoinTotal =  totalSet.leftJoin(offsetDataSet).on("sumlevel", "sumleveloffset")
                     .select(ArrayUtils.addAll(totalSet.getRowMeta().getFieldNames(), new String[]{SUM_OFFSET,SUM_FINCOMP_OFFSET,SUM_CLEARINGHOUSE_OFFSET }))
                     .finish().updateFields(new String[]{SUM_OFFSET,SUM_FINCOMP_OFFSET,SUM_CLEARINGHOUSE_OFFSET },
            new String[]{ "case when sumOffset is null then 0 else sumOffset end sumOffset","case when sumFinCompOffset is null then 0 else sumFinCompOffset end sumFinCompOffset",
                     "case when sumClearinghouseOffset is null then 0 else sumClearinghouseOffset end sumClearinghouseOffset" });
    
            // These columns exist only if finance company or clearing house data reached the
            // pivot; the check avoids updating a missing field.
            if (sumField.contains("bankcate_1valibalance")){
                offsetJoinTotal = offsetJoinTotal.updateField("bankcate_1valibalance","bankcate_1valibalance - sumClearinghouseOffset");
            }
            if (sumField.contains("bankcate_3valibalance")){
                offsetJoinTotal = offsetJoinTotal.updateField("bankcate_3valibalance","bankcate_3valibalance - sumFinCompOffset");
            }
            
            // copy() keeps offsetJoinTotal for building the offset row after totalSet takes the
            // netted figures.
            totalSet = offsetJoinTotal.copy().updateField("stat","stat - sumOffset")
         			.removeFields(new String[]{SUM_OFFSET,SUM_FINCOMP_OFFSET,SUM_CLEARINGHOUSE_OFFSET });

            if (sumField.contains("bankcate_1valibalance")){
                // Overwrites the netted value with the negated offset, so the offset row shows
                // only the amount removed.
                offsetJoinTotal = offsetJoinTotal.updateField("bankcate_1valibalance","case when sumClearinghouseOffset is null then 0 else sumClearinghouseOffset  * -1 end");
            }
            if (sumField.contains("bankcate_3valibalance")){
                offsetJoinTotal = offsetJoinTotal.updateField("bankcate_3valibalance","case when sumFinCompOffset is null then 0 else sumFinCompOffset  * -1 end");
            }
            DataSet offsetRow =  offsetJoinTotal.updateField("stat","case when sumOffset is null then 0 else sumOffset  * -1 end")
                    .removeFields(new String[]{SUM_OFFSET,SUM_FINCOMP_OFFSET,SUM_CLEARINGHOUSE_OFFSET });

            String[] fieldNames = offsetRow.getRowMeta().getFieldNames();
            // Every other column, bankSum and org fields included, is emptied; orgname and
            // sumlevel are then reset just below.
            for (String col : fieldNames) {
                if (!STAT.equals(col) && !"bankcate_1valibalance".equals(col) && !"bankcate_3valibalance".equals(col) ) {
                    offsetRow = offsetRow.updateField(col,"null");
                }
            }
            // The label is loaded with quotes because updateField takes an expression, so it must
            // be a string literal; sumlevel 3 keeps this row apart from detail rows, which have 0.
            offsetRow = offsetRow.updateField("orgname", ResManager.loadKDString("'合并抵消'", "CashBankDataListPlugin_1", TMC_TDA_REPORT, new Object[0])).updateField("sumlevel","3");

            // 合并抵消数据行
            sumDataSet = sumDataSet.union(offsetRow);
        }

        // 合计行空值处理
        totalSet = DecisionAnlsHelper.updateValueWhenNull(totalSet, sumField);
        // 根据合并行 生成动态列
        List<AbstractReportColumn> cols = getCols(totalSet.copy(), bankMap, displayByBankTypeEnum);
        // Read back by getColumns.
        queryParam.getCustomParam().put("topBankMap", cols);
        DataSet showData = sumDataSet.union(totalSet);
        // 行列数据中比例字段
        showData = setRateColData(showColName, showData);

        return showData;
    }

    /**
     * 设置金额与合计/小计的比例字段
     *
     * @param showColName
     * @param showData
     */
    private DataSet setRateColData(List<String> showColName, DataSet showData) {
        String finCompColName = getBankcateAmountColName(FinOrgTypeEnum.FINCOMP.getValue());
        String clearingHouseColName = getBankcateAmountColName(FinOrgTypeEnum.CLEARINGHOUSE.getValue());
        boolean existsBankSumCol = showData.getRowMeta().getFieldIndex(BANK_SUM, false) != -1;
        for (String col : showColName) {
            // Finance company and clearing house get no ratio; getReportCol builds them as plain
            // columns.
            if (finCompColName.equals(col) || clearingHouseColName.equals(col)) {
                continue;
            }

            // Divides by bankSum when present, otherwise by stat; bankSum leaves out other banks,
            // so bank 5 = 300 with bankSum 1200 gives 0.25.
            String colName = existsBankSumCol ? BANK_SUM : STAT;
            String sql = getCaseWhenSql(col, colName);
            showData = showData.addField(sql, col + AMOUNTRATE);
        }
        return showData;
    }

    /**
     * 添加处理空值的case语句
     *
     * @param colName
     * @param baseColName
     * @return
     */
    private String getCaseWhenSql(String baseColName, String colName) {
        // The first argument is the dividend and the second the divisor: ("bankcate_5valibalance",
        // "bankSum") yields case when (bankSum is null or bankSum = 0) then 0 else
        // (bankcate_5valibalance/bankSum) end, so an empty or zero base gives 0 instead of a
        // division error.
        return String.format(" case when (%s is null or %s = 0) then 0 else (%s) end ", colName, colName, baseColName + "/" + colName);
    }

    /**
     * 获取所有的金融公司对应的授信和关联用款
     *
     * @param ds
     * @param displayByBankTypeEnum
     * @param unionSet
     * @return
     */
    private DataSet setFinCompanyData(DataSet ds, AcctDisplayByBankTypeEnum displayByBankTypeEnum, DataSet unionSet) {
        // Application parameter deciding whether clearing house balances get their own column.
        boolean isSettlementCenter = BasicParamHelper.getAppBooleamParameter("tda_acct_queryparamset", "issettlementcenter");

        // 获取金融公司的授信（含已用、剩余） 需要判断本地银行还是境外银行
        if (displayByBankTypeEnum == AcctDisplayByBankTypeEnum.DOMESTIC) {
            ds = ds.filter("isdomestic = '1'");
        } else {
            ds = ds.filter("isdomestic = '0'");
        }

        // Finance company credit figures from the helper are all put under the finance company
        // category id, so they pivot into one column.
        DataSet finCompLimitSet = DecisionAnlsHelper.getfinCompCreditLimit(ds).updateField(BANKCATE, FinOrgTypeEnum.FINCOMP.getValue());
        unionSet = unionSet.union(finCompLimitSet);

        // 结算中心的数据参与计算
        if (isSettlementCenter) {
            // Rows with finorgtype '1' are copied under the clearing house category id.
            DataSet clearingHouse = ds.filter("finorgtype = '1'").updateField(BANKCATE, FinOrgTypeEnum.CLEARINGHOUSE.getValue());
            unionSet = unionSet.union(clearingHouse);
        }
        return unionSet;
    }

    /**
     * 设置前多少，其他的合并成其他银行
     *
     * @param bankDataSet
     * @return
     */
    private DataSet setTopBank(DataSet bankDataSet) {
        // 拆分 其他栏位名称为99
        Pair<DataSet, DataSet> splitDataSet = DecisionAnlsHelper.splitTopBank(bankDataSet, "valibalance", TOP_NUMBER);
        // getValue0 holds the top banks, getValue1 the remainder, which may be null or empty.
        DataSet topBankSet = splitDataSet.getValue0();
        Set<String> topBankCate = DecisionAnlsHelper.getTopBanks(topBankSet.copy(), BANKCATE);
        // 把topN信息传递给框架，以便展开收起需要此topN的银行列
        this.getQueryParam().getCustomParam().put("topBankCate", topBankCate);
        DataSet unionSet;
        // 非topN的数据都集合在"其他"列中
        if (splitDataSet.getValue1() != null && !splitDataSet.getValue1().isEmpty()) {
            DataSet otherBankSet = splitDataSet.getValue1();
            DataSet otherBankCreditLimitSet = otherBankSet.copy().updateField(BANKCATE, OHTERBANK_ID);
            // Non-top rows stay under their own ids and are also copied under 99, so each appears
            // twice in the union.
            unionSet = topBankSet.union(new DataSet[]{otherBankSet, otherBankCreditLimitSet});
        } else {
            unionSet = topBankSet;
        }
        return unionSet;
    }

    private Set<String> getBankCols(List<String> sumField) {
        // Other banks (99) stays in the set and callers remove it where needed; the set has no
        // defined order, so getCols sorts it.
        return sumField.stream()
                .filter(f -> f.endsWith(VALIBALANCE)
                        && !(getBankcateAmountColName(FinOrgTypeEnum.FINCOMP.getValue()).equals(f))
                        && !(getBankcateAmountColName(FinOrgTypeEnum.CLEARINGHOUSE.getValue()).equals(f))
                )
                .collect(Collectors.toSet());
    }

    private List<String> getSumField(DataSet result) {
        // Keeps the pivot's field order; only prefixed columns are taken.
        List<String> sumField = new ArrayList<>(30);
        for (String fieldName : result.getRowMeta().getFieldNames()) {
            if (fieldName.startsWith(PREFIX)) {
                sumField.add(fieldName);
            }
        }
        return sumField;
    }

    private List<String> getSelectField(List<String> sumField) {
        List<String> selectField = new ArrayList<>(30);
        selectField.addAll(sumField);
        selectField.add("mixorgname orgname");
        selectField.add("mixorgname");
        selectField.add(ROWID);
        selectField.add("pid");
        selectField.add("isgroupnode");
        selectField.add("level");
        // Constant 0 marks detail rows; the offset join matches sumlevel 2 and the offset row gets
        // 3.
        selectField.add("0 sumlevel");
        return selectField;
    }

    /**
     * 根据合并行 生成动态列
     *
     * @param totalSet
     * @param bankMap
     * @param displayByBankTypeEnum
     * @return
     */
    private List<AbstractReportColumn> getCols(DataSet totalSet, Map<Long, String> bankMap, AcctDisplayByBankTypeEnum displayByBankTypeEnum) {
        // An empty total gives no dynamic columns, and getColumns then adds only stat.
        if (totalSet.isEmpty()) {
            return new ArrayList<>();
        }

        // 从登记所有的银行列信息
        Set<String> bankCols = getBankCols(Arrays.asList(totalSet.getRowMeta().getFieldNames()));

        List<AbstractReportColumn> reportColumns = new ArrayList<>();
        String otherBankCateColKey = this.getBankcateAmountColName(OHTERBANK_ID);
        if (CollectionUtils.isNotEmpty(bankCols)) {
            // 根据合计行数据来动态设置表头，合计行只会有一行，如果有就取合计金额的降序排列，没有就按原顺序
            Row totalRow = totalSet.next();
            // 排除其他的银行，其他银行放在后面
            List<Pair<String, BigDecimal>> totalRowData = new ArrayList<>(32);
            bankCols.forEach(r -> {
                BigDecimal bankCateAmount = totalRow.getBigDecimal(r);
                if (!otherBankCateColKey.equals(r)) {
                    totalRowData.add(new Pair<>(r, bankCateAmount));
                }
            });
            // 按大到小排序
            totalRowData.sort((o1, o2) -> o2.getValue1().compareTo(o1.getValue1()));
            for (Pair<String, BigDecimal> colNamePair : totalRowData) {
                String colKey = colNamePair.getValue0();
                // 获取银行id
                String substring = colKey.substring("bankcate_".length(), colKey.indexOf("valibalance"));
                Long bankCateId = Long.valueOf(substring);
                // 结算中心的数据不展示
                if (!FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(substring)) {
                    reportColumns.add(getReportCol(bankMap.get(bankCateId), colKey, true));
                }
            }
        }
        // 如果存在其他银行
        if (colExists(totalSet, OHTERBANK_ID)) {
            // 99 always goes after the ranked banks, with a fixed caption instead of a bankMap
            // name.
            reportColumns.add(getReportCol(ResManager.loadKDString("其他银行", "CashBankDataListPlugin_2", TMC_TDA_REPORT, new Object[0]), this.getBankcateAmountColName(OHTERBANK_ID), true));
        }
        // 如果是境内银行，增加银行小计
        if (displayByBankTypeEnum == AcctDisplayByBankTypeEnum.DOMESTIC) {
            reportColumns.add(getReportCol(ResManager.loadKDString("小计", "CashBankDataListPlugin_3", TMC_TDA_REPORT, new Object[0]), BANK_SUM, false));
        }
        // 金融公司
        if (colExists(totalSet, FinOrgTypeEnum.FINCOMP.getValue())) {
            reportColumns.add(getReportCol(FinOrgTypeEnum.FINCOMP.getName(), this.getBankcateAmountColName(FinOrgTypeEnum.FINCOMP.getValue()), false));
        }
        // 结算中心
        if (colExists(totalSet, FinOrgTypeEnum.CLEARINGHOUSE.getValue())) {
            reportColumns.add(getReportCol(FinOrgTypeEnum.CLEARINGHOUSE.getName(), this.getBankcateAmountColName(FinOrgTypeEnum.CLEARINGHOUSE.getValue()), false));
        }
        return reportColumns;
    }

    /**
     * 获取report列
     *
     * @param catpion
     * @param colKey
     * @param isGroupCol 是否是分组列
     * @return
     */
    private AbstractReportColumn getReportCol(String catpion, String colKey, boolean isGroupCol) {
        ReportColumn newCol;
        ReportColumn newColRate;
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("right");
        // Stored by setTopBank during filterResultDataSet; reading it here relies on that having
        // run first.
        Set<String> topBankCate = (Set<String>) this.getQueryParam().getCustomParam().get("topBankCate");
        // The flag may be absent; null is handled as false.
        Boolean isShowAll = (Boolean) getQueryParam().getCustomParam().get("isShowAll");
        if (isGroupCol) {
            ReportColumnGroup newColGroup = new ReportColumnGroup();
            // 需要分级的，分成两列，一列显示金额，一列显示比例
            newColGroup.setFieldKey(colKey + "Group");
            newColGroup.setCaption(new LocaleString(catpion));
            newCol = new ReportColumn();
            newCol.setFieldKey(colKey);
            newCol.setFieldType("decimal");
            newCol.setScale(2);
            newCol.setZeroShow(true);
            newCol.setCaption(new LocaleString(ResManager.loadKDString("余额", "CashBankDataListPlugin_4", TMC_TDA_REPORT, new Object[0])));
            newCol.setStyle(columnStyle);
            if ("bankcate_99valibalance".equals(colKey)) {
                // Only the other-banks amount is a hyperlink.
                newCol.setHyperlink(true);
            }
            newColRate = new ReportColumn();
            newColRate.setFieldKey(colKey + AMOUNTRATE);
            newColRate.setFieldType("text");
            newColRate.setCaption(new LocaleString(ResManager.loadKDString("比例", "CashBankDataListPlugin_5", TMC_TDA_REPORT, new Object[0])));
            newColRate.setStyle(columnStyle);
            // 根据topN数据，来设置分组列的展开&收起状态
            String bankCate = colKey.substring("bankcate_".length(), colKey.indexOf("valibalance"));
            // 是否是前N个银行的数据，如果不是，默认显示收起状态
            if (!topBankCate.isEmpty() && !topBankCate.contains(bankCate)) {
                // 设置列初始状态(默认显示全部或者显示前15)
                if (isShowAll != null && isShowAll) {
                    newCol.setHide(false);
                    newColRate.setHide(false);
                    // 其他银行默认收起状态
                    if ("99".equals(bankCate)) {
                        newCol.setHide(true);
                        newColRate.setHide(true);
                    }
                } else {
                    newCol.setHide(true);
                    newColRate.setHide(true);
                    if ("99".equals(bankCate)) {
                        newCol.setHide(false);
                        newColRate.setHide(false);
                    }

                }
            }
            List<AbstractReportColumn> children = newColGroup.getChildren();
            children.add(newCol);
            children.add(newColRate);
            return newColGroup;
        } else {
            // Subtotal, finance company and clearing house use one decimal column captioned
            // directly, with no ratio.
            newCol = new ReportColumn();
            newCol.setFieldKey(colKey);
            newCol.setFieldType("decimal");
            newCol.setScale(2);
            newCol.setZeroShow(true);
            newCol.setCaption(new LocaleString(catpion));
            newCol.setStyle(columnStyle);
        }
        return newCol;
    }

    /**
     * 判断字段是否存在
     *
     * @param dataSet
     * @param bankCateId
     * @return
     */
    private boolean colExists(DataSet dataSet, String bankCateId) {
        // Builds the same name as getBankcateAmountColName and tests that the field is present.
        return dataSet.getRowMeta().getFieldIndex("bankcate_" + bankCateId + VALIBALANCE, false) != -1;
    }

    /**
     * 获取银行列和银行名称的映射map
     *
     * @param allData
     * @return
     */
    private Map<Long, String> getBankColKayAndNameMap(DataSet allData) {
        Map<Long, String> bankMap = new HashMap<>(32);
        if (allData.isEmpty()) {
            return bankMap;
        }
        while (allData.hasNext()) {
            Row row = allData.next();
            // For a category with several names, the last row read wins.
            bankMap.put(row.getLong("bankcate"), row.getString(BANKNAME));
        }
        return bankMap;
    }

    private String getBankcateAmountColName(Object bankCateId) {
        // Example: id 99 → "bankcate_99valibalance".
        return "bankcate_" + bankCateId + VALIBALANCE;
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // 获取动态列
        List<AbstractReportColumn> cols = (List<AbstractReportColumn>) this.getQueryParam().getCustomParam().get("topBankMap");
        // 动态列
        columns.addAll(cols);
        // 统计列
        ReportColumn newCol = new ReportColumn();
        // The stat grand-total column is always placed after the dynamic columns.
        newCol.setFieldKey(STAT);
        newCol.setFieldType("decimal");
        newCol.setScale(2);
        newCol.setZeroShow(true);
        newCol.setCaption(new LocaleString(ResManager.loadKDString("合计", "CashBankDataListPlugin_6", TMC_TDA_REPORT, new Object[0])));
        // 添加统计列
        columns.add(newCol);
        return columns;
    }
}
