/*
 * Builds a bank deposit and loan distribution report with one row per organization of the chosen
 * org view and one deposit (valibalance) column and one loan (drawamount) column per bank
 * category. queryDataSet loads the raw records. filterResultDataSet converts the currencies and
 * separates the ten largest categories from the rest, which it also folds into category "99". It
 * then pivots categories into columns, joins them onto the org hierarchy, rolls amounts up by
 * level, adds the stat and drawstat totals, filters rows and appends a total row. getColumns
 * builds its column groups from the "topBankMap" and "topBankCate" custom params that
 * filterResultDataSet stores, and re-queries the map itself when it is absent.
 */
package kd.tmc.tda.report.bank.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.report.bank.helper.BankDrCrDistHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @类描述: 银行存贷款分布分析表-报表取数插件
 **/
public class BankDrCrDistDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Pivoted columns are named prefix + category + amount field, so category 3 deposits become
     * "bankcate_3valibalance"; addOtherBankId and getColumns rebuild names the same way.
     */
    private static final String PREFIX = "bankcate_";
    /**
     * Category id that collects every bank outside the top ten; getTopBankType also uses the
     * literal "99" as its map key.
     */
    private static final String OHTERBANK_ID = "99";
    private static final String BANK_SUM = "bankSum";
    private static final String BANK_DRAW_SUM = "bankDrawSum";
    /**
     * Column-group keys for totals: in getColumns "-1" maps to stat/drawstat and "-2" maps to
     * bankSum/bankDrawSum instead of prefixed fields.
     */
    private static final String SUM_ID = "-1";
    private static final String SUB_SUM_ID = "-2";
    private static final String ROWID = "rowid";
    private static final String STAT = "stat";
    private static final String DRAWSTAT = "drawstat";
    private static final String[] STAT_FIELDS = new String[]{STAT, DRAWSTAT};

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        List<Long> orgIds = (List)paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        return BankDrCrDistHelper.getCommonDataSet(paramMap, orgIds, queryDate);
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);

        //根据币种以及折算币种，折算金额
        ds = AmountTransHelper.dealRowOtherValue(ds, paramMap, this.getAmtFields());

        // 分离出前十银行和其他银行
        queryParam.getCustomParam().put("topBankMap", this.getTopBankType(ds));
        // When no category qualifies as top ten, every row comes back as the first set and the
        // second is an empty set with the same row meta.
        Pair<DataSet, DataSet> splitBankDataSet = splitTopBank(ds);
        DataSet topBankDs = splitBankDataSet.getValue0();// 前十银行的数据
        DataSet otherBankDs = splitBankDataSet.getValue1();// 非前十银行的数据
        // 当其他银行存在时再计算合计数据
        if (otherBankDs != null) {
            //将其他银行数据进行汇总，把所有其他银行的存款金额通通修改为其他银行之后计算其他银行汇总
            DataSet otherSumDs = otherBankDs.copy().updateField("bankcate", OHTERBANK_ID);
            // 将前十行和其他行合并
            topBankDs = topBankDs.union(new DataSet[] {otherBankDs, otherSumDs});
        }
        // Rows of the other banks end up in the union twice, once under their own category and
        // once relabelled "99". A company with 30 at category 5 and 20 at category 7, both outside
        // the top ten, gets bankcate_5valibalance 30, bankcate_7valibalance 20 and
        // bankcate_99valibalance 50.
        DataSet groupSet = topBankDs
                //将bankname 字段删除 不需要计算
                .select(new String[] {"company", "bankcate", "valibalance", "drawamount"})
                //以公司 和 bankcate字段(银行类别)进行分组汇总
                .groupBy(new String[] {"company", "bankcate"})
                .sum("valibalance")
                .sum("drawamount")
                .finish();
        //进行行转列
        DataSet result = DecisionAnlsHelper.ChangeMultRowToColDataSet(groupSet,
                "bankcate", "company", PREFIX, Arrays.asList("valibalance", "drawamount"));

        // The org view id selects the hierarchy rows (rowid, pid, level, sortcode and so on) that
        // the pivoted amounts are joined onto.
        Long orgview = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        //查询组织视图下的所有层级数据，并进行汇总。
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgview);

        // Collected after the pivot, so the list holds every generated category column, including
        // the "99" ones.
        List<String> sumField = getSumField(result);
        // The constant "0 sumlevel" marks these as ordinary rows, apart from the total row added
        // at the end.
        List<String> selectField = getSelectField(sumField);

        // 为机构添加层级以及总计数据
        DataSet orgJoinSet = orgDateSet.leftJoin(result).on(ROWID, "company")
                .select(selectField.toArray(new String[0]))
                .finish();
        //按组织层级汇总金额
        DataSet sumDataSet = getSumDataSetByLevel(orgJoinSet, sumField, "mixorgname,rowid orgid,sortcode");
        //将其他银行字段删除，然后计算存款合计和贷款合计
        sumField.remove("bankcate_" + OHTERBANK_ID + "valibalance");
        // The "99" columns are taken out before stat and drawstat are built, because those amounts
        // already sit in their own category columns and would otherwise be counted twice.
        sumField.remove("bankcate_" + OHTERBANK_ID + "drawamount");
        // Each total is a "+" expression over the remaining columns for one amount field, for
        // example "bankcate_3drawamount+bankcate_5drawamount" becomes drawstat.
        sumDataSet = sumDataSet.addFields(new String[]{getTotalSumColExpr(sumField, "valibalance"),
                        getTotalSumColExpr(sumField, "drawamount")}, STAT_FIELDS);
        // 移除数据为 0 的行
        sumDataSet = removeAllZeroRow(sumDataSet, this.getStatFields());
        // 按默认排序
        sumDataSet = sumDataSet.orderBy(new String[] {"sortcode"});
        // Only the first selected company is used, and only when the query yields no
        // sub-organizations.
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection)queryParam.getFilter()
                .getFilterItem("filter_company").getValue();
        List<Long> subOrgIds = (List)paramMap.get("suborgids");
        //如果没有下级组织
        if (EmptyUtil.isEmpty(subOrgIds)) {
            //如果没有下级组织就过滤只剩此公司相关的行
            sumDataSet = sumDataSet.filter("rowid=" + ((DynamicObject)parentOrgs.get(0)).getString("id"))
                    .filter(STAT + "+" + DRAWSTAT + " > 0");
        } else {
            // With sub-organizations, only their rows are kept. Both branches also drop rows whose
            // deposits plus loans are not above zero.
            sumDataSet = sumDataSet
                    .filter(ROWID + " in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds))
                    .filter(STAT + "+" + DRAWSTAT + " > 0");
        }
        // The total row must also sum the stat columns and the "99" columns, so they are added
        // back after the stat expressions have been built.
        sumField.add(STAT);
        sumField.add(DRAWSTAT);
        addOtherBankId(sumDataSet, sumField);
        // 添加合计行
        DataSet totalSet = addAllTotalDataSet(sumDataSet, sumField, "mixorgname");
        // The total row is appended after the detail rows.
        return sumDataSet.union(totalSet);
    }

    /**
     * Adds the "99" column names only when the data set actually has them, because the pivot
     * creates no such columns when every bank is in the top ten.
     */
    private void addOtherBankId(DataSet ds, List<String> sumField) {
        String[] fieldNames = ds.getRowMeta().getFieldNames();
        // 99 是如果有其他银行的话的银行id
        String otherValiField = PREFIX + OHTERBANK_ID + "valibalance";
        String otherDrawField = PREFIX + OHTERBANK_ID + "drawamount";
        for (String fieldName : fieldNames) {
            if (fieldName.equals(otherValiField)) {
                sumField.add(otherValiField);
            } else if (fieldName.equals(otherDrawField)) {
                sumField.add(otherDrawField);
            }
        }
    }

    /**
     * Ranks categories above 1 by summed deposits, then loans, and keeps ten. Rows with a null
     * category or a category of 1 or below can never be top ten, so they fall into the second,
     * "other" set.
     */
    private Pair<DataSet, DataSet> splitTopBank(DataSet ds) {
        DataSet topBankTempDs = ds.copy()
                .filter("bankcate IS NOT NULL and bankcate > 1")
                .groupBy(new String[] {"bankcate"})
                .sum("valibalance")
                .sum("drawamount")
                .finish()
                .orderBy(new String[] {"valibalance DESC", "drawamount DESC"})
                .top(10);
        Set<String> topBankCate = DecisionAnlsHelper.getTopBanks(topBankTempDs, "bankcate");
        if (EmptyUtil.isEmpty(topBankCate)) {
            return new Pair<>(ds, DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta()));
        }
        // getColumns reads this set to decide which category columns to hide.
        getQueryParam().getCustomParam().put("topBankCate", topBankCate);
        // Ids are joined unquoted, as numbers, for example "bankcate in (3,5,8)".
        String topFilter = "bankcate in (" + String.join(",", topBankCate) + ")";
        DataSet[] dataSets = ds.splitByFilter(new String[] {topFilter}, true);
        return new Pair<>(dataSets[0], dataSets[1]);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // When filterResultDataSet has not stored the map, getTopBankType(null) reloads the data
        // to rebuild it. Groups follow the map's insertion order: categories by total amount, then
        // "99", then "-1".
        Map<String, String> topBank = (Map)getQueryParam().getCustomParam().get("topBankMap");
        if (topBank == null) {
            topBank = getTopBankType(null);
        }
        Set<String> topBankCate = (Set)getQueryParam().getCustomParam().get("topBankCate");
        String[] amountFieldName = new String[] {"valibalance", "drawamount"};
        Boolean isShowAll = (Boolean)getQueryParam().getCustomParam().get("isShowAll");
        for (Map.Entry<String, String> topBankEntry : topBank.entrySet()) {
            String bankCate = topBankEntry.getKey();
            // 银行分组(一级列头)
            ReportColumnGroup newColGroup = new ReportColumnGroup();
            newColGroup.setFieldKey(PREFIX + bankCate);
            newColGroup.setCaption(new LocaleString((String)topBankEntry.getValue()));
            for (String amountField : amountFieldName) {
                String colFieldKey = PREFIX + bankCate + amountField;
                String caption = "";
                switch (amountField) {
                    case "valibalance":
                        caption = ResManager.loadKDString("存款", "BankCrDrDistDataListPlugin_3",
                                "tmc-tda-report", new Object[0]);
                        if (SUB_SUM_ID.equals(bankCate)) {
                            colFieldKey = BANK_SUM;
                        } else if (SUM_ID.equals(bankCate)) {
                            colFieldKey = STAT;
                        }
                        break;
                    case "drawamount":
                        caption = ResManager.loadKDString("贷款", "BankCrDrDistDataListPlugin_4",
                                "tmc-tda-report", new Object[0]);
                        if (SUB_SUM_ID.equals(bankCate)) {
                            colFieldKey = BANK_DRAW_SUM;
                        } else if (SUM_ID.equals(bankCate)) {
                            colFieldKey = DRAWSTAT;
                        }
                        break;
                    default:
                        break;
                }
                ReportColumn newCol = new ReportColumn();
                // Only the other-bank columns are hyperlinks.
                if (OHTERBANK_ID.equals(bankCate)) {
                    newCol.setHyperlink(true);
                }
                // Visibility changes only for categories outside the stored top ten. With
                // isShowAll set they are shown and "99" is hidden; without it they are hidden and
                // "99" and "-1" stay visible.
                if (EmptyUtil.isNoEmpty(topBankCate)) {
                    if (!topBankCate.contains(bankCate)) {
                        if (isShowAll != null && isShowAll) {
                            newCol.setHide(false);
                            if (OHTERBANK_ID.equals(bankCate)) {
                                newCol.setHide(true);
                            }
                        } else {
                            newCol.setHide(true);
                            if (SUM_ID.equals(bankCate) || OHTERBANK_ID.equals(bankCate)) {
                                newCol.setHide(false);
                            }
                        }
                    }
                }
                newCol.setScale(2);
                newCol.setZeroShow(true);
                newCol.setFieldKey(colFieldKey);
                newCol.setFieldType("decimal");
                newCol.setCaption(new LocaleString(caption));
                newColGroup.getChildren().add(newCol);
            }
            columns.add(newColGroup);
        }
        return columns;
    }

    /**
     * Fields whose values AmountTransHelper converts to the target currency, including the
     * merge-offset column.
     */
    private Set<String> getAmtFields() {
        Set<String> amtSet = new HashSet(8);
        amtSet.add("valibalance");
        amtSet.add("drawamount");
        amtSet.add(MergeOffsetHandler.COL_OFFSETFILENAME);
        return amtSet;
    }

    private Set<String> getStatFields() {
        Set<String> statSet = new HashSet(4);
        statSet.add(STAT);
        statSet.add(DRAWSTAT);
        return statSet;
    }

    private static List<String> getSumField(DataSet result) {
        List<String> sumField = new ArrayList(32);
        for (String fieldName : result.getRowMeta().getFieldNames()) {
            if (fieldName.startsWith(PREFIX)) {
                sumField.add(fieldName);
            }
        }
        return sumField;
    }

    private static List<String> getSelectField(List<String> sumField) {
        List<String> selectField = new ArrayList(32);
        selectField.addAll(sumField);
        selectField.add("mixorgname");
        selectField.add(ROWID);
        selectField.add("pid");
        selectField.add("isgroupnode");
        selectField.add("level");
        selectField.add("0 sumlevel");
        selectField.add("sortcode");
        return selectField;
    }

    /**
     * With a null argument the data is reloaded for all orgs at the query date taken from
     * "querydate". The "99" and "-1" entries are put last so their groups appear at the end.
     */
    private Map<String, String> getTopBankType(DataSet bankDs) {
        Map<String, Object> paramMap = this.transQueryParam(this.getQueryParam());
        if (bankDs == null) {
            List<Long> orgids = (List)paramMap.get("allorgids");
            Date queryDate = DateUtils.getDataFormat((Date)paramMap.get("querydate"), false);
            bankDs = BankDrCrDistHelper.getCommonDataSet(paramMap, orgids, queryDate);
        }
        Map<String, String> topBank = this.getTopBankCate(bankDs);
        topBank.put("99", ResManager.loadKDString("其他银行", "BankCrDrDistDataListPlugin_1",
                "tmc-tda-report", new Object[0]));
        topBank.put("-1", ResManager.loadKDString("合计", "BankCrDrDistDataListPlugin_5",
                "tmc-tda-report", new Object[0]));
        return topBank;
    }

    /**
     * Returns every category, not just ten, keyed by the category id read as a long, with the bank
     * name as value. If one id has several names, the later row overwrites the name but keeps the
     * first position.
     */
    private Map<String, String> getTopBankCate(DataSet bankDs) {
        Map<String, String> topBank = new LinkedHashMap<>(16);
        DataSet topBankCateSet = bankDs.copy()
                .select(new String[] {"bankcate", "bankname", "valibalance", "drawamount"})
                .groupBy(new String[] {"bankcate", "bankname"})
                .sum("valibalance")
                .sum("drawamount")
                .finish()
                .orderBy(new String[] {"valibalance desc", "drawamount desc"});
        while (topBankCateSet.hasNext()) {
            Row row = (Row)topBankCateSet.next();
            topBank.put(String.valueOf(row.getLong(0)), row.getString(1));
        }
        return topBank;
    }

    /**
     * Joins the columns ending in the amount name, so
     * ["bankcate_3valibalance","bankcate_3drawamount","bankcate_5valibalance"] with "valibalance"
     * gives "bankcate_3valibalance+bankcate_5valibalance". An empty result becomes "0" so
     * addFields still gets a valid expression.
     */
    private String getTotalSumColExpr(List<String> sumField, String originalAmtField) {
        String totalSumColExpr = (String)sumField.stream()
                .filter(f -> {
                    return f.endsWith(originalAmtField);
                }).collect(Collectors.joining("+"));
        if (EmptyUtil.isEmpty(totalSumColExpr)) {
            totalSumColExpr = "0";
        }
        return totalSumColExpr;
    }
}
