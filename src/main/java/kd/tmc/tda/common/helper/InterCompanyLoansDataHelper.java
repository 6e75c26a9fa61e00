/*
 * Builds one row per outstanding enterprise or entrusted loan on the query date. From the
 * borrowing side it reads the bills of orgIds; from the lending side it reads bills whose creditor
 * org is in orgIds. Org names and country codes are loaded into a map first. Bills then come from
 * FinanceDataHelper.queryBills, are filtered, converted to the reporting currency and selected
 * into the FIELDS layout. A map function then fills the borrower name, the counterparty region on
 * the lending side, the term and its long or short label, and the row or column offset amounts.
 */
package kd.tmc.tda.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 企业间借贷：企业借款和委托贷款（cfm_loanbill loantype ec、entrust）在查询日的未还余额，借入方看 org，借出方看集团内债权人
 * <p>comloanRange 为 ingroup 时只含集团内单位之间的借贷，其他取值含集团外；region 为对方（借入方看债权人、借出方看借款人）
 * 所在地区，1 境内；集团内借贷按查询组织的下级单位行抵消或列抵消（同 FinanceDataHelper）</p>
 */
public class InterCompanyLoansDataHelper {

    /**
     * comloanRange value that keeps only bills with isoutgroup = 0; any other value, including
     * null, keeps both in-group and out-of-group loans.
     */
    private static final String IN_GROUP = "ingroup";

    /**
     * Must hold the same columns in the same order as the select in getInterCompanyLoanData,
     * because map() returns values by position in this order while reusing that select's RowMeta,
     * and looks up the slots it overwrites by name here.
     */
    private static final String[] FIELDS = {"org", "creditor", "finproduct", "currency", "region", "repayamount", "rowoffset", "coloffset",
        "loanrate", "isequity", "isoutgroup", "perpetualbond", "id", "billno", "contractno", "contractname", "finproductname", "creditortype",
        "textcreditor", "debtortype", "textdebtor", "realregion", "currencyname", "rate", "srcdrawamount", "drawamount", "srcrepayamount",
        "bizdate", "startintdate", "expiredate", "cleardate", "term", "interesttype", "referencerate", "referenceratevalue", "ratefloatpoint",
        "rateadjustdate", "rateadjustcycletype", "rateadjustcycle", "startloanrate", "basis", "repaymentway", "settleintmode", "guarantee",
        "isrenewal", "renewalexpiredate", "loantype", "termyearnumber", "termyeartext", "company"};

    private InterCompanyLoansDataHelper() {
    }

    /**
     * @param orgId      合并抵消的查询组织
     * @param orgDateSet 未使用
     * @param isDebt     true 借入方（org 在 orgIds），false 借出方（creditor 在 orgIds）
     * @return 每笔借贷一行，金额折报告币，loanrate 为年利率（%），company 为所看一方（借款人或债权人）
     */
    public static DataSet getInterCompanyLoanData(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId,
            Long orgId, DataSet orgDateSet, boolean isDebt, String comloanRange) {
        // Maps every bos_org id to {name, two-letter country code}; supplies textdebtor for both
        // sides and the borrower country on the lending side, and its key set is the bill org list
        // when lending.
        Map<Long, Object[]> orgs = new HashMap<>(16);
        for (Row row : QueryServiceHelper.queryDataSet(algoKey, "bos_org", "id, name, country.twocountrycode countrycode", null, null)) {
            orgs.put(row.getLong("id"), new Object[]{row.getString("name"), row.getString("countrycode")});
        }
        // Borrowing loads bills of orgIds only; lending loads bills of all orgs so loans made to
        // any borrower are found, then narrows by creditor below. Only ec and entrust bills with a
        // positive srcrepayamount are kept.
        DataSet ds = FinanceDataHelper.queryBills(algoKey, isDebt ? orgIds : new ArrayList<>(orgs.keySet()), queryDate)
                .filter("loantype in ('ec', 'entrust') and srcrepayamount > 0");
        if (!isDebt) {
            // Lending side keeps only loans whose creditor org is one of orgIds.
            ds = ds.filter("creditororg in orgIds", Collections.singletonMap("orgIds", orgIds));
        }
        if (IN_GROUP.equals(comloanRange)) {
            ds = ds.filter("isoutgroup = 0");
        }
        // Converts drawamount and repayamount to baseCurrency at the query-date rate for the org
        // view; rowoffset and coloffset are copied from repayamount afterwards, so they are
        // already in the reporting currency.
        ds = AmountTransHelper.tranDataSetRate(ds, orgViewId, baseCurrency, "currency", new HashSet<>(Arrays.asList("drawamount", "repayamount")), queryDate);
        // rowoffset and coloffset start equal to repayamount, and term, textdebtor and
        // termyeartext start as placeholders; map() overwrites all of them. company defaults to
        // the borrower org.
        ds = ds.select("org, creditororg creditor, finproduct, currency, region, repayamount, repayamount rowoffset, repayamount coloffset, loanrate,"
                + " isequity, isoutgroup, perpetualbond, id, billno, contractno, contractname, finproductname, creditortype, textcreditor,"
                + " 'innerunit' debtortype, '' textdebtor, realregion, currencyname, rate, srcdrawamount, drawamount, srcrepayamount, bizdate,"
                + " startintdate, expiredate, cleardate, term, interesttype, referencerate, referenceratevalue, ratefloatpoint, rateadjustdate,"
                + " rateadjustcycletype, rateadjustcycle, startloanrate, basis, repaymentway, settleintmode, guarantee, isrenewal, renewalexpiredate,"
                + " loantype, 0 termyearnumber, '' termyeartext, org company");
        // Offsets are classified against the subordinate units of orgId only when orgId is neither
        // null nor 0; otherwise offsetType receives an empty map and an empty scope.
        boolean merge = orgId != null && orgId != 0L;
        Map<Long, Long> unitOfOrg = merge ? FinanceDataHelper.unitsUnder(TmcOrgDataHelper.getOrgDateSet(orgViewId), orgId) : Collections.emptyMap();
        Set<Long> scope = merge ? new HashSet<>(orgIds) : Collections.emptySet();
        RowMeta rowMeta = ds.getRowMeta();
        List<String> fields = Arrays.asList(FIELDS);
        return ds.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }

