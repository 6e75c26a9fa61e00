/*
 * Builds a decision-analysis report of draft bill amounts and counts per organization, split by
 * acceptance bill type. queryDataSet loads accrued bill rows for the chosen organizations, date,
 * base currency, org view and receive/pay type. filterResultDataSet narrows those rows by the
 * drill-through term, pivots them into per-type amount and count columns, joins them to the org
 * tree and sums by level. It then keeps the requested organizations and appends a grand total row.
 * It stores rpType and the amount column names in fields that getAmountFields and getColumns read
 * afterwards, so filterResultDataSet must run before either of them.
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
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.note.helper.DraftBillAmountHelper;

public class DraftBillAmountDataListPlugin extends AbstractDecisionAnlsDataPlugin {
    //穿透
    private static final String CLICK = "click";
    private static final String ORGID = "orgid";
    private static final String BILL_TYPE = "billtype";
    private static final String AMOUNT = "amount";
    private static final String COUNT = "count";
    //占比
    private static final String RATE = "rate";
    /**
     * Resource project name passed to every ResManager lookup in this class.
     */
    private static final String MODEL = "tmc-tda-report";

    /**
     * Names of pivoted columns ending in "amount"; null until filterResultDataSet has run.
     */
    private Set<String> amountField;
    /**
     * Copied from the "rptype" parameter and prefixed to column prefixes to build headTitle keys.
     */
    private String rpType;
    /**
     * Maps rpType plus column prefix to a column-group position and caption; receive and pay keys
     * reuse positions 1 to 4, with the total group always last.
     */
    private final Map<String, Pair<Integer, LocaleString>> headTitle = new HashMap<>(16);

    public DraftBillAmountDataListPlugin() {
        headTitle.put("receivebillbilltype_6", new Pair<>(1, new LocaleString(ResManager.loadKDString("应收票据-银行承兑", "DraftBillAmountDataListPlugin_0", MODEL, new Object[0]))));
        headTitle.put("receivebillbilltype_20", new Pair<>(2, new LocaleString(ResManager.loadKDString("应收票据-财司承兑", "DraftBillAmountDataListPlugin_1", MODEL, new Object[0]))));
        headTitle.put("receivebillbilltype_5", new Pair<>(3, new LocaleString(ResManager.loadKDString("应收票据-商业承兑", "DraftBillAmountDataListPlugin_2", MODEL, new Object[0]))));
        headTitle.put("receivebilltotal_", new Pair<>(4, new LocaleString(ResManager.loadKDString("应收票据合计", "DraftBillAmountDataListPlugin_3", MODEL, new Object[0]))));
        headTitle.put("paybillbilltype_6",  new Pair<>(1, new LocaleString(ResManager.loadKDString("应付票据-银行承兑", "DraftBillAmountDataListPlugin_4", MODEL, new Object[0]))));
        headTitle.put("paybillbilltype_20",  new Pair<>(2, new LocaleString(ResManager.loadKDString("应付票据-财司承兑", "DraftBillAmountDataListPlugin_5", MODEL, new Object[0]))));
        headTitle.put("paybillbilltype_5",  new Pair<>(3, new LocaleString(ResManager.loadKDString("应付票据-商业承兑", "DraftBillAmountDataListPlugin_6", MODEL, new Object[0]))));
        headTitle.put("paybilltotal_", new Pair<>(4, new LocaleString(ResManager.loadKDString("应付票据合计", "DraftBillAmountDataListPlugin_7", MODEL, new Object[0]))));
    }

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long)paramMap.get("basecurrency");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        List<Long> orgIds = (List)paramMap.get("allorgids");
        String rpType = (String)paramMap.get("rptype");
        DataSet allDS = DraftBillDataHelper.getBillAccruedDataSet(createAlgoKey(""), orgIds, queryDate, baseCurrency, orgViewId, rpType);
        // Renames draftbillcount to count so the later sum("count") and count columns find it.
        String needField = "orgid, billtype, rptype, amount, registereddate, issuedate, draftbillcount as count";
        return allDS.select(needField);
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        List<String> cusParamList = this.getCustomerParam(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        this.rpType = (String)paramMap.get("rptype");
        // The two parts of the split "click" parameter are passed as the drill-through term; with
        // no click both are empty strings.
        DataSet termDS = DraftBillAmountHelper.getTermData(ds, queryDate, this.rpType, cusParamList.get(0), cusParamList.get(1));
        // Collapses rows to one per organization and bill type before pivoting.
        termDS = termDS.groupBy(new String[]{"orgid", "billtype"}).sum("count").sum("amount").finish();
        List<String> billTypes = Arrays.asList("5", "6", "20");
        // Keeps only types 5, 6 and 20, the same types that headTitle has captions for.
        termDS = termDS.filter("billtype in billTypes", Collections.singletonMap("billTypes", billTypes));
        List<String> sumFields = Arrays.asList("amount", "count");
        List<String> needColFiled = new ArrayList<>(16);
        // needColFiled is passed empty and is read afterwards as the list of generated column
        // names, so later steps depend on this call filling it.
        termDS = DecisionAnlsHelper.typeGroupFiledSum(termDS, "orgid", "billtype_", "billtype", sumFields, needColFiled);
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        String[] selectField = DecisionAnlsHelper.getSelectField(needColFiled);
        // Left join from the org set keeps every organization in the view, even one with no bills.
        DataSet orgTermDS = orgDateSet.leftJoin(termDS)
                .on(ORGID, ORGID)
                .select(selectField).finish();
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(orgTermDS, needColFiled, "orgid,sortcode,mixorgname");
        List<Long> subOrgIds = (List)paramMap.get("suborgids");
        // With no sub-organizations selected only the selected organization's row is kept,
        // otherwise only the listed ones; in both cases rows whose total_amount is not above zero
        // are dropped.
        if (CollectionUtils.isEmpty(subOrgIds)) {
            long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
            sumDataSet = sumDataSet.filter("rowid = " + orgId)
                    .filter("total_amount > 0");
        } else {
            sumDataSet = sumDataSet.filter("rowid in suborgids", Collections.singletonMap("suborgids", subOrgIds))
                    .filter("total_amount > 0");
        }
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"});
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(sumDataSet, needColFiled, "mixorgname");
        // The total row is appended after the rows sorted by sortcode, so it comes last.
        DataSet resultDS = sumDataSet.union(totalDataSet);
        // Must run before handleRateAndCount and getColumns, which both rely on amountField.
        this.getTypeAmountFields(needColFiled);
        return this.handleRateAndCount(resultDS, this.amountField);
    }

    @Override
    protected Set<String> getAmountFields() {
        return this.amountField;
    }

    /**
     * Splits the drill-through "click" parameter on '_'; two empty values when absent.
     */
    private List<String> getCustomerParam(Map<String, Object> paramMap) {
        String paramStr = (String)paramMap.get("click");
        return EmptyUtil.isNoEmpty(paramStr) ? Arrays.asList(paramStr.split("_")) : Arrays.asList("", "");
    }

    /**
     * Collects both per-type columns such as "billtype_6amount" and the "total_amount" column.
     */
    private void getTypeAmountFields(List<String> colFiled) {
        this.amountField = new HashSet<>(8);
        for (String colName : colFiled) {
            if (colName.endsWith("amount")) {
                this.amountField.add(colName);
            }
        }
    }

    /**
     * Adds a percentage-of-total column per bill type and replaces null counts with 0.
     */
    private DataSet handleRateAndCount(DataSet ds, Set<String> amountFieldSet) {
        int size = amountFieldSet.size();
        List<String> rateFie = new ArrayList<>(size);
        List<String> rateExp = new ArrayList<>(size);
        List<String> countFie = new ArrayList<>(size);
        List<String> countExp = new ArrayList<>(size);
        for (String amountField : amountFieldSet) {
            // Only per-type columns get a rate; the total column is skipped, so no total rate
            // exists.
            if (amountField.startsWith("billtype_")) {
                // A null or zero amount yields 0.00 without dividing; e.g. billtype_6amount 250
                // with total_amount 1000 gives round(25.0, 2), then " %" is appended.
                String rateStr = String.format("case when (%1$s is null or %1$s=0) then 0.00 else round(%1$s / total_amount * 100, 2) end", amountField);
                String rateExpr = "concat(" + rateStr + ", ' %')";
                // Text before "amount", e.g. "billtype_6amount" gives "billtype_6".
                String prefix = amountField.split("amount")[0];
                rateFie.add(prefix + "rate");
                rateExp.add(rateExpr);
                String countField = prefix + "count";
                String countExpr = String.format("case when %1$s is null then 0 else %1$s end", countField);
                countFie.add(countField);
                countExp.add(countExpr);
            }
        }
        // Rate columns are new, so they are added, while count columns already exist and are
        // rewritten in place to turn nulls into 0.
        ds = ds.addFields(rateExp.toArray(new String[0]), rateFie.toArray(new String[0]));
        ds = ds.updateFields(countFie.toArray(new String[0]), countExp.toArray(new String[0]));
        return ds;
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Reads amountField, so filterResultDataSet must have run; set order does not matter
        // because the TreeMap sorts groups by position.
        List<String> billTypeList = new ArrayList<>(this.amountField);
        // Keyed by headTitle position so groups come out in ascending order, with the total group
        // last.
        Map<Integer, ReportColumnGroup> colMap = new TreeMap<>();
        for (String billType : billTypeList) {
            Integer sort = 6;
            String prefixType = billType.split("amount")[0];
            ReportColumnGroup group = new ReportColumnGroup();
            group.setHideSingleColumnRow(false);
            group.setFieldKey(prefixType);
            // E.g. rpType "paybill" and prefix "billtype_20" give "paybillbilltype_20", position
            // 2.
            String key = this.rpType + prefixType;
            if (EmptyUtil.isNotBlank(key)) {
                sort = (Integer)this.headTitle.get(key).getValue0();
                LocaleString localeString = (LocaleString)this.headTitle.get(key).getValue1();
                group.setCaption(localeString);
            } else {
                ++sort;
                group.setCaption(new LocaleString(""));
            }

            // Per-type groups get amount, count and rate columns, while the total group gets only
            // amount and count, matching the fields handleRateAndCount produces.
            if (prefixType != null && prefixType.startsWith("billtype_")) {
                DraftBillAmountHelper.buildReportColumn(group, prefixType + "amount", ResManager.loadKDString("累计金额", "DraftBillAmountDataListPlugin_8", MODEL, new Object[0]), "decimal");
                DraftBillAmountHelper.buildReportColumn(group, prefixType + "count", ResManager.loadKDString("累计笔数", "DraftBillAmountDataListPlugin_9", MODEL, new Object[0]), "text");
                DraftBillAmountHelper.buildReportColumn(group, prefixType + "rate", ResManager.loadKDString("占比", "DraftBillAmountDataListPlugin_12", MODEL, new Object[0]), "text");
            } else if (prefixType != null && prefixType.startsWith("total_")) {
                DraftBillAmountHelper.buildReportColumn(group, prefixType + "amount", ResManager.loadKDString("合计金额", "DraftBillAmountDataListPlugin_10", MODEL, new Object[0]), "decimal");
                DraftBillAmountHelper.buildReportColumn(group, prefixType + "count", ResManager.loadKDString("合计笔数", "DraftBillAmountDataListPlugin_11", MODEL, new Object[0]), "text");
            }

            // One group per position; because rpType is fixed for a run, receive and pay groups
            // never compete for the same slot.
            colMap.put(sort, group);
        }
        // Groups are appended after any columns already in the list, in position order.
        columns.addAll(colMap.values());
        return columns;
    }

}
