/*
 * Computes financing cost, summed interest over summed average balance, per bank category for each
 * date range. getDataSet aggregates the cost data and drops rows whose creditor is one of the
 * reporting orgs. topIdsByRange ranks at most six banks per range, and a balance-weighted average
 * row is added for each period. createAbsentRow zero-fills every period and bank cell the ranking
 * expects, and updateFields writes the date caption and sort position. orderMap, filled by
 * topIdsByRange, drives both of those later steps, so the ranking must run first.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.FinanceCostDataHelper;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class FinanceCostByBankDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String AVGBALANCE = "avgbalance";
    private static final String INTEREST = "interest";
    private static final String CUSTOMTYPE = "customtype";
    private static final String BANK_CATE = "bankcate";
    private static final String BANK_CATENAME = "bankcatename";
    private static final String FINANCE_COST = "financeCost";
    private static final String DATE_RANGE = "dateRange";
    private static final String DATE_TYPE = "datetype";
    private static final String DATE = "date";
    /**
     * The most banks ranked per date range; the weighted-average row is sorted after them at 7.
     */
    public static final int TOP = 6;
    public static final String SORT = "sort";
    /**
     * Bank id written into the weighted-average rows; updateFields and createAbsentRow find those
     * rows by comparing with it.
     */
    private Long AVG_BANK = 99999999999999999L;

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{BANK_CATE, ResManager.loadKDString("银行ID", "FinanceCostByBankDataPlugin_5", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{BANK_CATENAME, ResManager.loadKDString("银行类型", "FinanceCostByBankDataPlugin_0", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{DATE, ResManager.loadKDString("日期范围", "FinanceCostByBankDataPlugin_1", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{DATE_RANGE, ResManager.loadKDString("下拉框范围", "FinanceCostByBankDataPlugin_2", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{FINANCE_COST, ResManager.loadKDString("融资成本", "FinanceCostByBankDataPlugin_3", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{SORT, ResManager.loadKDString("排序", "FinanceCostByBankDataPlugin_7", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List allorgids = getOrgIds(paramMap);
        paramMap.put("allorgids", allorgids);
        Long org = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        // 报表时点
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Date newDate = FinanceCostDateHelper.getNewDate(queryDate);
        List<Object[]> queryDateList = FinanceCostDateHelper.getAllQueryDateList(newDate);
        DataSet baseDataSet = FinanceCostDataHelper.getFinanceDataSet(createAlgoKey(""), allorgids,
                DecisionAnlsHelper.getQueryDate(paramMap), baseCurrency, org, 0L, queryDateList, true);
        // Rows whose creditorinnerorg is a reporting org are dropped, and after the select so are
        // rows with a null or 0 bank category.
        baseDataSet = baseDataSet.filter("creditorinnerorg not in allorgids", Collections.singletonMap("allorgids", allorgids));
        baseDataSet = baseDataSet.select(new String[]{
                BANK_CATE,
                BANK_CATENAME,
                DATE_TYPE,
                INTEREST,
                AVGBALANCE,
                CUSTOMTYPE + " as " + DATE_RANGE
        }).filter("bankcate is not null and bankcate != 0L");

        // One row remains per period (datetype), bank and range, with summed avgbalance and
        // interest.
        baseDataSet = baseDataSet.groupBy(new String[]{DATE_TYPE, BANK_CATE, BANK_CATENAME, DATE_RANGE}).sum(AVGBALANCE).sum(INTEREST).finish();

        // One copy is ranked and trimmed to the top banks; the other is summed over all banks for
        // the weighted average.
        DataSet[] copyDataSet = DataSetHelper.copy(baseDataSet, 2);
        DataSet bankDataSet = copyDataSet[0];
        DataSet financeCostDataSet = copyDataSet[1];

        //获取每个日期范围内的前六家银行和加权平均
        if (bankDataSet.isEmpty()) {
            // With no data, an empty dataset with the final column names and types is returned.
            return DecisionAnlsHelper.createEmptyDataSet(new String[]{BANK_CATE, BANK_CATENAME, DATE, DATE_RANGE, FINANCE_COST, SORT},
                    new DataType[]{DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.IntegerType});
        }

        // 该map记录了top6的bankids,每个bankid对应的bankname, key是dateRange
        Map<String, Map<Long, String>> orderMap = new HashMap<>(4);
        bankDataSet = topIdsByRange(bankDataSet, orderMap);

        // 加权平均成本
        String avgCaption = ResManager.loadKDString("加权平均成本", "FinanceCostByBankDataPlugin_6", "tmc-tda-report");
        // The average sums over every bank of a period, not just the top six, so it is
        // balance-weighted: interest 5 on 100 and 3 on 200 give 8 / 300 ≈ 0.02667, not the plain
        // mean 0.0325.
        DataSet weightedAverageSet = financeCostDataSet.groupBy(new String[]{DATE_TYPE, DATE_RANGE}).sum(AVGBALANCE).sum(INTEREST).finish()
                .select(new String[]{DATE_TYPE, AVG_BANK + "L as " + BANK_CATE, "'" + avgCaption + "' as " + BANK_CATENAME, DATE_RANGE, AVGBALANCE, INTEREST});

        DataSet tempDataSet = bankDataSet.union(weightedAverageSet);

        // 计算
        DataSet resultDataSet = tempDataSet.addField("case when interest is null or interest = 0.0 or avgbalance is null or avgbalance = 0.0 then 0.0 else interest * 1.0 / avgbalance end", FINANCE_COST);
        resultDataSet = resultDataSet.select(new String[]{DATE_TYPE, BANK_CATE, BANK_CATENAME, DATE_RANGE, FINANCE_COST}).addField("0",SORT);

        //处理针对缺口矩阵的补充行
        resultDataSet = createAbsentRow(resultDataSet, orderMap).addField("''", DATE);

        // 日期名称
        resultDataSet = updateFields(resultDataSet, queryDate, orderMap);

        // Rows are ordered by range, then by date caption text, then by sort, so each period lists
        // ranked banks 1 to 6 and then the average at 7.
        resultDataSet = resultDataSet.select(new String[]{BANK_CATE, BANK_CATENAME, DATE, DATE_RANGE, FINANCE_COST, SORT}).orderBy(new String[]{DATE_RANGE, DATE, SORT});

        return resultDataSet;
    }

    /**
     * Rows are sorted by range, period and balance, all descending, then split per common
     * DateRangeEnum by index; filterStr has four slots, so indexes must be 0 to 3. In each range
     * only the latest period ranks: banks are taken until six are found or datetype changes. The
     * range's rows from all periods are then kept for those banks only, even where a bank was
     * smaller in an earlier period.
     */
    private DataSet topIdsByRange(DataSet dataSet, Map<String, Map<Long, String>> orderMap) {

        // 排序
        dataSet = dataSet.orderBy(new String[]{DATE_RANGE + " desc", DATE_TYPE + " desc", AVGBALANCE + " desc"});
        // 分组
        String[] filterStr = new String[4];
        DateRangeEnum.getCommonEnums().forEach(dateRangeEnum -> {
            Integer index = dateRangeEnum.getIndex();
            filterStr[index] = DATE_RANGE + " = '" +dateRangeEnum.getValue() + "'";
        });
        DataSet[] dataSets = dataSet.splitByFilter(filterStr,false);

        DataSet topDataSet = null;
        for (int i = 0; i < dataSets.length; i++) {
            DataSet tempSet = dataSets[i];
            // Reading a copy leaves tempSet available for the filter below.
            Iterator<Row> tempSetIterator = tempSet.copy().iterator();
            if (!tempSetIterator.hasNext()) {
                continue;
            }
            Map<Long, String> bankIdMap = new LinkedHashMap<>(8);

            // 第一条，也就是第一名
            Row firstRow = tempSetIterator.next();
            bankIdMap.put(firstRow.getLong(BANK_CATE), firstRow.getString(BANK_CATENAME));

            String dateRange = firstRow.getString(DATE_RANGE);
            int dateType = firstRow.getInteger(DATE_TYPE);
            // The check row++ <= TOP passes for 2 through 6, so at most five banks join the first
            // one, six in total.
            int row = 2;
            while(tempSetIterator.hasNext() && row++ <= TOP) {
                Row next = tempSetIterator.next();
                if (next.getInteger(DATE_TYPE) != dateType) {
                    break;
                }
                bankIdMap.put(next.getLong(BANK_CATE), next.getString(BANK_CATENAME));
            }
            orderMap.put(dateRange, bankIdMap);

            tempSet = tempSet.filter( BANK_CATE + " in bankIds", Collections.singletonMap("bankIds", bankIdMap.keySet()));

            if(topDataSet == null){
                topDataSet = tempSet;
            }else{
                topDataSet = topDataSet.union(tempSet);
            }
        }

        if (topDataSet == null) {
            // If every range split is empty, an empty dataset with the input's columns is
            // returned.
            return DecisionAnlsHelper.createEmptyDataSet(dataSet.getRowMeta().getFieldNames(), dataSet.getRowMeta().getDataTypes());
        }

        return topDataSet;
    }

    /**
     * diff is the range end minus the row's period; for example, end 3 and datetype 1 give 2. It
     * is passed with the normalized query date to pick the caption. SORT is 7 for the average row,
     * otherwise the bank's position in orderMap plus one, so a bank missing from it gets 0. A
     * range without an entry keeps 0.
     */
    private DataSet updateFields(DataSet financeCostDataSet, Date queryDate, Map<String, Map<Long, String>> orderMap) {
        RowMeta rowMeta = financeCostDataSet.getRowMeta();

        return financeCostDataSet.map(new MapFunction() {

            @Override
            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);

                // 日期范围
                Integer dateType = row.getInteger(DATE_TYPE);
                int dateIndex = rowMeta.getFieldIndex(DATE, false);
                String dateRange = row.getString(DATE_RANGE);
                DateRangeEnum dateRangeEnum = DateRangeEnum.getEnumByValue(dateRange);
                int diff = dateRangeEnum.getEnd() - dateType;
                String dateCaption = FinanceCostDateHelper.getDateCaption(FinanceCostDateHelper.getNewDate(queryDate), dateRange, dateRangeEnum.getShortName(), diff);
                data[dateIndex] = dateCaption;

                Map<Long, String> bankIdMap = orderMap.get(dateRange);
                if (EmptyUtil.isNoEmpty(bankIdMap)) {
                    List<Long> bankIds = new ArrayList<>(bankIdMap.keySet());
                    // 排序
                    Long bankcate = row.getLong(BANK_CATE);
                    int sortIndex = rowMeta.getFieldIndex(SORT, false);
                    data[sortIndex] = bankcate.equals(AVG_BANK) ? 7 : bankIds.indexOf(bankcate) + 1;
                }

                return data;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });

    }

    @Override
    protected List<String> getLinkReport() {
        List<String> objects = Collections.singletonList("tda_fincostbybankrpt");
        return objects;
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return DATE_RANGE;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        // The fixed report form opens with the clicked date range, the chart key from
        // getFormPrimaryKey, as its dateRange parameter.
        showParameter.setFormId("tda_fincostbybankrpt");
        showParameter.getCustomParams().put(DATE_RANGE, ids.get(0));
        this.fireLinkageShowForm(view, showParameter);

    }

    @Override
    protected  Object translateCellDisplay(String Field, Object value ,Row rs) {
        if(value instanceof BigDecimal){
            // Decimals are shown rounded half-up to five places, so 0.0266666 becomes 0.02667;
            // other values pass unchanged.
            return ((BigDecimal) value).setScale(5, BigDecimal.ROUND_HALF_UP);
        }
        return value;
    }

    /**
     * Expected keys are datetype_bankid_range and existing keys are datetype_bankid. Each expected
     * key without a matching row becomes a row with cost 0.0 and sort 0. Its values follow the
     * dataset's column order: datetype, bank id, name, range, cost, sort.
     */
    private DataSet createAbsentRow(DataSet dataSet, Map<String, Map<Long, String>> orderMap) {
        // 补行， 补充统计缺口矩阵所需要的数据集
        DataSet[] copyDs = DataSetHelper.copy(dataSet, 2);
        dataSet = copyDs[0];
        Set<String> allRowKeys = this.getAllRowKeys(orderMap);
        Set<String> existsRowKeys = this.getExistsRowKeys(copyDs[1]);

        Set<String> absentRowKeys = new HashSet<>(allRowKeys.size());
        for (String rowKey : allRowKeys) {
            // Cutting at the last underscore removes the range, leaving datetype_bankid to compare
            // with existing keys.
            if(!existsRowKeys.contains(rowKey.substring(0, rowKey.lastIndexOf("_")))){
                absentRowKeys.add(rowKey);
            }
        }
        if (EmptyUtil.isNoEmpty(absentRowKeys)) {
            List<Object[]> collection = new ArrayList<>(absentRowKeys.size());
            for (String absent : absentRowKeys) {
                String[] splitKey = absent.split("_");
                Map<Long, String> bankIdMap = orderMap.get(splitKey[2]);
                Long bankId = Long.parseLong(splitKey[1]);
                // The average row's id is not among the orderMap banks, so its caption is loaded
                // directly.
                String bankName = AVG_BANK.equals(bankId) ?
                    ResManager.loadKDString("加权平均成本", "FinanceCostByBankDataPlugin_6", "tmc-tda-report") : bankIdMap.get(bankId);
                collection.add(new Object[]{splitKey[0], splitKey[1], bankName, splitKey[2], "0.0","0"});
            }

            RowMeta rowMeta = dataSet.getRowMeta();
            DataSet createRows = DecisionAnlsHelper.createRow(this.getClass().getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(), collection);
            dataSet = dataSet.union(createRows);
        }
        return dataSet;
    }

    private Set<String> getExistsRowKeys(DataSet dataSet) {
        Set<String> exists = new HashSet<>(256);
        Iterator<Row> iterator = dataSet.iterator();
        while(iterator.hasNext()) {
            Row next = iterator.next();
            String dateType = next.getString(DATE_TYPE);
            String termIndex = next.getString(BANK_CATE);
            String rowKey = dateType + "_" + termIndex;
            exists.add(rowKey);
        }
        return exists;
    }

    /**
     * For each common range with ranked banks, every period from start to end inclusive gets one
     * key per bank plus one for AVG_BANK. Periods 1 to 3 with six banks give 3 × 7 = 21 keys.
     * Ranges without an orderMap entry add none.
     */
    private Set<String> getAllRowKeys(Map<String, Map<Long, String>> orderMap) {
        List<DateRangeEnum> dateRangeEnums = DateRangeEnum.getCommonEnums();
        Set<String> allRowKeys = new HashSet<>();

        for (DateRangeEnum dateRangeEnum : dateRangeEnums) {
            Integer start = dateRangeEnum.getStart();
            Integer end = dateRangeEnum.getEnd();
            String value = dateRangeEnum.getValue();

            Map<Long, String> bankIdMap = orderMap.get(value);
            if (bankIdMap == null) {
                continue;
            }

            for (int j = start; j <= end; j++) {
                for (Map.Entry<Long, String> entry : bankIdMap.entrySet()) {
                    String key = j + "_" + entry.getKey() + "_" + dateRangeEnum.getValue();
                    allRowKeys.add(key);
                }
                String key = j + "_" + AVG_BANK + "_" + dateRangeEnum.getValue();
                allRowKeys.add(key);
            }
        }
        return allRowKeys;

    }
}
