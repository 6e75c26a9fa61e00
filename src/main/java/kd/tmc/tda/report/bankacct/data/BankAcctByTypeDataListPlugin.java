/*
 * Counts bank accounts per organization and account style, with one column per style plus a total,
 * rolled up an organization tree and finished with a grand total row. queryDataSet yields rows of
 * org, type and count. filterResultDataSet pivots these into type_ columns, drops any column whose
 * grand total is zero, and records the surviving column names in COUNT_FIELDS. getColumns reads
 * COUNT_FIELDS to build the captions, so it depends on filterResultDataSet having already run on
 * the same instance.
 */
package kd.tmc.tda.report.bankacct.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class BankAcctByTypeDataListPlugin extends AbstractDecisionAnlsDataPlugin {
    private static final String ACCT_TYPE = "accttype";
    private static final String TYPE_PREFIX = "type_";
    private static final String TYPE_TOTAL = TYPE_PREFIX + "total";
    /**
     * Filled by filterResultDataSet with the remaining type_ columns followed by type_total. Until
     * then the list is empty, and getColumns adds no columns.
     */
    private List<String> COUNT_FIELDS = new ArrayList<>(10);

    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        Map<String, Object> paramMap = transQueryParam(reportQueryParam);
        DataSet bankAcctSet = BankAcctHelper.query(this.getClass().getName(), paramMap);
        DataSet[] configSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(bankAcctSet);
        // The account rows are recombined by the financial-institution type configuration before
        // the style is read.
        bankAcctSet = configSets[0].union(BankAcctHelper.getUnBankAcctSet(configSets));

        DataSet dataSet = bankAcctSet.select(new String[]{"org", "acctstyle as " + ACCT_TYPE});
        // Accounts without a style are dropped, because they could not be mapped to a type_
        // column.
        dataSet = dataSet.filter(ACCT_TYPE + " != null and " + ACCT_TYPE + " != ''");
        if (dataSet.isEmpty()) {
            // The empty result still declares the org, type and count columns with their data
            // types.
            return DecisionAnlsHelper.createEmptyDataSet(new String[]{"org", ACCT_TYPE, "count"},
                    new DataType[]{DataType.LongType, DataType.StringType, DataType.IntegerType});
        }
        return dataSet.groupBy(new String[]{"org", ACCT_TYPE}).count().finish();
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        if (ds.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta().getFieldNames(), ds.getRowMeta().getDataTypes());
        }
        Map<String, Object> paramMap = transQueryParam(queryParam);
        List<Long> subOrgIds;

        // Each style value becomes a column with the type_ prefix, so style 2 becomes type_2.
        // countFields then collects these generated names.
        DataSet changeRowToColDataSet = DecisionAnlsHelper.ChangeRowToColDataSet(ds, ACCT_TYPE, "org", TYPE_PREFIX);
        List<String> countFields = Arrays.stream(changeRowToColDataSet.getRowMeta().getFieldNames())
                .filter(fieldName -> fieldName.startsWith(TYPE_PREFIX))
                .collect(Collectors.toList());
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // Every node of the organization tree is kept, with type counts attached where an org has
        // accounts. sumlevel 0 seeds the level roll-up.
        DataSet leftJoinDs = orgDateSet.leftJoin(changeRowToColDataSet)
                .on("rowid", "org")
                .select(new String[]{"orgid", "rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode"},
                        countFields.toArray(new String[0]))
                .finish().addField("0", "sumlevel");

        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinDs, countFields, "orgid,mixorgname,sortcode");
        //过滤组织，构建组织树
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            subOrgIds = (List<Long>) paramMap.get("suborgids");
        } else {
            subOrgIds = (List<Long>) paramMap.get("allorgids");
        }
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            sumDataSet = sumDataSet.where("orgid in ids", Collections.singletonMap("ids", subOrgIds));
        }
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"});
        // Tree rows without data are pruned before the grand total row is built.
        sumDataSet = DecisionAnlsHelper.removeNoDataTreeDs(sumDataSet, countFields, false);

        //汇总合计行
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(sumDataSet, countFields, "mixorgname");
        // Zero-total columns are read from the total row before the union, then removed from the
        // combined set.
        List<String> zeroColNames = BankAcctHelper.getZeroColNames(totalDataSet, countFields);
        DataSet resultSet = sumDataSet.union(totalDataSet);

        //删除合计为0的列
        if (EmptyUtil.isNoEmpty(zeroColNames)) {
            resultSet = resultSet.removeFields(zeroColNames.toArray(new String[0]));
        }
        // The field list is rebuilt after the removal, so type_total sums only the surviving
        // columns. For example, it becomes type_1+type_3 when type_2 was dropped.
        COUNT_FIELDS = Arrays.stream(resultSet.getRowMeta().getFieldNames())
                .filter(fieldName -> fieldName.startsWith(TYPE_PREFIX))
                .collect(Collectors.toList());

        resultSet = resultSet.addField(String.join("+", COUNT_FIELDS), TYPE_TOTAL);
        // type_total is appended last, so getColumns places the total column after the per-type
        // ones.
        COUNT_FIELDS.add(TYPE_TOTAL);
        return resultSet;
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        Map<String, ValueMapItem> acctTypeEnum = BankAcctHelper.getEnumItemsByProperty("acctstyle");

        COUNT_FIELDS.stream().forEach(fieldName -> {
            String caption = "";
            if (TYPE_TOTAL.equals(fieldName)) {
                caption = ResManager.loadKDString("账户合计", "BankAcctByTypeDataPlugin_2", "tmc-tda-report");
            } else {
                // The text after type_ is looked up in the acctstyle enum. An unknown value leaves
                // the caption empty.
                String s = fieldName.substring(TYPE_PREFIX.length());
                ValueMapItem valueMapItem = acctTypeEnum.get(s);
                if (valueMapItem != null) {
                    caption = valueMapItem.getName().getLocaleValue();
                }
            }
            columns.add(createColumn(fieldName, caption));
        });
        return columns;
    }

    private ReportColumn createColumn(String fieldKey, String caption) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        // Counts are shown as decimals with scale 0 and a fixed 100px width, with zeros displayed.
        reportColumn.setFieldType("decimal");
        reportColumn.setZeroShow(true);
        reportColumn.setScale(0);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setWidth(new LocaleString("100px"));
        return reportColumn;
    }
}
