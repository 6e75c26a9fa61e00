/*
 * Builds a bills-received or bills-payable report broken down by accepting bank. queryDataSet
 * loads accrued bill rows of types 5, 6 and 20. filterResultDataSet narrows them by term, folds
 * bank acceptances into the ten largest banks plus an other-banks bucket, pivots amount and count
 * into one column pair per bank for each organization, and appends a grand total row. Finance
 * company and commercial acceptances each become a pseudo bank code, 20 and 5, beside the ranked
 * banks. The ranking is kept in instance fields that getColumns and getAmountFields read later, so
 * filterResultDataSet must run first on the same instance.
 */
package kd.tmc.tda.report.note.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.note.helper.DraftBillAmountHelper;

/**
 * 根据银行和票据类型进行筛选统计
 */
public class DraftBillAmtAccepterBankDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String ORGID = "orgid";
    private static final String ROWID = "rowid";
    private static final String ACCEPTER_BANK = "accepterbankcate";
    private static final String BANK_NAME = "accepterbankcatename";
    private static final String BILL_TYPE = "billtype";
    private static final String AMOUNT = "amount";
    /**
     * COUNT is the per-row bill count; queryDataSet gets it by renaming draftbillcount, and every
     * pivoted count field ends with it, e.g. accepterbank_6count.
     */
    private static final String COUNT = "count";
    //取出前十的银行
    private static final int TOP_BANK_NUMBER = 10;
    //取出前十银行编码
    private List<String> topBankCodes;
    //取出前十银行名称
    private List<String> topBankNames;
    //后台银行合计字段
    private static final String BANK_STAT = "bankstat";
    //点击参数
    private static final String CLICK = "click";
    //银行key前缀
    private static final String PREFIX = "accepterbank_";
    //金额字段
    private Set<String> amountFields;
    //应收应付票据
    private String rpType;

    /**
     * These three keys are only lookup suffixes for the caption map of createDraftBillColumnMap,
     * not data fields.
     */
    private static final String FINORG = "finorg";
    private static final String BIZ = "bizbill";
    private static final String TOTAL = "total";


    /**
     * Loads accrued bills up to the query date in the base currency for all organizations in
     * scope. It keeps only commercial, bank and finance company acceptances and renames
     * draftbillcount to count so later sums can use COUNT.
     */
    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        //参数转换
        Map<String, Object> paramMap = transQueryParam(queryParam);
        //核算组织
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        //本位币
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        //查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        //组织id
        List<Long> orgIds =   (List<Long>)paramMap.get("allorgids");
        // rpType is kept on the instance because getColumns reads it later to choose receivable or
        // payable captions.
        rpType = (String)paramMap.get("rptype");

        DataSet billAccruedDataSet = DraftBillDataHelper.getBillAccruedDataSet(createAlgoKey(this.getClass().getName()),
                orgIds, queryDate, baseCurrency, orgViewId, rpType);
        //过滤商承、银承、财务公司
        return  billAccruedDataSet.filter("billtype in ('5', '6', '20')")
                .select(new String[]{ORGID, ACCEPTER_BANK, BANK_NAME, BILL_TYPE, AMOUNT, "rptype",
                        "registereddate", "issuedate", "draftbillcount count"});
    }

    /**
     * Besides building the result, this method replaces topBankCodes with the final list of bank
     * field keys and fills amountFields; getColumns and getAmountFields depend on both.
     */
    @Override
    protected DataSet filterResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        //参数转换
        Map<String, Object> paramMap = transQueryParam(queryParam);
        //获取客户点击的参数
        String[] custParamArr = getCustomerParam(paramMap);
        //查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // 应收应付类型
        rpType = (String)paramMap.get("rptype");

        //按期限筛选
        DataSet termData = DraftBillAmountHelper.getTermData(dataSet, queryDate, rpType,
                custParamArr[0], custParamArr[1]);

        //商业承兑汇票和财务公司承兑汇票单独处理，银行承兑汇票做前十处理
        DataSet dataSet1 = convertAccepterBankTopOnDraftBill(termData);

        //分组根据承兑银行求和
        List<String> colFields = new ArrayList<>(32);
        // Pivots by accepter bank code per organization: a row with code 6 and amount 100 becomes
        // accepterbank_6amount = 100 on that organization's row. The generated field names are
        // appended to colFields, which then drives the select list and the totals.
        dataSet1 = DecisionAnlsHelper.typeGroupFiledSum(dataSet1, ORGID, PREFIX, ACCEPTER_BANK,
                Arrays.asList(AMOUNT, COUNT), colFields);
        //核算组织
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        //核算组织的所有组织
        DataSet orgDs = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        //按承兑银行横向扩展
        DataSet resultSet = orgDs.leftJoin(dataSet1).on(ROWID, ORGID).select(DecisionAnlsHelper.getSelectField(colFields))
                .finish();

        //获取顶级组织
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) queryParam.getFilter()
                .getFilterItem("filter_company").getValue();
        //分组求和
        DataSet sumDataSet = getSumDataSetByLevel(resultSet, colFields, "mixorgname, orgid, sortcode");

        //扩展，银行合计
        List<String> bankSumFields = topBankCodes.stream().map(e -> PREFIX + e + AMOUNT)
                .collect(Collectors.toList());
        // Count keys are built from the same codes in the same order as the amount keys, so
        // getColumns can pair them by index.
        List<String> bankCountFields = topBankCodes.stream().map(e -> PREFIX + e + COUNT)
                .collect(Collectors.toList());
        // amountFields holds only the bank amount columns and bankstat, never the counts.
        amountFields = new HashSet<>(bankSumFields);
        // With no bank acceptance rows no subtotal is added, and topBankCodes ends up empty, so
        // getColumns builds no bank groups.
        if (EmptyUtil.isNoEmpty(bankSumFields)) {
            // bankstat adds up every bank amount column of a row, including other banks, e.g. 300
            // + 200 + 50 = 550; the finance company and commercial columns are not in it.
            sumDataSet = sumDataSet.addField(String.join("+", bankSumFields), BANK_STAT);
            bankSumFields.add(BANK_STAT);
            amountFields.add(BANK_STAT);
            //扩展数量
            sumDataSet = sumDataSet.addField(String.join("+", bankCountFields), BANK_STAT + COUNT);
            // bankSumFields now reads: all amount keys, bankstat, all count keys, bankstatcount.
            // For three banks that is eight entries.
            bankSumFields.addAll(topBankCodes.stream().map(e -> PREFIX + e + COUNT).collect(Collectors.toList()));
            bankSumFields.add(BANK_STAT + COUNT);
        }

        //抽取票据金额大于0的数据
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        // Without sub organizations only the row of the first selected company is kept, otherwise
        // the listed sub organizations. Either way, rows whose total_amount is not positive are
        // dropped.
        if (EmptyUtil.isEmpty(subOrgIds)) {
            sumDataSet = sumDataSet.filter("rowid=" + parentOrgs.get(0).getString("id"))
                    .filter("total_amount > 0");
        } else {
            sumDataSet = sumDataSet.filter("rowid in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds))
                    .filter("total_amount > 0");
        }
        // Sorting only when sortcode exists keeps the order step from referring to a missing
        // field.
        if (sumDataSet.getRowMeta().getFieldIndex("sortcode", false) >= 0) {
            sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"});
        }
        // The constant groupcol gives every row the same group key, so addSubTotalDataSet yields
        // one grand total row.
        sumDataSet = sumDataSet.addField("'groupcol'", "groupcol");

        //获取全部合计dataset
        if (EmptyUtil.isNoEmpty(bankSumFields)) {
            //将银行合计扩展到金额和数量列中
            colFields.add(BANK_STAT);
            // The bank subtotal columns are added to colFields only here so the grand total also
            // sums them; they did not exist when the pivot was built.
            colFields.add(BANK_STAT + COUNT);
        }
        // From here topBankCodes holds field keys instead of bank codes, which is the form
        // getColumns reads.
        topBankCodes = bankSumFields;
        DataSet totalSet = addSubTotalDataSet(sumDataSet, Collections.singletonList("groupcol"),
                colFields, "mixorgname");
        // The total row follows the sorted organization rows.
        return sumDataSet.union(totalSet);
    }


    /**
     * Needs filterResultDataSet to have run on this instance, since topBankNames and topBankCodes
     * are only filled there. The bank groups go under the first column group; the finance company,
     * commercial and total groups are appended to columns.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        ReportColumnGroup group = getReportColumnGroup(columns);

        //增加小计
        topBankNames.add(ResManager.loadKDString("小计", "DraftBillAccepterBankDataListPlugin_4",
                "tmc-tda-report", new Object[]{}));

        //银行组
        if (!topBankCodes.isEmpty()) {
            // The name at position idx takes topBankCodes[idx] as its amount key and
            // topBankCodes[idx + number of names] as its count key. With names A, B, subtotal, the
            // keys are A amt, B amt, bankstat, A cnt, B cnt, bankstatcount, so idx 2 maps to
            // bankstat and bankstatcount.
            int idx = 0;
            for (String topBankName : topBankNames) {
                String bankAmtCode = topBankCodes.get(idx);
                String bankCountCode = topBankCodes.get(idx + topBankNames.size());
                ReportColumnGroup bankGroup = new ReportColumnGroup();
                bankGroup.setHideSingleColumnRow(false);
                // Group keys use the position, e.g. accepterbank_0, not the bank code.
                bankGroup.setFieldKey(PREFIX + idx);
                bankGroup.setCaption(new LocaleString(topBankName));
                buildReportColumn(bankGroup, bankAmtCode, ResManager.loadKDString("金额", "InvestReportDataHelper_0",
                        "tmc-tda-report", new Object[]{}), "decimal");
                buildReportColumn(bankGroup, bankCountCode, ResManager.loadKDString("笔数",
                                "AbstractDraftBillDetailDataListPlugin_12", "tmc-tda-report", new Object[]{}),
                        "integer");
                group.getChildren().add(bankGroup);
                idx++;
            }
        }

        // The fixed groups read the accepterbank_20, accepterbank_5 and total_ amount and count
        // fields, matching the pseudo codes set in convertAccepterBankTopOnDraftBill.
        HashMap<String, String> draftBillColumnMap = createDraftBillColumnMap(rpType);

        // 财务公司承兑汇票
        columns.add(createReportGroup(PREFIX + "20", draftBillColumnMap.get(PREFIX + FINORG)));

        // 商业承兑汇票
        columns.add(createReportGroup(PREFIX + "5", draftBillColumnMap.get(PREFIX + BIZ)));

        // 合计
        columns.add(createReportGroup("total_", draftBillColumnMap.get(PREFIX + TOTAL)));

        return columns;
    }

    @Override
    protected Set<String> getAmountFields() {
        // Stays null until filterResultDataSet has run.
        return amountFields;
    }


    /**
     * 银行承兑汇票取前十银行，其余银行、财务公司承兑汇票和商业承兑汇票分别合并
     */
    private DataSet convertAccepterBankTopOnDraftBill(DataSet dataSet) {
        //ds1:银行承兑汇票 ds2:财务公司承兑   ds3:商业承兑
        DataSet[] dataSets = dataSet.splitByFilter(new String[]{"billtype = '6'",
                "billtype = '20'"}, true);
        // With the trailing flag, splitByFilter also returns the rows matching neither filter.
        // Since queryDataSet kept only types 5, 6 and 20, that third set is the commercial bills.
        DataSet bankBillDs = dataSets[0], finBillDs = dataSets[1], comBillDs = dataSets[2];

        //银行承兑汇票取前十银行
        DataSet topBankSet = bankBillDs.copy().filter("accepterbankcate <> 0L")
                .groupBy(new String[]{ACCEPTER_BANK, BANK_NAME}).sum(AMOUNT).finish()
                .orderBy(new String[]{AMOUNT + " DESC"}).top(TOP_BANK_NUMBER);
        // topBankSet ranks bank categories by summed amount, largest first, leaving out category
        // 0; it works on a copy so bankBillDs can still be split below. Codes and names are
        // recorded in rank order, at most ten.
        topBankCodes = new ArrayList<>(12);
        topBankNames = new ArrayList<>(12);
        while (topBankSet.hasNext()) {
            Row row = topBankSet.next();
            topBankCodes.add(String.valueOf(row.getLong(ACCEPTER_BANK)));
            topBankNames.add(row.getString(BANK_NAME));
        }

        //前十银行之外的归为其他银行
        if (topBankCodes.isEmpty()) {
            // With no ranked bank, all bank acceptance rows go to other-banks code 6, summed per
            // organization.
            topBankSet = bankBillDs.groupBy(new String[]{ACCEPTER_BANK, ORGID}).sum(AMOUNT).sum(COUNT)
                    .finish().updateField(ACCEPTER_BANK, "6L");
            if (!topBankSet.isEmpty()) {
                // Other banks is appended only when it has rows, always after the ranked banks,
                // which keeps names and codes the same length.
                topBankCodes.add("6");
                topBankNames.add(ResManager.loadKDString("其他银行", "DraftBillAccepterBankDataListPlugin_1",
                        "tmc-tda-report", new Object[]{}));
            }
        } else {
            // Codes are numeric strings, so joining them gives a literal list such as in
            // (101,205). The second split set holds every bank acceptance outside the top list,
            // including category 0.
            String filterStr = String.join(",", topBankCodes);
            DataSet[] topBankDatasets = bankBillDs.splitByFilter(new String[]{"accepterbankcate in (" + filterStr + ")"}, true);
            //前十银行按银行和组织分组
            topBankSet = topBankDatasets[0].groupBy(new String[]{ACCEPTER_BANK, ORGID}).sum(AMOUNT)
                    .sum(COUNT).finish();

            //累加其他银行
            DataSet noTopBankSet = topBankDatasets[1].updateField(ACCEPTER_BANK, "6L")
                    .groupBy(new String[]{ACCEPTER_BANK, ORGID}).sum(AMOUNT).sum(COUNT).finish();
            if (!noTopBankSet.isEmpty()) {
                topBankCodes.add("6");
                topBankNames.add(ResManager.loadKDString("其他银行", "DraftBillAccepterBankDataListPlugin_1",
                        "tmc-tda-report", new Object[]{}));
            }

            // Ranked and other-bank rows share the same columns: bank code, orgid, amount and
            // count.
            topBankSet = topBankSet.union(noTopBankSet);
        }

        //财务公司承兑汇票
        finBillDs = finBillDs.updateField(ACCEPTER_BANK, "20L")
                .groupBy(new String[]{ACCEPTER_BANK, ORGID}).sum(AMOUNT).sum(COUNT).finish();
        // Finance company bills take pseudo code 20 and commercial bills code 5. The pivot gives
        // them their own columns without entering topBankCodes.
        topBankSet = topBankSet.union(finBillDs);

        //处理商业承兑汇票 -- 将商承看做银行承兑汇票，银行id为5
        comBillDs = comBillDs.updateField(ACCEPTER_BANK, "5L")
                .groupBy(new String[]{ACCEPTER_BANK, ORGID}).sum(AMOUNT).sum(COUNT).finish();
        topBankSet = topBankSet.union(comBillDs);
        return topBankSet;
    }

    /**
     * 获取客户点击的参数
     */
    private String[] getCustomerParam(Map<String, Object> paramMap) {
        // A click value is two parts joined by an underscore, which go to getTermData as its term
        // arguments; an empty value yields two empty strings.
        String paramStr = (String) paramMap.get(CLICK);
        if (EmptyUtil.isNoEmpty(paramStr)) {
            String[] split = paramStr.split("_");
            return new String[]{split[0], split[1]};
        }
        return new String[]{"", ""};
    }

    /**
     * 获取动态列根节点
     */
    private ReportColumnGroup getReportColumnGroup(List<AbstractReportColumn> columns) {
        // Only the first column group gets the bank acceptance caption and receives the bank
        // groups; with none, a detached group is returned and the bank groups do not reach
        // columns.
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                if ("receivebill".equals(rpType)) {
                    column.setCaption(new LocaleString(ResManager.loadKDString("应收票据-银行承兑",
                            "DraftBillAccepterBankDataListPlugin_5", "tmc-tda-report", new Object[]{})));
                } else {
                    column.setCaption(new LocaleString(ResManager.loadKDString("应付票据-银行承兑",
                            "DraftBillAccepterBankDataListPlugin_6", "tmc-tda-report", new Object[]{})));
                }
                return (ReportColumnGroup) column;
            }
        }
        return new ReportColumnGroup();
    }

    /**
     * Each fixed group gets children keyed fieldKey plus amount and fieldKey plus count, e.g.
     * total_amount and total_count.
     */
    private ReportColumnGroup createReportGroup(String fieldKey, String caption) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setHideSingleColumnRow(false);
        group.setFieldKey(fieldKey);
        group.setCaption(new LocaleString(caption));
        addChildren(group, fieldKey);
        return group;
    }


    /**
     * Any rpType other than receivebill gets the payable captions.
     */
    private HashMap<String, String> createDraftBillColumnMap(String rpType) {

        HashMap<String, String> hashMap = new HashMap<>(4);
        if ("receivebill".equals(rpType)) {
            hashMap.put(PREFIX + FINORG, ResManager.loadKDString("应收票据-财司承兑",
                    "DraftBillAmountDataListPlugin_1", "tmc-tda-report", new Object[]{}));
            hashMap.put(PREFIX + BIZ, ResManager.loadKDString("应收票据-商业承兑",
                    "DraftBillAmountDataListPlugin_2", "tmc-tda-report", new Object[]{}));
            hashMap.put(PREFIX + TOTAL, ResManager.loadKDString("应收票据发生额合计",
                    "DraftBillAmtAccepterBankDataListPlugin_0", "tmc-tda-report", new Object[]{}));

        } else {
            hashMap.put(PREFIX + FINORG, ResManager.loadKDString("应付票据-财司承兑",
                    "DraftBillAmountDataListPlugin_5", "tmc-tda-report", new Object[]{}));
            hashMap.put(PREFIX + BIZ, ResManager.loadKDString("应付票据-商业承兑",
                    "DraftBillAmountDataListPlugin_6", "tmc-tda-report", new Object[]{}));
            hashMap.put(PREFIX + TOTAL, ResManager.loadKDString("应付票据发生额合计",
                    "DraftBillAmtAccepterBankDataListPlugin_1", "tmc-tda-report", new Object[]{}));

        }

        return hashMap;
    }


    /**
     * 构建组内列
     */
    private static void addChildren(ReportColumnGroup group, String fieldKey) {
        buildReportColumn(group, fieldKey + AMOUNT,
                ResManager.loadKDString("金额", "InvestReportDataHelper_0", "tmc-tda-report",
                        new Object[]{}), "decimal");
        buildReportColumn(group, fieldKey + COUNT,
                ResManager.loadKDString("笔数", "DraftBillAmtAccepterBankDataListPlugin_2",
                        "tmc-tda-report", new Object[]{}), "integer");
    }


    /**
     * 构建列
     */
    private static void buildReportColumn(ReportColumnGroup group, String fieldKey, String caption, String fieldType) {
        // Decimal columns show two decimals; every column shows zeros and is right aligned.
        ReportColumn newCol = new ReportColumn();
        newCol.setHideSingleColumnRow(false);
        newCol.setFieldKey(fieldKey);
        newCol.setFieldType(fieldType);
        if ("decimal".equals(fieldType)) {
            newCol.setScale(2);
        }
        newCol.setZeroShow(true);
        ColumnStyle style = new ColumnStyle();
        style.setTextAlign("right");
        newCol.setStyle(style);
        newCol.setCaption(new LocaleString(caption));
        group.getChildren().add(newCol);
    }
}
