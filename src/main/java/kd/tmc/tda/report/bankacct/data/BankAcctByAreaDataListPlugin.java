/*
 * Counts accounts per organization for a report that splits bank accounts into domestic and
 * overseas account-style columns and adds one column per non-bank financial organization type.
 * queryDataSet loads the raw account rows. filterResultDataSet passes them through processDataSet,
 * which pivots them onto the org view and sums them by level. It then restricts the rows to the
 * permitted orgs, derives the other, subtotal, bank and overall totals, appends a grand-total row
 * and drops orgs without accounts. getColumns and processDataSet both build the area/style column
 * names from the visible acctstyle combo values, so the pivoted data and the report columns share
 * keys.
 */
package kd.tmc.tda.report.bankacct.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.TdaFinOrgTypeEnum;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 银行账户分布情况表(按境内境外)
 */
public class BankAcctByAreaDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String ORG_NAME = "org_name";
    private static final String BANK_ACCTS = "bankaccts";
    private static final String COMPANY_ACCTS = "companyaccts";
    private static final String ACCTS = "accts";
    /**
     * Both "other" names begin with their area prefix, so once they are added the ALL_AREA field
     * scan picks them up and they are summed into the total row.
     */
    private static final String DOMESTIC_OTHER = "domestic_other" + "1";
    private static final String DOMESTIC_SUBTOTAL = "domestic_subtotal";
    private static final String OVERSEAS_OTHER = "overseas_other" + "1";
    private static final String OVERSEAS_SUBTOTAL = "overseas_subtotal";

    /**
     * These prefixes double as areaType keys for getSumFields; ALL_AREA matches neither case and
     * so selects every area and bankcate_ column.
     */
    private static final String DOMESTIC_PREFIX = "domestic_";
    private static final String OVERSEAS_PREFIX = "overseas_";
    private static final String ALL_AREA = "allArea";

    /**
     * 需要排除的字段
     */
    private static List<String> COUNT_FIELDS = Arrays.asList("domestic_basic", "domestic_normal", "domestic_spcl",
            "overseas_basic", "overseas_normal", "overseas_spcl");

    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        Map<String, Object> reportQueryMap = transQueryParam(reportQueryParam);
        DataSet ds = BankAcctHelper.query(this.getClass().getName(), reportQueryMap);
        // Keeps only the org, style, area and type columns that processDataSet splits, counts and
        // pivots.
        return ds.select(new String[] {"org", "acctstyle", "areas", "finorgtype",  "bankcate" });
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        RowMeta rowMeta = ds.getRowMeta();
        // An empty input yields an empty set with the raw row meta, so none of the derived columns
        // below exist in that case.
        if (ds.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
        }
        List<Long> subOrgIds;
        Map<String, Object> reportQueryMap = transQueryParam(queryParam);
        //按组织层级汇总账户结构数据 && 补充所需字段
        ds = processDataSet(ds, reportQueryMap);
        //若业务单元字段不为空，则使用下级业务单元id，否则使用所有业务单元
        if (EmptyUtil.isNoEmpty(reportQueryMap.get("suborgids"))) {
            // Sub-organizations take priority; when the chosen list is empty, no org filter is
            // applied below and every rolled-up row stays.
            subOrgIds = (List<Long>) reportQueryMap.get("suborgids");
        } else {
            subOrgIds = (List<Long>) reportQueryMap.get("allorgids");
        }
        //所需计算的数据集
        DataSet sumResultSet = ds;
        //权限校验
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            // The prefix field lists are read after this filter but before any derived column
            // exists, which keeps domestic_other1 and domestic_subtotal, both starting with
            // domestic_, out of their own formulas. Example: basic 1, normal 2, spcl 0 and one
            // further domestic style column at 3 give other 3 and subtotal 6.
            sumResultSet = sumResultSet.where("org in ids", Collections.singletonMap("ids", subOrgIds));
        }
        //获取境内汇总的所需字段集
        List<String> domesticFields = getSumFields(sumResultSet, DOMESTIC_PREFIX);
        //获取境外汇总的所需字段集
        List<String> overseasFields = getSumFields(sumResultSet, OVERSEAS_PREFIX);
        //计算境内其他账户类型的数量合计列
        sumResultSet = sumResultSet.addField(String.join("+", getOtherSumFields(domesticFields)), DOMESTIC_OTHER);
        //计算境内已经存在的不同账户类型的合计
        sumResultSet = sumResultSet.addField(String.join("+", domesticFields), DOMESTIC_SUBTOTAL);
        //计算境外其他账户类型的数量合计列
        sumResultSet = sumResultSet.addField(String.join("+", getOtherSumFields(overseasFields)), OVERSEAS_OTHER);
        //计算境外所有账户类型的数量合计列
        sumResultSet = sumResultSet.addField(String.join("+", overseasFields), OVERSEAS_SUBTOTAL);
        //计算本组织的总银行账户数量
        sumResultSet = sumResultSet.addField("domestic_subtotal + overseas_subtotal", BANK_ACCTS);
        //计算本组织总账户数（含非银账户）
        String join = String.join("+",
                Arrays.stream(sumResultSet.getRowMeta().getFieldNames())
                .filter(fieldName -> fieldName.startsWith("bankcate_"))
                .collect(Collectors.toSet()));
        // bankaccts is domestic_subtotal plus overseas_subtotal, e.g. 6 and 2 give 8; accts adds
        // every bankcate_ column, and with no such column it copies bankaccts.
        if (EmptyUtil.isNoEmpty(join)) {
            sumResultSet = sumResultSet.addField(BANK_ACCTS + " + " + join, ACCTS);
        } else {
            sumResultSet = sumResultSet.addField(BANK_ACCTS, ACCTS);
        }
        //计算合计字段
        List<String> allArea = getSumFields(sumResultSet, ALL_AREA);
        // The ALL_AREA scan now also returns the derived other and subtotal columns; bankaccts and
        // accts lack the prefixes, so they are appended by hand, which works because getSumFields
        // returns a fresh ArrayList.
        allArea.addAll(Arrays.asList(BANK_ACCTS, ACCTS));
        //增加合计行
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(sumResultSet, allArea, ORG_NAME);
        // sortcode comes from the org view join in processDataSet; only the org rows are ordered,
        // and the total row is unioned after them.
        if (Arrays.asList(sumResultSet.getRowMeta().getFieldNames()).contains("sortcode")) {
            sumResultSet = sumResultSet.orderBy(new String[] {"sortcode" });
        }
        sumResultSet = sumResultSet.union(totalDataSet);
        //融资企业 账户个数
        String companyField = "bankcate_" + TdaFinOrgTypeEnum.FINCOMP.getValue();
        // A negative index means no account of the financing-company type produced a pivoted
        // column, so companyaccts falls back to the constant 0.
        if (sumResultSet.getRowMeta().getFieldIndex(companyField, false) < 0) {
            sumResultSet = sumResultSet.addField("0", COMPANY_ACCTS);
        } else {
            sumResultSet = sumResultSet.addField(companyField, COMPANY_ACCTS);
        }
        //过滤掉账户数为0的组织
        sumResultSet = sumResultSet.filter("accts != 0 and accts != null");
        // The total row also passes through the accts filter, so when every org has zero accounts
        // the result is empty.
        return sumResultSet;
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<String> allColumns = getAllColumns();
        // Every area/style column except the six COUNT_FIELDS is appended as a hidden integer
        // column.
        allColumns.stream().filter(column -> !COUNT_FIELDS.contains(column)).forEach(column -> {
            //隐藏账户类型的列
            columns.add(createColumn(column, column, true));
        });
        List<String> amFinOrgTypeConfigs =
                BankAcctHelper.getAmFinOrgTypeConfigs().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        //向列表指定位置添加动态列
        int index = 5;
        // Each type is inserted at the same index 5, which pushes earlier inserts right, so the
        // reverse sort yields ascending order: configs 1, 2, 3 are inserted as 3, then 2, then 1,
        // leaving 1, 2, 3 from position 5. The incoming list must already hold at least five
        // columns.
        for (String finOrgTypeValue : amFinOrgTypeConfigs) {
            String fieldKey = TdaFinOrgTypeEnum.getName(finOrgTypeValue);
            // The key carries the same bankcate_ prefix that processDataSet's pivot produces, so
            // these visible columns show the non-bank counts under the enum's name for the type.
            columns.add(index, createColumn("bankcate_" + finOrgTypeValue, fieldKey , false));
        }
        return columns;
    }

    // region private

    private ReportColumn createColumn(String fieldKey, String caption, boolean isHide) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setFieldType("integer");
        // Integer type with zero shown makes empty counts display as 0 rather than blank.
        reportColumn.setZeroShow(true);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setHide(isHide);
        return reportColumn;
    }

    /**
     * 处理成易于分析决策的数据集
     *
     * @param ds             原始数据集
     * @param reportQueryMap 查询条件
     * @return 静态列维度下的数据集
     */
    private DataSet processDataSet(DataSet ds, Map<String, Object> reportQueryMap) {
        //根据分录的账户类型配置拆分出银行账户和非银行账户的数据集
        DataSet[] splitDataSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(ds);
        //获取各组织下的账户结构数据集
        DataSet bankAcctSet = splitDataSets[0]
                .filter("acctstyle in acctstyles",
                        Collections.singletonMap("acctstyles", getAcctStyleItems()))
                .select(new String[] {"org", "concat(areas,concat('_',acctstyle)) as acctstyle" })
                .addField("1", "count")
                .groupBy(new String[] {"org", "acctstyle" })
                .sum("count")
                .finish();
        // Each key is the area and the style joined by an underscore, with rows whose style is not
        // a visible combo value already removed. The pivot turns each key into a per-org count
        // column, and addAbsentFields then guarantees every column from getAllColumns, so the
        // fixed formulas never reference a missing column.
        bankAcctSet = DecisionAnlsHelper.ChangeRowToColDataSet(bankAcctSet, "acctstyle", "org", "");
        //增加缺少字段
        bankAcctSet = DecisionAnlsHelper.addAbsentFields(bankAcctSet, getAllColumns());
        //获取非银账户数据集
        DataSet unBankAcctSet = BankAcctHelper.getUnBankAcctSet(splitDataSets);
        //增加账户类型维度
        unBankAcctSet = unBankAcctSet.select(new String[] {"org", "bankcate" })
                .addField("1", "count")
                .groupBy(new String[] {"org", "bankcate" })
                .sum("count")
                .finish();
        // The prefix yields bankcate_ plus the type value, the names that getColumns and the
        // companyaccts lookup expect.
        unBankAcctSet = DecisionAnlsHelper.ChangeRowToColDataSet(unBankAcctSet, "bankcate", "org", "bankcate_");

        // The query map must hold the org view as a DynamicObject; its id selects the flat
        // organization structure.
        Long orgViewId = ((DynamicObject) reportQueryMap.get("orgview")).getLong("id");
        //获取组织机构的扁平数据集
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // The left join from the flat org set keeps every org of the view, including those without
        // bank accounts, together with the level, parent and sortcode columns that the level
        // summing and ordering use.
        DataSet leftJoinDataSet =
                orgDateSet.leftJoin(bankAcctSet).on("org", "org")
                        .select(new String[] {
                                "org", "rowid", "pid", "isgroupnode", "level", "mixorgname as org_name", "sortcode"
                        }, getSumFields(bankAcctSet, ALL_AREA).toArray(new String[0]))
                        .finish();
        //将非银账户结构的结果合并到结果集中
        leftJoinDataSet = leftJoinDataSet.leftJoin(unBankAcctSet).on("org", "org")
                .select(leftJoinDataSet.getRowMeta().getFieldNames(),
                        Arrays.stream(unBankAcctSet.getRowMeta().getFieldNames())
                                .filter(fieldName -> fieldName.startsWith("bankcate_"))
                                .toArray(String[]::new))
                .finish().addField("0", "sumlevel");

        // 计算汇总数据
        List<String> sumFields = getSumFields(leftJoinDataSet, ALL_AREA);
        // Every row carries sumlevel 0 on entry. The sum columns are all area and bankcate_
        // columns gathered so far, and org, org_name and sortcode are passed as one
        // comma-separated string.
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinDataSet, sumFields, "org,org_name,sortcode");
        return sumDataSet;
    }

    /**
     * 获取求和的字段集
     *
     * @param dataSet  数据集
     * @param areaType 域类型
     * @return 所需的字段集
     */
    private List<String> getSumFields(DataSet dataSet, String areaType) {
        Set<String> sumFields;
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        // Any key other than the two prefixes, such as ALL_AREA, takes the default branch, which
        // also selects the bankcate_ columns. Order follows a HashSet and is unspecified, which
        // does not matter here because the fields are only joined with + or summed.
        switch (areaType) {
            case DOMESTIC_PREFIX:
                sumFields = Arrays.stream(fieldNames)
                        .filter(fieldName -> fieldName.startsWith(DOMESTIC_PREFIX))
                        .collect(Collectors.toSet());
                break;
            case OVERSEAS_PREFIX:
                sumFields = Arrays.stream(fieldNames)
                        .filter(fieldName -> fieldName.startsWith(OVERSEAS_PREFIX))
                        .collect(Collectors.toSet());
                break;
            default:
                sumFields = Arrays.stream(fieldNames)
                        .filter(fieldName -> fieldName.startsWith(DOMESTIC_PREFIX)
                                || fieldName.startsWith(OVERSEAS_PREFIX)
                                || fieldName.startsWith("bankcate_"))
                        .collect(Collectors.toSet());
                break;
        }
        return new ArrayList<>(sumFields);
    }

    /**
     * 过滤特定的账户类型字段
     */
    private Set<String> getOtherSumFields(List<String> sumFields) {
        // Works on a copy, so the caller's list, later used for the subtotal, keeps its basic,
        // normal and spcl columns.
        HashSet<String> set = new HashSet<>(sumFields);
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            if (COUNT_FIELDS.contains(iterator.next())) {
                iterator.remove();
            }
        }
        return set;
    }

    /**
     * 获取账户用途的所有可见枚举值
     */
    private List<String> getAcctStyleItems() {
        // Reads the acctstyle combo on the bd_accountbanks metadata and keeps only visible items,
        // so accounts with a hidden style are left out of the bank counts.
        MainEntityType bd_accountbanks = MetadataServiceHelper.getDataEntityType("bd_accountbanks");
        ComboProp acctstyle = (ComboProp) bd_accountbanks.getProperty("acctstyle");
        List<ValueMapItem> acctstyleItems = acctstyle.getComboItems();
        return acctstyleItems.stream()
                .filter(ValueMapItem::isItemVisible)
                .map(ValueMapItem::getValue)
                .collect(Collectors.toList());
    }

    /**
     * 获取所有所需字段
     */
    private List<String> getAllColumns() {
        List<String> acctStyleItems = getAcctStyleItems();
        //初始化字段集
        Set<String> acctStyles = new HashSet<>(acctStyleItems.size() * 2);
        for (String acctStyle : acctStyleItems) {
            acctStyles.add(DOMESTIC_PREFIX + acctStyle);
            acctStyles.add(OVERSEAS_PREFIX + acctStyle);
        }
        acctStyles.addAll(COUNT_FIELDS);
        return new ArrayList<>(acctStyles);
    }
    // endregion
}
