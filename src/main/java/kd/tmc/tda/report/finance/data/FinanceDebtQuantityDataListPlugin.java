/*
 * Builds a bank loan balance report per company, with one amount column and one ratio column for
 * each lending bank. queryDataSet pulls non-equity bank financing, names each bank category from
 * bd_bankcgsetting, and sums balances by company, bank and region. filterResultDataSet keeps the
 * ten largest banks, folds the rest into a 其他银行 bucket, and pivots banks into fbank_ columns. It
 * then rolls amounts up the org tree and adds totals and percentages. getColumns builds the
 * matching column groups from the topBankNames custom parameter that handleDataSet stores, so it
 * must run after the data has been filtered.
 */
package kd.tmc.tda.report.finance.data;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description : 报表插件--借款余额
 */
public class FinanceDebtQuantityDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    // 银行名称
    private static final String BANK_NAME = "fbankname";
    // 借款/债券金额
    private static final String AMOUNT = "drawamount";
    // 公司
    private static final String COMPANY = "orgid";
    // ID
    private static final String ROWID = "rowid";
    // 前十名
    private static final int TOP_NUMBER = 10;
    // 行政区域类型
    private static final String DEBT_QUANTITY_REGION_TYPE = "debtquantityregiontype";
    // 银行字段前缀
    private static final String PREFIX = "fbank_";

    /**
     * Pivoted fbank_ column keys. getSumField fills this list once, and filterResultDataSet then
     * edits it in place, so getAmountFields later sees the edited list, including any other-bank
     * key and stat.
     */
    private List<String> sumFields;
    /**
     * Every bank name for the column layout, ordered by total balance descending; each getTopBanks
     * call reassigns it.
     */
    private List<String> topBanks;

    /**
     * Keeps only bank-type, non-equity financing with a positive bank category, and uses the
     * repaid amount as the balance. Rows whose company is null are dropped before the sum, so the
     * result has one row per company, bank name and region.
     */
    @Override
    protected DataSet queryDataSet (ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        DataSet ds = FinanceDataHelper.getFinanceDataSet(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId, orgId);

        // select查找，过滤掉股票融资
        ds = ds.select("creditortype,bankcate,repayamount drawamount,region,org orgid,isequity")
                .filter("isequity=false and creditortype='bank' and bankcate>0");

        // "银行名称"字段显示母基表中的名称
        QFilter filter = new QFilter("id", "in", getFinOrgIds(ds));
        // Bank category names come from bd_bankcgsetting, restricted to the categories present in
        // ds; the left join keeps rows that have no match, leaving fbankname null.
        DataSet finOrgDs = QueryServiceHelper.queryDataSet(createAlgoKey("bankcgsetting"), "bd_bankcgsetting",
                "id,name fbankname", filter.toArray(), null);
        ds = ds.leftJoin(finOrgDs).on("bankcate", "id").select(new String[]{"fbankname"}, ds.getRowMeta().getFieldNames()).finish();

        // 按银行名称分组汇总
        return ds.filter(String.format("%s IS NOT NULL", COMPANY))
                .groupBy(new String[]{COMPANY, BANK_NAME, "region"})
                .sum(AMOUNT)
                .finish();
    }


    /**
     * Reads from a copy so the caller's ds can still be joined afterwards; the Set holds each
     * distinct bankcate value as a Long.
     */
    private Set<Long> getFinOrgIds(DataSet ds) {
        return DecisionCommonHelper.getFieldValues(ds.copy(), "bankcate", Long.class);
    }

    /**
     * Turns per-company bank rows into one row per org with a column per bank, then rolls values
     * up the org tree through getSumDataSetByLevel. The 其他银行 column is taken out of the sum list
     * before stat is built, because its amount repeats the non-top banks that also keep their own
     * columns. It goes back in only when more than ten bank columns remain, so its ratio is still
     * computed.
     */
    @Override
    protected DataSet filterResultDataSet (DataSet ds, ReportQueryParam param) {

        Map<String, Object> paramMap = transQueryParam(param);

        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDs = TmcOrgDataHelper.getOrgDateSet(orgViewId);// 会计主体DataSet
        ds = handleDataSet(ds, paramMap);
        ds = ChangeRowToColDataSet(ds, BANK_NAME, COMPANY, PREFIX);// 行转列

        // 列字段
        List<String> sumFields = getSumField(ds);
        DataSet allDs = orgDs.leftJoin(ds)
                .on(ROWID, COMPANY)
                .select(DecisionAnlsHelper.getSelectField(sumFields))
                .finish();
        DataSet sumDataSet = getSumDataSetByLevel(allDs, sumFields, "mixorgname," + COMPANY + ",sortcode");
        // 获取"其他银行"对应的字段key值，并在sumFields中删除该项
        int hashCode = ResManager.loadKDString("其他银行", "DraftBillAccepterBankDataListPlugin_1", "tmc-tda-report").hashCode();
        if (hashCode < 0) hashCode *= -1;
        sumFields.remove(PREFIX + hashCode);

        // 计算"合计"信息
        if (!sumFields.isEmpty()) {
            // stat is the per-row sum of the remaining bank columns: fbank_a=300 and fbank_b=700
            // give a stat of 1000. With no bank columns, stat is the constant 0.00.
            sumDataSet = sumDataSet.addField(String.join("+", sumFields), "stat");
        } else {
            sumDataSet = sumDataSet.addField("0.00", "stat");
        }

        // 添加"其他"到sumFields，是为计算占比信息
        if (sumFields.size() > TOP_NUMBER) {
            sumFields.add(PREFIX + hashCode);
        }

        // 过滤一级组织
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) param.getFilter().getFilterItem("filter_company").getValue();
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        // 根据是否选择了子组织过滤数据集
        if (EmptyUtil.isEmpty(subOrgIds)) {
            // With no sub-organizations chosen, only the row of the first company in
            // filter_company is kept; both branches drop rows whose stat is not positive.
            sumDataSet = sumDataSet.filter(ROWID + "=" + parentOrgs.get(0).getString("id"))
                    .filter("stat > 0");
        } else {
            sumDataSet = sumDataSet.filter("rowid in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds))
                    .filter("stat>0");
        }

        // A constant groupcol gives addSubTotalDataSet a single group, so it yields one subtotal
        // over all kept rows.
        sumDataSet = sumDataSet.addField("'groupcol'", "groupcol");

        // 小计数据集
        sumFields.add("stat");
        // stat is appended so the total row sums it too, and so the ratio loop also produces
        // statrate.
        DataSet totalSet = addSubTotalDataSet(sumDataSet, Collections.singletonList("groupcol"),
                sumFields, "mixorgname");

        // 合并小计
        sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"}).union(totalSet);
        // 添加占比字段
        for (String sumField : sumFields) {
            // Builds a text ratio against stat for each field: 250 over a stat of 1000 gives
            // ROUND(25,2) followed by %. When the division yields nothing, the concatenation
            // leaves a bare %, which updateField rewrites to 0.00%.
            String fieldName = sumField + "rate";
            sumDataSet = sumDataSet.addField(
                    "CONCAT(ROUND(" + sumField + "/stat*100, 2), '%')",
                    fieldName);
            sumDataSet = sumDataSet.updateField(
                    fieldName,
                    String.format(
                            "case when %1$s ='%2$s' then '%3$s' else %1$s end",
                            fieldName,
                            "%",
                            "0.00%")
            );
        }

        return sumDataSet;
    }

    /**
     * Ranks banks by balance summed over all companies and stores the top ten names in
     * topBankNames for getColumns. Rows of those banks are summed per company and bank. The
     * remaining rows are summed the same way and also summed again per company under 其他银行, so
     * non-top banks appear both individually and as one bucket. copy() is used wherever ds is read
     * again later, and the amount is duplicated into count.
     */
    private DataSet handleDataSet(DataSet ds, Map<String, Object> paramMap) {
        // 行政区域过滤
        ds = regionFilter(ds, paramMap);

        // 取前10名
        DataSet topBankTempDs = ds.copy()
                .filter(String.format("%s IS NOT NULL", BANK_NAME))
                .groupBy(new String[]{BANK_NAME})
                .sum(AMOUNT)
                .finish()
                .orderBy(new String[]{AMOUNT + " DESC"}).top(TOP_NUMBER);
        Set<String> topBankSet = DecisionAnlsHelper.getTopBanks(topBankTempDs, BANK_NAME);
        getQueryParam().getCustomParam().put("topBankNames", new ArrayList<>(topBankSet));

        DataSet topBankDs = ds.copy().filter(
                        String.format("%s IS NOT NULL", BANK_NAME))
                .filter(DecisionAnlsHelper.buildContainFilter(topBankSet, BANK_NAME))
                .groupBy(new String[]{COMPANY, BANK_NAME})
                .sum(AMOUNT)
                .finish();
        DataSet noTopBankDs = ds.filter(DecisionAnlsHelper.buildOtherFilter(topBankSet, BANK_NAME));

        noTopBankDs = noTopBankDs.groupBy(new String[]{COMPANY, BANK_NAME})
                .sum(AMOUNT)
                .finish();
        noTopBankDs = noTopBankDs.orderBy(new String[]{AMOUNT + " DESC"});
        // Renaming every non-top bank before grouping gives one bucket per company: 50 and 30 from
        // two small banks become 80.
        DataSet otherBankSet = noTopBankDs.copy()
                .updateField(BANK_NAME, ResManager
                        .loadKDString("'其他银行'", "AbstractDraftBillAccepterBankPlugin_5", "tmc-tda-report"))
                .groupBy(new String[]{COMPANY, BANK_NAME}).sum(AMOUNT).finish();
        noTopBankDs = noTopBankDs.union(otherBankSet);
        topBankDs = topBankDs.union(noTopBankDs).addField(AMOUNT, "count");
        return topBankDs;
    }

    // 过滤国内、国际银行
    private DataSet regionFilter(DataSet ds, Map<String, Object> paramMap) {
        String regionType = getRegionType(paramMap);
        // ALL leaves the data untouched. Domestic keeps region 1, and any other value, which
        // getRegionType limits to overseas, keeps region 0.
        if (AcctDisplayByBankTypeEnum.ALL.getValue().equals(regionType)) {
            return ds;
        }
        if (AcctDisplayByBankTypeEnum.DOMESTIC.getValue().equals(regionType)) {
            ds = ds.filter("region=1");
        } else {
            ds = ds.filter("region=0");
        }
        return ds;
    }

    /**
     * Honours the region option only when exactly one value is selected and it is overseas or
     * domestic; null, empty, multiple or unknown selections fall back to ALL.
     */
    private String getRegionType(Map<String, Object> paramMap) {
        JSONArray type = (JSONArray) paramMap.get(DEBT_QUANTITY_REGION_TYPE);
        // 校验类型参数
        if (type != null && type.size() == 1) {
            String s = type.get(0).toString();
            if (AcctDisplayByBankTypeEnum.OVERSEAS.getValue().equals(s)
                    || AcctDisplayByBankTypeEnum.DOMESTIC.getValue().equals(s)) {
                return s;
            }
        }
        return AcctDisplayByBankTypeEnum.ALL.getValue();
    }


    // 根据银行数量动态生成列字段
    public List<AbstractReportColumn> getColumns (List<AbstractReportColumn> columns) {
        // getTopBanks reruns queryDataSet and lists every bank by descending total, while
        // topBankNames holds the ten picked in handleDataSet, so this requires filterResultDataSet
        // to have run on the same query parameter. If the full list is longer than the top list,
        // the 其他银行 bucket is appended as the last group.
        ReportQueryParam queryParam = getQueryParam();
        topBanks = getTopBanks(queryParam);
        List<String> top10BankNames = (List<String>) getQueryParam().getCustomParam().get("topBankNames");
        String otherBankName = ResManager.loadKDString("其他银行", "DraftBillAccepterBankDataListPlugin_1", "tmc-tda-report");
        if (topBanks.size() > top10BankNames.size()) {
            topBanks.add(otherBankName);
        }
        // Collects the keys already issued, so that getHashCode is given the keys in use for each
        // bank name.
        Set<Integer> hashCodes = new HashSet<>(32);

        String debtAmountName = ResManager.loadKDString("借款余额", "FinanceDebtQuantityDataListPlugin_0", "tmc-tda-report");
        String rateName = ResManager.loadKDString("比例", "FinanceDebtQuantityDataListPlugin_1", "tmc-tda-report");
        Boolean isShowAll = (Boolean) getQueryParam().getCustomParam().get("isShowAll");
        for (String topBank : topBanks) {
            int hashCode = getHashCode(hashCodes, topBank);
            hashCodes.add(hashCode);
            // 字段key
            String bankSign = PREFIX + hashCode;

            // Each bank becomes a group keyed by prefix plus hash, holding an amount column with
            // that key and a text ratio column with the rate suffix, matching the fields built in
            // filterResultDataSet.
            ReportColumnGroup group = createReportColumnGroup(bankSign + "group", topBank);

            // 金额列
            ReportColumn reportColumn = createReportColumn(bankSign, debtAmountName);
            if (otherBankName.equals(topBank)) {
                // Only the 其他银行 amount column is a hyperlink.
                reportColumn.setHyperlink(true);
            }
            // Visibility changes only for entries outside the top list, including 其他银行. With
            // isShowAll true, the individual banks show and the bucket hides; otherwise the
            // reverse. Top-ten banks, and every bank when the top list is empty, are left
            // untouched.
            if (!top10BankNames.isEmpty() && !top10BankNames.contains(topBank)) {
                if ((isShowAll != null) && isShowAll) {
                    reportColumn.setHide(false);
                    if (otherBankName.equals(topBank)) {
                        reportColumn.setHide(true);
                    }
                } else {
                    reportColumn.setHide(true);
                    if (otherBankName.equals(topBank)) {
                        reportColumn.setHide(false);
                    }
                }
            }
            group.getChildren().add(reportColumn);

            // 比例列
            ReportColumn rateColumn = createReportColumn(bankSign + "rate", rateName, "text");
            if (!top10BankNames.isEmpty() && !top10BankNames.contains(topBank)) {
                if ((isShowAll != null) && isShowAll) {
                    rateColumn.setHide(false);
                    if (otherBankName.equals(topBank)) {
                        rateColumn.setHide(true);
                    }
                } else {
                    rateColumn.setHide(true);
                    if (otherBankName.equals(topBank)) {
                        rateColumn.setHide(false);
                    }
                }
            }
            group.getChildren().add(rateColumn);

            columns.add(group);
        }
        // A final stat column shows the row total.
        columns.add(createReportColumn("stat", ResManager
                .loadKDString("合计",
                        "DraftBillAccepterBankDataListPlugin_0", "tmc-tda-report")));
        return columns;
    }


    /**
     * Report columns show zero values, use two decimals and are right-aligned; rate columns pass
     * text because their values are strings ending in %.
     */
    private ReportColumn createReportColumn (String fieldKey, String caption, String reportColumnType) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType(reportColumnType);
        column.setZeroShow(true);
        column.setCaption(new LocaleString(caption));
        column.setScale(2);

        // 居右展示
        ColumnStyle style = new ColumnStyle();
        style.setTextAlign("right");
        column.setStyle(style);
        return column;
    }

    private ReportColumn createReportColumn (String fieldKey, String caption) {
        return createReportColumn(fieldKey, caption, "decimal");
    }

    private ReportColumnGroup createReportColumnGroup (String fieldKey, String caption) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey(fieldKey);
        group.setCaption(new LocaleString(caption));
        return group;
    }

    /**
     * Before filterResultDataSet fills sumFields, only stat is returned; afterwards the result is
     * the bank keys plus stat.
     */
    @Override
    protected Set<String> getAmountFields () {
        Set<String> fields = new HashSet<>(32);
        if (sumFields != null && !sumFields.isEmpty()) {
            fields.addAll(sumFields);
        }
        fields.add("stat");
        return fields;
    }

    /**
     * The first call fixes the list from the fields starting with fbank_; later calls return that
     * same list whatever DataSet is passed.
     */
    private List<String> getSumField (DataSet result) {
        if (sumFields != null && !sumFields.isEmpty()) {
            return sumFields;
        }
        sumFields = new ArrayList<>(32);
        for (String fieldName : result.getRowMeta().getFieldNames()) {
            if (fieldName.startsWith(PREFIX)) {
                sumFields.add(fieldName);
            }
        }
        return sumFields;
    }

    /**
     * Runs the full query again, applies the same region filter and reads every non-null bank name
     * in order of total balance, with no top-ten cut; the list also replaces the topBanks field.
     */
    private List<String> getTopBanks (ReportQueryParam param) {
        topBanks = new ArrayList<>(32);
        DataSet ds = queryDataSet(param);
        Map<String, Object> paramMap = transQueryParam(param);
        ds = regionFilter(ds, paramMap);
        DataSet topBankDs = ds.filter(String.format("%s IS NOT NULL", BANK_NAME))
                .groupBy(new String[]{BANK_NAME}).sum(AMOUNT).finish()
                .orderBy(new String[]{AMOUNT + " DESC"});

        while (topBankDs.hasNext()) {
            Row row = topBankDs.next();
            topBanks.add(row.getString(BANK_NAME));
        }
        return topBanks;
    }
}
