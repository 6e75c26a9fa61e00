/*
 * Builds Qing chart data for discounted receivable bills grouped by receiving bank category.
 * getDataSet loads discount details for the selected org's subordinates, tags each row with a
 * term, and relabels bill types '20' and '5' with fixed names. It then sums amount, interest and
 * two weighted-rate parts per group. filterResultDataSet can narrow the rows to a clicked term. It
 * keeps the ten largest bank categories of bill type '6', folds the rest into one "other" row,
 * appends the other two groups, and derives the average rate. The click field carries
 * customtype_term into the drill-through report through fireLinkageInfo and updateShowParam.
 */
package kd.tmc.tda.report.note.qing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.common.helper.DraftBillUpdateFieldFunction;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 应收商票贴现银行分析
 *
 */
public class ReceiveBillDiscountBankQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String RECBODYBANKCATEID = "recbodybankcateid";
    private static final String RECBODYBANKCATENAME = "recbodybankcatename";
    private static final String AMOUNT = "amount";
    private static final String CUSTOMTYPE = "customtype";
    private static final String TERM = "term";
    private static final String BILLTYPE = "billtype";
    private static final String CLICK = "click";
    /**
     * Number of named bank categories of bill type '6' shown before the remainder is merged into
     * the "other" row.
     */
    private static final int TOP_NUM = 10;
    private static final String DISCOUNT_DAYS = "discountdays";
    private static final String DISCOUNT_RATE = "discountrate";
    private static final String DISCOUNT_INTEREST = "discountinterest";
    /**
     * Numerator of the weighted rate (amount*discountdays*discountrate). It stays summed so the
     * average can be recomputed after rows are merged.
     */
    private static final String MOLECULE = "molecule";
    /**
     * Denominator of the weighted rate (amount*discountdays), summed alongside MOLECULE.
     */
    private static final String DENOMINATOR = "denominator";
    /**
     * Computed only at the end of filterResultDataSet as molecule / denominator.
     */
    private static final String AVG_RATE = "avgrate";

    /**
     * Each entry holds a field key, a localized caption, a Qing field type code and a false flag.
     * amount, discountinterest and avgrate are numeric columns, and qingsort is an integer column.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new ArrayList<>(3);
        field.add(new Object[]{RECBODYBANKCATENAME,
                ResManager.loadKDString("银行类别", "ReceiveBillDiscountBankQingAnlsPlugin_0",
                        "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[]{AMOUNT, ResManager.loadKDString("贴现金额", "ReceiveBillDiscountBankQingAnlsPlugin_1",
                "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{DISCOUNT_INTEREST,
                ResManager.loadKDString("贴现利息", "ReceiveBillDiscountBankQingAnlsPlugin_7",
                        "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{AVG_RATE,
                ResManager.loadKDString("贴现利率", "ReceiveBillDiscountBankQingAnlsPlugin_8",
                        "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{CLICK, ResManager.loadKDString("穿透字段", "InvestBankAmtQingAnlsPlugin_10",
                "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"qingsort",
                ResManager.loadKDString("排序列", "ReceiveBillDiscountBankQingAnlsPlugin_2",
                        "tmc-tda-report", new Object[0]),
                QingFieldType.Int.toNumber(), false});
        return field;
    }

    /**
     * Caption used by filterResultDataSet for the row that gathers unnamed bank categories and
     * those ranked beyond TOP_NUM.
     */
    @Override
    protected String otherRowName() {
        return ResManager.loadKDString("其他银行", "ReceiveBillDiscountBankQingAnlsPlugin_3",
                "tmc-tda-report", new Object[0]);
    }

    /**
     * 拆分数据
     */
    private List<Pair<String, String>> getSplitFilter() {
        // The order here matters to both getDataSet and filterResultDataSet. Index 0 ('6') keeps
        // its own bank categories and is ranked. Indexes 1 and 2 take the paired label as their
        // bank name. The labels carry their own single quotes so updateField reads them as text
        // literals.
        return Arrays.asList(new Pair<>("billtype = '6'", ""),
                new Pair<>("billtype = '20'",
                        ResManager.loadKDString("'财务公司'", "ReceiveBillDiscountBankQingAnlsPlugin_4",
                                "tmc-tda-report", new Object[0])),
                new Pair<>("billtype = '5'",
                        ResManager.loadKDString("'商业票据'", "ReceiveBillDiscountBankQingAnlsPlugin_5",
                                "tmc-tda-report", new Object[0])));
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // Both orgview and org must be present as DynamicObjects; if either is null, the getLong
        // call throws.
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // Collects the org ids under the selected org within the chosen org view; the discount
        // query is limited to these.
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(
                orgviewId, Collections.singletonList(orgId), true);

        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // basecurrency must be stored as a Long, or the cast fails.
        Long baseCurrency = (Long)paramMap.get("basecurrency");
        DataSet detaiData = DraftBillDataHelper.getRecBillDiscountDataSet(this.getClass().getName(), allorgids, queryDate,
                baseCurrency, orgviewId);

        // 按查询日划分贴现数据
        DataSet[] detaiDatas = DraftBillDataHelper.getDateRangeDataSet(detaiData, queryDate, null, true);
        // 补充期限字段，初始为空字符
        DataSet termTypeGroupDS = detaiDatas[0].addField("''", TERM);
        // 根据查询日更新期限字段
        termTypeGroupDS = DraftBillUpdateFieldFunction.updateFields(
                termTypeGroupDS, DraftBillUpdateFieldFunction.dateTypeUpdateFunction(queryDate, TERM));

        // The weighted parts are added per detail row before grouping, because discountdays and
        // discountrate are dropped afterwards. For example, 100 over 10 days at 0.03 gives
        // molecule 30 and denominator 1000.
        List<Pair<String, String>> splitDataFilter = getSplitFilter();
        DataSet[] splitData = termTypeGroupDS
                .select(new String[]{RECBODYBANKCATEID, RECBODYBANKCATENAME, AMOUNT, CUSTOMTYPE,
                        TERM, BILLTYPE, DISCOUNT_DAYS, DISCOUNT_RATE, DISCOUNT_INTEREST})
                .addFields(new String[]{"amount*discountdays*discountrate", "amount*discountdays"},
                        new String[]{MOLECULE, DENOMINATOR})
                .splitByFilter(splitDataFilter.stream().map(Pair::getValue0).toArray(String[]::new), false);
        // Starts at 1 so the '6' rows keep their real bank categories. Setting the id to "0" makes
        // each relabelled group collapse to one row per customtype, term and billtype.
        for (int i = 1; i < splitDataFilter.size(); i++) {
            splitData[i] = splitData[i].updateField(RECBODYBANKCATENAME, splitDataFilter.get(i).getValue1());
            splitData[i] = splitData[i].updateField(RECBODYBANKCATEID, "0");
        }
        // Assumes exactly three split results, matching the three filters.
        DataSet unionData = splitData[0].union(splitData[1], splitData[2]);
        // The grouping keys omit days and rate, so rows of one bank category, term and bill type
        // are summed into one row.
        unionData = unionData.select(
                        new String[]{RECBODYBANKCATEID, RECBODYBANKCATENAME, AMOUNT, CUSTOMTYPE, TERM,
                                BILLTYPE, DISCOUNT_INTEREST, MOLECULE, DENOMINATOR})
                .groupBy(new String[]{RECBODYBANKCATEID, RECBODYBANKCATENAME, CUSTOMTYPE, TERM, BILLTYPE})
                .sum(AMOUNT)
                .sum(DISCOUNT_INTEREST)
                .sum(MOLECULE)
                .sum(DENOMINATOR)
                .finish()
                .addField("concat(customtype,'_',term)", CLICK);
        return unionData;
    }


    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        // Reads the term type and term chosen in a linked chart from the page cache and filter
        // parameters.
        Pair<String, String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(this.getPageCache(),
                filterParam, "termtype", "term");
        String termType = typeLinkValue.getValue0();
        String term = typeLinkValue.getValue1();

        // Filters only when both values are non-empty; otherwise all terms are kept.
        if (EmptyUtil.isNoEmpty(termType) && EmptyUtil.isNoEmpty(term)) {
            String filter = "customtype = '" + termType + "' and "
                    + TERM + " = '" + term + "'";
            ds = ds.filter(filter);
        }

        // Re-splits the grouped rows with the same filters so that only bill type '6' is ranked.
        List<Pair<String, String>> splitDataFilter = getSplitFilter();
        DataSet[] splitData = ds
                .select(
                        new String[]{RECBODYBANKCATEID, RECBODYBANKCATENAME, AMOUNT, CUSTOMTYPE, TERM,
                                BILLTYPE, CLICK, DISCOUNT_INTEREST, MOLECULE, DENOMINATOR})
                .splitByFilter(splitDataFilter.stream().map(Pair::getValue0).toArray(String[]::new), false);
        // Sorts by amount descending, with ties broken by bank category id descending, so the top
        // ten is stable.
        DataSet rankData = splitData[0].orderBy(new String[]{"amount desc", "recbodybankcateid desc"});
        // The id is removed before the builder takes its row meta. Appended rows and the "other"
        // row then share the nine remaining columns in select order.
        rankData = rankData.removeFields(RECBODYBANKCATEID);
        DataSetBuilder builder =
                Algo.create("AbstractRankAnlsQingDataPlugin.rebuildRankData").createDataSetBuilder(rankData.getRowMeta());

        // i counts only named rows that are appended, so unnamed rows never use up a top-ten slot.
        int i = 0;
        BigDecimal otherSum = new BigDecimal(0);
        BigDecimal otherInterest = new BigDecimal(0);
        BigDecimal otherMolecule = new BigDecimal(0);
        BigDecimal otherDenominator = new BigDecimal(0);
        for (Row row : rankData) {
            // Rows without a bank category name always go to "other", whatever their rank.
            if (EmptyUtil.isEmpty(row.getString(RECBODYBANKCATENAME))) {
                otherSum = otherSum.add(row.getBigDecimal(AMOUNT));
                otherInterest = otherInterest.add(row.getBigDecimal(DISCOUNT_INTEREST));
                otherMolecule = otherMolecule.add(row.getBigDecimal(MOLECULE));
                otherDenominator = otherDenominator.add(row.getBigDecimal(DENOMINATOR));
                continue;
            }
            // Example: with 13 named categories, the first 10 are appended and the amounts of the
            // last 3 are added to otherSum.
            if (i < TOP_NUM) {
                builder.append(row);
                i++;
            } else {
                otherSum = otherSum.add(row.getBigDecimal(AMOUNT));
                otherInterest = otherInterest.add(row.getBigDecimal(DISCOUNT_INTEREST));
                otherMolecule = otherMolecule.add(row.getBigDecimal(MOLECULE));
                otherDenominator = otherDenominator.add(row.getBigDecimal(DENOMINATOR));
            }
        }
        // The "other" row is written only when its summed amount is positive. Its values follow
        // the builder's column order, with billtype "6" because it only gathers that group. It
        // takes the term filter values for customtype, term and click.
        if (BigDecimal.ZERO.compareTo(otherSum) < 0) {
            builder.append(new Object[]{otherRowName(), otherSum, termType, term,
                    "6", termType + "_" + term, otherInterest, otherMolecule, otherDenominator});
        }

        // The relabelled groups follow the ranked block unranked and unmerged, after dropping the
        // id to match the builder's columns.
        if (splitData.length > 1) {
            for (int j = 1; j < splitData.length; j++) {
                DataSet tempData = splitData[j].removeFields(RECBODYBANKCATEID);
                for (Row tempDatum : tempData) {
                    builder.append(tempDatum);
                }
            }
        }
        DataSet resultSet = builder.build();
        // Example: two rows of 100 over 10 days at 0.03 and 200 over 5 days at 0.04 give molecule
        // 30+40=70 and denominator 1000+1000=2000, so avgrate is 0.035. A zero or null part yields
        // 0.0 rather than a division.
        return resultSet.addField("case when molecule is null or molecule = 0.0 or " +
                        "denominator is null or denominator = 0.0 then 0.0 else molecule / denominator end",
                AVG_RATE);
    }

    /**
     * Lists the fields the base class treats as amounts. avgrate, molecule and denominator are not
     * included.
     */
    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(4);
        fields.add(AMOUNT);
        fields.add(DISCOUNT_INTEREST);
        return fields;
    }

    /**
     * The chart drills through to this single report.
     */
    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_recdiscountorgrpt");
    }

    /**
     * Returns click for every report id, so the ids passed to fireLinkageInfo are customtype_term
     * values.
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        return CLICK;
    }

    /**
     * After the base linkage, opens formId with the first selected click value as dateRange; ids
     * must not be empty.
     */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        param.getCustomParams().put("dateRange", ids.get(0));
        param.setFormId(formId);
        fireLinkageShowForm(view, param);
    }

    /**
     * Takes the fifth element of the click data as dateRange, and only when the data has more than
     * four entries.
     */
    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs,
                                IPageCache pageCache, Map<String, Object> paramMap) {
        JSONArray data = clickArgs.getJSONArray("data");
        if (data != null && data.size() > 4) {
            param.getCustomParams().put("dateRange", data.get(4));
        }
    }

}
