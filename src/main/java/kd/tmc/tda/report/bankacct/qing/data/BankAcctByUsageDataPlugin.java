/*
 * Counts bank accounts by first-level account purpose and returns the six most frequent purposes
 * plus one merged "other" row for a Qing chart. getDataSet queries accounts through
 * BankAcctHelper, keeps the non-empty usage long numbers, and has dealUsageNumber map each one to
 * its first-level purpose name before grouping and counting. dealUsageNumber also fills the
 * usageMap field, which getDataSet reads afterwards to add rows for purposes with no accounts, so
 * that call must come first. genTopSet ranks the counts and folds the tail into one row.
 * fireLinkageInfo opens the usage distribution report on drill-through.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.StringUtils;

public class BankAcctByUsageDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String ACCT_USAGE = "acctusage";

    private static final String ACCT_COUNT = "acctcount";

    private static final int TOP_NUM = 6;
    private static final String ONE_LEVEL_USAGE_NUMBER = "onelevelnumber";
    /**
     * Maps first-level purpose long number to purpose name. It is rebuilt on each dealUsageNumber
     * call and stays null until the first one.
     */
    private Map<String,String> usageMap;

    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry holds the field key, localized caption, Qing field type and a flag. qingsort
        // carries the rank assigned in genTopSet.
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{ACCT_USAGE, ResManager.loadKDString("账户用途", "BankAcctByUsageDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{ACCT_COUNT, ResManager.loadKDString("分布数量", "BankAcctByUsageDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"qingsort", ResManager.loadKDString("排序列", "AcctDisplayByBankQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        paramMap.put("allorgids", getOrgIds(paramMap));
        DataSet bankAcctSet = BankAcctHelper.query(this.getClass().getName(), paramMap);
        DataSet[] configSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(bankAcctSet);
        // Accounts in the first config split are merged with those returned by getUnBankAcctSet
        // before anything is counted.
        bankAcctSet = configSets[0].union(BankAcctHelper.getUnBankAcctSet(configSets));

        bankAcctSet = bankAcctSet.select("usagelongnumber");
        // Accounts without a usage long number are dropped here, because dealUsageNumber splits
        // that value per row.
        DataSet dataSet = bankAcctSet.filter("usagelongnumber != null and usagelongnumber != ''");
        RowMeta rowMeta = dataSet.getRowMeta();
        // With no rows left, an empty set of the same shape is returned and the purpose lookup is
        // skipped.
        if (dataSet.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
        }
        // Placeholder columns, '0' and an empty string, hold the first-level number and name. They
        // keep these values when no named purposes load.
        dataSet = dataSet.addFields(new String[]{"'0'", "''"}, new String[]{ONE_LEVEL_USAGE_NUMBER , ACCT_USAGE});
        dataSet = dealUsageNumber(dataSet);
        // Grouping is by number and name together, so two purposes that share a name but differ in
        // number stay separate rows.
        DataSet result = dataSet.groupBy(new String[]{ONE_LEVEL_USAGE_NUMBER, ACCT_USAGE})
                .count(ACCT_COUNT).finish();

        if (EmptyUtil.isNoEmpty(this.usageMap)) {
            // Adds a row for each purpose name in usageMap that is not yet in acctusage, so
            // purposes without accounts still show up.
            result = DecisionAnlsHelper.creatAbsentRow(result, ACCT_USAGE, this.usageMap.values().stream().collect(Collectors.toList()), 1, () -> {
                return new Object[]{"", "''", "0"};
            });
        }

        return genTopSet(result);
    }

    private DataSet genTopSet(DataSet result) {
        // Sorting by count descending and then adding a running total of 1 numbers the rows 1, 2,
        // 3 and so on into qingsort.
        result = result.orderBy(new String[]{ACCT_COUNT + " desc"}).addBalanceField("1", "qingsort");

        // For example, with eight ranked purposes, ranks 1 to 6 go to the first set and ranks 7
        // and 8 go to the second.
        DataSet[] resultSplit = result.splitByFilter(new String[]{"qingsort <= " + TOP_NUM, "qingsort > " + TOP_NUM}, false);

        DataSet resultSet = resultSplit[0].select(new String[]{ACCT_USAGE, ACCT_COUNT, "qingsort"});

        if (!resultSplit[1].isEmpty()) {
            // The tail collapses to one row: counts are summed and the smallest rank is kept. With
            // ranks 7 and 8, the other row gets qingsort 7 and sorts after the top six.
            DataSet otherSet = resultSplit[1].groupBy().sum(ACCT_COUNT).min("qingsort").finish();
            otherSet = otherSet.select(new String[]{String.format("%s as " + ACCT_USAGE, ResManager.loadKDString("'其他'", "BankAcctByUsageDataPlugin_4", "tmc-tda-report", new Object[0])), ACCT_COUNT, "qingsort"});
            resultSet = resultSet.union(otherSet);
        }
        return resultSet;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_acctbankusagerpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Drill-through keys on the purpose name column.
        return ACCT_USAGE;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_acctbankusagerpt");
        showParameter.setCaption(ResManager.loadKDString("账户用途分布表", "BankAcctByUsageDataPlugin_3", "tmc-tda-report", new Object[0]));
        fireLinkageShowForm(view, showParameter);
    }

    private DataSet dealUsageNumber(DataSet dataSet){
        // Only level-1 purposes are loaded; each account reaches its level-1 purpose through the
        // first segment of its long number.
        Map<Object, DynamicObject> queryUsages = BusinessDataServiceHelper.loadFromCache("bd_acctpurpose", String.join(",", "id", "longnumber","name"),
                new QFilter[]{new QFilter("level","=",1)});

        // Purposes with empty names are skipped, and a repeated long number keeps its first name.
        usageMap  = queryUsages.values().stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("name")))
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("longnumber"), dynamicObject -> dynamicObject.getString("name"),(v1, v2) -> v1));

        if (EmptyUtil.isEmpty(usageMap)) {
            return dataSet;
        }

        RowMeta rowMeta = dataSet.getRowMeta();
        return dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);
                String usageLongNumber = row.getString("usagelongnumber");
                // For example, "01.02.05" splits to "01", which is stored as the first-level
                // number and also looked up for the name. A number missing from usageMap leaves
                // acctusage null.
                String[] s = usageLongNumber.split("\\.");
                // The output reuses the input row meta, since only the two placeholder values
                // change.
                int usageNumberIndex = rowMeta.getFieldIndex(ONE_LEVEL_USAGE_NUMBER, false);
                data[usageNumberIndex] = s[0];
                int acctUsageIndex = rowMeta.getFieldIndex(ACCT_USAGE, false);
                data[acctUsageIndex] = usageMap.get(s[0]);
                return data;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }

}
