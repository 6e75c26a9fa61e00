/*
 * Collects the equity-type financing balances at up to four points in time: the query date, the
 * end of the previous month, the same month-end a year earlier, and the date getLastYearDate
 * derives from it. Each point is a separate FinanceDataHelper query without offsetting. The
 * results are unioned, and each row is tagged with its point as yyyyMMdd.
 */
package kd.tmc.tda.common.helper;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 权益类融资（isequity）在查询日、上月末、去年同月末和去年年末的余额，datestring 为时点 yyyyMMdd
 */
public class FinanceEquityDataHelper {

    private FinanceEquityDataHelper() {
    }

    public static DataSet getFinanceDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId) {
        Date lastYearMonth = DateUtils.getLastDateOfAnyMonth(queryDate, -12);
        // The LinkedHashSet drops points that are the same date and keeps their insertion order.
        Set<Date> dates = new LinkedHashSet<>(4);
        dates.add(queryDate);
        dates.add(DateUtils.getLastDateOfAnyMonth(queryDate, -1));
        dates.add(lastYearMonth);
        dates.add(DateUtils.getLastYearDate(lastYearMonth));
        DataSet result = null;
        for (Date date : dates) {
            DataSet ds = FinanceDataHelper.getFinanceDataSet(algoKey, orgIds, date, baseCurrency, orgViewId, 0L).filter("isequity = true")
                    .select("org, '" + DateUtils.formatString(date, "yyyyMMdd") + "' datestring, repayamount, loanrate, bizdate, firstredeemdate");
            result = result == null ? ds : result.union(ds);
        }
        return result;
    }
}