            @Override
            public Object[] map(Row row) {
                // Copies the selected columns in FIELDS order before the derived slots are
                // overwritten.
                Object[] values = new Object[FIELDS.length];
                for (int i = 0; i < FIELDS.length; i++) {
                    values[i] = row.get(FIELDS[i]);
                }
                Long borrower = row.getLong("org");
                Long lender = row.getLong("creditor");
                // An org missing from the map gives a two-null array, so textdebtor becomes null
                // and the country counts as domestic below.
                Object[] borrowerOrg = orgs.getOrDefault(borrower, new Object[2]);
                values[fields.indexOf("textdebtor")] = borrowerOrg[0];
                // Lending side: company becomes the creditor, and region and realregion are
                // recomputed from the borrower's country. The borrowing side keeps the bill's own
                // region values.
                if (!isDebt) {
                    values[fields.indexOf("company")] = lender;
                    Object country = borrowerOrg[1];
                    // A null country or "CN" gives region 1; any other code gives 0.
                    values[fields.indexOf("region")] = country == null || "CN".equals(country) ? 1 : 0;
                    // A null country or "CN" gives R1, "HK", "MO" or "TW" give R2, and anything
                    // else gives R3; for example "HK" yields region 0 and realregion R2.
                    values[fields.indexOf("realregion")] = country == null || "CN".equals(country) ? "R1"
                            : Arrays.asList("HK", "MO", "TW").contains(country) ? "R2" : "R3";
                }
                String term = DateUtils.getDiff_ymd(row.getDate("startintdate"), row.getDate("expiredate"));
                values[fields.indexOf("term")] = term;
                // A term string containing "y" is labelled long-term unless it is exactly "1y". So
                // "1y" and strings without "y" are short-term.
                values[fields.indexOf("termyeartext")] = term.contains("y") && !"1y".equals(term)
                        ? ResManager.loadKDString("长期", "InterCompanyLoansDataHelper_0", "tmc-tda-common")
                        : ResManager.loadKDString("短期", "InterCompanyLoansDataHelper_1", "tmc-tda-common");
                // The side being viewed is passed first: borrower then lender when borrowing,
                // lender then borrower when lending.
                String offset = isDebt ? FinanceDataHelper.offsetType(unitOfOrg, scope, borrower, lender)
                        : FinanceDataHelper.offsetType(unitOfOrg, scope, lender, borrower);
                BigDecimal amount = row.getBigDecimal("repayamount");
                // A "row" result puts the negated amount in rowoffset, and a "col" result puts it
                // in coloffset. Any other result leaves both at zero. For example, repayamount 500
                // classed "row" gives rowoffset -500 and coloffset 0.
                values[fields.indexOf("rowoffset")] = "row".equals(offset) ? amount.negate() : BigDecimal.ZERO;
                values[fields.indexOf("coloffset")] = "col".equals(offset) ? amount.negate() : BigDecimal.ZERO;
                return values;
            }
        });
    }
}
