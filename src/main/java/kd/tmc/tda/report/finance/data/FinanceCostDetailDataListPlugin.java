/*
 * Builds the rows of a finance cost detail report. It declares the columns, loads financing data
 * for the queried organizations and periods, and derives display labels for financing type, term,
 * remaining term and period. It then merges rows that share bill number, principal, rate and
 * period into one row. getDataSet runs a fixed pipeline: optional period-type filter, organization
 * merge, offset flags, a per-row MapFunction, then a manual in-memory regroup. The other overrides
 * give the base class its order, sum, conversion, count and filter fields. They also choose the
 * form a bill-number link opens and add an average rate column before the result is returned.
 */
package kd.tmc.tda.report.finance.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.report.ReportList;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.enums.FinanceCostTermEnum;
import kd.tmc.tda.common.helper.FinanceCostDataHelper;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * Supplies column definitions, the report data set and hyperlink targets through the hooks of
 * AbstractDetailDataPlugin.
 */
public class FinanceCostDetailDataListPlugin extends AbstractDetailDataPlugin {

    @Override
    protected List<Object[]> getColumnItems() {
        // Each entry is key, caption, control type and a boolean flag; combofield entries add a
        // value map as a fifth element. The list holds 28 entries, so the initial capacity of 26
        // is only a sizing hint.
        List<Object[]> field = new ArrayList<>(26);
        field.add(new Object[]{"orgname", ResManager.loadKDString("借款人/发行人", "FinanceCostDetailDataListPlugin_0", "tmc-tda-report", new Object[0]), "text", false});
        // The keys bank, bond, company and other must match the strings produced by the
        // financetype case expression in getDataSet, or the combo shows no caption.
        field.add(new Object[]{"financetype1", ResManager.loadKDString("融资类型", "FinanceCostDetailDataListPlugin_1", "tmc-tda-report", new Object[0]), "combofield", false,
                this.getValueMapItemList("bank", ResManager.loadKDString("银行借款", "FinanceCostDetailDataListPlugin_2", "tmc-tda-report", new Object[0]),
                        "bond", ResManager.loadKDString("债券发行", "FinanceCostDetailDataListPlugin_3", "tmc-tda-report", new Object[0]),
                        "company", ResManager.loadKDString("企业借款", "FinanceCostDetailDataListPlugin_4", "tmc-tda-report", new Object[0]),
                        "other", ResManager.loadKDString("其他", "FinanceCostDetailDataListPlugin_5", "tmc-tda-report", new Object[0]))});
        field.add(new Object[]{"finproductname", ResManager.loadKDString("融资品种", "FinanceCostDetailDataListPlugin_6", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"contractno", ResManager.loadKDString("合同编号", "FinanceCostDetailDataListPlugin_7", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"billno", ResManager.loadKDString("单据编号", "FinanceCostDetailDataListPlugin_8", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"textcreditor", ResManager.loadKDString("债权人", "FinanceCostDetailDataListPlugin_9", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"bankcatename", ResManager.loadKDString("银行类别", "FinanceCostDetailDataListPlugin_10", "tmc-tda-report", new Object[0]), "text", false});
        // These loantype keys are the same values the hyperlink function tests to choose the
        // target bill form. The lease value also skips the remaining-term logic in getDataSet.
        field.add(new Object[]{"loantype", ResManager.loadKDString("贷款类型", "FinanceDetailDataListPlugin_11", "tmc-tda-report", new Object[0]), "combofield", false,
                this.getValueMapItemList("loan", ResManager.loadKDString("普通贷款", "FinanceDetailDataListPlugin_12", "tmc-tda-report", new Object[0]),
                        "sl", ResManager.loadKDString("银团贷款", "FinanceDetailDataListPlugin_13", "tmc-tda-report", new Object[0]),
                        "ec", ResManager.loadKDString("企业往来", "FinanceDetailDataListPlugin_14", "tmc-tda-report", new Object[0]),
                        "entrust", ResManager.loadKDString("委托贷款", "FinanceDetailDataListPlugin_15", "tmc-tda-report", new Object[0]),
                        "bond", ResManager.loadKDString("债券发行", "FinanceDetailDataListPlugin_16", "tmc-tda-report", new Object[0]),
                        "lease", ResManager.loadKDString("融资租赁", "FinanceDetailDataListPlugin_17", "tmc-tda-report", new Object[0]))});
        // loantype1, termname, residuetermname and periodname are not in the loaded data. They are
        // added as empty strings in getDataSet and filled by the map step.
        field.add(new Object[]{"loantype1", ResManager.loadKDString("期限类型", "FinanceCostDetailDataListPlugin_38", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"termname", ResManager.loadKDString("期限", "FinanceCostDetailDataListPlugin_12", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"residuetermname", ResManager.loadKDString("剩余期限", "FinanceCostDetailDataListPlugin_13", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "FinanceCostDetailDataListPlugin_14", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"rate", ResManager.loadKDString("汇率", "FinanceCostDetailDataListPlugin_15", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"srcdrawamount", ResManager.loadKDString("借款/发行金额", "FinanceCostDetailDataListPlugin_16", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"drawamount", ResManager.loadKDString("借款/发行金额折报告币", "FinanceCostDetailDataListPlugin_17", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"srcprinciple", ResManager.loadKDString("计息本金", "FinanceCostDetailDataListPlugin_18", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"principle", ResManager.loadKDString("计息本金折报告币", "FinanceCostDetailDataListPlugin_19", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"intrate", ResManager.loadKDString("年利率(%)", "FinanceCostDetailDataListPlugin_20", "tmc-tda-report", new Object[0]), "decimal", false});
        // The year, half, season and month keys are the values compared against the dateRange
        // parameter and passed to DateRangeEnum.getEnumByValue.
        field.add(new Object[]{"customtype", ResManager.loadKDString("期间类型", "FinanceCostDetailDataListPlugin_21", "tmc-tda-report", new Object[0]), "combofield", false,
                this.getValueMapItemList("year", ResManager.loadKDString("年", "FinanceCostDetailDataListPlugin_22", "tmc-tda-report", new Object[0]),
                        "half", ResManager.loadKDString("半年", "FinanceCostDetailDataListPlugin_23", "tmc-tda-report", new Object[0]),
                        "season", ResManager.loadKDString("季", "FinanceCostDetailDataListPlugin_24", "tmc-tda-report", new Object[0]),
                        "month", ResManager.loadKDString("月", "FinanceCostDetailDataListPlugin_25", "tmc-tda-report", new Object[0]))});
        field.add(new Object[]{"periodname", ResManager.loadKDString("期间", "FinanceCostDetailDataListPlugin_26", "tmc-tda-report", new Object[0]), "text", Boolean.FALSE});
        field.add(new Object[]{"begindate", ResManager.loadKDString("开始日", "FinanceCostDetailDataListPlugin_27", "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"enddate", ResManager.loadKDString("结束日", "FinanceCostDetailDataListPlugin_28", "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"daynum", ResManager.loadKDString("天数", "FinanceCostDetailDataListPlugin_29", "tmc-tda-report", new Object[0]), "integer", false});
        field.add(new Object[]{"dayweight", ResManager.loadKDString("天数权重", "FinanceCostDetailDataListPlugin_30", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"avgbalance", ResManager.loadKDString("平均余额折报告币", "FinanceCostDetailDataListPlugin_31", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"interest", ResManager.loadKDString("预计年利息折报告币", "FinanceCostDetailDataListPlugin_32", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"avgintrate", ResManager.loadKDString("平均利率(%)", "FinanceCostDetailDataListPlugin_33", "tmc-tda-report", new Object[0]), "decimal", Boolean.FALSE});
        field.add(new Object[]{"isoffset", ResManager.loadKDString("是否抵消", "FinanceCostDetailDataListPlugin_34", "tmc-tda-report", new Object[0]), "checkbox", false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // The casts assume allorgids is a list of Long, orgview and org are DynamicObjects with an
        // id, and basecurrency is a Long. A missing orgview or org entry fails with a
        // NullPointerException.
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // The normalized query date feeds both the period list sent to the loader and, later,
        // getDateCaption, so captions and loaded periods use the same reference date.
        List<Object[]> dateList = FinanceCostDateHelper.getAllQueryDateList(FinanceCostDateHelper.getNewDate(queryDate));
        // 分离银行类别
        boolean splitBankCate = paramMap.get("splitBankCate") != null && (boolean) paramMap.get("splitBankCate");
        // 期间类型
        String dateRange = (String) paramMap.get("dateRange");
        // 获得融资信息
        DataSet ds = FinanceCostDataHelper.getFinanceDataSet(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId, orgId, dateList, splitBankCate);

        // When dateRange is empty, no filter is applied and every period type is kept. Each bill
        // can then appear once per period type, which the grouping key keeps apart through
        // periodname. The filter binds the variable dateRange from the map.
        if (EmptyUtil.isNotEmpty(dateRange)) {
            Map<String, Object> map = Collections.singletonMap("dateRange", dateRange);
            ds = ds.filter("customtype = dateRange", map);
        }

        // Organization rows of the selected view are merged in for the chosen org. The rowoffset
        // and coloffset fields read next are expected to come out of this step.
        ds = FinanceCostDataHelper.getFinanceMergeDataSet(ds, TmcOrgDataHelper.getOrgDateSet(orgViewId), orgId);
        // isoffset and isoffsetNum use the same expression: 0 only when both rowoffset and
        // coloffset equal 0.0, otherwise 1. financetype maps 0 to bank, 1 to bond, 2 to company
        // and anything else to other. The four empty strings reserve slots the map step writes
        // into, since it reuses this row layout.
        ds = ds.addFields(new String[]{"case when rowoffset = 0.0 and coloffset = 0.0 then 0 else 1 end",
                        "case when rowoffset = 0.0 and coloffset = 0.0 then 0 else 1 end",
                        "case when financetype = 0 then 'bank' else case when financetype = 1 then 'bond' else case when financetype = 2 then 'company' else 'other' end end end",
                        "''", "''", "''", "''"},
                new String[]{"isoffset", "isoffsetNum", "financetype1", "loantype1", "termname", "periodname", "residuetermname"});
        // Offset rows keep their other amounts but contribute 0.0 to average balance and interest.
        // For example, a row with rowoffset 1 and avgbalance 500 ends with avgbalance 0.0, so it
        // adds nothing to the summed columns.
        ds = ds.updateFields(new String[]{"avgbalance", "interest"}, new String[]{"case when isoffset = 1 then 0.0 else avgbalance end", "case when isoffset = 1 then 0.0 else interest end"});
        // The meta is captured before the map and returned as its result meta. The arrays written
        // by the map must keep exactly this field order, which is why the placeholders were added
        // first.
        RowMeta rowMeta = ds.getRowMeta();
        ds = ds.map(new MapFunction() {
            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);
                String term = row.getString("term");
                boolean isnofixedterm = row.getBoolean("isnofixedterm");
                int termIndex = rowMeta.getFieldIndex("termname", false);
                int loanTypeIndex = rowMeta.getFieldIndex("loantype1", false);
                // The term label comes from the enum text unless the row is flagged as having no
                // fixed term, which overrides it.
                FinanceCostTermEnum financeCostTermEnum = FinanceCostTermEnum.matchExp(term);
                if (isnofixedterm) {
                    data[termIndex] = ResManager.loadKDString("无固定期限", "FinanceCostDetailDataListPlugin_40", "tmc-tda-report", new Object[0]);
                } else {
                    data[termIndex] = financeCostTermEnum.getText().loadKDString();
                }
                // A row is labelled short-term when the term enum index is 1 or 2, or when it has
                // no fixed term. For example, a fixed-term row whose enum index is 3 is labelled
                // long-term.
                if (1 != financeCostTermEnum.getIndex() && 2 != financeCostTermEnum.getIndex() && !isnofixedterm) {
                    data[loanTypeIndex] = ResManager.loadKDString("长期", "FinanceCostDetailDataListPlugin_36", "tmc-tda-report", new Object[0]);
                } else {
                    data[loanTypeIndex] = ResManager.loadKDString("短期", "FinanceCostDetailDataListPlugin_35", "tmc-tda-report", new Object[0]);
                }
                // Lease rows skip this block and keep an empty remaining-term label.
                if (!"lease".equals(row.getString("loantype"))) {
                    String residueterm = row.getString("residueterm");
                    int intType = row.getInteger("inttype");
                    int residuetermIndex = rowMeta.getFieldIndex("residuetermname", false);
                    Date expiredate = row.getDate("expiredate");
                    Date clearDate = row.getDate("cleardate");
                    // For no-fixed-term rows with inttype 0, the four branches cover every
                    // ordering of query, clear and expire dates. Query before both dates gives no
                    // fixed term. Query before clear but on or after expire gives settled. Query
                    // on or after clear gives settled if clear is not later than expire, otherwise
                    // overdue. Both dates must be non-null here.
                    if (isnofixedterm) {
                        if (0 == intType) {
                            if (queryDate.compareTo(clearDate) < 0 && queryDate.compareTo(expiredate) < 0) {
                                data[residuetermIndex] = ResManager.loadKDString("无固定期限", "FinanceCostDetailDataListPlugin_40", "tmc-tda-report", new Object[0]);
                            } else if (queryDate.compareTo(clearDate) < 0 && queryDate.compareTo(expiredate) >= 0) {
                                data[residuetermIndex] = ResManager.loadKDString("已结清", "FinanceCostDetailDataListPlugin_37", "tmc-tda-report", new Object[0]);
                            } else if (queryDate.compareTo(clearDate) >= 0 && clearDate.compareTo(expiredate) <= 0) {
                                data[residuetermIndex] = ResManager.loadKDString("已结清", "FinanceCostDetailDataListPlugin_37", "tmc-tda-report", new Object[0]);
                            } else if (queryDate.compareTo(clearDate) >= 0 && clearDate.compareTo(expiredate) > 0) {
                                data[residuetermIndex] = ResManager.loadKDString("逾期", "FinanceCostDetailDataListPlugin_39", "tmc-tda-report", new Object[0]);
                            }
                        } else if (queryDate.compareTo(expiredate) <= 0) {
                            data[residuetermIndex] = ResManager.loadKDString("无固定期限", "FinanceCostDetailDataListPlugin_40", "tmc-tda-report", new Object[0]);
                        } else {
                            data[residuetermIndex] = ResManager.loadKDString("逾期", "FinanceCostDetailDataListPlugin_39", "tmc-tda-report", new Object[0]);
                        }
                    } else if (queryDate.compareTo(expiredate) < 0) {
                        FinanceCostTermEnum financeCostResidueTermIndexEnum = FinanceCostTermEnum.matchExp(residueterm);
                        data[residuetermIndex] = financeCostResidueTermIndexEnum.getText().loadKDString();
                    } else if (0 == intType) {
                        data[residuetermIndex] = ResManager.loadKDString("已结清", "FinanceCostDetailDataListPlugin_37", "tmc-tda-report", new Object[0]);
                    } else {
                        data[residuetermIndex] = ResManager.loadKDString("逾期", "FinanceCostDetailDataListPlugin_39", "tmc-tda-report", new Object[0]);
                    }
                }
                // 期间
                Integer dateType = row.getInteger("datetype");
                // This local dateRange shadows the method parameter and holds the row's own period
                // type.
                String dateRange = row.getString("customtype");
                DateRangeEnum dateRangeEnum = DateRangeEnum.getEnumByValue(dateRange);
                // diff is the enum's end value minus the row's datetype. For example, an end of 4
                // and datetype 2 give 2, which getDateCaption uses with the short name to build
                // the period caption.
                int diff = dateRangeEnum.getEnd() - dateType;
                String dateCaption = FinanceCostDateHelper.getDateCaption(FinanceCostDateHelper.getNewDate(queryDate), dateRange, dateRangeEnum.getShortName(), diff);
                int periodNameIndex = rowMeta.getFieldIndex("periodname", false);
                data[periodNameIndex] = dateCaption;
                // 结束日期加一天
                Date endDate = row.getDate("enddate");
                // The stored end date is shifted forward one day before grouping. The later
                // end-date sort is unaffected because every row moves by the same amount.
                int endDateIndex = rowMeta.getFieldIndex("enddate");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                endDate = calendar.getTime();
                data[endDateIndex] = endDate;
                return data;
            }

            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
        // 重建，合并重复数据
        ds = ds.select("id,company,financetype1,finproductname,contractno,billno,textcreditor,bankcatename,loantype,loantype1,termname,residuetermname,currencyname,rate,srcdrawamount,drawamount,srcprinciple,principle,intrate,customtype,periodname,begindate,enddate,daynum,dayweight,avgbalance,interest,isoffsetNum,isoffset").orderBy(new String[]{"billno", "principle", "intrate", "periodname", "enddate"});
        // The select above fixes the column set and sorts by billno, principle, intrate,
        // periodname and enddate. resultMeta defines the layout of both the copied arrays and the
        // builder.
        RowMeta resultMeta = ds.getRowMeta();
        String[] newFieldNames = resultMeta.getFieldNames();
        // The builder receives rows as plain arrays in resultMeta field order, so the merged
        // arrays can be appended without conversion.
        DataSetBuilder builder = Algo.create("FinanceCostDetailDataListPlugin.rebuildduplicate").createDataSetBuilder(resultMeta);
        List<Object[]> rowTranToList = new ArrayList<>(10);
        // The whole data set is copied into memory as arrays so rows can be grouped and changed in
        // place. Reading the Row objects directly would not allow this.
        for (Row row : ds) {
            Object[] newRow = new Object[newFieldNames.length];
            for (int i = 0; i < newFieldNames.length; ++i) {
                newRow[i] = row.get(newFieldNames[i]);
            }
            rowTranToList.add(newRow);
        }
        // Every name looked up here is in the select list, so none of these indices is -1.
        int billnoIndex = getFieldIndex(newFieldNames, "billno");
        int principleIndex = getFieldIndex(newFieldNames, "principle");
        int intrateIndex = getFieldIndex(newFieldNames, "intrate");
        int periodNameIndex = getFieldIndex(newFieldNames, "periodname");
        int benginDateIndex = getFieldIndex(newFieldNames, "begindate");
        int endDateIndex = getFieldIndex(newFieldNames, "enddate");
        int daysIndex = getFieldIndex(newFieldNames, "daynum");
        int dayWeightIndex = getFieldIndex(newFieldNames, "dayweight");
        int avgBalanceIndex = getFieldIndex(newFieldNames, "avgbalance");
        int interestIndex = getFieldIndex(newFieldNames, "interest");
        // The key joins bill number, principal, rate and period name with hyphens, e.g.
        // "B01-1000.00-4.35-P". The BigDecimal values must be non-null. Groups come from a
        // HashMap, so they are appended in no particular order, not in the select's sort order.
        Map<String, List<Object[]>> groupBySameInfo = rowTranToList.stream().collect(Collectors.groupingBy(r -> {
            return String.join("-", (String) r[billnoIndex], ((BigDecimal) r[principleIndex]).toPlainString(), ((BigDecimal) r[intrateIndex]).toPlainString(), (String) r[periodNameIndex]);
        }));
        for (List<Object[]> groupSameList : groupBySameInfo.values()) {
            // Sorting each group by end date makes the first row the earliest segment, whose begin
            // date becomes the merged start.
            Collections.sort(groupSameList, Comparator.comparing(arr -> (((Date) arr[endDateIndex]))));
            Object startDate = groupSameList.get(0)[benginDateIndex];
            // Days, day weight, average balance and interest are summed over the group. For
            // example, segments of 30 and 31 days merge to 61, and balances of 400 and 600 merge
            // to 1000. A null value in any of these fields fails the sum.
            Integer newDays = groupSameList.stream().map(arr -> (Integer) arr[daysIndex]).reduce(0, Integer::sum);
            BigDecimal newDayWeight = groupSameList.stream().map(arr -> (BigDecimal) arr[dayWeightIndex]).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal newAvgBalance = groupSameList.stream().map(arr -> (BigDecimal) arr[avgBalanceIndex]).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal newInterest = groupSameList.stream().map(arr -> (BigDecimal) arr[interestIndex]).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The latest-ending row is reused as the merged row, keeping its end date and other
            // columns. It is changed in place rather than copied.
            Object[] newBuildRow = groupSameList.get(groupSameList.size() - 1);
            newBuildRow[benginDateIndex] = startDate;
            newBuildRow[daysIndex] = newDays;
            newBuildRow[dayWeightIndex] = newDayWeight;
            newBuildRow[avgBalanceIndex] = newAvgBalance;
            newBuildRow[interestIndex] = newInterest;
            builder.append(newBuildRow);
        }
        return builder.build();
    }

    /**
     * Linear search that returns the first matching position, or -1 if the name is absent.
     */
    private int getFieldIndex(String[] fieldNames, String fieldName) {
        for (int i = 0; i < fieldNames.length; ++i) {
            if (fieldName.equals(fieldNames[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected List<String> getOrderByList() {
        // Display order: bill number, then period name, then begin date.
        return Arrays.asList("billno", "periodname", "begindate");
    }

    @Override
    protected List<String> getSumLists() {
        // The two amount columns that are totalled. This list also drives the not-null filter
        // below.
        return Arrays.asList("avgbalance", "interest");
    }

    @Override
    protected Set<String> getCovertList() {
        // Amount columns handed to the base class for conversion. A new mutable set is built on
        // every call.
        return new HashSet<>(Arrays.asList("principle", "drawamount", "avgbalance", "interest"));
    }

    @Override
    protected String getCountField() {
        // isoffsetNum is 1 for offset rows and 0 otherwise, as set in getDataSet.
        return "isoffsetNum";
    }

    @Override
    protected Boolean getIsRemoveNoDataFlag() {
        // Returns FALSE, so the base class is told not to drop rows without data.
        return Boolean.FALSE;
    }

    @Override
    protected String getNotNullFilterStr() {
        // The filter built from the sum fields is widened so offset rows still pass. Without it,
        // rows whose avgbalance and interest were zeroed would fail a test on those columns and
        // disappear.
        String filterStr = this.getFilterStr(this.getSumLists());
        return filterStr + " or (isoffsetNum != 0)";
    }

    @Override
    public Map<String, String> getHyperlinkMap() {
        // Clicking billno opens the bill identified by the row's id column.
        return Collections.singletonMap("billno", "id");
    }


    @Override
    public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
        // The target form depends on the clicked row's loantype. loan and sl, ec and entrust,
        // bond, and lease each map to their own form. Any other value, including null, falls back
        // to cfm_loanbill.
        Function<HyperLinkClickEvent, String> hyperLinkFunction = hyperLinkClickEvent -> {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            ReportList reportList = (ReportList) hyperLinkClickEvent.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject rowData = reportModel.getRowData(rowIndex);
            String loantype = rowData.getString("loantype");
            String linkEntity = "cfm_loanbill";
            if ("loan".equals(loantype) || "sl".equals(loantype)) {
                linkEntity = "cfm_loanbill_b_l";
            } else if ("ec".equals(loantype) || "entrust".equals(loantype)) {
                linkEntity = "cfm_loanbill_e_l";
            } else if ("bond".equals(loantype)) {
                linkEntity = "cfm_loanbill_bond";
            } else if ("lease".equals(loantype)) {
                linkEntity = "fl_leasecontractbill";
            }
            return linkEntity;
        };
        return hyperLinkFunction;
    }

    @Override
    protected DataSet beforeReturn(DataSet result) {
        // Average rate as a percentage of average balance, 0 when the balance is null or zero to
        // avoid dividing by zero. For example, interest 45 on avgbalance 1000 gives 4.5.
        return result.addField("case when avgbalance is null or avgbalance = 0 then 0 else interest*100/avgbalance end", "avgintrate");
    }

}
