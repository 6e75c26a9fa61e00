/*
 * Builds the chart data for financing cost by bank type. The parent dataset's cost is turned into
 * a percentage, trimmed to the chart columns, and tagged with a localized name and number for its
 * date range. Helpers keep, for each date range, the top banks by average balance in the latest
 * period, rewrite the date into a caption and the sort into the bank's rank, and add zero rows for
 * missing period/bank pairs. They share an orderMap from date range to an ordered bank id→name
 * map: topIdsByRange fills it, and updateFields and createAbsentRow read it, so it must be filled
 * first. A chart click or linkage passes the date range on to the linked bank report.
 */
package kd.tmc.tda.report.finance.qing.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 按银行分析融资成本-图表
 */
public class FinanceCostByBankDiagramDataPlugin extends FinanceCostByBankDataPlugin {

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
     * Largest number of banks kept for each date range; the weighted-average row's sort value of 7
     * is one past it.
     */
    public static final int TOP = 6;
    public static final String SORT = "sort";
    /**
     * 加权平均成本对应的银行id
     */
    private Long AVG_BANK = 99999999999999999L;

    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry is {field key, localized caption, Qing field type number, false}; getDataSet
        // must output fields with these keys.
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{BANK_CATE, ResManager.loadKDString("银行ID", "FinanceCostByBankDataPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{BANK_CATENAME, ResManager.loadKDString("银行类型", "FinanceCostByBankDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{DATE, ResManager.loadKDString("日期范围", "FinanceCostByBankDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{DATE_RANGE, ResManager.loadKDString("下拉框范围", "FinanceCostByBankDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{FINANCE_COST, ResManager.loadKDString("融资成本", "FinanceCostByBankDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{SORT, ResManager.loadKDString("排序", "FinanceCostByBankDataPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"customtypename", ResManager.loadKDString("区间类型名称", "FinanceCostTypeSectionDataPlugin_12", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"customtypenum", ResManager.loadKDString("区间类型编号", "FinanceCostTypeSectionDataPlugin_13", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false});
        return fields;
    }


    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // 融资成本转为百分数
        DataSet qingDs = super.getDataSet(paramMap).updateField(FINANCE_COST, FINANCE_COST + " * 100");
        // One template serves both added fields: %1$ to %4$ are filled with enum texts for the
        // name and with enum indexes for the number, and any other dateRange yields a single
        // space.
        String customTypeTemplate = "case when dateRange='year' then '%1$s' when dateRange='half' then '%2$s' when dateRange='season' then '%3$s' when dateRange='month' then '%4$s' else ' ' end";
        String customTypeName = String.format(customTypeTemplate, DateRangeEnum.YEAR.getText(), DateRangeEnum.HALF_YEAR.getText(), DateRangeEnum.SEASON.getText(), DateRangeEnum.MONTH.getText());
        String customTypeNum = String.format(customTypeTemplate, DateRangeEnum.YEAR.getIndex(), DateRangeEnum.HALF_YEAR.getIndex(), DateRangeEnum.SEASON.getIndex(), DateRangeEnum.MONTH.getIndex());
        // The chart rows are sorted by range, then period caption, then bank rank, so bars come
        // out grouped and in rank order.
        return qingDs
                .select(new String[]{BANK_CATE, BANK_CATENAME, DATE, DATE_RANGE, FINANCE_COST, SORT})
                .addFields(new String[]{customTypeName, customTypeNum}, new String[]{"customtypename", "customtypenum"})
                .orderBy(new String[]{DATE_RANGE, DATE, SORT});
    }

    /**
     * 每个下拉范围下对应的TOP N银行ID
     */
    private DataSet topIdsByRange(DataSet dataSet, Map<String, Map<Long, String>> orderMap) {
        // Within each range, rows of the highest datetype come first and are ordered by descending
        // average balance, so the first rows read below are the largest banks of that period.
        dataSet = dataSet.orderBy(new String[]{DATE_RANGE + " desc", DATE_TYPE + " desc", AVGBALANCE + " desc"});
        String[] filterStr = new String[4];
        DateRangeEnum.getCommonEnums().forEach(dateRangeEnum -> {
            Integer index = dateRangeEnum.getIndex();
            // Each range's filter is placed at the slot given by its enum index, so dataSets[i]
            // holds the rows of the range with index i.
            filterStr[index] = DATE_RANGE + " = '" + dateRangeEnum.getValue() + "'";
        });
        // 按下拉范围筛选
        DataSet[] dataSets = dataSet.splitByFilter(filterStr, false);
        DataSet topDataSet = null;
        for (int i = 0; i < dataSets.length; i++) {
            DataSet tempSet = dataSets[i];
            // A copy is iterated so that tempSet itself can still be filtered after the top banks
            // have been read.
            Iterator<Row> tempSetIterator = tempSet.copy().iterator();
            if (tempSetIterator.hasNext()) {
                // 银行id与名称的映射数据
                Map<Long, String> bankIdMap = new LinkedHashMap<>(8);
                Row firstRow = tempSetIterator.next();
                bankIdMap.put(firstRow.getLong(BANK_CATE), firstRow.getString(BANK_CATENAME));
                // 获取下拉范围及日期类型
                String dateRange = firstRow.getString(DATE_RANGE);
                int dateType = firstRow.getInteger(DATE_TYPE);
                // Because the counter starts at 2 and the test is "rowCount++ <= TOP", the loop
                // runs for counts 2 through 6, reading at most five rows after the first, which
                // gives TOP = 6 banks. The hasNext check comes first, so the count is not spent
                // when no rows remain.
                int rowCount = 2;
                while (tempSetIterator.hasNext() && rowCount++ <= TOP) {
                    Row nextRow = tempSetIterator.next();
                    // 如果日期类型发生变化, 则退出
                    if (nextRow.getInteger(DATE_TYPE) != dateType) {
                        break;
                    }
                    bankIdMap.put(nextRow.getLong(BANK_CATE), nextRow.getString(BANK_CATENAME));
                }
                // The LinkedHashMap keeps the balance order, which updateFields later turns into
                // sort positions.
                orderMap.put(dateRange, bankIdMap);
                // 过滤该下拉范围下符合银行id的详情数据
                tempSet = tempSet.filter(BANK_CATE + " in bankIds", Collections.singletonMap("bankIds", bankIdMap.keySet()));
                if (topDataSet == null) {
                    topDataSet = tempSet;
                } else {
                    // 合并下拉范围的TOP N银行ID详细数据
                    topDataSet = topDataSet.union(tempSet);
                }
            }
        }
        if (topDataSet == null) {
            // When no range has any rows, an empty dataset with the input's field names and types
            // is returned instead of null.
            return DecisionAnlsHelper.createEmptyDataSet(dataSet.getRowMeta().getFieldNames(), dataSet.getRowMeta().getDataTypes());
        }
        return topDataSet;
    }

    private DataSet updateFields(DataSet financeCostDataSet, Date queryDate, Map<String, Map<Long, String>> orderMap) {
        RowMeta rowMeta = financeCostDataSet.getRowMeta();
        return financeCostDataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);
                // 1.日期
                Integer dateType = row.getInteger(DATE_TYPE);
                // The date column is overwritten in place, so the output keeps the input's
                // RowMeta.
                int dateIndex = rowMeta.getFieldIndex(DATE, false);
                String dateRange = row.getString(DATE_RANGE);
                DateRangeEnum dateRangeEnum = DateRangeEnum.getEnumByValue(dateRange);
                // diff counts how many periods a row lies before the range's last period. A row
                // whose datetype equals getEnd() gets 0, and one step earlier gets 1.
                int diff = dateRangeEnum.getEnd() - dateType;
                String dateCaption = FinanceCostDateHelper.getDateCaption(FinanceCostDateHelper.getNewDate(queryDate), dateRange, dateRangeEnum.getShortName(), diff);
                data[dateIndex] = dateCaption;
                // 2.银行ID排序
                Map<Long, String> bankIdMap = orderMap.get(dateRange);
                // Rows of a range with no ranking keep their original sort value.
                if (EmptyUtil.isNoEmpty(bankIdMap)) {
                    List<Long> bankIds = new ArrayList<>(bankIdMap.keySet());
                    Long bankcate = row.getLong(BANK_CATE);
                    // 排在第几并赋值, 加权平均成本的sort值固定为7
                    int sortIndex = rowMeta.getFieldIndex(SORT, false);
                    // The rank is 1-based. With bankIds [A, B, C], a row for B gets 2, and a bank
                    // not in the list gets 0 because indexOf returns -1.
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
        // Only this report is offered as the drill-through target.
        List<String> links = Collections.singletonList("tda_fincostbybankrpt");
        return links;
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // The linkage key is the date range field, whatever reportId is passed.
        return DATE_RANGE;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_fincostbybankrpt");
        // 下拉范围：月、季、半年、全年
        showParameter.getCustomParams().put("dateRange", ids.get(0));
        fireLinkageShowForm(view, showParameter);
    }


    @Override
    protected Object translateCellDisplay(String Field, Object value, Row rs) {
        // 图表直接返回百分数
        if (value instanceof BigDecimal) {
            // Values are already percentages, so they are only rounded here: for example,
            // 3.1415926 becomes 3.14159.
            return ((BigDecimal) value).setScale(5, BigDecimal.ROUND_HALF_UP);
        }
        return value;
    }



    /**
     * 补齐缺失的金额与银行ID
     */
    private DataSet createAbsentRow(DataSet dataSet, Map<String, Map<Long, String>> orderMap) {
        // 将原数据拆分成两个dataset
        DataSet[] copyDs = DataSetHelper.copy(dataSet, 2);
        dataSet = copyDs[0];
        // 所有应有的行key =  对应datetype + 银行 + 对应dateRange  的集合
        Set<String> allRowKeys = getAllRowKeys(orderMap);
        // 存在的行key
        Set<String> existsRowKeys = getExistsRowKeys(copyDs[1]);
        Set<String> absentRowKeys = new HashSet<>(allRowKeys.size());
        // 去除已存在范围内的行key, 即未存在的行key
        for (String rowKey : allRowKeys) {
            // Existing keys are "datetype_bank" while expected keys also end with "_range", so the
            // text after the last underscore is cut off before comparing. This relies on range
            // values such as 'year' or 'month' having no underscore.
            if (!existsRowKeys.contains(rowKey.substring(0, rowKey.lastIndexOf("_")))) {
                absentRowKeys.add(rowKey);
            }
        }
        // 生成缺失行
        if (EmptyUtil.isNoEmpty(absentRowKeys)) {
            List<Object[]> collection = new ArrayList<>(absentRowKeys.size());
            for (String absent : absentRowKeys) {
                // A key splits into [datetype, bank id, date range].
                String[] splitKey = absent.split("_");
                Map<Long, String> bankIdMap = orderMap.get(splitKey[2]);
                Long bankId = Long.parseLong(splitKey[1]);
                // The sentinel id has no entry in bankIdMap, so the weighted-average row gets a
                // localized label instead.
                String bankName = AVG_BANK.equals(bankId) ? ResManager.loadKDString("加权平均成本", "FinanceCostByBankDataPlugin_6", "tmc-tda-report", new Object[0]) : bankIdMap.get(bankId);
                // The values follow the dataset's field order: datetype, bank id, bank name,
                // range, then "0.0" for the amount and "0" for the last field, so the missing
                // period shows as zero.
                collection.add(new Object[]{splitKey[0], splitKey[1], bankName, splitKey[2], "0.0", "0"});
            }
            RowMeta rowMeta = dataSet.getRowMeta();
            DataSet createRows = DecisionAnlsHelper.createRow(this.getClass().getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(), collection);
            // The filled rows are appended after the real rows; nothing here reorders them.
            dataSet = dataSet.union(createRows);
        }
        return dataSet;
    }

    /**
     * 获取存在的行key = datetype + 银行
     *
     * @param dataSet
     * @return
     */
    private Set<String> getExistsRowKeys(DataSet dataSet) {
        Set<String> exists = new HashSet<>(256);
        Iterator<Row> iterator = dataSet.iterator();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            // Both values are read as strings so the key matches the text form produced in
            // getAllRowKeys.
            String dateType = next.getString(DATE_TYPE);
            String bankCate = next.getString(BANK_CATE);
            String rowKey = dateType + "_" + bankCate;
            exists.add(rowKey);
        }
        return exists;
    }

    /**
     * 组装所有应有的行key =  对应datetype + 银行 + 对应dateRange  的集合
     *
     * @param orderMap
     * @return
     */
    private Set<String> getAllRowKeys(Map<String, Map<Long, String>> orderMap) {
        List<DateRangeEnum> dateRangeEnums = DateRangeEnum.getCommonEnums();
        Set<String> allRowKeys = new HashSet<>();
        for (DateRangeEnum dateRangeEnum : dateRangeEnums) {
            Integer start = dateRangeEnum.getStart();
            Integer end = dateRangeEnum.getEnd();
            String value = dateRangeEnum.getValue();
            Map<Long, String> bankIdMap = orderMap.get(value);
            // Ranges that topIdsByRange found no rows for produce no expected keys.
            if (bankIdMap == null) {
                continue;
            }
            // Every period from start to end gets one key per ranked bank plus one for the
            // weighted average. For example, if start is 1, end is 2 and the banks are 10 and 20,
            // the range yields six keys.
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

    /**
     * <设置联动时所需参数>
     *
     * @param param      --钻取弹窗的ReportShowParameter对象
     * @param clickArgs  --点击图表的数据信息
     * @param pageCache  --当前页面数据缓存
     * @param paramMap   --过滤项数据
     */
    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // Element 3 of the clicked point's data array is taken as the date range for the drilled
        // report.
        param.getCustomParams().put(DATE_RANGE, ((JSONArray) clickArgs.get("data")).get(3));
    }
}
