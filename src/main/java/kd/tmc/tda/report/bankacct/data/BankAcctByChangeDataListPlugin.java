/*
 * Builds a report of bank account openings, closings and changes per organization, with one count
 * column for each financial-institution type. queryDataSet loads unclosed accounts that were
 * opened before the query date. filterResultDataSet turns those accounts into dated open, close
 * and change events and keeps the events on or after the start of the chosen date range. It then
 * pivots them into per-type count columns, rolls them up an organization tree, and adds a grand
 * total row and per-kind totals. getColumns inserts matching per-type columns under three header
 * groups, using the same open_, change_ and close_ field prefixes.
 */
package kd.tmc.tda.report.bankacct.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.BankAcctDateRangeEnum;
import kd.tmc.tda.common.enums.TdaFinOrgTypeEnum;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class BankAcctByChangeDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static final String OPEN_ = "open_";
    private static final String CLOSE_ = "close_";
    private static final String CHANGE_ = "change_";
    /**
     * These are fixed count columns that must exist in the result even when no event of that kind
     * occurred. Indexes 2, 5 and 8 are the per-kind total columns that filterResultDataSet
     * overwrites.
     */
    private List<String> COUNT_FIELDS = Arrays.asList("open_0", "open_3", "open_total", "close_0", "close_3", "close_total", "change_0", "change_3", "change_total");


    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        Map<String, Object> paramMap = transQueryParam(reportQueryParam);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Map<String, Object> dateRangeMap = BankAcctHelper.getDateRangeMap(queryDate);

        DataSet bankAcctSet = BankAcctHelper.queryUncloseacct(this.getClass().getName(), paramMap);
        // Only id, org, type and the two dates are kept, because processDataSet derives every
        // event from these columns. The querydate bound comes from the same map that later
        // supplies minDate.
        DataSet queryDataSet = bankAcctSet.select(new String[]{"id", "org", "finorgtype", "opendate", "closedate"})
                .filter("opendate != NULL AND opendate < querydate", dateRangeMap);
        return queryDataSet;
    }

    /**
     * Each account row is turned into events. There is one open event per opening on or after
     * minDate, one close event per closing in the range from minDate up to querydate, and one
     * change event per change record whose account is among the given rows. Each event carries a
     * count of 1, and its finorgtype is rewritten to kind plus type, so an account of type 3
     * yields open_3. Grouping by org, type and date merges same-day events, so two type 3 openings
     * in one org on one day become a single row with count 2.
     */
    private DataSet processDataSet(DataSet dataSet, Map<String, Object> paramMap, Map<String, Object> dateRangeMap) {
        DataSet bankAcctSet = dataSet;
        DataSet acctOpenSet = bankAcctSet.copy().filter("opendate >= minDate", dateRangeMap)
                .select(new String[]{"org","finorgtype", "opendate as opDate"})
                .addField("1", "count")
                .updateField("finorgtype", "concat('open_', finorgtype)");

        DataSet acctCloseSet = bankAcctSet.copy().filter("closedate != NULL AND closedate < querydate AND closedate >= minDate", dateRangeMap)
                .select(new String[]{"org","finorgtype", "closedate as opDate"})
                .addField("1", "count")
                .updateField("finorgtype", "concat('close_', finorgtype)");

        DataSet acctChangeSet = BankAcctHelper.getAcctChangeSet(paramMap);
        // The left join runs from change records to accounts, and accountid is taken from the
        // account side. The following not-null filter therefore drops changes of accounts that are
        // not in the input set.
        acctChangeSet = acctChangeSet.leftJoin(bankAcctSet)
                .on("accountid", "id")
                .select(new String[]{ "auditdate as opDate"}, new String[]{"id as accountid", "org","finorgtype"}).finish()
                .filter("accountid is not null")
                .addField("1", "count")
                .updateField("finorgtype", "concat('change_', finorgtype)")
                .select(new String[]{ "org","finorgtype","opDate", "count"});
        // All three branches end with the same columns (org, finorgtype, opDate, count), and the
        // union relies on that.
        DataSet union = acctOpenSet.union(new DataSet[]{acctCloseSet,acctChangeSet});
        union = union.groupBy(new String[]{"org","finorgtype","opDate"}).sum("count").finish();
        return union;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        RowMeta rowMeta = ds.getRowMeta();
        DataSet[] configs = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(ds);
        // The row layout is captured before the rows are regrouped by the financial-institution
        // type configuration. Each early return below therefore keeps the input's columns.
        ds = configs[0].union(BankAcctHelper.getUnBankAcctSet(configs));

        if (ds.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta.getFieldNames(), rowMeta.getDataTypes());
        }
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        Map<String, Object> customParam = queryParam.getCustomParam();
        // Without a dateRange custom parameter the current-month range applies. The chosen value
        // is used as a key into dateRangeMap to get the range start date.
        String dateRange = BankAcctDateRangeEnum.CURRENT_MONTH.getValue();
        if (EmptyUtil.isNoEmpty(customParam) && EmptyUtil.isNoEmpty(customParam.get("dateRange"))) {
            dateRange = (String) customParam.get("dateRange");
        }
        Map<String, Object> dateRangeMap = BankAcctHelper.getDateRangeMap(queryDate);
        DataSet processDataSet = processDataSet(ds, paramMap, dateRangeMap);
        processDataSet = processDataSet.addField("TO_CHAR(opDate,'yyyyMMdd')", "dateSub");
        // 处理日期范围：只保留所选日期范围起始日及之后的数据
        DataSet[] dataSets = processDataSet.splitByFilter(new String[]{"dateSub >= " + DateUtils.formatString((Date) dateRangeMap.get(dateRange), "yyyyMMdd")}, false);
        // The first split result is taken as the kept rows; if there is none, or it is empty, the
        // report returns an empty set with the input's columns.
        DataSet dataSet = dataSets.length > 0 ? dataSets[0] : null;
        if (dataSet == null || dataSet.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta.getFieldNames(), rowMeta.getDataTypes());
        }
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");

        DataSet dealDateRangeSet = dealDateRangeSet(orgViewId, dataSet);
        // Any fixed open, close or change column that the pivot did not produce is added here, so
        // the total formulas below can reference every one of them.
        dealDateRangeSet = DecisionAnlsHelper.addAbsentFields(dealDateRangeSet, COUNT_FIELDS);
        //过滤组织，构建组织树
        List<Long> subOrgIds;
        // suborgids takes precedence over allorgids. If both are empty, no organization filter is
        // applied.
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            subOrgIds = (List<Long>) paramMap.get("suborgids");
        } else {
            subOrgIds = (List<Long>) paramMap.get("allorgids");
        }
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            dealDateRangeSet = dealDateRangeSet.where("orgid in ids", Collections.singletonMap("ids", subOrgIds));
        }
        dealDateRangeSet = dealDateRangeSet.orderBy(new String[]{"sortcode"});
        // Only fields ending in a digit are summed, so the *_total columns are left out here and
        // filled in after the total row exists.
        List<String> sumFields = getSumFields(dealDateRangeSet);

        //汇总合计行
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(dealDateRangeSet, sumFields, "mixorgname");
        DataSet resultSet = dealDateRangeSet.union(totalDataSet);

        //各个类型的合计
        resultSet = resultSet.updateFields(new String[]{COUNT_FIELDS.get(2), COUNT_FIELDS.get(5), COUNT_FIELDS.get(8)},
                new String[]{String.join("+", getSubSumFields(resultSet, OPEN_)),
                        String.join("+", getSubSumFields(resultSet, CLOSE_)),
                        String.join("+", getSubSumFields(resultSet, CHANGE_))
                });
        //删除0值数据
        sumFields.addAll(Arrays.asList(COUNT_FIELDS.get(2), COUNT_FIELDS.get(5), COUNT_FIELDS.get(8)));
        resultSet = DecisionAnlsHelper.removeNoDataTreeDs(resultSet, sumFields, false);
        return resultSet;
    }



    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Config values are sorted in reverse and each one is inserted at index 2, so they end up
        // in ascending order. For values 0 and 3, column 3 is inserted first and column 0 is then
        // placed before it. This expects columns 1, 2 and 3 to be column groups with at least two
        // children each; they receive the open_, change_ and close_ columns respectively.
        List<String> amFinOrgTypeConfigs = BankAcctHelper.getAmFinOrgTypeConfigs()
                .stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        int index = 2;
        // 分别插入在新增、变更、撤销的一级表头下面
        for (String finOrgTypeValue : amFinOrgTypeConfigs) {
            String name = TdaFinOrgTypeEnum.getName(finOrgTypeValue);
            ((ReportColumnGroup)columns.get(1)).getChildren().add(index,createColumn(OPEN_ + finOrgTypeValue, name, false));
            ((ReportColumnGroup)columns.get(2)).getChildren().add(index,createColumn(CHANGE_ + finOrgTypeValue, name, false));
            ((ReportColumnGroup)columns.get(3)).getChildren().add(index, createColumn(CLOSE_ + finOrgTypeValue, name, false));
        }
        return columns;
    }
    /**
     * Builds an integer column that displays zero values, and is hidden when isHide is true.
     */
    private ReportColumn createColumn(String fieldKey, String caption, boolean isHide) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setFieldType("integer");
        reportColumn.setZeroShow(true);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setHide(isHide);
        return reportColumn;
    }

    /*  基本思路：行转列，根据类型进行汇总，转换成树结构，保存树结构信息，再和根表进行left join，汇总下层、上层数据
     *   */
    private DataSet dealDateRangeSet(Long orgViewId,  DataSet dataSet) {
        // Each finorgtype value becomes its own column keyed by org and date. No prefix is passed,
        // because the values already carry open_, close_ or change_.
        dataSet = DecisionAnlsHelper.ChangeRowToColDataSet(dataSet, "finorgtype", "org,opDate", "");
        List<String> sumFields = getSumFields(dataSet);

        // Grouping on org alone drops the dates and sums each typed column per organization.
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"org"});
        for (String sumField : sumFields) {
            groupbyDataSet = groupbyDataSet.sum(sumField);
        }
        DataSet groupSet = groupbyDataSet.finish();

        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // Starting the join from the organization tree keeps every tree node, with no counts where
        // an org has no events. sumlevel starts at 0 for the level-based roll-up that follows.
        DataSet leftJoinDs = orgDateSet.leftJoin(groupSet)
                .on("rowid", "org")
                .select(new String[]{"orgid", "rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode"}, sumFields.toArray(new String[0]))
                .finish().addField("0", "sumlevel");
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinDs, sumFields, "orgid,mixorgname,sortcode");
        return sumDataSet;
    }

    private List<String> getSumFields(DataSet dataSet) {
        // Keeps field names whose last character is a digit, such as open_0 or change_3, which
        // excludes open_total and the tree columns.
        List<String> sumFields = Arrays.stream(dataSet.getRowMeta().getFieldNames())
                .filter(s -> Pattern.matches(".*\\d$", s)).collect(Collectors.toList());
        return sumFields;
    }

    private List<String> getSubSumFields(DataSet dataSet, String type) {
        List<String> sumFields = getSumFields(dataSet);
        // Narrows the digit-ending fields to one kind by prefix; for example, open_ keeps open_0
        // and open_3 but not close_0.
        return sumFields.stream().filter(s -> s.startsWith(type)).collect(Collectors.toList());
    }
}
