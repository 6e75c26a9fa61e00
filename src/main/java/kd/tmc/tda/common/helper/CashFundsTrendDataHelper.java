package kd.tmc.tda.common.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;

/**
 * 资金头寸趋势：查询日及之前 11 个月月末的资金头寸（取数口径同 CashFundsDataHelper），按组织、抵消标识、月份汇总，
 * bizdate 为月份（yyyyMM），金额为本位币
 */
public class CashFundsTrendDataHelper {

    private static final String[] GROUP_FIELDS = {"company", "isoffset", "bizdate"};

    private CashFundsTrendDataHelper() {
    }

    /**
     * 近 12 期资金头寸
     *
     * @param algoKey   算法标识
     * @param orgIds    资金所属组织
     * @param queryDate 查询日期
     * @param paramMap  查询参数（orgview、basecurrency）
     * @param isOffset  是否标记合并抵消（同 CashFundsDataHelper.getFundDataSet）
     * @return company, isoffset, bizdate(yyyyMM), amount, realvalibalance, realrestrictedamt
     */
    public static DataSet getFundDataSet(String algoKey, List<Long> orgIds, Date queryDate, Map<String, Object> paramMap,
            boolean isOffset) {
        return CashFundsDataHelper.getFundDataSet(algoKey, orgIds, queryDate, paramMap, true, isOffset)
                .select("company,isoffset,to_char(bizdate,'yyyyMM') bizdate,amount,realvalibalance,realrestrictedamt")
                .groupBy(GROUP_FIELDS).sum("amount").sum("realvalibalance").sum("realrestrictedamt").finish();
    }
}
