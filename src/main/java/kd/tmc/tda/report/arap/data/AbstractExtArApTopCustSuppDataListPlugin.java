/*
 * Builds a report of the ten customers or suppliers with the largest balances, with a column per
 * rank, an other-amount column, a subtotal and an organization tree. queryDataSet pre-aggregates
 * summary rows by period, bill type, party type, organization and the subclass's customer or
 * supplier fields. filterResultDataSet narrows them in handleDataSet, ranks parties with
 * getTopTenCustSupp and stores the rank-to-name map under TOP_MAP in the query's custom
 * parameters. It then pivots per-rank amounts into columns and adds the tree roll-up, the total
 * row and the amount-unit conversion. Subclasses give the bill type, the party field list (index 1
 * is the name field) and three amount field names.
 */
package kd.tmc.tda.report.arap.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.sdk.tmc.tda.extpoint.arap.IArApTopCustSuppInterface;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.arap.helper.ArapDataSetHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @description 《客户/供应商债务余额排名TOP10统计表 》数据查询插件
 */
public abstract class AbstractExtArApTopCustSuppDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Custom parameter key under which the rank-to-name map, e.g. top1 to the largest party's
     * name, is passed on with the query parameters.
     */
    protected static final String TOP_MAP = "topMap";

    /**
     * Name of the rank column that createTopTenDs builds and the pivot spreads into columns.
     */
    private static final String RANK = "rank";

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        DataSet allDataSet = ArapDataSetHelper.queryArapSummaryData(this.getClass().getName(), paramMap, 12);
        List<String> fieldList = new ArrayList(10);
        fieldList.add("billtype");
        fieldList.add("paymentday");
        fieldList.add("custsupptype");
        fieldList.add("orgid");
        fieldList.add("orgname");
        fieldList.addAll(getCustSuppFieldName());
        return allDataSet.groupBy(fieldList.toArray(new String[0])).sum("amount").finish();
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        ds = handleDataSet(ds, paramMap);
        // Ranking runs on a copy, so ds stays available for the filtering and join below.
        Map<String, String> topTenCustSupp = getTopTenCustSupp(ds.copy());
        queryParam.getCustomParam().put(TOP_MAP, topTenCustSupp);
        List<String> topTenCustSuppNames = new ArrayList(topTenCustSupp.values());
        //筛选出前十以外的数据，两者客商id字段不一样，所以取其名称来匹配
        String custSuppNameFiled = getCustSuppFieldName().get(1);
        DataSet otherCustSuppDs = ds.copy().filter(custSuppNameFiled + " not in nameList", Collections.singletonMap("nameList", topTenCustSuppNames));
        //按组织分组汇总前十以外的数据，作为其它金额列
        List<String> arApAmountFields = getArApAmountFields();
        String otherAmountField = arApAmountFields.get(0);
        // Per organization, the summed amount of every party outside the top ten, renamed to the
        // subclass's other-amount field.
        DataSet otherAmtSumDs = otherCustSuppDs.groupBy(new String[]{"orgid", "orgname"}).sum("amount").finish()
                .select("orgid,orgname, amount as " + otherAmountField);
        //创建前十的排名表，用于给源数据添加序号列
        DataSet topTenCustSuppDs = createTopTenDs(topTenCustSupp);
        List<String> fields = Arrays.stream(ds.getRowMeta().getFieldNames()).collect(Collectors.toList());
        fields.add(RANK);
        //通过排名表连接原始数据，形成数据带有序号的ds
        ds = ds.leftJoin(topTenCustSuppDs).on(custSuppNameFiled, custSuppNameFiled).select(fields.toArray(new String[0])).finish();
        //调用行转列
        String prefixField = arApAmountFields.get(2);
        // Pivots by rank, so each organization row gets one amount column per rank, named with the
        // prefix plus top1, top2 and so on.
        DataSet arapAmountDs = DecisionAnlsHelper.ChangeRowToColDataSet(ds.addField("amount", "count"), RANK, "orgid,orgname", prefixField);
        //行转列后各排名金额 集合
        ArrayList<String> topTenAmtFields = new ArrayList(10);
        // Only these ranked columns are selected below, so amounts of unranked parties reach the
        // report only through the other-amount column.
        topTenCustSupp.keySet().forEach(e -> topTenAmtFields.add(prefixField + e));
        //关联其它金额字段
        ArrayList<String> fieldList = new ArrayList(topTenAmtFields);
        fieldList.add("orgid");
        fieldList.add("orgname");
        fieldList.add(otherAmountField);
        DataSet dataSet = arapAmountDs.leftJoin(otherAmtSumDs).on("orgid", "orgid").select(fieldList.toArray(new String[0])).finish();
        //各排名金额 相加求出小计字段值
        ArrayList<String> amountFields = new ArrayList(topTenAmtFields);
        amountFields.add(otherAmountField);
        String subTotalField = arApAmountFields.get(1);
        // The subtotal is the sum of the rank columns and the other amount; e.g. with two ranked
        // parties and prefix P, it is Ptop1+Ptop2 plus the other field.
        dataSet = dataSet.addField(String.join("+", amountFields.toArray(new String[0])), subTotalField);
        // orgname is dropped because getSelectFields adds it back from the tree's mixorgname;
        // amountFields gains the subtotal so that it is rolled up and totalled too.
        fieldList.add(subTotalField);
        fieldList.remove("orgname");
        amountFields.add(subTotalField);
        //处理分级显示
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        fieldList.add("sortcode");
        DataSet orgJoinSet = orgDateSet.leftJoin(dataSet).on("rowid", "orgid").select(getSelectFields(fieldList).toArray(new String[0])).finish();
        //根据分组显示选择对应的层级显示
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(orgJoinSet, amountFields, "orgname,orgid,sortcode");
        //设置币别
        DynamicObject reportCurrency = (DynamicObject) paramMap.get("currency");
        Long currencyId;
        // Without a report currency, the base currency id is used for currencyfield.
        if (reportCurrency != null) {
            currencyId = reportCurrency.getLong("id");
        } else {
            currencyId = (Long) paramMap.get("basecurrency");
        }
        // Organizations are limited to the selected sub-organizations, falling back to allorgids;
        // if both are empty, no organization filter applies.
        List<Long> filterOrg = (List)paramMap.get("suborgids");
        if (EmptyUtil.isEmpty(filterOrg)){
            filterOrg = (List)paramMap.get("allorgids");
        }
        if (EmptyUtil.isNoEmpty(filterOrg)) {
            sumDataSet = sumDataSet.filter("orgid in filterorg", Collections.singletonMap("filterorg", filterOrg));
        }
        //去除小计为空值或0 的数据
        sumDataSet = sumDataSet.filter(subTotalField + " != 0 and " + subTotalField + " != null");
        sumDataSet = sumDataSet.addField(String.valueOf(currencyId), "currencyfield");
        //排序
        if (sumDataSet.getRowMeta().getFieldIndex("sortcode", false) >= 0) {
            sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"});
        }
        //求合计行
        DataSet totalDataSet = addAllTotalDataSet(sumDataSet, amountFields, Collections.singletonList("currencyfield"), "orgname");
        //合计到结果集后再单位转换
        DataSet resultDs = sumDataSet.union(totalDataSet);
        return AmountTransHelper.dealRowOtherValue(resultDs, paramMap, new HashSet(amountFields));
    }

    //金额数据汇总处理
    private DataSet handleDataSet(DataSet allDataSet, Map<String, Object> paramMap) {
        // With no paymentDay parameter, the period defaults to the month before today, as returned
        // by getLastTerm.
        String paymentDay = EmptyUtil.isNoEmpty(paramMap.get("paymentDay")) ? (String) paramMap.get("paymentDay") : this.getLastTerm(new Date());
        allDataSet = allDataSet.filter("paymentday = '" + paymentDay + "'");
        String custsupptype = (String) paramMap.get("custsupptype");
        if (EmptyUtil.isNoEmpty(custsupptype) && !"allside".equals(custsupptype)) {
            allDataSet = allDataSet.filter("custsupptype = '" + custsupptype + "'");
        }
        // Index 1 of the subclass field list is the party name field, which is given to extension
        // filters; the list is then extended with orgid and orgname for grouping.
        List<String> fieldList = this.getCustSuppFieldName();
        String custSuppField = fieldList.get(1);
        allDataSet = allDataSet.filter("billtype = '" + this.getBillType() + "'").filter(buildExtendFilter(custSuppField));
        fieldList.add("orgid");
        fieldList.add("orgname");
        return allDataSet.groupBy(fieldList.toArray(new String[0])).sum("amount").finish();
    }


    /**
     * Groups by the party fields, sorts by amount descending with the party id as tie-breaker
     * (customerid when present, otherwise supplierid) and keeps at most ten rows. Keys are top1,
     * top2 and so on in rank order; values come from column 1 of each row, the name field. Fewer
     * than ten parties give fewer keys.
     */
    protected Map<String, String> getTopTenCustSupp(DataSet allDataSet) {
        List<String> groupFields = this.getCustSuppFieldName();
        String orderStr = "customerid";
        if (!groupFields.contains(orderStr)) {
            orderStr = "supplierid";
        }
        DataSet ds = allDataSet.groupBy(groupFields.toArray(new String[0])).sum("amount").finish().orderBy(new String[]{"amount desc", orderStr}).top(10);
        Map<String, String> topCustSupp = new LinkedHashMap(16);
        int i = 1;
        while (ds.hasNext()) {
            Row row = ds.next();
            topCustSupp.put("top" + i, row.getString(1));
            ++i;
        }
        return topCustSupp;
    }

    /**
     * Asks extension plugins registered for IArApTopCustSuppInterface for a filter on the given
     * field and uses the first non-empty result; otherwise it returns a filter that keeps every
     * row.
     */
    private FilterFunction buildExtendFilter(String propertyName) {
        PluginProxy<IArApTopCustSuppInterface> pluginProxy = PluginProxy.create(IArApTopCustSuppInterface.class, "kd.sdk.tmc.tda.extpoint.arap.IArApTopCustSuppInterface");
        List<Object> filterFunctions = pluginProxy.callReplace(plugin -> plugin.buildExtendFilter(propertyName));
        if (EmptyUtil.isNoEmpty(filterFunctions) && EmptyUtil.isNoEmpty(filterFunctions.get(0))) {
            return (FilterFunction) filterFunctions.get(0);
        }
        return new FilterFunction() {
            public boolean test(Row row) {
                return true;
            }
        };
    }

    /**
     * Centred two-decimal number column that still shows zeros, available to subclasses building
     * their columns.
     */
    protected ReportColumn createColumn(String fieldKey, String caption) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setScale(2);
        reportColumn.setFieldType("decimal");
        reportColumn.setHideSingleColumnRow(false);
        ColumnStyle style = new ColumnStyle();
        style.setTextAlign("center");
        reportColumn.setZeroShow(true);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setStyle(style);
        return reportColumn;
    }

    /**
     * Adds the tree columns to the given list in place and returns it; orgname comes from the
     * tree's mixorgname, and sumlevel is the constant 0.
     */
    private List<String> getSelectFields(List<String> fieldList) {
        fieldList.add("isgroupnode");
        fieldList.add("mixorgname as orgname");
        fieldList.add("level");
        fieldList.add("pid");
        fieldList.add("rowid");
        fieldList.add("0 as sumlevel");
        return fieldList;
    }

    //获取上期
    private String getLastTerm(Date queryDate) {
        // Calendar field 1 is the year and field 2 the zero-based month, so month becomes 1 to 12.
        // January moves the year back one and sets month to 13, so month - 1 gives 12; a date in
        // March of year Y yields "Y-02", and one in January yields "(Y-1)-12".
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(queryDate);
        int year = calendar.get(1);
        int month = calendar.get(2) + 1;
        if (month == 1) {
            --year;
            month = 13;
        }

        String monthStr = month - 1 < 10 ? "0" + (month - 1) : String.valueOf(month - 1);
        String paymentDay = year + "-" + monthStr;
        return paymentDay;
    }

    /**
     * Builds an in-memory table of rank and party name from the top-ten map, in rank order, for
     * joining on the name field.
     */
    private DataSet createTopTenDs(Map<String, String> topTenCustSupp) {
        String custSuppNameField = getCustSuppFieldName().get(1);
        Collection<Object[]> collection = new ArrayList(10);

        for (Map.Entry<String, String> entry : topTenCustSupp.entrySet()) {
            collection.add(new Object[]{entry.getKey(), entry.getValue()});
        }
        return DecisionAnlsHelper.createRow(this.getClass().getName(), new String[]{RANK, custSuppNameField}, new DataType[]{DataType.StringType, DataType.StringType}, collection);
    }

    /**
     * Bill type matched in handleDataSet.
     */
    protected abstract String getBillType();

    /**
     * Party field list: getTopTenCustSupp reads column 1 as the name, and handleDataSet appends to
     * the returned list.
     */
    protected abstract List<String> getCustSuppFieldName();

    /**
     * Three field names read by index: 0 is the other amount, 1 the subtotal, 2 the prefix of the
     * rank columns.
     */
    protected abstract List<String> getArApAmountFields();

}
