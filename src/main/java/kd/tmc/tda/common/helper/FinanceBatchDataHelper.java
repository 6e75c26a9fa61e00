/*
 * Builds a twelve-point series of interest-bearing debt: the query date plus the month ends of the
 * previous eleven months. For each point it takes FinanceDataHelper's debt rows, drops equity rows
 * and stamps the month. It then emits three slices: total stock, rows whose interest starts in
 * that year and rows whose interest starts in that month. select projects every slice into the
 * same columns with labelled finance type, currency group and term bucket, and all points and
 * slices are unioned into one DataSet.
 */
package kd.tmc.tda.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.enums.CurrencyTypeEnum;
import kd.tmc.tda.common.enums.FinanceTermYearEnum;
import kd.tmc.tda.common.enums.FinanceTypeEnum;

/**
 * 融资时点成本：查询日及之前 11 个月末的带息负债（不含权益类），每个时点按存量、本年新增、本月新增各一份
 * <p>存量含行、列抵消，新增只含行抵消；合并抵消以 orgIds 的第一个组织（查询组织）为准</p>
 */
public class FinanceBatchDataHelper {

    /**
     * The number of points, including the query date itself.
     */
    private static final int MONTHS = 12;

    private FinanceBatchDataHelper() {
    }

    /**
     * @return datestr yyyyMM, date yyyy-MM, param ALL/CurrentYear/CurrentMonth, paramname, financetype, financetypename,
     * currencysort 0 人民币 1 美元 2 港币 3 其他, currencytypename, term 原始期限区间 1-6, termname, repayamount, loanrate
     */
    public static DataSet getFinanceDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId) {
        // The first org id is passed as the consolidation org, or 0 when there are no ids.
        Long orgId = orgIds == null || orgIds.isEmpty() ? 0L : orgIds.get(0);
        List<Date> dates = new ArrayList<>(MONTHS);
        // The first point is the query date itself, not its month end. i = 1..11 add the last day
        // of each earlier month, so a query in month 6 reaches back to the end of month 7 of the
        // previous year.
        dates.add(queryDate);
        for (int i = 1; i < MONTHS; i++) {
            dates.add(DateUtils.getLastDateOfAnyMonth(queryDate, -i));
        }
        DataSet result = null;
        for (Date date : dates) {
            DataSet ds = FinanceDataHelper.getFinanceDataSet(algoKey, orgIds, date, baseCurrency, orgViewId, orgId).filter("isequity = false")
                    .addFields(new String[]{"'" + DateUtils.formatString(date, "yyyyMM") + "'", "'" + DateUtils.formatString(date, "yyyy-MM") + "'"},
                        new String[]{"datestr", "date"});
            // Stock applies both row and column offsets, while the new-business slices apply only
            // the row offset.
            DataSet stock = select(ds.copy(), "ALL", "存量数据", "FinanceBatchDataHelper_0", "repayamount + rowoffset + coloffset");
            // ds is used three times, so the first two slices read copies and the month slice
            // filters ds itself. The year and month starts are formatted into the expression
            // through to_date.
            DataSet year = select(ds.copy().filter("startintdate >= to_date('" + DateUtils.formatString(DateUtils.getFirstYearDate(date), "yyyy-MM-dd")
                    + "', 'yyyy-MM-dd')"), "CurrentYear", "本年新增", "FinanceBatchDataHelper_1", "repayamount + rowoffset");
            DataSet month = select(ds.filter("startintdate >= to_date('" + DateUtils.formatString(DateUtils.getFirstDayOfMonth(date), "yyyy-MM-dd")
                    + "', 'yyyy-MM-dd')"), "CurrentMonth", "本月新增", "FinanceBatchDataHelper_2", "repayamount + rowoffset");
            DataSet dated = stock.union(year, month);
            result = result == null ? dated : result.union(dated);
        }
        return result;
    }

    private static DataSet select(DataSet ds, String param, String paramName, String resId, String amount) {
        // The case expression maps each term-bucket number to its text for the termname column.
        StringBuilder termCase = new StringBuilder("case");
        for (FinanceTermYearEnum term : FinanceTermYearEnum.values()) {
            termCase.append(" when termyear = '").append(term.getNumber()).append("' then '").append(term.getText()).append('\'');
        }
        // An empty termyear column is added first, because TermYearFunction's meta must already
        // contain it. select later exposes termyear as term, replacing the original term.
        DataSet withTerm = ds.addField("''", "termyear");
        ds = withTerm.map(new TermYearFunction(withTerm.getRowMeta()));
        // financetype 0, 1 and 2 get the bank, bond and company labels, and anything else gets the
        // other label. CNY, USD and HKD sort as 0 to 2, and every other currency sorts as 3.
        return ds.select("datestr, date, '" + param + "' param, '" + ResManager.loadKDString(paramName, resId, "tmc-tda-common") + "' paramname,"
            + " financetype, case when financetype = 0 then '" + FinanceTypeEnum.BANK.getText() + "' when financetype = 1 then '"
            + FinanceTypeEnum.BOND.getText() + "' when financetype = 2 then '" + FinanceTypeEnum.COMPANY.getText() + "' else '"
            + FinanceTypeEnum.OTHER.getText() + "' end as financetypename,"
            + " case when currencynumber = 'CNY' then 0 when currencynumber = 'USD' then 1 when currencynumber = 'HKD' then 2 else 3 end as currencysort,"
            + " case when currencynumber = 'CNY' then '" + CurrencyTypeEnum.CNY.getName() + "' when currencynumber = 'USD' then '"
            + CurrencyTypeEnum.USD.getName() + "' when currencynumber = 'HKD' then '" + CurrencyTypeEnum.HKD.getName() + "' else '"
            + CurrencyTypeEnum.OTHER.getName() + "' end as currencytypename,"
            + " termyear term, " + termCase + " end as termname, " + amount + " as repayamount, loanrate");
    }

    /**
     * 原始期限区间编号（FinanceTermYearEnum）
     */
    private static final class TermYearFunction extends MapFunction {

        /**
         * Holds the input meta, which already includes termyear and is also the output meta.
         */
        private final RowMeta rowMeta;

        TermYearFunction(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }

        @Override
        public Object[] map(Row row) {
            String[] fields = rowMeta.getFieldNames();
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                // Every column is copied as is, except termyear, which takes the bucket number
                // that FinanceTermYearEnum derives from the row's term text.
                values[i] = "termyear".equals(fields[i]) ? FinanceTermYearEnum.getTermYearNumber(row.getString("term")).getNumber() : row.get(fields[i]);
            }
            return values;
        }
    }
}
