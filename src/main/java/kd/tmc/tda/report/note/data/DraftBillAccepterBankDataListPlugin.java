/*
 * Builds a draft bill balance report per organization, broken down by who accepted the bill.
 * queryDataSet fetches balance rows and sums amount and bill count per org, acceptor category,
 * bill type and report type. filterResultDataSet splits those rows into bank, other-bank,
 * finance-company and commercial groups and keeps the top ten banks by amount. It pivots the
 * categories into prefixed columns, rolls totals up the org tree and appends a grand total. It
 * also builds the matching column headers and stores them under "topBankMap" in the query's custom
 * parameters, where getColumns later reads them.
 */
package kd.tmc.tda.report.note.data;

import java.math.BigDecimal;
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
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class DraftBillAccepterBankDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String RPT_TYPE = "rptype";
    private static final String BILLNUM = "billnum";
    private static final String RECEIVE_BILL = "receivebill";
    /**
     * Cached report type, filled by getRpType on its first non-empty lookup; the row filter and
     * every caption choice read it.
     */
    private String rptTypeValue;
    private static final String BANKNAME = "bankname";
    private static final String BANKCATE = "bankcate";
    private static final String AMOUNT = "amount";
    private static final String BILL_TYPE = "billtype";
    private static final String ORGID = "orgid";
    /**
     * How many banks keep their own column; banks ranked below this are merged into the other-bank
     * bucket.
     */
    private static final int TOP = 10;
    private static final String ROWID = "rowid";
    private static final String STAT = "stat";
    private static final String STAT_NUM = "statnum";
    private static final String BANKSTAT = "bankcate_allamount";// 按银行合计
    private static final String BANKSTAT_NUM = "bankcate_allbillnum";// 按银行合计
    /**
     * Pivoted columns are named prefix + category id + field, e.g. "bankcate_12amount" and
     * "bankcate_12billnum"; colExists, getBankcateAmountColName and the id parsing in getCols all
     * rely on this shape.
     */
    private static final String PREFIX = "bankcate_";
    /**
     * Category id that the other-bank rows are relabeled to, so they share one pivot column.
     */
    private static final String OHTERBANK_ID = "0";
    /**
     * Used both as the bill type matched for the commercial split and as that group's bucket id.
     */
    private static final String FINANCE_ID = "5";
    /**
     * Used both as the bill type matched for the finance company split and as that group's bucket
     * id.
     */
    private static final String FINCOMP_ID = "20";

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        // The map supplies allorgids, suborgids, orgview and basecurrency, which are read here and
        // in filterResultDataSet.
        Map<String, Object> paramMap = transQueryParam(queryParam);
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // The report type from getRpType is an empty string when the query gives none.
        DataSet detaiData = DraftBillDataHelper.getBillBalanceDataSet(getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId,
                getRpType(queryParam));
        // Aliases the acceptor fields and the count to bankcate, bankname and billnum, the names
        // the rest of the class works with.
        String selectStr = "orgid,accepterbankcate bankcate,accepterbankcatename bankname,amount,draftbillcount as billnum,billtype,rptype";
        // Collapses detail rows so each org, bank, category, bill type and report type combination
        // has one summed row.
        DataSet result = detaiData.select(selectStr)
                .groupBy(new String[]{"orgid", "bankname", "bankcate","billtype","rptype"})
                .sum(AMOUNT)
                .sum(BILLNUM)
                .finish();
        return result;
    }


    @Override
    protected DataSet filterResultDataSet(DataSet result, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);

        // 单据类型
        if (EmptyUtil.isNoEmpty(getRpType(queryParam))) {
            // The getRpType call in the condition runs first and fills rptTypeValue, which is then
            // spliced into the filter expression.
            result = result.filter(RPT_TYPE + " = '" + rptTypeValue + "'");
        }
        // 0承兑人是银行(非其他银行内部ID,其他银行为0) 1承兑人是银行其他行 2财务公司 3商业承兑
        DataSet[] splitDataSets = result.splitByFilter(new String[]{BILL_TYPE + " = '6' and " + BANKCATE + " != 0", BILL_TYPE + " = '6' and " + BANKCATE + " = 0", BILL_TYPE + " = '" + FINCOMP_ID + "'", BILL_TYPE + " = '" + FINANCE_ID + "'"}, false);
        // splitByFilter returns one dataset per filter in array order. Index 0 is bank-accepted
        // rows with a real category, 1 is bank-accepted rows with category 0, 2 is finance company
        // and 3 is commercial.
        DataSet bankDataSte = splitDataSets[0];
        DataSet otherBankDataSte = splitDataSets[1];
        //通过金额取前十的银行，其余计入其他银行
        Pair<DataSet, DataSet> splitBankDataSet = DecisionAnlsHelper.splitTopBank(bankDataSte, AMOUNT, TOP);
        // Drops bill type and report type from the grouping and orders the top banks by amount,
        // largest first.
        DataSet topDomesticBankAcctSet = splitBankDataSet.getValue0().groupBy(new String[]{ORGID, BANKNAME, BANKCATE}).sum(AMOUNT).sum(BILLNUM).finish().orderBy(new String[]{AMOUNT + " desc"});
        DataSet bankUnionSet = null;
        // The remainder is null when splitTopBank leaves nothing outside the top group; then only
        // the top banks are used.
        if (splitBankDataSet.getValue1() != null) {
            // Relabels remaining banks with the other-bank name and id 0 so that, after the union,
            // they merge with the category-0 rows.
            DataSet otherDomesticBankAcctSet = splitBankDataSet.getValue1().updateFields(new String[]{BANKNAME, BANKCATE}, new String[]{ResManager.loadKDString("'其他银行'", "DraftBillAccepterBankDataListPlugin_3", "tmc-tda-report"), OHTERBANK_ID})
                    .groupBy(new String[]{ORGID, BANKNAME, BANKCATE}).sum(AMOUNT).sum(BILLNUM).finish();
            //合并银行行
            bankUnionSet = topDomesticBankAcctSet.union(otherDomesticBankAcctSet);
        } else {
            bankUnionSet = topDomesticBankAcctSet;

        }
        //加上其他银行行
        otherBankDataSte = otherBankDataSte.updateFields(new String[]{BANKNAME, BANKCATE}, new String[]{ResManager.loadKDString("'其他银行'", "DraftBillAccepterBankDataListPlugin_3", "tmc-tda-report"), OHTERBANK_ID})
                .groupBy(new String[]{ORGID, BANKNAME, BANKCATE}).sum(AMOUNT).sum(BILLNUM).finish();
        // Regrouping after the union folds remainder banks and category-0 rows into a single
        // other-bank row per org.
        bankUnionSet = bankUnionSet.union(otherBankDataSte).groupBy(new String[]{ORGID, BANKNAME, BANKCATE}).sum(AMOUNT).sum(BILLNUM).finish();
        //加上财务行
        DataSet financeDataSet = splitDataSets[2].updateFields(new String[]{BANKNAME, BANKCATE}, new String[]{ResManager.loadKDString("'财务公司'", "ReceiveBillDiscountBankQingAnlsPlugin_4", "tmc-tda-report"), FINCOMP_ID}).groupBy(new String[]{ORGID, BANKNAME, BANKCATE}).sum(AMOUNT).sum(BILLNUM).finish();
        //加上商业承兑行
        DataSet clearingHouseSet = splitDataSets[3].updateFields(new String[]{BANKNAME, BANKCATE}, new String[]{ResManager.loadKDString("'商业票据'", "ReceiveBillDiscountBankQingAnlsPlugin_5", "tmc-tda-report"), FINANCE_ID}).groupBy(new String[]{ORGID, BANKNAME, BANKCATE}).sum(AMOUNT).sum(BILLNUM).finish();
        // Combined row form: one row per org and category, covering banks, other bank, finance
        // company and commercial.
        DataSet allData = bankUnionSet.union(new DataSet[]{financeDataSet, clearingHouseSet});
        
        // Only the amount column is adjusted by the query parameters; bill counts pass through
        // unchanged.
        allData = AmountTransHelper.dealRowOtherValue(allData, paramMap, new HashSet<String>(Collections.singletonList(AMOUNT)));
        // The copy keeps the row-form data, with category id and name, for getCols to build its
        // id-to-name map after allData is pivoted.
        DataSet copy = allData.copy();

        //由银行行列变为银行列
        DataSet afterChangeRowToColSet = DecisionAnlsHelper.ChangeMultRowToColDataSet(allData, BANKCATE, ORGID, PREFIX, Arrays.asList(new String[]{AMOUNT, BILLNUM}));
        // The org view picks the org tree that rows are joined to and rolled up along.
        Long orgview = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgview);
        // The pivoted column list drives the regroup, the join select, the zero-row check and the
        // total row.
        List<String> sumField = getSumField(afterChangeRowToColSet);
        List<String> selectField = getSelectField(sumField);
        // sortcode is selected so the ordering step after roll-up has it available.
        selectField.add("sortcode");
        // Ensures one pivoted row per org before joining to the org tree.
        afterChangeRowToColSet = groupby(afterChangeRowToColSet, new String[]{ORGID}, sumField);
        // A left join from the org tree keeps every org in the view, matching the org's rowid to
        // the data's orgid; orgs with no bills get empty amounts.
        DataSet orgJoinSet = orgDateSet.leftJoin(afterChangeRowToColSet).on(ROWID, ORGID).select(selectField.toArray(new String[0])).finish();
        DataSet sumDataSet = getSumDataSetByLevel(orgJoinSet, sumField, "sortcode,orgname,mixorgname,rowid " + ORGID);

        //过滤下无用组织
        List<Long> subOrgids = (List<Long>) paramMap.get("suborgids");
        // With no sub-org selection, the full org list is used as the filter.
        if (EmptyUtil.isEmpty(subOrgids)) {
            subOrgids = (List<Long>) paramMap.get("allorgids");
        }
        // Keeps only the selected orgs after roll-up, so parents still carry their children's
        // totals.
        sumDataSet = sumDataSet.filter("rowid in orgidparam", Collections.singletonMap("orgidparam", subOrgids));
        //获取所有金额列和笔数列的集合
        Set<String> sumColSet = sumField.stream().filter(f -> f.endsWith(AMOUNT)).collect(Collectors.toSet());
        // Collects every pivoted bill-count column, which feeds the overall count.
        Set<String> sumNumColSet = sumField.stream().filter(f -> f.endsWith(BILLNUM)).collect(Collectors.toSet());
        // Adds the overall amount as a sum expression, e.g. "bankcate_0amount+bankcate_5amount".
        // It falls back to "0" so the expression stays valid when there are no columns.
        sumDataSet = sumDataSet.addField(CollectionUtils.isNotEmpty(sumColSet) ? String.join("+", sumColSet) : "0", STAT);
        sumDataSet = sumDataSet.addField(CollectionUtils.isNotEmpty(sumNumColSet) ? String.join("+", sumNumColSet) : "0", STAT_NUM);
        // True only when nothing was pivoted; getCols then skips the overall total header group.
        boolean allColEmpty = EmptyUtil.isEmpty(sumColSet) && EmptyUtil.isEmpty(sumNumColSet);
        //获取所有银行金额列和笔数列的集合
        Set<String> sumBankColSet = sumField.stream().filter(f -> f.endsWith(AMOUNT) && !getBankcateAmountColName(FINANCE_ID).equals(f) && !getBankcateAmountColName(FINCOMP_ID).equals(f)).collect(Collectors.toSet());
        // Bank counts leave out finance company and commercial columns, so the bank subtotal
        // covers bank-accepted bills only, including other bank.
        Set<String> sumBankNumColSet = sumField.stream().filter(f -> f.endsWith(BILLNUM) && !(PREFIX + FINANCE_ID + BILLNUM).equals(f) && !(PREFIX + FINCOMP_ID + BILLNUM).equals(f)).collect(Collectors.toSet());
        // The subtotal column is named "bankcate_allamount", which is the key getCols looks up as
        // getBankcateAmountColName("all").
        sumDataSet = sumDataSet.addField(CollectionUtils.isNotEmpty(sumBankColSet) ? String.join("+", sumBankColSet) : "0", BANKSTAT);
        sumDataSet = sumDataSet.addField(CollectionUtils.isNotEmpty(sumBankNumColSet) ? String.join("+", sumBankNumColSet) : "0", BANKSTAT_NUM);
        //是否没有任何银行列
        boolean allBankColEmpty = EmptyUtil.isEmpty(sumBankColSet) && EmptyUtil.isEmpty(sumBankNumColSet);
        // Orders org rows by tree sort code before the total row is built.
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"});
        // The zero check uses only the pivoted columns, since the stat and subtotal fields are
        // added to sumField only afterwards.
        sumDataSet = removeAllZeroRow(sumDataSet,sumField.stream().collect(Collectors.toSet()));
        // Stat and subtotal fields join sumField now so they are summed into the total row and
        // have nulls replaced.
        sumField.add(STAT);
        sumField.add(STAT_NUM);
        sumField.add(BANKSTAT);
        sumField.add(BANKSTAT_NUM);
        // Builds the grand total row, labeled through the mixorgname field.
        DataSet totalSet = addAllTotalDataSet(sumDataSet, sumField, "mixorgname");
        // 增加合计以后的汇总、更新报表合计、汇总为空字符的数据转换
        totalSet = DecisionAnlsHelper.updateValueWhenNull(totalSet, sumField);
        // getCols reads the first row of what it is given, so it gets a copy and totalSet stays
        // intact for the union below.
        List<AbstractReportColumn> cols = getCols(totalSet.copy(), copy, allBankColEmpty, allColEmpty);
        // Stored for getColumns, which runs later and reads this key.
        queryParam.getCustomParam().put("topBankMap", cols);
        // The total row follows the org rows in the output.
        DataSet resultDataSet = sumDataSet.union(totalSet);

        return resultDataSet;
    }

    /**
     * Adds one sum per listed field; with an empty list it only groups.
     */
    private DataSet groupby(DataSet groupDataSet, String[] groupStrs, List<String> sumFields) {
        GroupbyDataSet groupbyDataSet = groupDataSet.groupBy(groupStrs);
        for (String sumField : sumFields) {
            groupbyDataSet = groupbyDataSet.sum(sumField);
        }
        return groupbyDataSet.finish();
    }

    /**
     * Returns every column whose name starts with the pivot prefix, in the dataset's field order.
     */
    private List<String> getSumField(DataSet result) {
        List<String> sumField = new ArrayList<>(25);
        for (String fieldName : result.getRowMeta().getFieldNames()) {
            if (fieldName.startsWith(PREFIX)) {
                sumField.add(fieldName);
            }
        }
        return sumField;
    }

    /**
     * Select list for the org join. It aliases mixorgname as orgname, keeps the tree fields pid,
     * isgroupnode and level, and sets sumlevel to 0 for each org row.
     */
    private List<String> getSelectField(List<String> sumField) {
        List<String> selectField = new ArrayList<>(30);
        selectField.addAll(sumField);
        selectField.add("mixorgname orgname");
        selectField.add("mixorgname");
        selectField.add(ROWID);
        selectField.add(ORGID);
        selectField.add("pid");
        selectField.add("isgroupnode");
        selectField.add("level");
        selectField.add("0 sumlevel");
        return selectField;
    }

    /**
     * Returns an empty list when there is no total row. Otherwise the headers run in this order:
     * the bank group (ranked banks, then other bank, then subtotal), then finance company, then
     * commercial, then the overall total group.
     */
    private List<AbstractReportColumn> getCols(DataSet totalSet, DataSet allData, boolean allBankColEmpty,boolean allColEmpty) {
        if (totalSet.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Long, String> bankMap = getBankColKayAndNameMap(allData);
        Set<String> bankCols = getBankCols(Arrays.asList(totalSet.getRowMeta().getFieldNames()), AMOUNT);
        List<AbstractReportColumn> datas = new ArrayList<>(3);
        // 银行列按合计金额倒序排列，其他银行列放在最后
        List<AbstractReportColumn> bankColumn = new ArrayList<>(11);
        String otherBankCateColKey =getBankcateAmountColName(OHTERBANK_ID);
        if (CollectionUtils.isNotEmpty(bankCols)) {
            // Reads only the first row, which is the grand total used to rank the banks.
            Row totalRow = totalSet.next();

            List<Pair<String, BigDecimal>> totalRowData = new ArrayList<>(32);
            //遍历列
            bankCols.forEach(r -> {
                BigDecimal bankCateAmount = totalRow.getBigDecimal(r);
                // Other bank is kept out of the ranking so it can be appended after the ranked
                // banks.
                if (!otherBankCateColKey.equals(r)){
                    totalRowData.add(new Pair<>(r, bankCateAmount));
                }
            });
            // Sorts by total amount, largest first, so bank columns appear in descending amount
            // order.
            Collections.sort(totalRowData, (o1, o2) -> o2.getValue1().compareTo(o1.getValue1()));//倒序
            for (Pair<String, BigDecimal> colNamePair : totalRowData) {
                String colKey = colNamePair.getValue0();
                // Recovers the id from the key, e.g. "bankcate_12amount" gives "12" and then 12L,
                // which is used to look up the bank name.
                String substring = colKey.substring(PREFIX.length(), colKey.indexOf("amount"));
                Long bankCateId = Long.valueOf(substring);
                bankColumn.add(getReportCol(bankMap.get(bankCateId), colKey));
            }
        }
        if (colExists(totalSet, OHTERBANK_ID)) {
            bankColumn.add(getReportCol(ResManager.loadKDString("其他银行", "DraftBillAccepterBankDataListPlugin_1", "tmc-tda-report"), getBankcateAmountColName(OHTERBANK_ID)));
        }
        if (colExists(totalSet, "all")) {
            bankColumn.add(getReportCol(ResManager.loadKDString("小计", "DraftBillAccepterBankDataListPlugin_4", "tmc-tda-report"), getBankcateAmountColName("all")));
        }

        // 存在银行列，增加银行行列组
        if (!allBankColEmpty) {
            // The bank group is added only when bank amount or count columns exist.
            ReportColumnGroup bankGroupColumn = new ReportColumnGroup();
            bankGroupColumn.setFieldKey("bankgroup");
            // "receivebill" picks the receivable caption; any other value, including empty, picks
            // the payable caption.
            if (RECEIVE_BILL.equals(rptTypeValue)) {
                bankGroupColumn.setCaption(new LocaleString(ResManager.loadKDString("应收票据-银行承兑", "DraftBillAccepterBankDataListPlugin_5", "tmc-tda-report")));
            } else {
                bankGroupColumn.setCaption(new LocaleString(ResManager.loadKDString("应付票据-银行承兑", "DraftBillAccepterBankDataListPlugin_6", "tmc-tda-report")));
            }
            bankGroupColumn.getChildren().addAll(bankColumn);
            datas.add(bankGroupColumn);
        }

        // 有财务公司列
        if (colExists(totalSet, FINCOMP_ID)) {
            // Receivable or payable caption for the finance company column, chosen the same way as
            // the bank group.
            String finComCaption = RECEIVE_BILL.equals(rptTypeValue) ? ResManager.loadKDString("应收票据-财司承兑","DraftBillAccepterBankDataListPlugin_9", "tmc-tda-report"):
                    ResManager.loadKDString("应付票据-财司承兑","DraftBillAccepterBankDataListPlugin_10", "tmc-tda-report");
            datas.add(getReportCol(finComCaption, getBankcateAmountColName(FINCOMP_ID)));
        }

        // 有商业承兑列
        if (colExists(totalSet, FINANCE_ID)) {
            // Receivable or payable caption for the commercial column, chosen the same way.
            String finCaption = RECEIVE_BILL.equals(rptTypeValue) ? ResManager.loadKDString("应收票据-商业承兑","DraftBillAccepterBankDataListPlugin_7", "tmc-tda-report"):
                    ResManager.loadKDString("应付票据-商业承兑","DraftBillAccepterBankDataListPlugin_8", "tmc-tda-report");
            datas.add(getReportCol(finCaption, getBankcateAmountColName(FINANCE_ID)));
        }

        // Overall total group showing the stat amount and stat count fields built in
        // filterResultDataSet.
        if (!allColEmpty) {
            ColumnStyle columnStyle = new ColumnStyle();
            columnStyle.setTextAlign("right");

            ReportColumn newAmountCol = new ReportColumn();
            newAmountCol.setFieldKey(STAT);
            newAmountCol.setFieldType("decimal");
            newAmountCol.setZeroShow(true);
            newAmountCol.setScale(2);
            newAmountCol.setCaption(new LocaleString(ResManager.loadKDString("金额", "DraftBillAccepterBankDataListPlugin_11", "tmc-tda-report")));
            newAmountCol.setStyle(columnStyle);

            ReportColumn newNumCol = new ReportColumn();
            newNumCol.setFieldKey(STAT_NUM);
            newNumCol.setFieldType("integer");
            newNumCol.setZeroShow(true);
            newNumCol.setCaption(new LocaleString(ResManager.loadKDString("笔数", "DraftBillAccepterBankDataListPlugin_12", "tmc-tda-report")));
            newNumCol.setStyle(columnStyle);

            ReportColumnGroup newCol = new ReportColumnGroup();
            newCol.setFieldKey("statgroup");
            newCol.setCaption(new LocaleString(ResManager.loadKDString("合计", "DraftBillAccepterBankDataListPlugin_0", "tmc-tda-report")));
            newCol.getChildren().add(newAmountCol);
            newCol.getChildren().add(newNumCol);
            datas.add(newCol);
        }
        return datas;
    }

    /**
     * Maps category id to bank name by walking the row-form copy, which consumes it. For a
     * repeated id the last row wins; id 0 carries the other-bank label given earlier.
     */
    private Map<Long, String> getBankColKayAndNameMap(DataSet allData) {
        Map<Long, String> bankMap = new HashMap<>(32);
        if (!allData.isEmpty()) {
            while (allData.hasNext()) {
                Row row = allData.next();
                bankMap.put(row.getLong(BANKCATE), row.getString(BANKNAME));
            }
        }
        return bankMap;
    }

    /**
     * Checks only the amount column; its count column is assumed to exist alongside it.
     */
    private boolean colExists(DataSet dataSet, String bankCateId) {
        return dataSet.getRowMeta().getFieldIndex(PREFIX + bankCateId + AMOUNT, false) != -1;
    }

    /**
     * Builds a captioned group holding an amount column and a count column. Keys are derived from
     * the amount key, e.g. "bankcate_12amount" gives "bankcate_12billnum" and "bankcate_12group".
     */
    private AbstractReportColumn getReportCol(String catpion,String colKey) {
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("right");

        ReportColumn newAmountCol = new ReportColumn();
        newAmountCol.setFieldKey(colKey);
        newAmountCol.setFieldType("decimal");
        newAmountCol.setZeroShow(true);
        newAmountCol.setScale(2);
        newAmountCol.setCaption(new LocaleString(ResManager.loadKDString("金额", "DraftBillAccepterBankDataListPlugin_11", "tmc-tda-report")));
        newAmountCol.setStyle(columnStyle);

        ReportColumn newNumCol = new ReportColumn();
        newNumCol.setFieldKey(colKey.replace(AMOUNT, BILLNUM));
        newNumCol.setFieldType("integer");
        newNumCol.setZeroShow(true);
        newNumCol.setCaption(new LocaleString(ResManager.loadKDString("笔数", "DraftBillAccepterBankDataListPlugin_12", "tmc-tda-report")));
        newNumCol.setStyle(columnStyle);

        ReportColumnGroup newCol = new ReportColumnGroup();
        newCol.setCaption(new LocaleString(catpion));
        newCol.setFieldKey(colKey.replace(AMOUNT, "group"));
        newCol.getChildren().add(newAmountCol);
        newCol.getChildren().add(newNumCol);
        return newCol;
    }

    /**
     * Keeps amount columns other than finance company, commercial and the subtotal. The other-bank
     * column stays in and is excluded later during ranking.
     */
    private Set<String> getBankCols(List<String> sumField, String suffix) {
        return sumField.stream().filter(f -> f.endsWith(suffix) && !getBankcateAmountColName(FINCOMP_ID).equals(f) && !getBankcateAmountColName(FINANCE_ID).equals(f) && !getBankcateAmountColName("all").equals(f)).collect(Collectors.toSet());
    }

    private String getBankcateAmountColName(String bankCateId) {
        return PREFIX + bankCateId + AMOUNT;
    }

    /**
     * Returns the headers built during filtering; it depends on filterResultDataSet having stored
     * "topBankMap" for the same query parameters.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> cols = (List<AbstractReportColumn>) this.getQueryParam().getCustomParam().get("topBankMap");
        columns.addAll(cols);
        return columns;
    }

    /**
     * Returns the cached type when set. When the parameter is absent it returns an empty string
     * without caching, so later calls read the parameters again.
     */
    private String getRpType(ReportQueryParam queryParam) {
        if (EmptyUtil.isNoEmpty(rptTypeValue)) {
            return rptTypeValue;
        }
        Map<String, Object> paramMap = transQueryParam(queryParam);
        String type = (String) paramMap.get(RPT_TYPE);
        if (EmptyUtil.isEmpty(type)) {
            return "";
        }
        rptTypeValue = type;
        return type;
    }
}
