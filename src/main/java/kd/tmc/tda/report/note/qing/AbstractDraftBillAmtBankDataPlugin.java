/*
 * Builds the data for a Qing chart of draft bills accrued by the query date, broken down by
 * accepting institution and date range, and handles drill-through into a linked list report.
 * getDataSet loads bills of types 5, 6 and 20, groups them per date range and fills in the range
 * text. filterResultDataSet then narrows to the selected range and calls getBankTopOnDraftBill,
 * which keeps the ten largest banks for type 6 and folds everything else into an other-bank row, a
 * type 20 row and a row for the remaining types. Each row gets a click string of range type, range
 * and rpType, which fireLinkageInfo and updateShowParam pass to the form from getLinkRptFormId.
 */
package kd.tmc.tda.report.note.qing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.common.helper.DraftBillUpdateFieldFunction;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public abstract class AbstractDraftBillAmtBankDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String ACCEPTER_BANK = "accepterbankcate";
    private static final String ACCEPTER_BANK_NAME = "accepterbankcatename";
    private static final String BILL_TYPE = "billtype";
    private static final String TERM_TYPE = "termtype";
    private static final String TERM = "term";
    private static final String AMOUNT = "amount";
    private static final String COUNT = "count";
    private static final String CLICK = "click";
    private static final String SORT = "sort";
    //承兑机构排名前10的银行
    private static final int TOP_BANK_NUMBER = 10;


    /**
     * Column definitions in display order: field key, localized caption, Qing field type and a
     * flag left FALSE for every column. CLICK is sixth, at index 5, which is the index
     * updateShowParam reads from the clicked row's data array.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{ACCEPTER_BANK_NAME, ResManager.loadKDString("承兑机构", "AbstractDraftBillAmtBankDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), Boolean.FALSE});
        fields.add(new Object[]{TERM_TYPE, ResManager.loadKDString("区间类型", "AbstractDraftBillAmountDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), Boolean.FALSE});
        fields.add(new Object[]{TERM, ResManager.loadKDString("区间", "AbstractDraftBillAmountDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), Boolean.FALSE});
        fields.add(new Object[]{COUNT, ResManager.loadKDString("笔数", "AbstractDraftBillAmountDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE});
        fields.add(new Object[]{AMOUNT, ResManager.loadKDString("金额", "AbstractDraftBillAmountDataPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE});
        fields.add(new Object[]{CLICK, ResManager.loadKDString("穿透字段", "AbstractDraftBillAmountDataPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), Boolean.FALSE});
        fields.add(new Object[]{SORT, ResManager.loadKDString("排序序号", "AbstractDraftBillAmountDataPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE});
        return fields;
    }

    /**
     * Returns one row per accepter bank, bank name, bill type and date range, with summed amount
     * and count. Each bill row first gets count 1, so summing count gives the number of bills. The
     * ranges come from getDateRangeDataSet as one dataset per range, and their rows carry the
     * customtype and datetype fields grouped on below.
     */
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        //核算组织
        List<Long> orgIds = getOrgIds(paramMap);
        //查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        //本位币
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        //组织视图
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        //RpType
        String rpType = getRpType();
        //获取已经计提的票据数据
        DataSet allDs = DraftBillDataHelper.getBillAccruedDataSet(createAlgoKey(""), orgIds, queryDate, baseCurrency, orgViewId, rpType)
                .filter("billtype in ('5', '6', '20')")
                .select(new String[]{ACCEPTER_BANK, BILL_TYPE, AMOUNT, "rptype", "registereddate", "issuedate", ACCEPTER_BANK_NAME})
                .addField("1", COUNT);
        //区间
        DataSet[] termTypDS = DraftBillDataHelper.getDateRangeDataSet(allDs, queryDate, null, false);
        // Starts as an empty set with the source row layout, so an empty range array still returns
        // the expected columns. The first range replaces it rather than being unioned onto it.
        DataSet resultSet = DecisionAnlsHelper.createEmptyDataSet(allDs.getRowMeta());
        for (int i = 0; i < termTypDS.length; i++) {
            DataSet dataSetTemp = termTypDS[i];
            //按承兑机构、票据类型、区间分组汇总
            dataSetTemp = dataSetTemp.groupBy(new String[]{ACCEPTER_BANK, ACCEPTER_BANK_NAME, BILL_TYPE, "customtype", "datetype"}).sum(AMOUNT).sum(COUNT).finish();
            if (i == 0) {
                resultSet = dataSetTemp;
            } else {
                resultSet = resultSet.union(dataSetTemp);
            }
        }
        // TERM is added as an empty string only so dateTypeUpdateFunction has a column to write
        // the range text into, computed against queryDate.
        resultSet = resultSet.addField("''", TERM);
        //转换区间字段
        return DraftBillUpdateFieldFunction.updateFields(resultSet, new DraftBillUpdateFieldFunction[]{DraftBillUpdateFieldFunction.dateTypeUpdateFunction(queryDate, TERM)});
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        // customtype is copied into termtype because the chart columns and the range filter below
        // both use termtype.
        ds = ds.addField("customtype", TERM_TYPE);

        if (ds.isEmpty()) {
            // An empty result still gets sort and click columns (0 and an empty string), so its
            // layout matches the non-empty path.
            return DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta()).addFields(new String[]{"0", "''"}, new String[]{SORT, CLICK});
        }

        // Range type and range selected on the linked chart are read from the page cache and
        // filter parameters. Rows are narrowed only when both are present; otherwise every range
        // is summed together by the ranking below.
        Pair<String, String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(getPageCache(), filterParam, TERM_TYPE, TERM);
        String termType = typeLinkValue.getValue0();
        String term = typeLinkValue.getValue1();

        if (EmptyUtil.isNoEmpty(termType) && EmptyUtil.isNoEmpty(term)) {
            String filter = new StringBuilder()
                    .append(TERM_TYPE).append(" = '").append(termType)
                    .append("' and ")
                    .append(TERM).append(" = '").append(term).append("'")
                    .toString();
            ds = ds.filter(filter);
        }

        // Grouping by bank name drops termtype and term, so they are added back here as constants
        // from the selection.
        DataSet bankTopDs = getBankTopOnDraftBill(ds);
        bankTopDs = bankTopDs.addFields(new String[]{"'" + termType + "'", "'" + term + "'"}, new String[]{TERM_TYPE, TERM});
        String rpType = getRpType();
        // Example: termType T, term R and rpType receivebill give "T_R_receivebill", which the
        // linked report receives as its CLICK parameter.
        return bankTopDs.addField("concat(termtype,'_',term,'_','" + rpType + "')", CLICK);
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(AMOUNT);
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList(getLinkRptFormId());
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return CLICK;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        //CLICK的内容为：区间类型 + _ + 区间 + _ + rptype
        param.getCustomParams().put(CLICK, ids.get(0));
        param.setFormId(getLinkRptFormId());

        String rpType = getRpType();
        // Any rpType other than "receivebill" gets the payable caption.
        if ("receivebill".equals(rpType)) {
            param.setCaption(ResManager.loadKDString("应收票据承兑机构发生额分布表", "DraftBillAccepterBankListPlugin_0", "tmc-tda-report", new Object[0]));
        } else {
            param.setCaption(ResManager.loadKDString("应付票据承兑机构发生额分布表", "DraftBillAccepterBankListPlugin_1", "tmc-tda-report", new Object[0]));
        }
        fireLinkageShowForm(view, param);
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> map) {
        param.setFormId(getLinkRptFormId());
        String rpType = getRpType();
        JSONArray data = (JSONArray) clickArgs.get("data");
        // 0:承兑机构 1:区间类型 2:区间 3:笔数 4:金额 5:穿透字段(区间类型 + _ + 区间 + _ + rpType) 6:排序序号
        param.getCustomParams().put(CLICK, data.get(5));
        if ("receivebill".equals(rpType)) {
            param.setCaption(ResManager.loadKDString("应收票据承兑机构发生额分布表", "DraftBillAccepterBankListPlugin_0", "tmc-tda-report", new Object[0]));
        } else {
            param.setCaption(ResManager.loadKDString("应付票据承兑机构发生额分布表", "DraftBillAccepterBankListPlugin_1", "tmc-tda-report", new Object[0]));
        }
    }

    protected abstract String getRpType();

    protected abstract String getLinkRptFormId();

    /**
     * Splits rows by bill type: index 0 holds billtype 6, index 1 holds billtype 20, and index 2
     * holds every remaining row because the split keeps the rest. Type 6 rows become up to ten
     * named banks with sort 0 to 9, plus one other-bank row with sort 10. Type 20 rows collapse to
     * one finance company row (sort 11), and the remaining rows collapse to one commercial bill
     * row (sort 12).
     */
    private DataSet getBankTopOnDraftBill(DataSet dataSet) {
        //分表
        DataSet[] dataSets = dataSet.splitByFilter(new String[]{"billtype = '6'", "billtype = '20'"}, true);
        DataSet bankBillDs = dataSets[0];
        DataSet finBillDs = dataSets[1];
        DataSet comBillDs = dataSets[2];

        //银票承兑机构
        DataSet topBankDs = bankBillDs.copy().filter(ACCEPTER_BANK + " <> 0L").groupBy(new String[]{ACCEPTER_BANK_NAME})
                .sum(AMOUNT).sum(COUNT).finish().orderBy(new String[]{AMOUNT + " DESC"}).top(TOP_BANK_NUMBER);

        //取出TOP银行
        Set<String> topBanks = DecisionAnlsHelper.getTopBanks(topBankDs.copy(), ACCEPTER_BANK_NAME);
        topBankDs = topBankDs.select(new String[]{ACCEPTER_BANK_NAME, AMOUNT, COUNT});
        topBankDs = dealSortField(topBankDs);
        //其他银行发生额
        DataSet noTopBankDs = bankBillDs.select(new String[]{ACCEPTER_BANK_NAME, AMOUNT, COUNT}).filter(DecisionAnlsHelper.buildOtherFilter(topBanks, ACCEPTER_BANK_NAME));
        noTopBankDs = noTopBankDs.updateField(ACCEPTER_BANK_NAME, ResManager.loadKDString("'其他银行'",
                "AbstractDraftBillAccepterBankPlugin_5", "tmc-tda-report", new Object[0])).groupBy(new String[]{ACCEPTER_BANK_NAME}).sum(AMOUNT).sum(COUNT).finish();
        topBankDs = topBankDs.union(noTopBankDs.addField("10", SORT));
        //财务公司发生额
        finBillDs = finBillDs.updateField(ACCEPTER_BANK_NAME, ResManager.loadKDString("'财务公司'",
                "AbstractDraftBillAmtBankDataPlugin_1", "tmc-tda-report", new Object[0])).groupBy(new String[]{ACCEPTER_BANK_NAME}).sum(AMOUNT).sum(COUNT).finish();
        topBankDs = topBankDs.union(finBillDs.addField("11", SORT));
        //商业承兑发生额
        comBillDs = comBillDs.updateField(ACCEPTER_BANK_NAME, ResManager.loadKDString("'商业票据'",
                "AbstractDraftBillAccepterBankPlugin_6", "tmc-tda-report", new Object[0])).groupBy(new String[]{ACCEPTER_BANK_NAME}).sum(AMOUNT).sum(COUNT).finish();
        topBankDs = topBankDs.union(comBillDs.addField("12", SORT));

        return topBankDs;
    }

    /**
     * 给排序序号字段赋值
     *
     * @param dataSet 分组之后的dataSet
     * @return 数据集
     */
    private DataSet dealSortField(DataSet dataSet) {
        // Numbers the rows in their current order, which the caller has already sorted by amount
        // descending. Names are read from a copy, then the set is split by exact name so the rows
        // of the i-th name get sort i. For example, names A, B, C get 0, 1, 2.
        RowMeta rowMeta = dataSet.getRowMeta();
        // An empty ranking yields an empty set with a null sort column, so the later unions still
        // line up.
        if (dataSet.isEmpty()) {
            DataSet emptyDataSet = DecisionAnlsHelper.createEmptyDataSet(rowMeta.getFieldNames(), rowMeta.getDataTypes());
            return emptyDataSet.addNullField(SORT);
        }

        DataSet topBankSet = dataSet.copy();
        List<String> topBankList = new ArrayList<>(10);
        while (topBankSet.hasNext()) {
            Row row = topBankSet.next();
            topBankList.add(row.getString(ACCEPTER_BANK_NAME));
        }

        // false keeps no leftover set, so there is exactly one dataset per name. Names are unique
        // because the input was grouped by name.
        DataSet[] dataSets = dataSet.splitByFilter(topBankList.stream().map(e -> ACCEPTER_BANK_NAME + " = '" + e + "'").toArray(String[]::new), false);
        DataSet baseSet = dataSets[0].addField("0", SORT);

        for (int i = 1; i < dataSets.length; i++) {
            baseSet = baseSet.union(dataSets[i].addField(String.valueOf(i), SORT));
        }
        return baseSet;
    }
}
