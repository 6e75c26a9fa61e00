/*
 * Builds inter-company loan balance data for the reports. getAnlsDataSet reduces all loans to one
 * row with the total balance and the weighted average rate. getRptDataSet pivots balances by
 * financing product for each organization, then adds a merged-offset row and a grand total. Both
 * methods read their inputs from the same parameter map and fetch loans through
 * InterCompanyLoansDataHelper, using the debit/credit direction and the lending range.
 * getRptDataSet adds to the caller's finproductId set and amountField list through addAvgRate, so
 * columns that getColumns builds from that set line up with the generated f<id>repayamount,
 * f<id>rate, total_repayamount and total_rate fields.
 */
package kd.tmc.tda.report.interloan.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.helper.InterCompanyLoansDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.note.helper.DraftBillAmountHelper;

public class InterLoanBalanceHelper {
    private static final String REPAY_AMOUNT = "repayamount";
    private static final String REPAY_RATE_AMOUNT = "repayrateamount";
    public static final String ORG_IDS_KEY = "orgIdsKey";
    public static final String IS_DEBIT = "isDebit";
    private static final String PREFIX = "f";

    /**
     * Expects orgIdsKey as List<Long>, isDebit as a non-null Boolean that is unboxed, orgview and
     * org as DynamicObject, plus basecurrency and comloanrange. The average is sum(balance × rate)
     * / sum(balance) × 100; e.g. 100 at 5% and 300 at 3% give (5 + 9) / 400 × 100 = 3.5, and a
     * null or zero total balance gives 0.00.
     */
    public static DataSet getAnlsDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = (List<Long>) paramMap.get(ORG_IDS_KEY);

