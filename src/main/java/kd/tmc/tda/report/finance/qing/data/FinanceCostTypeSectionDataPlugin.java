/*
 * Builds the Qing dataset of balance-weighted financing rates per financing type and date range,
 * with an extra series averaged across all types. getDataSet loads finance rows for the chosen org
 * and its subordinates, drops creditors inside that group, and sums balances per range type,
 * financing type and date slot. dealEmptyRow adds zero rows for missing slots, calculateAverage
 * adds the cross-type series, and parseDateType fills the date label before the rate and name
 * columns are derived. A click passes the point's customtype to tda_fincosttyperpt, either through
 * fireLinkageInfo or through updateShowParam.
 */
package kd.tmc.tda.report.finance.qing.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.enums.FinanceTypeEnum;
import kd.tmc.tda.common.helper.FinanceCostDataHelper;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description 融资分类利率数据插件
 */
public class FinanceCostTypeSectionDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * Column name of the financing type code, shared by the column list, the grouping keys and the
     * fill-row keys.
     */
    private static final String FINANCE_TYPE = "financetype";

    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry is field key, localized caption, Qing field type and a false flag; the list
        // order fixes column positions, and updateShowParam reads customtype at index 5.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"begindate", ResManager.loadKDString("日期范围", "FinanceCostTypeSectionDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"frate", ResManager.loadKDString("利率", "FinanceCostTypeSectionDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"datetype", ResManager.loadKDString("日期排序", "FinanceCostTypeSectionDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false});
        field.add(new Object[]{FINANCE_TYPE, ResManager.loadKDString("融资类型", "FinanceCostTypeSectionDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"financetypename", ResManager.loadKDString("融资类型名称", "FinanceCostTypeSectionDataPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"customtype", ResManager.loadKDString("区间类型", "FinanceCostTypeSectionDataPlugin_11", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"customtypename", ResManager.loadKDString("区间类型名称", "FinanceCostTypeSectionDataPlugin_12", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"customtypenum", ResManager.loadKDString("区间类型编号", "FinanceCostTypeSectionDataPlugin_13", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // Subordinate orgs of the chosen org under the chosen view; the same list both scopes the
        // loaded data and, in the filter below, excludes creditors belonging to the group.
        List<Long> orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId), true);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        List<Object[]> dateList = FinanceCostDateHelper.getAllQueryDateList(FinanceCostDateHelper.getNewDate(queryDate));
        DataSet allDs = FinanceCostDataHelper.getFinanceDataSet(createAlgoKey(""), orgIds, queryDate, baseCurrency, orgViewId, orgId, dateList);
        allDs = allDs.select("creditorinnerorg,customtype,financetype,datetype,avgbalance,intrate");
        // 排除本集团
        allDs = allDs.filter("creditorinnerorg not in allorgids", Collections.singletonMap("allorgids", orgIds));
        // amount is the balance total and rateamount the balance-weighted rate total, so frate
        // later equals rateamount/amount. Example: balances 100 at 4 and 300 at 2 give amount 400,
        // rateamount 1000, frate 2.5.
        DataSet groupDs = allDs.groupBy(new String[]{"customtype", FINANCE_TYPE, "datetype"}).sum("avgbalance", "amount").sum("avgbalance*intrate", "rateamount").finish();
        // Two copies: one is read by dealEmptyRow to find missing slots, the other is kept for the
        // union with the zero rows.
        DataSet[] groupDsCopy = DataSetHelper.copy(groupDs, 2);
        groupDs = groupDsCopy[0];
        DataSet addData = dealEmptyRow(groupDsCopy[1]);
        DataSet allData = groupDs.union(addData);
        // Copied again because the combined rows feed both the output and calculateAverage.
        DataSet[] allDataCopy = DataSetHelper.copy(allData, 2);
        allData = allDataCopy[0];
        DataSet avaDs = calculateAverage(allDataCopy[1]);
        // After grouping and addField the average set's columns run customtype, datetype, amount,
        // rateamount, financetype, so it is reselected in the grouped set's order before the
        // union.
        DataSet ds = allData.union(avaDs.select(groupDs.getRowMeta().getFieldNames()));
        ds = parseDateType(ds, queryDate);
        // Case expression mapping each financing type code to its text; the AVERAGE code labels
        // the cross-type series and any other code gets a single space.
        String typeName = String.format("case when financetype=%1$s then '%2$s' when financetype=%3$s then '%4$s' when financetype=%5$s then '%6$s' " +
                        "when financetype=%7$s then '%8$s' when financetype=%9$s then '%10$s' else ' ' end",
                FinanceTypeEnum.BANK.getNumber(), FinanceTypeEnum.BANK.getText(),
                FinanceTypeEnum.BOND.getNumber(), FinanceTypeEnum.BOND.getText(),
                FinanceTypeEnum.COMPANY.getNumber(), FinanceTypeEnum.COMPANY.getText(),
                FinanceTypeEnum.OTHER.getNumber(), FinanceTypeEnum.OTHER.getText(),
                FinanceTypeEnum.AVERAGE.getNumber(), FinanceTypeEnum.AVERAGE.getText());
        // One template serves two columns: filled with range texts it gives customtypename, filled
        // with range indexes it gives customtypenum.
        String customTypeTemplate = "case when customtype='year' then '%1$s' when customtype='half' then '%2$s' when customtype='season' then '%3$s' " +
                "when customtype='month' then '%4$s' else ' ' end";
        String customTypeName = String.format(customTypeTemplate, DateRangeEnum.YEAR.getText(),
                DateRangeEnum.HALF_YEAR.getText(), DateRangeEnum.SEASON.getText(),
                DateRangeEnum.MONTH.getText());
        String customTypeNum = String.format(customTypeTemplate, DateRangeEnum.YEAR.getIndex(),
                DateRangeEnum.HALF_YEAR.getIndex(), DateRangeEnum.SEASON.getIndex(),
                DateRangeEnum.MONTH.getIndex());
        // frate is 0.0 when amount is null or zero, which covers the zero rows from dealEmptyRow
        // and avoids dividing by zero.
        return ds.addFields(new String[]{"case when amount is null or amount=0 then 0.0 else rateamount/amount end", typeName, customTypeName, customTypeNum},
                new String[]{"frate", "financetypename", "customtypename", "customtypenum"});
    }

    /**
     * Keys are customtype-financetype-datetype strings. For each financing type seen in the data,
     * keys are generated for every common date range except HALF_YEAR, with datetype running from
     * the range's start to end inclusive. Keys already present are removed, and each remaining key
     * is split on '-' into a zero row whose values follow the grouped order customtype,
     * financetype, datetype, amount, rateamount. Financing types absent from the data get no fill
     * rows, and empty input gives an empty result.
     */
    private DataSet dealEmptyRow(DataSet rows) {
        Set<String> allRow = new HashSet<>(16);
        Set<String> dataRow = new HashSet<>(16);
        List<Object[]> newRow = new ArrayList<>(10);
        Set<Integer> financeType = new HashSet<>(8);
        for (Row row : rows) {
            dataRow.add(row.getString("customtype") + "-" + row.getInteger(FINANCE_TYPE) + "-" + row.getInteger("datetype"));
            // Set.add is true only on first sight, so each financing type's keys are generated
            // once.
            if (financeType.add(row.getInteger(FINANCE_TYPE))) {
                for (DateRangeEnum dateRangeEnum : DateRangeEnum.getCommonEnums()) {
                    if (dateRangeEnum == DateRangeEnum.HALF_YEAR) {
                        continue;
                    }
                    Integer start = dateRangeEnum.getStart();
                    Integer end = dateRangeEnum.getEnd();
                    for (int j = start; j <= end; j++) {
                        String key = dateRangeEnum.getValue() + "-" + row.getInteger(FINANCE_TYPE) + "-" + j;
                        allRow.add(key);
                    }
                }
            }
        }
        allRow.removeAll(dataRow);
        for (String tempRowKey : allRow) {
            String[] temps = tempRowKey.split("-");
            newRow.add(new Object[]{temps[0], temps[1], temps[2], 0d, 0d});
        }
        return DecisionAnlsHelper.createRow(this.getClass().getName(), rows.getRowMeta().getFieldNames(), rows.getRowMeta().getDataTypes(), newRow);
    }

    /**
     * 计算平均
     *
     * @param ds 满足条件的数据集
     * @return 进行平均分析后的数据集
     */
    private DataSet calculateAverage(DataSet ds) {
        // Summing over all financing types gives, per range type and date slot, the total balance
        // and weighted-rate sum, so rateamount/amount becomes the balance-weighted rate across
        // types; zero-fill rows add nothing to either sum.
        ds = ds.groupBy(new String[]{"customtype", "datetype"}).sum("amount").sum("rateamount").finish();
        // The AVERAGE code makes these rows a separate series and gives them its name in typeName.
        return ds.addField(FinanceTypeEnum.AVERAGE.getNumber(), FINANCE_TYPE);
    }

    /**
     * 按日期类型填充日期范围
     *
     * @param ds 源数据集
     * @param queryDate 时间
     * @return 填充日期范围后的数据集
     */
    private DataSet parseDateType(DataSet ds, Date queryDate) {
        // Placeholder string column that the map below replaces; rows with a null datetype keep
        // '0'.
        ds = ds.addField("'0'", "begindate");
        String[] array = FinanceCostDateHelper.parseNewDateType(FinanceCostDateHelper.getNewDate(queryDate));
        // Taken after begindate is added, so the mapped rows keep the same columns and only their
        // values change.
        RowMeta rowMetas = ds.getRowMeta();
        ds = ds.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }

            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>(64);
                for (String fieldName : rowMetas.getFieldNames()) {
                    Integer dateType = row.getInteger("datetype");
                    if ("begindate".equals(fieldName) && dateType != null) {
                        // datetype is used directly as an index into the label array, so every
                        // datetype must fall within that array's bounds.
                        rowInfo.add(array[dateType]);
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }
        });
        return ds;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.getCustomParams().put("displayType", "financeingtype");
        // ids.get(0) is the clicked point's primary key, which getFormPrimaryKey sets to
        // customtype.
        rsp.getCustomParams().put("customtype", ids.get(0));
        rsp.setFormId("tda_fincosttyperpt");
        fireLinkageShowForm(view, rsp);
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        param.getCustomParams().put("displayType", "financeingtype");
        // Index 5 of the click data is customtype's position in getColumnItems; reordering those
        // columns would pass a different value.
        param.getCustomParams().put("customtype", ((JSONArray) clickArgs.get("data")).get(5));
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "customtype";
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_fincosttyperpt");
    }
}
