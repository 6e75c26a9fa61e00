/*
 * Chains two steps: loan rows come from InterCompanyLoansDataHelper with the same arguments, and
 * FinanceInterestBearLiaDisDatahelper.byRepaymentPlan then spreads them over their repayment plans
 * as of queryDate.
 */
package kd.tmc.tda.common.helper;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;

/**
 * 企业间借贷按预计还款日分布：未还借贷的还款计划逐行列示（同 FinanceInterestBearLiaDisDatahelper）
 */
public class InterCompanyLoansTermHelper {

    private InterCompanyLoansTermHelper() {
    }

    /**
     * @return InterCompanyLoansDataHelper 的字段加 exrepaymentdate、residueterm，每条未还计划一行，金额为该期未还本金
     */
    public static DataSet getInterLoanTermData(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId,
            Long orgId, DataSet orgDateSet, boolean isDebt, String comloanRange) {
        DataSet bills = InterCompanyLoansDataHelper.getInterCompanyLoanData(algoKey, orgIds, queryDate, baseCurrency, orgViewId, orgId,
            orgDateSet, isDebt, comloanRange);
        return FinanceInterestBearLiaDisDatahelper.byRepaymentPlan(algoKey, bills, queryDate);
    }
}
