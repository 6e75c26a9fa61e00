/*
 * Builds the account change analysis: for each date range it counts account openings, changes and
 * closings for each financial organisation category. getDataSet turns the accounts from
 * BankAcctHelper.queryUncloseacct into one event row per opening, closing and audited change. Each
 * event carries an order code ("1" opening, "2" change, "3" closing) and a localized type label.
 * getDateRangeSet counts those events per date range and pivots the categories into bankcate_
 * columns. addAbsentRow adds zero rows for missing operation and range pairs, and the result is
 * sorted by order code. fireLinkageInfo opens the detail report for the clicked date range.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.TdaFinOrgTypeEnum;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 账户变动分析
 */
public class BankAcctByChangeDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    // 账户操作_类型
    private static final String ACCT_OP_TYPE = "acctoptype";
    // 账户操作_顺序
    private static final String ACCT_OP_ORDER = "acctoporder";
    // 账户分类字段列表
    private List<String> ACCT_COLS = Arrays.asList(
            "bankcate_" + TdaFinOrgTypeEnum.BANK.getValue(),
            "bankcate_" + TdaFinOrgTypeEnum.CLEARINGHOUSE.getValue(),
            "bankcate_" + TdaFinOrgTypeEnum.FINCOMP.getValue(),
            "bankcate_" + TdaFinOrgTypeEnum.TRDPARTPAY.getValue(),
            "bankcate_" + TdaFinOrgTypeEnum.OTHERACCT.getValue());
    // 账户操作类型
    private static Map<String, String> opMap = new HashMap<String, String>() {
        {
            // The keys match the ACCT_OP_ORDER values written in getDataSet. addAbsentRow looks
            // rows up by these keys and takes the padded rows' type labels from these values.
            put("1", ResManager.loadKDString("账户开户", "BankAcctByChangeDataPlugin_5", "tmc-tda-report", new Object[0]));
            put("2", ResManager.loadKDString("账户变更", "BankAcctByChangeDataPlugin_6", "tmc-tda-report", new Object[0]));
            put("3", ResManager.loadKDString("账户销户", "BankAcctByChangeDataPlugin_7", "tmc-tda-report", new Object[0]));
        }
    };

    /**
     * Each entry is {field key, caption, Qing field type, flag}. The bankcate_ columns are picked
     * by ACCT_COLS index, so index order (bank, clearing house, finance company, third party,
     * other) is not the listing order here.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        // 账户操作_类型
        fields.add(new Object[] {ACCT_OP_TYPE,
                ResManager.loadKDString("账户操作类型", "BankAcctByChangeDataPlugin_0", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        // 账户操作_顺序
        fields.add(new Object[] {ACCT_OP_ORDER,
                ResManager.loadKDString("账户操作顺序", "BankAcctByChangeDataPlugin_11", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        // 日期范围
        fields.add(new Object[] {"dateRange", ResManager.loadKDString("日期范围",
                "BankAcctByChangeDataPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        // 银行账户
        fields.add(new Object[] {ACCT_COLS.get(0), ResManager.loadKDString("银行账户",
                "BankAcctByChangeDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        // 财司账户
        fields.add(new Object[] {ACCT_COLS.get(2), ResManager.loadKDString("财司账户",
                "BankAcctByChangeDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});

        // ACCT_COLS index 1 is the clearing house column, listed after the finance company column
        // at index 2.
        fields.add(new Object[] {ACCT_COLS.get(1), ResManager.loadKDString("结算中心", "AcctDisplayByBankDataListPlugin_5",
                "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});

        fields.add(new Object[] {ACCT_COLS.get(3), ResManager.loadKDString("第三方账户",
                "AcctDisplayByBankDataListPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});

        fields.add(new Object[] {ACCT_COLS.get(4), ResManager.loadKDString("其他金融机构",
                "AcctDisplayByBankDataListPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});

        // 排序
        fields.add(new Object[] {"qingsort", ResManager.loadKDString("排序", "CashBankQingAnlsPlugin_4", "tmc-tda-report",
                new Object[0]), QingFieldType.Number.toNumber(), false});
        return fields;
    }

    /**
     * The accounts are first limited to those with an opening date before querydate. A
     * splitByFilter with three "true" filters then makes three full copies, one for each event
     * kind. Openings keep opendate >= minDate. Closings need closedate within [minDate,
     * querydate). Changes come from the change history.
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // 保存全部组织id
        paramMap.put("allorgids", getOrgIds(paramMap));
        // 查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // 日期参数
        Map<String, Object> dateRangeMap = BankAcctHelper.getDateRangeMap(queryDate);
        // 按开户日期过滤账户
        DataSet bankAcctSet = BankAcctHelper.queryUncloseacct(this.getClass().getName(), paramMap)
                .filter("opendate != NULL AND opendate < querydate", dateRangeMap)
                .select(new String[] {"id", "finorgtype", "opendate", "closedate"});

        // 按开户、销户、变更分类处理
        DataSet[] bankAcctSets =
                bankAcctSet.splitByFilter(new String[] {"true", "true", "true"}, false);
        // 处理开户
        DataSet acctOpenSet = bankAcctSets[0].filter("opendate >= minDate", dateRangeMap)
                .select(new String[] {"finorgtype", "opendate as opDate"})
                .addFields(new String[] {"1", ResManager.loadKDString("'账户开户'",
                        "BankAcctByChangeDataPlugin_8", "tmc-tda-report", new Object[0])}, new String[] {ACCT_OP_ORDER, ACCT_OP_TYPE});
        // 处理销户
        DataSet acctCloseSet = bankAcctSets[1]
                .filter("closedate != NULL AND closedate < querydate AND closedate >= minDate", dateRangeMap)
                .select(new String[] {"finorgtype", "closedate as opDate"}).addFields(
                        new String[] {"3", ResManager.loadKDString("'账户销户'", "BankAcctByChangeDataPlugin_10", "tmc-tda-report", new Object[0])},
            new String[] {ACCT_OP_ORDER, ACCT_OP_TYPE});
        // 处理变更
        DataSet acctChangeSet = BankAcctHelper.getAcctChangeSet(paramMap);// 变更历史
        // The left join keeps every history row. A change whose accountid has no match in the
        // filtered accounts gets a null accountid and is dropped, so only changes of accounts
        // opened before querydate are counted. auditdate becomes opDate so all three event kinds
        // share the columns finorgtype, opDate, order and type.
        acctChangeSet = acctChangeSet
                .leftJoin(bankAcctSets[2]).on("accountid", "id").select(
                        new String[] {"auditdate as opDate"}, new String[] {"id as accountid", "finorgtype"})
                .finish().filter("accountid is not null")
                .select(new String[] {"finorgtype", "opDate"}).addFields(new String[] {"2",
                        ResManager.loadKDString("'账户变更'", "BankAcctByChangeDataPlugin_9", "tmc-tda-report", new Object[0])},
                        new String[] {ACCT_OP_ORDER, ACCT_OP_TYPE});
        // 以行展示操作详情
        DataSet union = acctOpenSet.union(new DataSet[] {acctCloseSet, acctChangeSet});
        // The union of events is regrouped by the configured organisation types: element 0 is
        // combined with whatever getUnBankAcctSet derives from the whole split.
        DataSet[] acctSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(union);
        // 合并
        union = acctSets[0].union(BankAcctHelper.getUnBankAcctSet(acctSets));
        // 日期范围过滤
        DataSet result = getDateRangeSet(dateRangeMap, union);
        // 结果集补充非全
        result = this.addAbsentRow(result, dateRangeMap);
        // The order codes are single-digit strings, so the text sort puts opening, change and
        // closing rows in that order.
        return result.orderBy(new String[] {ACCT_OP_ORDER});
    }

    /**
     * 按日期范围统计并转列
     */
    private DataSet getDateRangeSet(Map<String, Object> dateRangeMap, DataSet union) {
        // 按日期范围拆分
        DataSet[] splitsSet =
                BankAcctHelper.getDateRangeDataSets(union, dateRangeMap);
        // Starts empty and grows by one union per date range slice.
        DataSet result = null;
        // 处理日期分类
        List<String> dateList = dateRangeMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
        // Slice i is labelled with the i-th key of dateRangeMap, so this relies on
        // getDateRangeDataSets returning slices in the map's key iteration order.
        for (int i = 0; i < splitsSet.length; i++) {
            // Counts the events per (type, order, finorgtype) in this slice and tags them with the
            // range key as a literal. Example: two bank account openings in range X give one row
            // (opening label, "1", bank type, 2, 'X'), which the pivot turns into that row's
            // bankcate_ value for the bank type.
            DataSet splitSet = splitsSet[i]
                    .select(new String[] {ACCT_OP_TYPE, ACCT_OP_ORDER, "finorgtype"})
                .groupBy(new String[] {ACCT_OP_TYPE, ACCT_OP_ORDER, "finorgtype"}).count().finish()
                    .addField("'" + dateList.get(i) + "'", "dateRange");
            if (result == null) {
                result = splitSet;
            } else {
                result = result.union(splitSet);
            }

        }
        // 转列
        result = DecisionAnlsHelper.ChangeRowToColDataSet(result, "finorgtype",
                String.join(",", ACCT_OP_TYPE, ACCT_OP_ORDER, "dateRange"), "bankcate_");
        // 补充缺失列
        result = DecisionAnlsHelper.addAbsentFields(result, ACCT_COLS);
        // The pivot only creates columns for categories that appear in the data. The missing
        // ACCT_COLS columns are added and their nulls filled, so every row has all five category
        // columns.
        result = DecisionAnlsHelper.updateValueWhenNull(result, ACCT_COLS);
        return result;
    }

    /**
     * Expects dateRangeMap to have at least four keys; subList(0, 4) throws otherwise. The three
     * operations times four ranges give 12 expected (order, range) pairs.
     */
    private DataSet addAbsentRow(DataSet dataSet, Map<String, Object> dateRangeMap) {
        // 取前四个日期范围
        List<String> dateSubList = dateRangeMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList()).subList(0, 4);
        List<Pair<String, String>> opDateRanges = new ArrayList<>(16);
        opMap.forEach((opOrder, opType) -> dateSubList.forEach(dateRange -> opDateRanges.add(Pair.of(opOrder, dateRange))));
        List<String> exitKeys = new ArrayList<>(16);
        // The iteration runs on a copy, so the original dataSet is still available for the union
        // below.
        Iterator<Row> iterator = dataSet.copy().iterator();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            String opOrder = next.getString(ACCT_OP_ORDER);
            String dateRange = next.getString("dateRange");
            // Keys have the form order_range, for example "3_X" for closings in range X.
            exitKeys.add(opOrder + "_" + dateRange);
        }
        Collection<Object[]> collection = new ArrayList<>();
        RowMeta rowMeta = dataSet.getRowMeta();
        opDateRanges.forEach(pair -> {
            String opOrder = pair.getLeft();
            String dateRange = pair.getRight();
            // For each missing pair, a row is built as {type label, order, range, five "0"
            // counts}. This relies on rowMeta listing its fields in that order, because createRow
            // pairs the values with rowMeta's names and types by position.
            if (!exitKeys.contains(opOrder + "_" + dateRange)) {
                // 不存在的key则补充
                collection.add(new Object[] {opMap.get(opOrder), opOrder, dateRange, "0", "0", "0", "0", "0"});
            }
        });
        // The union only happens when at least one pair was missing; otherwise the input comes
        // back unchanged.
        if (EmptyUtil.isNoEmpty(collection)) {
            DataSet createRows = DecisionAnlsHelper.createRow(this.getClass().getName(),
                    rowMeta.getFieldNames(),
                    rowMeta.getDataTypes(), collection);
            dataSet = dataSet.union(createRows);
        }
        return dataSet;
    }

    @Override
    protected List<String> getLinkReport() {
        List<String> objects = Collections.singletonList("tda_acctbankchangerpt");
        return objects;
    }

    /**
     * Returning dateRange makes the ids passed to fireLinkageInfo carry date range values.
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "dateRange";
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_acctbankchangerpt");
        showParameter
                .setCaption(ResManager.loadKDString("账户变动分析表", "BankAcctByChangeDataPlugin_3", "tmc-tda-report", new Object[0]));
        // Takes the first id as the date range to filter the opened report, so at least one id is
        // expected.
        showParameter.getCustomParams().put("dateRange", ids.get(0));
        this.fireLinkageShowForm(view, showParameter);
    }
}