        boolean isDebit = (boolean) paramMap.get(IS_DEBIT);

        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);

        String comloanRange = (String) paramMap.get("comloanrange");
        DataSet allDs = InterCompanyLoansDataHelper.getInterCompanyLoanData(InterLoanBalanceHelper.class.getName() + "getAnlsDataSet", orgIds, queryDate, baseCurrency, orgViewId, orgId, orgDateSet, isDebit, comloanRange);
        // Row and column offsets are folded into the balance, and the percentage rate becomes a
        // fraction, so repayrateamount is the balance times the rate.
        allDs = allDs.select("repayamount + rowoffset + coloffset as repayamount, loanrate / 100 as loanrate")
                .addField("repayamount * loanrate", "repayrateamount");

        // A groupBy with no keys collapses every loan into a single summed row.
        allDs = allDs.groupBy().sum("repayamount").sum("repayrateamount").finish();
        return allDs.addField("case when repayamount is null or repayamount = 0 then 0.00 else repayrateamount / repayamount * 100 end", "avgrate");
    }

    /**
     * Loans are fetched for allorgids, and suborgids only narrows the displayed rows later.
     * finproductId and amountField in the map must be non-null, mutable collections because
     * addAvgRate adds to them.
     */
    public static DataSet getRptDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");

        boolean isDebit = (boolean) paramMap.get(IS_DEBIT);

        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);

        String comloanRange = (String) paramMap.get("comloanrange");
        // Passes a copy of orgDateSet because the original is joined again further down.
        DataSet allDs = InterCompanyLoansDataHelper.getInterCompanyLoanData(InterLoanBalanceHelper.class.getName() + "getRptDataSet", orgIds, queryDate, baseCurrency, orgViewId, orgId, orgDateSet.copy(), isDebit, comloanRange);
        // On the credit side the creditor replaces org, so balances are grouped under the
        // creditor.
        if (!isDebit) {
            allDs = allDs.updateField("org", "creditor");
        }
        allDs = allDs.select("org as orgid,finproduct, repayamount, rowoffset, coloffset, loanrate / 100 as loanrate");
        // Rate amounts are computed per row before grouping, so dividing the summed rate amount by
        // the summed balance later gives a balance-weighted rate.
        allDs = allDs.addFields(new String[]{"repayamount * loanrate", "rowoffset * loanrate", "coloffset * loanrate"},
                new String[]{"repayrateamount", "rowrateoffset", "colrateoffset"});

        allDs = allDs.groupBy(new String[]{"orgid", "finproduct"}).sum("repayamount").sum("repayrateamount").sum("rowoffset").sum("rowrateoffset")
                .sum("coloffset").sum("colrateoffset").finish();

        RowMeta rowMeta = allDs.getRowMeta();
        // With no loan rows, the method returns an empty set with the grouped row layout instead
        // of building the pivot.
        if (allDs.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
        }

        DataSet[] splitDs;
        // Both filters are true, so the grouped rows are duplicated. The first copy builds the
        // merged-offset row from column offsets. The second builds the per-organization rows from
        // balances plus row offsets.
        splitDs = allDs.splitByFilter(new String[]{"true", "true"}, false);
        // 处理正向数据源的列抵消
        splitDs[0] = splitDs[0].select(new String[]{"orgid", "finproduct", "coloffset", "colrateoffset"});
        // Rows of the selected org itself are dropped and every other orgid becomes 0, so the
        // grouping yields one offset line per financing product. coloffset is renamed to
        // repayamount and colrateoffset to repayrateamount, so the offset line pivots like the
        // balance rows.
        splitDs[0] = splitDs[0].filter(" orgid != " + orgId).updateField("orgid", "0L");
        splitDs[0] = splitDs[0].groupBy(new String[]{"orgid", "finproduct"}).sum("coloffset", REPAY_AMOUNT).sum("colrateoffset", REPAY_RATE_AMOUNT).finish();

        // 处理列抵消
        List<String> offNeedColFiled = new ArrayList<>(16);
        List<String> offSumFields = Arrays.asList(REPAY_AMOUNT, REPAY_RATE_AMOUNT);
        // offNeedColFiled is filled with the pivoted column names produced for the offset
        // products.
        DataSet offDs = DecisionAnlsHelper.typeGroupFiledSum(splitDs[0], "orgid", PREFIX, "finproduct", offSumFields, offNeedColFiled);

        String[] offField = DecisionAnlsHelper.getSelectField(offNeedColFiled);
        offDs = offDs.leftJoin(orgDateSet.copy()).on("orgid", "org").select(offField).finish();
        String mergeOffset = ResManager.loadKDString("合并抵消", "InterLoanBalanceHelper_1", "tmc-tda-report");
        // The offset line gets the localized merged-offset caption as its name, level 0 and a
        // non-group flag. The same caption is used later to find this row again.
        offDs = offDs.updateFields(new String[]{"mixorgname", "sumlevel", "isgroupnode"}, new String[]{'\'' + mergeOffset + '\'', "0", "'0'"});

        // Row offsets are added to each organization's balance and rate amount before pivoting.
        splitDs[1] = splitDs[1].updateFields(new String[]{REPAY_AMOUNT, REPAY_RATE_AMOUNT}, new String[]{"repayamount + rowoffset", "repayrateamount + rowrateoffset"});

        List<String> sumFields = Arrays.asList(REPAY_AMOUNT, REPAY_RATE_AMOUNT);
        List<String> needColFiled = new ArrayList<>(16);
        DataSet upDs = DecisionAnlsHelper.typeGroupFiledSum(splitDs[1], "orgid", PREFIX, "finproduct", sumFields, needColFiled);
        String[] selectField = DecisionAnlsHelper.getSelectField(needColFiled);
        // Starting from the org dataset keeps every organization of the view, with null amounts
        // where it has no loans.
        DataSet allOrgDs = orgDateSet.leftJoin(upDs).on("org", "orgid").select(selectField).finish();

        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(allOrgDs, needColFiled,
                "orgid,mixorgname,sortcode");

        // Display rows are limited to suborgids, or to allorgids when suborgids is empty, and to
        // rows with a positive total balance. If both lists are empty, no filter is applied.
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        if (CollectionUtils.isEmpty(subOrgIds)) {
            subOrgIds = (List<Long>) paramMap.get("allorgids");
        }
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            sumDataSet = sumDataSet.filter("rowid in suborgids", Collections.singletonMap("suborgids", subOrgIds))
                    .filter("total_repayamount > 0");
        }
        DataSet resultDs = sumDataSet.orderBy(new String[]{"sortcode"});

        List<String> allColFiled = new ArrayList<>(16);
        allColFiled.addAll(needColFiled);
        // These are columns for products that occur only in the per-organization data. The offset
        // row gets them as null fields so its layout matches resultDs for the union.
        allColFiled.removeAll(offNeedColFiled);

        String[] unionField = resultDs.getRowMeta().getFieldNames();
        // An offset row whose total balance is zero is dropped.
        offDs = offDs.addNullField(allColFiled.toArray(new String[0])).select(unionField).filter("total_repayamount != 0");
        resultDs = resultDs.union(offDs);
        // The zeroing below applies only to the split copy, so the grand total still includes the
        // offset row's rate amounts.
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(resultDs, needColFiled, "mixorgname");

		// split[0] holds the offset row and split[1] the remaining rows.
		DataSet[] split = resultDs.splitByFilter(new String[] {"mixorgname = '" + mergeOffset +"'"}, true);
		List<String> rateAmtList = new ArrayList<>(needColFiled.size());
		List<String> rateAmtExpr = new ArrayList<>(needColFiled.size());
		for (String filed : needColFiled) {
			if (filed.endsWith("repayrateamount")) {
				rateAmtList.add(filed);
				rateAmtExpr.add("0.0");
			}
		}
		// Zeroing every repayrateamount column of the offset row makes addAvgRate show 0.00% rates
		// for it, while its balances stay.
		split[0] = split[0].updateFields(rateAmtList.toArray(new String[0]), rateAmtExpr.toArray(new String[0]));

		// The result lists the organization rows first, then the offset row, then the grand total.
		DataSet result = split[1].union(split[0]).union(totalDataSet);
        // 平均利率
        result = addAvgRate(result, needColFiled, (Set<Long>) paramMap.get("finproductId"), (List<String>) paramMap.get("amountField"));

        return result;
    }

    /**
     * Collects product ids from the pivoted names; e.g. f123repayamount splits to f123 and then to
     * 123, while names ending in repayrateamount do not match. For each product it adds a text
     * rate field such as f123rate, equal to round(rate amount / balance × 100, 2) followed by %,
     * or 0.00 when the balance is null or zero. It then removes the rate-amount fields. It also
     * extends the caller's finproductId, and adds each balance field and total_repayamount to
     * amountField.
     */
    private static DataSet addAvgRate(DataSet ds, List<String> needColFiled, Set<Long> finproductId, List<String> amountField) {
        needColFiled.forEach(f -> {
            if (f.endsWith(REPAY_AMOUNT) && f.startsWith(PREFIX)) {
                String productId = f.split(REPAY_AMOUNT)[0].substring(1);
                finproductId.add(Long.valueOf(productId));
            }
        });
        List<String> expr = new ArrayList<>(finproductId.size());
        List<String> rateF = new ArrayList<>(finproductId.size());
        List<String> removeF = new ArrayList<>(finproductId.size());
        finproductId.forEach(f -> {
            String rateField = PREFIX + f + "rate";
            String repayAmount = PREFIX + f + REPAY_AMOUNT;
            String repayRateAmount = PREFIX + f + REPAY_RATE_AMOUNT;
            String exprStr1 = String.format("concat(case when %1$s is null or %1$s = 0 then 0.00 else round(%2$s/%1$s * 100, 2) end, '%%') as %3$s",
                    repayAmount, repayRateAmount, rateField);
            rateF.add(rateField);
            expr.add(exprStr1);
            removeF.add(repayRateAmount);
            amountField.add(repayAmount);
        });
        String exprStr = "concat(case when total_repayamount is null or total_repayamount = 0 then 0.00 else round(total_repayrateamount/total_repayamount  * 100, 2) end, '%') as total_rate";
        rateF.add("total_rate");
        expr.add(exprStr);
        removeF.add("total_repayrateamount");
        amountField.add("total_repayamount");

        ds = ds.addFields(expr.toArray(new String[0]), rateF.toArray(new String[0]));
        return ds.removeFields(removeF.toArray(new String[0]));
    }

    /**
     * Builds one column group per product id, keyed f<id>, with the balance column
     * f<id>repayamount and the text rate column f<id>rate. It then adds a total group with
     * total_repayamount and total_rate, matching the fields addAvgRate produces. Every id in the
     * set needs a record in cfm_financingvarieties, because the looked-up object is dereferenced
     * directly for its name.
     */
    public static List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns, Set<Long> finproductId, String amtCaption) {
        QFilter filter = new QFilter("id", "in", finproductId);
        Map<Object, DynamicObject> productsMap = BusinessDataServiceHelper.loadFromCache(
                "cfm_financingvarieties", String.join(",", "id",
                        "name"), new QFilter[]{filter});
        for (Long productId : finproductId) {
            ReportColumnGroup group = new ReportColumnGroup();
            group.setHideSingleColumnRow(false);
            String prefix = PREFIX + productId;
            group.setFieldKey(prefix);
            String productName = productsMap.get(productId).getLocaleString("name").getLocaleValue();
            group.setCaption(new LocaleString(productName));
            DraftBillAmountHelper.buildReportColumn(group, prefix + REPAY_AMOUNT, amtCaption, "decimal");
            String cntCaption = ResManager.loadKDString("加权平均利率", "InterLoanBalanceHelper_3", "tmc-tda-report");
            DraftBillAmountHelper.buildReportColumn(group, prefix + "rate", cntCaption, "text");
            columns.add(group);
        }

        ReportColumnGroup group = new ReportColumnGroup();
        group.setHideSingleColumnRow(false);
        String prefix = "total";
        group.setFieldKey(prefix);
        LocaleString productName = new LocaleString(ResManager.loadKDString("合计", "InterLoanBalanceHelper_2", "tmc-tda-report"));
        group.setCaption(productName);
        DraftBillAmountHelper.buildReportColumn(group, prefix + "_repayamount", amtCaption, "decimal");
        String cntCaption = ResManager.loadKDString("加权平均利率", "InterLoanBalanceHelper_3", "tmc-tda-report");
        DraftBillAmountHelper.buildReportColumn(group, prefix + "_rate", cntCaption, "text");
        columns.add(group);

        return columns;
    }
}
