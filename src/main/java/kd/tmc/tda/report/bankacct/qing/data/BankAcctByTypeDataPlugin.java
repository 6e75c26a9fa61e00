/*
 * Counts accounts per account style for a distribution chart, keeping the six largest styles and
 * merging the rest into one 其他 row. getDataSet queries the accounts and regroups them by financial
 * organisation configuration. It then drops empty styles, maps style codes to localized names in
 * dealAcctTypes, counts per name and adds zero rows for styles not present. genTopSet ranks the
 * counts. fireLinkageInfo opens the type distribution report.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * <hr/>
 * description： 账户类型分布分析取数插件
 */
public class BankAcctByTypeDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    // 账户类型
    private static final String ACCT_TYPE = "accttype";
    // 账户数量
    private static final String ACCT_COUNT = "acctcount";
    // 最大取值
    private static final int TOP_NUM = 6;

    /**
     * Each entry is {field key, caption, Qing field type, flag}; qingsort holds the rank given in
     * genTopSet.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        // 账户类型
        fields.add(new Object[] {ACCT_TYPE, ResManager.loadKDString("账户类型",
                "BankAcctByTypeDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        // 账户数量
        fields.add(new Object[] {ACCT_COUNT, ResManager.loadKDString("分布数量",
                "BankAcctByUsageDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        // 排序列
        fields.add(new Object[] {"qingsort", ResManager.loadKDString("排序列",
                "AcctDisplayByBankQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        return fields;
    }

    /**
     * Styles are turned into localized names before counting, so rows with different codes but the
     * same name end up in one group.
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // 保存全部组织id
        paramMap.put("allorgids", getOrgIds(paramMap));
        // 账户维度
        DataSet bankAcctSet = BankAcctHelper.query(this.getClass().getName(), paramMap);
        // 按金融组织类型进行分类
        DataSet[] configSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(bankAcctSet);
        // Uses the same category regrouping as the account change analysis.
        bankAcctSet = configSets[0].union(BankAcctHelper.getUnBankAcctSet(configSets));
        //column 查询
        bankAcctSet = bankAcctSet.select("acctstyle as accttype");
        // Null and empty style codes are removed. rowMeta is read before the early return so that
        // an empty result still has the accttype column.
        DataSet dataSet = bankAcctSet.filter(ACCT_TYPE + " != null and " + ACCT_TYPE + " != ''");
        RowMeta rowMeta = dataSet.getRowMeta();
        if (dataSet.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
        }
        // 枚举值处理
        dataSet = dealAcctTypes(dataSet);
        // 分组count
        dataSet = dataSet.groupBy(new String[] {ACCT_TYPE}).count(ACCT_COUNT).finish();
        // 处理空字符串分类
        dataSet = dataSet.updateField(ACCT_TYPE,
                "case when accttype is null or accttype='' then ' ' else accttype end");
        // 补充非全
        List<String> acctstyles = BankAcctHelper.getEnumItemsByProperty("acctstyle").values().stream()
                .map(valueMapItem -> valueMapItem.getName().getLocaleValue()).collect(Collectors.toList());
        // The padding uses the localized enum names, the same values dealAcctTypes writes. A code
        // without an enum item becomes "" in dealAcctTypes and then ' ' above, so it stays a group
        // of its own.
        DataSet result = DecisionAnlsHelper.creatAbsentRow(dataSet, ACCT_TYPE,
                acctstyles, 0, () -> new Object[] {"", "0"});
        // 处理top序列，并对长尾数据按总数计数
        return genTopSet(result);
    }

    /**
     * 处理top序列及长尾分组
     */
    private DataSet genTopSet(DataSet result) {
        // 按数量倒序
        result = result.orderBy(new String[] {"acctcount desc"}).addBalanceField("1", "qingsort");
        // After sorting by count in descending order, the running field adding 1 per row gives
        // ranks 1, 2, 3 and so on. Ranks up to TOP_NUM are kept as they are. Example: with nine
        // styles, ranks 7 to 9 go to the second split.
        DataSet[] resultSplit =
                result.splitByFilter(new String[] {"qingsort <= " + TOP_NUM, "qingsort > " + TOP_NUM}, false);
        // 所需top记录集
        DataSet resultSet =
                resultSplit[0].select(new String[] {ACCT_TYPE, ACCT_COUNT, "qingsort"});
        // When six or fewer styles exist, no 其他 row is produced.
        if (!resultSplit[1].isEmpty()) {
            // 其他记录处理
            DataSet otherSet =
                    resultSplit[1].groupBy().sum(ACCT_COUNT).min("qingsort").finish();
            // The rest are summed into one row whose qingsort is the smallest leftover rank (7),
            // so it sorts after the top six. The localized text already contains quotes, so it
            // acts as a string literal in the select.
            otherSet = otherSet.select(
                new String[] {
                    String.format("%s as " + ACCT_TYPE,
                    ResManager.loadKDString("'其他'", "BankAcctByUsageDataPlugin_4", "tmc-tda-report", new Object[0])),
                    ACCT_COUNT, "qingsort"});
            resultSet = resultSet.union(otherSet);
        }
        return resultSet;
    }

    @Override
    protected List<String> getLinkReport() {
        // 联查报表表单
        return Collections.singletonList("tda_acctbanktyperpt");
    }

    /**
     * Clicks are identified by account type name, but fireLinkageInfo opens the report without
     * passing the ids on.
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        return ACCT_TYPE;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {

        super.fireLinkageInfo(ids, pageId, formId, appId);
        // 联查账户类型分布表
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_acctbanktyperpt");
        showParameter
                .setCaption(ResManager.loadKDString("账户类型分布表",
                        "BankAcctByTypeDataPlugin_1", "tmc-tda-report", new Object[0]));
        this.fireLinkageShowForm(view, showParameter);
    }

    /**
     * 账户类型 枚举处理
     */
    private DataSet dealAcctTypes(DataSet dataSet) {
        // <acctstyle,acctstyle.name>
        Map<String, ValueMapItem> acctTypeEnum = BankAcctHelper.getEnumItemsByProperty("acctstyle");
        RowMeta rowMeta = dataSet.getRowMeta();
        // Each row's accttype code is replaced by its enum item's localized name, or "" when no
        // item exists. The row structure is unchanged, so the returned rowMeta stays valid.
        return dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);
                String acctType = row.getString(ACCT_TYPE);
                int acctTypeIndex = rowMeta.getFieldIndex(ACCT_TYPE, false);
                ValueMapItem valueMapItem = acctTypeEnum.get(acctType);
                String typeName = "";
                if (valueMapItem != null) {
                    typeName = valueMapItem.getName().getLocaleValue();
                }
                data[acctTypeIndex] = typeName;
                return data;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }
}
