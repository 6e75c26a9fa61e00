/*
 * Builds the synthesis report as one row per project: queryRptData fixes a query date, has nine
 * builders each return a single-row DataSet with the twelve columns in fields, unions them ordered
 * by sort and adds a bizdate column. Cash and debt amounts come from snapshot form data split into
 * domestic and foreign, yield and financing cost are weighted averages over fund and financing
 * data, and the other five read tda_liquiditybill and tda_budgetbill. Each row compares the month
 * before the query date with the month before that. The holder dateLocal carries queryDate between
 * builders, and createAssetsDebtRateDs may move it, so it runs first.
 */
package kd.tmc.tda.report.synthesis.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.snap.IDataSnapExecute;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.SynthesisProjectEnum;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.common.propertys.SynthesisProp;
import kd.tmc.tda.report.cash.qing.data.CashDomesticAndForeignQingAnlsPlugin;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.qing.data.FinDebtByRegionDataPlugin;
import kd.tmc.tda.report.finance.qing.data.FinDebtSumDataPlugin;
import kd.tmc.tda.report.synthesis.qing.data.SynthesisQingRptDataPlugin;

/**
 * 综合分析报表取数
 *
 */
public class SynthesisRptDataHelper {
    private static final Log logger = LogFactory.getLog(SynthesisQingRptDataPlugin.class);

	/**
	 * Decimal places kept when a change amount is divided into a change rate, rounded half up.
	 */
	private static final Integer DEFAULT_SCALE = 4;
	/**
	 * Pattern used to parse the year-period strings built in createLiquidityDs back into dates.
	 */
	public static final String FORMAT_YM = "yyyy-MM";
    /**
     * Column names of every row built here, in order; dataTypes gives each column's type at the
     * same index, so every Object array passed to createRow must follow this order and have twelve
     * entries.
     */
    private static final String[] fields = new String[]{"project", "currmonthtotal", "lastmonthtotal", "currmonthdomestic", "lastmonthdomestic", "currmonthforeign", "lastmonthforeign", "budget", "relbudget", "changeamt", "changerate", "sort"};
    private static final DataType[] dataTypes = new DataType[]{DataType.StringType, DataType.BigDecimalType,DataType.BigDecimalType,DataType.BigDecimalType,DataType.BigDecimalType,DataType.BigDecimalType,DataType.BigDecimalType,DataType.BigDecimalType,DataType.BigDecimalType,DataType.BigDecimalType,DataType.BigDecimalType,DataType.IntegerType};


    public static DataSet queryRptData(String algoKey, List<Long> orgIds, Map<String, Object> paramMap) {
        // Reads the org view, org and currency objects from paramMap; orgIds is passed only to the
        // yield and financing-cost builders, while the rest filter on the selected org view and
        // org. The elapsed milliseconds are logged at the end.
        long start = System.currentTimeMillis();

        DynamicObject orgView = (DynamicObject) paramMap.get("orgview");
        DynamicObject org = (DynamicObject) paramMap.get("org");
        DynamicObject currency = (DynamicObject) paramMap.get("currency");

        // Only its queryDate field is used: it is the mutable date handed to the liquidity
        // builders, and createLiquidityDs may overwrite it.
        SynthesisQingRptDataPlugin dateLocal = new SynthesisQingRptDataPlugin();
        dateLocal.queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        dateLocal.queryDate = DecisionCommonHelper.fixQueryDate(dateLocal.queryDate);


        // These id-based filters serve the five tda_liquiditybill and tda_budgetbill builders;
        // createAmtDs builds its own object-based filters.
        QFilter orgViewFilter = new QFilter("orgview.id", "=", orgView.getPkValue());
        QFilter orgFilter = new QFilter("org.id", "=", org.getPkValue());


        // Must stay first: for the assets-debt-rate project createLiquidityDs can replace
        // dateLocal.queryDate with a date derived from the latest liquidity period found, and
        // every later builder and the bizdate column read that replaced date.
        DataSet assetsDebtRateDs = createAssetsDebtRateDs(orgViewFilter, orgFilter, dateLocal, algoKey);

        DataSet fundDs = createCashFundDs(orgView, org, dateLocal.queryDate, currency, algoKey);

        DataSet profitRateDs = createProfitRateDs(paramMap,orgIds,dateLocal.queryDate,algoKey);

        DataSet intdebtAmtDs = createIntDebtAmtDs(orgView, org, dateLocal.queryDate, currency, algoKey);

        DataSet fincostDs = createFinCostDs(paramMap, orgIds, dateLocal.queryDate, algoKey);

        DataSet netAssetsDs = createNetAssetsDs(orgViewFilter, orgFilter, dateLocal, algoKey);

        DataSet equityAmtDs = createEquityAmtDs(orgViewFilter, orgFilter, dateLocal, algoKey);

        DataSet intDebtRateDs = createIntDebtRateDs(orgViewFilter, orgFilter, dateLocal, algoKey);

        DataSet intDebtEquityRateDs = createIntDebtEquityRateDs(orgViewFilter, orgFilter, dateLocal, algoKey);


        // union relies on the same twelve columns in every part, which createRow with fields and
        // dataTypes provides; sort values fix the order: fund 1, yield 2, interest-bearing debt 3,
        // financing cost 4, then the five liquidity rows 5 to 9.
        DataSet resultDs = fundDs.union(new DataSet[]{profitRateDs, intdebtAmtDs, fincostDs, netAssetsDs, equityAmtDs, assetsDebtRateDs, intDebtRateDs, intDebtEquityRateDs})
                .orderBy(new String[]{"sort"});

        // Adds a constant bizdate column holding the final query date, formatted to a day string
        // and turned back into a date by the to_date expression, so all rows carry the same date.
        resultDs = resultDs.addField("to_date('" + DateUtils.formatString(dateLocal.queryDate, "yyyy-MM-dd") + "', 'yy-MM-dd')", "bizdate");
        logger.info("【综合分析报表】取数：" + algoKey + "cost:" + (System.currentTimeMillis() - start));

        return resultDs;
    }

