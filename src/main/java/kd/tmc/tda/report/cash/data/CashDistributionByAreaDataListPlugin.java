/*
 * Builds a report of cash balances spread by country, in which each column with the helper's area
 * prefix holds one country's balance. filterResultDataSet processes and filters the queried rows,
 * sorts them by sortcode, adds a total column and appends a negated merge-offset row. It then adds
 * total rows, ranks the countries by amount and folds the ones past the top 15 into area_0.
 * COUNT_FIELDS and ORDER_FIELDS are instance state written during that call and read by
 * getAmountFields and getColumns, so both return what the latest filterResultDataSet run produced.
 */
package kd.tmc.tda.report.cash.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.cash.helper.CashDistributionByAreaHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

public class CashDistributionByAreaDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static String TOTAL = "total";
    private static String COUNTRY = "country";
    public static String AREA_OTHER = "area_0";
    /**
     * Numeric columns to be totalled: the area fields, followed by the total column.
     */
    private List<String> COUNT_FIELDS = new ArrayList<>(16);
    /**
     * Column display order: the ranked countries, then area_0 when some countries are folded, then
     * total.
     */
    private List<String> ORDER_FIELDS = new ArrayList<>(16);
    /**
     * Number of countries that keep their own column.
     */
    private static int TOP_NUM = 15;

    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        return CashDistributionByAreaHelper.query(transQueryParam(reportQueryParam));
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        RowMeta rowMeta = ds.getRowMeta();
        // An empty input returns an empty set with the same schema and leaves both field lists
        // unchanged.
        if (ds.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
        }
        Map<String, Object> paramMap = transQueryParam(queryParam);
        // Works on a copy because the original ds is read again by addOffsetRow.
        DataSet processDataSet = CashDistributionByAreaHelper.processDataSet(ds.copy(), paramMap);
        COUNT_FIELDS.clear();
        DataSet filterResultDataSet = CashDistributionByAreaHelper.filterResultDataSet(processDataSet, paramMap).orderBy(new String[]{"sortcode"});
        COUNT_FIELDS = CashDistributionByAreaHelper.getCountFields(filterResultDataSet);
        // total is the sum of the area columns; area_1000001=100 and area_5=30 give total 130.
        DataSet dataSet = filterResultDataSet.addField(String.join("+", COUNT_FIELDS), TOTAL);
        // total is appended after the addField call, so it is totalled as a row but is not added
        // into itself.
        COUNT_FIELDS.add(TOTAL);
        //添加抵消项
        dataSet = addOffsetRow(ds, dataSet, paramMap);
        // Totals are computed after the offset row is added, so the offsets reduce them.
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(dataSet, COUNT_FIELDS, "mixorgname");
        List<String> orderCols = setColOrder(totalDataSet);
        DataSet resultSet = dataSet.union(totalDataSet);
        //其他国家 = 合计 - 余额排名靠前的国家之和
        if (ORDER_FIELDS.contains(AREA_OTHER)) {
            // area_0 is the total minus the 15 highest-ranked countries. For example, a total of
            // 1000 with the top 15 summing to 900 gives area_0 = 100.
            resultSet = resultSet.addField(TOTAL + "-(" + String.join("+", orderCols.subList(0, TOP_NUM)) + ")", AREA_OTHER);
        }
        return resultSet.addField("rowid", "orgid").addField("mixorgname", "org_name");
    }

    @Override
    protected Set<String> getAmountFields() {
        // Returns a copy of ORDER_FIELDS, so it is empty until a filterResultDataSet run has set
        // it.
        return new HashSet<>(ORDER_FIELDS);
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        Map<Object, DynamicObject> countryMap = BusinessDataServiceHelper.loadFromCache("bd_country", String.join(",", "id", "name"),
                null);
        ORDER_FIELDS.stream().forEach(fieldName -> {
            String countryName = "";
            // Field names look like area_<countryId>. The total check comes first because "total"
            // has no underscore and splitName[1] would be out of bounds.
            String[] splitName = fieldName.split("_");
            if (fieldName.equals(TOTAL)) {
                countryName = ResManager.loadKDString("合计", "CashDistributionByAreaDataListPlugin_1", "tmc-tda-report");
            } else if (EmptyUtil.isNoEmpty(splitName[1])) {
                DynamicObject country = countryMap.get(Long.valueOf(splitName[1]));
                if (country!=null) {
                    countryName = country.getString("name");
                }
                // Country ids 1000001 and 0 get fixed localized captions in place of any cached
                // name.
                if ("1000001".equals(splitName[1])) {
                    countryName = ResManager.loadKDString("中国大陆", "CashDistributionByAreaDataListPlugin_2", "tmc-tda-report");
                } else if ("0".equals(splitName[1])) {
                    countryName = ResManager.loadKDString("其他国家", "CashDistributionByAreaDataListPlugin_0", "tmc-tda-report");
                }
            }
            columns.add(createColumn(fieldName, countryName));
        });
        return columns;
    }

    /**
     * Every country column is a 2-decimal decimal that shows zeros and is 100px wide.
     */
    private ReportColumn createColumn(String fieldKey, String caption) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setFieldType("decimal");
        reportColumn.setZeroShow(true);
        reportColumn.setScale(2);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setWidth(new LocaleString("100px"));
        return reportColumn;
    }

    private List<String> setColOrder(DataSet dataSet) {
        // Pairs each area field's amount from every row with its name, using 0 for null, then
        // ranks the pairs by amount in descending order.
        Iterator<Row> iterator = dataSet.copy().iterator();
        List<Pair<BigDecimal, String>> pairs = new ArrayList<>(COUNT_FIELDS.size());
        while (iterator.hasNext()) {
            Row row = iterator.next();
            for (String fieldName : COUNT_FIELDS) {
                if (fieldName.startsWith(CashDistributionByAreaHelper.AREA_PREFIX)) {
                    BigDecimal amount = row.getBigDecimal(fieldName);
                    if (amount == null) {
                        amount = BigDecimal.ZERO;
                    }
                    Pair<BigDecimal, String> pair = Pair.of(amount, fieldName);
                    pairs.add(pair);
                }
            }
        }
        List<String> orderFields = pairs.stream().sorted(Comparator.comparing(p -> ((Pair<BigDecimal, String>) p).getKey()).reversed()).map(Pair::getValue).collect(Collectors.toList());
        ORDER_FIELDS.clear();
        // With 20 countries this yields 15 country columns plus area_0 and total; with 10 it
        // yields the 10 columns plus total.
        if (orderFields.size() > TOP_NUM) {
            ORDER_FIELDS = new ArrayList<>(orderFields.subList(0, TOP_NUM));
            ORDER_FIELDS.add(AREA_OTHER);
        } else {
            ORDER_FIELDS = new ArrayList<>(orderFields);
        }
        ORDER_FIELDS.add(TOTAL);
        // Returns the full ranked list, not the truncated one, so filterResultDataSet can sum the
        // top entries.
        return orderFields;
    }

    /**
     * 添加抵消项
     */
    private DataSet addOffsetRow(DataSet ds, DataSet dataSet, Map<String, Object> paramMap) {
        DataSet resultSet = dataSet;
        // orgId is a Long, so remove drops it by value rather than by index, leaving only the
        // sub-organizations.
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> allOrgIds = (List<Long>) paramMap.get("allorgids");
        List<Long> subOrgIds = new ArrayList<>(allOrgIds);
        subOrgIds.remove(orgId);
        // When the selected org is the only one, no org restriction is applied.
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            ds = ds.where("org in (" + TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
        }
        // Offset rows are grouped by country and their balances summed per country.
        DataSet filterSet = ds.filter("isoffset = '1'")
                .groupBy(new String[]{COUNTRY})
                .sum(CashDistributionByAreaHelper.BALANCE)
                .finish();
        Iterator<Row> iterator = filterSet.iterator();
        List<String> countryNames = new ArrayList<>(dataSet.getRowMeta().getFieldNames().length);
        List<String> countryvalues = new ArrayList<>(dataSet.getRowMeta().getFieldNames().length);
        BigDecimal total = BigDecimal.ZERO;
        // The offset row is built only when at least one offset group exists; otherwise dataSet is
        // returned unchanged.
        if (iterator.hasNext()) {
            while (iterator.hasNext()) {
                Row next = iterator.next();
                countryNames.add(CashDistributionByAreaHelper.AREA_PREFIX + next.getString(COUNTRY));
                // Balances are negated, so a country 5 offset of 200 yields area_5 = -200 and adds
                // -200 to total.
                countryvalues.add(next.getBigDecimal(CashDistributionByAreaHelper.BALANCE).negate().toPlainString());
                total = total.add(next.getBigDecimal(CashDistributionByAreaHelper.BALANCE).negate());
            }
            countryNames.add(TOTAL);
            countryvalues.add(total.toPlainString());

            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            DataType[] dataTypes = dataSet.getRowMeta().getDataTypes();
            // A default row with dataSet's schema is created; its fields are then set by string
            // expressions.
            DataSet offsetRowSet = DecisionAnlsHelper.createRowByDefault(fieldNames, dataTypes);
            String offsetName = ResManager.loadKDString("合并抵消", "CashDistributionByAreaDataListPlugin_3", "tmc-tda-report");
            countryNames.add("mixorgname");
            // The name is wrapped in quotes so updateFields treats it as a string literal, not a
            // field reference.
            countryvalues.add("'" + offsetName + "'");

            offsetRowSet = offsetRowSet.updateFields(countryNames.toArray(new String[0]), countryvalues.toArray(new String[0]));
            resultSet = dataSet.union(offsetRowSet);
        }
        return resultSet;
    }

}