    /**
     * 获取资金总额
     *
     * @param orgView
     * @param org
     * @param queryDate
     * @param currency
     * @param algoKey
     * @return
     */
    private static DataSet createCashFundDs(DynamicObject orgView, DynamicObject org, Date queryDate, DynamicObject currency, String algoKey) {
        // Sort 1; for the cash snapshot form createAmtDs reads areatype and amount and compares
        // against the cash plugin's domestic type.
        return createAmtDs(orgView, org, currency, queryDate, "tda_cashdomandforqingrpt", SynthesisProjectEnum.FD.getValue(), algoKey, 1);
    }

    /**
     * 收益率（年化）
     *
     * @param paramMap
     * @param orgIds
     * @param queryDate
     * @param algoKey
     * @return
     */
    private static DataSet createProfitRateDs(Map<String, Object> paramMap, List<Long> orgIds, Date queryDate, String algoKey) {
        // The current month is the month ending one month before queryDate and the previous month
        // is two months back; for each, the same getCashCateDs result feeds both the
        // domestic/foreign split and the overall weighted yield.
        String projectName = SynthesisProjectEnum.PR.getValue();
        try {
            //当前月
            Date lastMonthEndDate = DateUtils.getLastDateOfAnyMonth(queryDate, -1);
            DataSet currMonthDs = getCashCateDs(paramMap, lastMonthEndDate, orgIds, algoKey);
            Map<String, BigDecimal> currMonthRate = getProfitRegionRate(currMonthDs, algoKey);
            // get returns null when no group of that kind exists, and that null goes straight into
            // the row; the budget columns stay zero for this project.
            BigDecimal currMonthDomesticRate = currMonthRate.get("domestic");
            BigDecimal currMonthForeignRate = currMonthRate.get("foreign");
            //上月
            Date lastLMonthEndDate = DateUtils.getLastDateOfAnyMonth(queryDate, -2);
            DataSet lastMonthDs = getCashCateDs(paramMap, lastLMonthEndDate, orgIds, algoKey);
            Map<String, BigDecimal> lastMonthRate = getProfitRegionRate(lastMonthDs, algoKey);
            BigDecimal lastMonthDomesticRate = lastMonthRate.get("domestic");
            BigDecimal lastMonthForeignRate = lastMonthRate.get("foreign");

            //总计收益率
            BigDecimal currMonthTotalRate = getProfitTotalRate(currMonthDs);
            BigDecimal lastMonthTotalRate = getProfitTotalRate(lastMonthDs);

            //环比增幅
            BigDecimal changeAmt = currMonthTotalRate.subtract(lastMonthTotalRate);
            // A ratio, not a percentage: current 0.035 and previous 0.028 give changeAmt 0.007 and
            // changeRate 0.2500 at scale 4 half up; a zero previous rate gives 0 instead of
            // dividing.
            BigDecimal changeRate = (lastMonthTotalRate.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
                    : currMonthTotalRate.subtract(lastMonthTotalRate)
                    .divide(lastMonthTotalRate, DEFAULT_SCALE, RoundingMode.HALF_UP);

            List<Object[]> dataSetRow = new ArrayList(1);
            dataSetRow.add(new Object[]{projectName, currMonthTotalRate, lastMonthTotalRate, currMonthDomesticRate,
                    lastMonthDomesticRate, currMonthForeignRate, lastMonthForeignRate, BigDecimal.ZERO, BigDecimal.ZERO, changeAmt, changeRate, 2});

            return DecisionAnlsHelper.createRow(algoKey + ".createFinCostDs", fields, dataTypes, dataSetRow);
        } catch (Exception e) {
            // Any failure in the data helpers is logged and replaced by a zero row, so this
            // project still appears at sort 2.
            logger.error(algoKey + "获取收益率（年化）数据报错，错误信息：", e);
            return createEmptyDataSet(projectName, 2, algoKey);
        }
    }

    /**
     * 现金类别数据（收益率计算）
     *
     * @param paramMap
     * @param lastMonthEndDate
     * @param orgIds
     * @param algoKey
     * @return
     */
    private static DataSet getCashCateDs(Map<String, Object> paramMap, Date lastMonthEndDate, List<Long> orgIds, String algoKey) {
        // fbalance is the sum of the two real balance columns; frate and isdomestic are what the
        // yield grouping weighs by and splits on.
        String selectPropsTemp = "realvalibalance+realrestrictedamt fbalance, frate, isdomestic,fundtype,fundtypename";
        // Keeps only rows with isoffset '0' and a fundtype other than 0 before projecting the five
        // columns.
        return CashFundsDataHelper.getFundDataSet(algoKey + ".getCashCateDs", orgIds, lastMonthEndDate, paramMap, false, true).filter("isoffset='0' and fundtype!=0").select(selectPropsTemp);

    }

    /**
     * 有息债务总额
     *
     * @param orgView
     * @param org
     * @param queryDate
     * @param currency
     * @param algoKey
     * @return
     */
    private static DataSet createIntDebtAmtDs(DynamicObject orgView, DynamicObject org, Date queryDate, DynamicObject currency, String algoKey) {
        // Sort 3; for tda_findebtsumqrpt createAmtDs reads region and totaldebt, compares with
        // FinDebtSumDataPlugin's domestic type and also fills the budget columns from
        // tda_budgetbill.
        return createAmtDs(orgView, org, currency, queryDate, "tda_findebtsumqrpt", SynthesisProjectEnum.IDA.getValue(), algoKey, 3);
    }

    /**
     * 融资成本（年化）
     *
     * @param paramMap
     * @param orgIds
     * @param queryDate
     * @param algoKey
     * @return
     */
    private static DataSet createFinCostDs(Map<String, Object> paramMap, List<Long> orgIds, Date queryDate, String algoKey) {
        // Mirrors createProfitRateDs using repayment-weighted loan rates from getFinCostDs, at
        // sort 4; a missing domestic or foreign group likewise leaves a null rate in the row.
        String projectName = SynthesisProjectEnum.FC.getValue();
        try {
            //当前月
            Date lastMonthEndDate = DateUtils.getLastDateOfAnyMonth(queryDate, -1);
            DataSet currMonthDs = getFinCostDs(paramMap, lastMonthEndDate, orgIds, algoKey);
            Map<String, BigDecimal> currMonthRate = getFinCostRegionMap(currMonthDs, algoKey);
            BigDecimal currMonthDomesticRate = currMonthRate.get("domestic");
            BigDecimal currMonthForeignRate = currMonthRate.get("foreign");
            //上月
            Date lastLMonthEndDate = DateUtils.getLastDateOfAnyMonth(queryDate, -2);
            DataSet lastMonthDs = getFinCostDs(paramMap, lastLMonthEndDate, orgIds, algoKey);
            Map<String, BigDecimal> lastMonthRate = getFinCostRegionMap(lastMonthDs, algoKey);
            BigDecimal lastMonthDomesticRate = lastMonthRate.get("domestic");
            BigDecimal lastMonthForeignRate = lastMonthRate.get("foreign");

            //总计融资成本
            BigDecimal currMonthTotalRate = getFinCostTotalRate(currMonthDs);
            BigDecimal lastMonthTotalRate = getFinCostTotalRate(lastMonthDs);

            // Difference of total rates, kept as a fraction rather than a percent, and set to 0
            // when last month's total rate is zero.
            BigDecimal changeAmt = currMonthTotalRate.subtract(lastMonthTotalRate);
            BigDecimal changeRate = (lastMonthTotalRate.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
                    : currMonthTotalRate.subtract(lastMonthTotalRate)
                    .divide(lastMonthTotalRate, DEFAULT_SCALE, RoundingMode.HALF_UP);
            List<Object[]> dataSetRow = new ArrayList(1);
            dataSetRow.add(new Object[]{projectName, currMonthTotalRate, lastMonthTotalRate, currMonthDomesticRate,
                    lastMonthDomesticRate, currMonthForeignRate, lastMonthForeignRate, BigDecimal.ZERO, BigDecimal.ZERO, changeAmt, changeRate, 4});


            return DecisionAnlsHelper.createRow(algoKey + ".createFinCostDs", fields, dataTypes, dataSetRow);
        } catch (Exception e) {
            // Failures become a zero row at sort 4 so the report keeps its shape.
            logger.error(algoKey + "获取融资成本（年化）数据报错，错误信息：", e);
            return createEmptyDataSet(projectName, 4, algoKey);
        }
    }

    /**
     * 净资产
     *
     * @param orgViewFilter
     * @param orgFilter
     * @param dateLocal
     * @param algoKey
     * @return
     */
    private static DataSet createNetAssetsDs(QFilter orgViewFilter, QFilter orgFilter, SynthesisQingRptDataPlugin dateLocal, String algoKey) {
        // Sort 5: current and previous values are read from ownerequityamt on tda_liquiditybill,
        // while the budget is read from netassetsamt on tda_budgetbill through the separate
        // budgetProp argument.
        return createLiquidityDs(orgViewFilter, orgFilter, dateLocal, SynthesisProjectEnum.NA.getValue(), "ownerequityamt", "netassetsamt", algoKey, 5);
    }

    /**
     * 权益总额
     *
     * @param orgViewFilter
     * @param orgFilter
     * @param dateLocal
     * @param algoKey
     * @return
     */
    private static DataSet createEquityAmtDs(QFilter orgViewFilter, QFilter orgFilter, SynthesisQingRptDataPlugin dateLocal, String algoKey) {
        // Sort 6; the same column name equityamt is read from both bills.
        return createLiquidityDs(orgViewFilter, orgFilter, dateLocal, SynthesisProjectEnum.EA.getValue(), "equityamt", "equityamt", algoKey, 6);
    }

    /**
     * 资产负债率
     *
     * @param orgViewFilter
     * @param orgFilter
     * @param dateLocal
     * @param algoKey
     * @return
     */
    private static DataSet createAssetsDebtRateDs(QFilter orgViewFilter, QFilter orgFilter, SynthesisQingRptDataPlugin dateLocal, String algoKey) {
        // Sort 7; the only project taken through the latest-nonzero-period branch of
        // createLiquidityDs, which can move dateLocal.queryDate.
        return createLiquidityDs(orgViewFilter, orgFilter, dateLocal, SynthesisProjectEnum.ADR.getValue(), "assetsdebtrate", "assetsdebtrate", algoKey, 7);
    }

    /**
     * 有息债务比率
     *
     * @param orgViewFilter
     * @param orgFilter
     * @param dateLocal
     * @param algoKey
     * @return
     */
    private static DataSet createIntDebtRateDs(QFilter orgViewFilter, QFilter orgFilter, SynthesisQingRptDataPlugin dateLocal, String algoKey) {
        // Sort 8; reads intdebtrate from both bills.
        return createLiquidityDs(orgViewFilter, orgFilter, dateLocal, SynthesisProjectEnum.IDR.getValue(), "intdebtrate", "intdebtrate", algoKey, 8);
    }

    /**
     * 有息负债权益比率
     *
     * @param orgViewFilter
     * @param orgFilter
     * @param dateLocal
     * @param algoKey
     * @return
     */
    private static DataSet createIntDebtEquityRateDs(QFilter orgViewFilter, QFilter orgFilter, SynthesisQingRptDataPlugin dateLocal, String algoKey) {
        // Sort 9; reads intdebtequityrate from both bills.
        return createLiquidityDs(orgViewFilter, orgFilter, dateLocal, SynthesisProjectEnum.IDER.getValue(), "intdebtequityrate", "intdebtequityrate", algoKey, 9);
    }

    /**
     * 可能重复的获取金额或者比率对应数据源
     *
     * @param orgView
     * @param org
     * @param currency
     * @param queryDate
     * @param formId
     * @param projectName
     * @param algoKey
     * @param sort
     * @return
     */
    private static DataSet createAmtDs(DynamicObject orgView, DynamicObject org, DynamicObject currency, Date queryDate, String formId, String projectName, String algoKey, int sort) {
        // These filters compare the org view, org and currency objects directly; the date filter
        // picks querydate equal to the last day of the month before queryDate.
        QFilter orgViewFilter = new QFilter("orgview", "=", orgView);
        QFilter orgFilter = new QFilter("org", "=", org);
        QFilter currencyFilter = new QFilter("currency", "=", currency);
        QFilter dateFilter = getMonthFilter(queryDate, -1);
        QFilter[] qFilters = new QFilter[]{orgViewFilter, orgFilter, currencyFilter, dateFilter};
        try {
            //当前月
            DataSet currMonthDs = getBizDs(formId, qFilters);
            //查询金额数据对应的region区分国内外字段名称
            String regionProp = getRegionProp(formId);
            //金额数据
            String amtProp = getAmtProp(formId);
            //国内值
            String domesticVal = getDomesticValue(formId);
            // Missing regions default to zero here: domestic 80 and foreign 20 give a current
            // total of 100.
            Map<String, BigDecimal> currMonthAmt = getAmtMap(currMonthDs, regionProp, amtProp, domesticVal, algoKey);
            BigDecimal currMonthDomesticAmt = currMonthAmt.getOrDefault("domestic", BigDecimal.ZERO);
            BigDecimal currMonthForeignAmt = currMonthAmt.getOrDefault("foreign", BigDecimal.ZERO);
            //上月
            dateFilter = getMonthFilter(queryDate, -2);
            qFilters = new QFilter[]{orgViewFilter, orgFilter, currencyFilter, dateFilter};
            DataSet lastMonthDs = getBizDs(formId, qFilters);
            Map<String, BigDecimal> lastMonthAmt = getAmtMap(lastMonthDs, regionProp, amtProp, domesticVal, algoKey);
            BigDecimal lastMonthDomesticAmt = lastMonthAmt.getOrDefault("domestic", BigDecimal.ZERO);
            BigDecimal lastMonthForeignAmt = lastMonthAmt.getOrDefault("foreign", BigDecimal.ZERO);

            BigDecimal currMonthTotalAmt = currMonthDomesticAmt.add(currMonthForeignAmt);
            BigDecimal lastMonthTotalAmt = lastMonthDomesticAmt.add(lastMonthForeignAmt);

            //预算金额和相关预算
            BigDecimal budgetAmt = BigDecimal.ZERO;
            BigDecimal relBudgetAmt = BigDecimal.ZERO;
            // Budget columns are filled only for the debt form; for the cash form both stay zero.
            if("tda_findebtsumqrpt".equals(formId)){
                int year = DateUtils.getYear(queryDate);
                // tda_budgetbill is filtered by ids with budgetyear equal to the calendar year of
                // queryDate; only the first loaded bill is used, and relBudgetAmt is current total
                // minus that budget, so 100 against 90 gives 10.
                orgViewFilter = new QFilter("orgview.id", "=", orgView.getPkValue());
                orgFilter = new QFilter("org.id", "=", org.getPkValue());
                dateFilter = new QFilter("budgetyear", "=", year);
                qFilters = new QFilter[]{orgViewFilter, orgFilter, dateFilter};
                DynamicObject[] budgetDs = TmcDataServiceHelper.load("tda_budgetbill", "intdebtamt", qFilters);
                if (EmptyUtil.isNoEmpty(budgetDs)) {
                    budgetAmt = budgetDs[0].getBigDecimal("intdebtamt");
                    relBudgetAmt = currMonthTotalAmt.subtract(budgetAmt);
                }
            }

            //环比增幅
            BigDecimal changeAmt = currMonthTotalAmt.subtract(lastMonthTotalAmt);
            // Same zero-guard as elsewhere, but this row alone is scaled by 100 before storing:
            // 100 against 80 gives changeRate 0.2500, stored as 25.0000.
            BigDecimal changeRate = (lastMonthTotalAmt.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
                    : currMonthTotalAmt.subtract(lastMonthTotalAmt)
                    .divide(lastMonthTotalAmt, DEFAULT_SCALE, RoundingMode.HALF_UP);
            //转成百分数
            List<Object[]> dataSetRow = new ArrayList(1);
            dataSetRow.add(new Object[]{projectName, currMonthTotalAmt, lastMonthTotalAmt, currMonthDomesticAmt,
                    lastMonthDomesticAmt, currMonthForeignAmt, lastMonthForeignAmt, budgetAmt, relBudgetAmt, changeAmt, changeRate.multiply(new BigDecimal(100)), sort});

            return DecisionAnlsHelper.createRow(algoKey + ".createAmtDs", fields, dataTypes, dataSetRow);
        } catch (Exception e) {
            // Errors from the snapshot plugins, including the checked exception declared by
            // getBizDs, become a zero row at this sort.
            logger.error(algoKey + "---" + formId + " -- 获取数据报错，错误信息：", e);
            return createEmptyDataSet(projectName, sort, algoKey);
        }
    }

    /**
     * 净资产、权益总额、资产负债率、有息债务比率、有息负债权益比率数据源
     *
     * @param orgViewFilter
     * @param orgFilter
     * @param dateLocal
     * @param projectName
     * @param lastMonthProp
     * @param budgetProp
     * @param algoKey
     * @param sort
     * @return
     */
    private static DataSet createLiquidityDs(QFilter orgViewFilter, QFilter orgFilter, SynthesisQingRptDataPlugin dateLocal, String projectName, String lastMonthProp, String budgetProp, String algoKey, int sort) {

        // Not wrapped in try, so a failed load propagates to queryRptData. Values start at zero
        // and stay zero when no bill matches; the domestic and foreign columns of these rows are
        // always zero.
        BigDecimal currMonthAmt = BigDecimal.ZERO;
        BigDecimal lastMonthAmt = BigDecimal.ZERO;

        //获取当前月
        QFilter dateFilter;
        BigDecimal budgetAmt = BigDecimal.ZERO;
		// For the assets-debt rate, the current value is the nearest of the four months before
		// queryDate that holds a nonzero rate, not simply the previous month.
		if (SynthesisProjectEnum.ADR.getValue().equals(projectName)) {
			// Eight slots: getLiquidityQFilter writes a year and period for each of the four
			// months, and the loop below reads them back in the same order.
			Object[] paramsObjs = new Object[8];
			dateFilter = getLiquidityQFilter(dateLocal.queryDate, paramsObjs);
			QFilter[] qFilters = new QFilter[]{orgViewFilter, orgFilter, dateFilter};
	        String selStr = lastMonthProp + ",accountyear,accountperiod";
			DynamicObject[] currMonthDs = TmcDataServiceHelper.load("tda_liquiditybill", selStr, qFilters,
					"accountyear desc,accountperiod desc");
			// Before the scan, queryDate moves to one month after the newest period loaded (the
			// first record under the descending order), so if no nonzero value is found the later
			// lookups still follow that newest period.
			if (EmptyUtil.isNoEmpty(currMonthDs)) {
				int year = currMonthDs[0].getInt("accountyear");
				int period = currMonthDs[0].getInt("accountperiod");
				dateLocal.queryDate = DateUtils
						.getFirstDateOfAnyMonth(DateUtils.stringToDate(year + "-" + period, FORMAT_YM), 1);
				// Months are scanned from nearest (i = 1) to farthest and the labelled break stops
				// at the first match. A query date in period 5 checks periods 4, 3, 2, 1; if
				// period 4 is zero and period 3 holds 0.6, currMonthAmt becomes 0.6 and queryDate
				// moves to period 4, so the lookup two months back reads period 2.
				L1: for (int i = 1; i <= 4; i++) {
					int accountyear = (int) paramsObjs[2 * (i - 1)];
					int accountperiod = (int) paramsObjs[2 * i - 1];
					for (DynamicObject currMonth : currMonthDs) {
						if (accountyear == currMonth.getInt("accountyear")
								&& accountperiod == currMonth.getInt("accountperiod")
								&& currMonth.getBigDecimal(lastMonthProp).compareTo(BigDecimal.ZERO) != 0) {
							currMonthAmt = currMonth.getBigDecimal(lastMonthProp);
							dateLocal.queryDate = DateUtils.getFirstDateOfAnyMonth(
									DateUtils.stringToDate(accountyear + "-" + accountperiod, FORMAT_YM), 1);
							break L1;
						}

					}
				}
			}
		} else {
			// Other projects read the month one before queryDate; only the first loaded bill
			// counts.
			dateFilter = getLiquidityQFilter(dateLocal.queryDate, -1);
			QFilter[] qFilters = new QFilter[]{orgViewFilter, orgFilter, dateFilter};
			DynamicObject[] currMonthDs = TmcDataServiceHelper.load("tda_liquiditybill", lastMonthProp, qFilters);
			if (EmptyUtil.isNoEmpty(currMonthDs)) {
				currMonthAmt = currMonthDs[0].getBigDecimal(lastMonthProp);
			}
		}

        // 上月
        dateFilter = getLiquidityQFilter(dateLocal.queryDate, -2);
        QFilter[] qFilters = new QFilter[]{orgViewFilter, orgFilter, dateFilter};
        DynamicObject[] lastMonthDs = TmcDataServiceHelper.load("tda_liquiditybill", lastMonthProp, qFilters);
        if (EmptyUtil.isNoEmpty(lastMonthDs)) {
            lastMonthAmt = lastMonthDs[0].getBigDecimal(lastMonthProp);
        }

        //获取该年的预算和相关预算
        int year = DateUtils.getYear(dateLocal.queryDate);
        dateFilter = new QFilter("budgetyear", "=", year);
        qFilters = new QFilter[]{orgViewFilter, orgFilter, dateFilter};
        DynamicObject[] budgetDs = TmcDataServiceHelper.load("tda_budgetbill", budgetProp, qFilters);
        if (EmptyUtil.isNoEmpty(budgetDs)) {
            budgetAmt = budgetDs[0].getBigDecimal(budgetProp);
        }

        //相关预算和环比增幅
        BigDecimal relBudgetAmt = currMonthAmt.subtract(budgetAmt);
        BigDecimal changeAmt = currMonthAmt.subtract(lastMonthAmt);
        BigDecimal changeRate = (lastMonthAmt.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
                : currMonthAmt.subtract(lastMonthAmt)
                .divide(lastMonthAmt, DEFAULT_SCALE, RoundingMode.HALF_UP);

        List<Object[]> dataSetRow = new ArrayList(1);
        dataSetRow.add(new Object[]{projectName, currMonthAmt, lastMonthAmt, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, budgetAmt, relBudgetAmt, changeAmt, changeRate, sort});

        return DecisionAnlsHelper.createRow(algoKey + ".createNetAssetsDs", fields, dataTypes, dataSetRow);
    }


    /**
     * 查询金额对应的字段，每个表单该字段名可能都不同，所以在此做处理
     *
     * @param formId
     * @return
     */
    private static String getAmtProp(String formId) {
        // 金额
        String amtProp = "amount";
        // The debt form stores its amount as totaldebt; every other form uses amount.
        if ("tda_findebtsumqrpt".equals(formId)) {
            amtProp = "totaldebt";
        }
        return amtProp;
    }

    /**
     * 查询区域对应的字段，每个表单该字段名可能都不同，所以在此做处理
     *
     * @param formId
     * @return
     */
    private static String getRegionProp(String formId) {
        // 区域
        String regionProp = "areatype";
        // The debt form splits by region; every other form splits by areatype.
        if ("tda_findebtsumqrpt".equals(formId)) {
            regionProp = "region";
        }
        return regionProp;
    }

    /**
     * 查询国内值，每个表单该字段名可能都不同，所以在此做处理
     *
     * @param formId
     * @return
     */
    private static String getDomesticValue(String formId) {
        //国内值
        String domesticValue = CashDomesticAndForeignQingAnlsPlugin.getDomesticType();
        // For the debt form the domestic marker comes from FinDebtSumDataPlugin, otherwise from
        // the cash plugin; getAmtMap compares it as a string with each region value.
        if ("tda_findebtsumqrpt".equals(formId)) {
            domesticValue = FinDebtSumDataPlugin.getDomesticType();
        }
        return domesticValue;
    }

    /**
     * 获取收益率map
     *
     * @param bizDs
     * @param algoKey
     * @return
     */
    private static Map<String, BigDecimal> getProfitRegionRate(DataSet bizDs, String algoKey) {
        // Balance-weighted average rate per isdomestic group: balances 100 and 300 at rates 2 and
        // 4 give temp 1400 over 400, so profit 3.5; a zero balance sum gives 0.
        Map<String, BigDecimal> result = new HashMap(4);
        // copy() leaves bizDs itself for getProfitTotalRate, which reads it afterwards.
        DataSet groupDs = bizDs.copy().groupBy(new String[]{"isdomestic"}).sum("fbalance").sum("fbalance*frate", "temp").finish();
        String sic = "isdomestic,fbalance,temp,case when fbalance=0 then 0 else temp*1.0/fbalance end as profit";
        groupDs = groupDs.select(sic).removeFields(new String[]{"temp"});
        Row row;
        for (Iterator iterator = groupDs.iterator(); iterator.hasNext(); ) {
            row = (Row) iterator.next();
            Integer region = row.getInteger("isdomestic");
            BigDecimal profit = row.getBigDecimal("profit");
            // Any isdomestic value other than REGION_DOMESTIC is stored under foreign.
            if (SynthesisProp.REGION_DOMESTIC.equals(region)) {
                result.put("domestic", profit);
            } else {
                result.put("foreign", profit);
            }
        }
        logger.info(algoKey + "收益率取数结果：" + result);
        return result;
    }

    /**
     * 获取总计收益
     *
     * @param bizDs
     * @return
     */
    private static BigDecimal getProfitTotalRate(DataSet bizDs) {
        BigDecimal profitTotalRate = BigDecimal.ZERO;
        // A constant column puts all rows into one group, so the loop sees at most one row; with
        // no input rows the result stays ZERO.
        bizDs = bizDs.addField("0", "groupfield");
        DataSet groupDs = bizDs.groupBy(new String[]{"groupfield"}).sum("fbalance").sum("fbalance*frate", "temp").finish();
        String sic = "fbalance,temp,case when fbalance=0 then 0 else temp*1.0/fbalance end as profit";
        groupDs = groupDs.select(sic).removeFields(new String[]{"temp"});
        Row row;
        for (Iterator iterator = groupDs.iterator(); iterator.hasNext(); ) {
            row = (Row) iterator.next();
            profitTotalRate = row.getBigDecimal("profit");
        }
        return profitTotalRate;
    }

    /**
     * 获取融资成本map
     *
     * @param bizDs
     * @param algoKey
     * @return
     */
    private static Map<String, BigDecimal> getFinCostRegionMap(DataSet bizDs, String algoKey) {
        Map<String, BigDecimal> result = new HashMap(4);
        // Average loan rate weighted by repayamount per region: 1000 at 4 and 3000 at 6 give 22000
        // over 4000, so 5.5; a zero repayment sum gives 0.
        DataSet groupDs = bizDs.copy().groupBy(new String[]{"region"}).sum("repayamount * loanrate", "avasumrateamount").sum("repayamount", "avasumamount").finish().addField("case when avasumamount = 0 then 0 else avasumrateamount/avasumamount end", "avasumrate");
        Row row;
        for (Iterator iterator = groupDs.iterator(); iterator.hasNext(); ) {
            row = (Row) iterator.next();
            // A row whose region cannot be read as an int, such as a null region failing to unbox,
            // is logged and skipped instead of aborting the map.
            try {
                int region = row.getInteger("region");
                BigDecimal avaSumRate = row.getBigDecimal("avasumrate");
                if (SynthesisProp.REGION_DOMESTIC.intValue() == region) {
                    result.put("domestic", avaSumRate);
                } else {
                    result.put("foreign", avaSumRate);
                }
            } catch (Exception e) {
                logger.info(algoKey + "融资成本取数错误：", e);
            }
        }
        logger.info(algoKey + "融资成本取数结果：" + result);
        return result;
    }


    private static BigDecimal getFinCostTotalRate(DataSet bizDs) {
        // Same repayment weighting over all rows through a constant group; returns ZERO when the
        // DataSet has no rows.
        BigDecimal finCostTotalRate = BigDecimal.ZERO;
        bizDs = bizDs.addField("0", "groupfield");
        DataSet groupDs = bizDs.groupBy(new String[]{"groupfield"}).sum("repayamount * loanrate", "avasumrateamount").sum("repayamount", "avasumamount").finish().addField("case when avasumamount = 0 then 0 else avasumrateamount/avasumamount end", "avasumrate");
        Row row;
        for (Iterator iterator = groupDs.iterator(); iterator.hasNext(); ) {
            row = (Row) iterator.next();
            finCostTotalRate = row.getBigDecimal("avasumrate");
        }
        return finCostTotalRate;
    }

    /**
     * 融资偿还额ds
     *
     * @param paramMap
     * @param date
     * @param orgIds
     * @param algoKey
     * @return
     */
    private static DataSet getFinCostDs(Map<String, Object> paramMap, Date date, List<Long> orgIds, String algoKey) {
        // getLong("id") is called on all three objects, so orgview, org and currency must all be
        // present in paramMap.
        DynamicObject orgView = (DynamicObject) paramMap.get("orgview");
        DynamicObject org = (DynamicObject) paramMap.get("org");
        DynamicObject currency = (DynamicObject) paramMap.get("currency");

        // Only non-equity financing rows are kept, and repayamount is replaced by itself plus the
        // row and column offset fields of MergeOffsetHandler before any weighting.
        return FinanceDataHelper.getFinanceDataSet(algoKey + ".getFinCostDs", orgIds, date, currency.getLong("id"), orgView.getLong("id"), org.getLong("id")).filter("isequity = false")
                .updateField("repayamount", String.join("+", new String[]{"repayamount", MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME}));
    }

    /**
     * 获取业务ds数据的map（金额，债务）
     *
     * @param bizDs
     * @param regionProp
     * @param amtProp
     * @param domesticVal
     * @param algoKey
     * @return
     */
    private static Map<String, BigDecimal> getAmtMap(DataSet bizDs, String regionProp, String amtProp, String domesticVal, String algoKey) {
        Map<String, BigDecimal> result = new HashMap(4);
        // One row per region value; every non-domestic value writes the same foreign key, so only
        // the last such group read remains.
        DataSet groupDs = bizDs.groupBy(new String[]{regionProp}).sum(amtProp).finish();
        Row row;
        for (Iterator iterator = groupDs.iterator(); iterator.hasNext(); ) {
            row = (Row) iterator.next();
            String areaType = row.getString(regionProp);
            BigDecimal amount = row.getBigDecimal(amtProp);
            if (domesticVal.equals(areaType)) {
                result.put("domestic", amount);
            } else {
                result.put("foreign", amount);
            }
        }
        logger.info(algoKey + "货币资金有息负债取数结果：" + result);
        return result;
    }

    /**
     * 流动负债月份查询条件
     *
     * @param queryDate
     * @param paramsObjs
     * @return
     */
    public static QFilter getLiquidityQFilter(Date queryDate, Object[] paramsObjs) {
        // Builds four OR-ed year/period pairs for the four months before queryDate and writes
        // their values into paramsObjs, which the caller must size to at least 8 and may read
        // afterwards; a query date in period 2 yields periods 1, 12, 11 and 10, the last three in
        // the previous year.
        StringBuilder sb = new StringBuilder();

        for (int i = 1; i <= 4; i++) {
            Date month = DateUtils.getFirstDateOfAnyMonth(queryDate, -i);
            sb.append("(accountyear = ? and accountperiod = ?)");
            if (i != 4) {
                sb.append(" or ");
            }
            paramsObjs[2 * (i - 1)] = DateUtils.getYear(month);
            paramsObjs[2 * i - 1] = DateUtils.getMonth(month);
        }
        return QFilter.of(sb.toString(), paramsObjs);
    }

    /**
     * 流动负债月份查询条件
     *
     * @param queryDate
     * @param i
     * @return
     */
    private static QFilter getLiquidityQFilter(Date queryDate, int i) {
        // Single-month variant: i is a month offset from queryDate, -1 for the current report
        // month and -2 for the one before it.
        Date month = DateUtils.getFirstDateOfAnyMonth(queryDate, i);
        QFilter dateFilter = new QFilter("accountyear", "=", DateUtils.getYear(month));
        dateFilter.and("accountperiod", "=", DateUtils.getMonth(month));
        return dateFilter;
    }

    /**
     * 获取业务ds
     *
     * @param formId
     * @param qFilters
     * @return
     * @throws Exception
     */
    private static DataSet getBizDs(String formId, QFilter[] qFilters) throws Exception {
        // The debt form is read through FinDebtByRegionDataPlugin and every other form through the
        // cash plugin; both are called via IDataSnapExecute.data.
        AbstractDecisionAnlsQingDataPlugin plugin = new CashDomesticAndForeignQingAnlsPlugin();
        if ("tda_findebtsumqrpt".equals(formId)) {
            plugin = new FinDebtByRegionDataPlugin();
        }
        return ((IDataSnapExecute) plugin).data(formId, "", qFilters);
    }


    /**
     * 月份查询条件
     *
     * @param queryDate
     * @param i
     * @return
     */
    private static QFilter getMonthFilter(Date queryDate, int i) {
        // Matches snapshot rows whose querydate equals the last day of the month i months from
        // queryDate.
        Date lastMonthEndDate = DateUtils.getLastDateOfAnyMonth(queryDate, i);
        return new QFilter("querydate", "=", lastMonthEndDate);
    }

    /**
     * 创建空ds
     *
     * @param projectName
     * @param sort
     * @param algoKey
     * @return
     */
    private static DataSet createEmptyDataSet(String projectName, int sort, String algoKey) {
        // Keeps the project name and sort so the union still shows a placeholder row in the right
        // position; every value column is zero.
        List<Object[]> dataSetRow = new ArrayList(1);
        dataSetRow.add(new Object[]{projectName, 0, 0, 0, 0, 0, 0,
                BigDecimal.ZERO, BigDecimal.ZERO, 0, 0, sort});

        return DecisionAnlsHelper.createRow(algoKey + ".createNetAssetsDs", fields, dataTypes, dataSetRow);
    }


}
