/*
 * Queries audited credit limits of the given organizations that are in force on the query date,
 * then normalizes bank category and domestic flag per row. It keeps the original-currency amounts
 * beside the report-currency ones, and then converts the total and used amounts to the report
 * currency for the org view.
 */
package kd.tmc.tda.common.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;

/**
 * 授信额度：授信主体在查询日有效（已生效、未到期、未关闭）的授信，额度折报告币
 * <p>cfm_creditlimit：creditno, contractno, org 授信主体, banktype 授信机构类型, bank 授信机构（bd_finorginfo：name,
 * finorgtype.type, bank_cate, country）, creditprop, credittype, currency, totalamt 授信额度, useamt 已用额度,
 * startdate, enddate, guartype 担保方式, closedate 关闭日期, billstatus</p>
 */
public class CreditDataHelper {

    private static final String CREDIT_LIMIT = "cfm_creditlimit";

    /**
     * Compared with the bank country's two-letter code; a missing or empty code also counts as
     * domestic.
     */
    private static final String DOMESTIC_COUNTRY = "CN";

    private CreditDataHelper() {
    }

    /**
     * @return org, totalamt, useamt（折报告币）, originaltotalamt, originaluseamt（原币）, rate, isdomestic '1'/'0',
     * finorgtype, bankcate（无银行类别为 0）, bankname, 以及明细字段 id, creditno, contractno, banktype, bankorgname,
     * creditprop, credittypename, currency, currencyname, startdate, enddate, guartype, closedate
     */
    public static DataSet getAllCreditLimit(String algoKey, Long orgViewId, List<Long> orgIds, Date queryDate, Long baseCurrency) {
        // A limit is in force when start date ≤ query date ≤ end date and it is either unclosed or
        // closed after the query date, so a limit closed exactly on the query date is excluded.
        QFilter filter = new QFilter("org", "in", orgIds)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("startdate", "<=", queryDate)
                .and("enddate", ">=", queryDate)
                .and(new QFilter("closedate", "is null", null).or(new QFilter("closedate", ">", queryDate)));
        String props = "id, org, creditno, contractno, banktype, bank.name bankorgname, bank.finorgtype.type finorgtype,"
                + " bank.bank_cate.id bankcate, bank.bank_cate.name bankname, bank.country.twocountrycode countrycode,"
                + " creditprop, credittype.name credittypename, currency, currency.name currencyname,"
                + " totalamt, useamt, startdate, enddate, guartype, closedate";
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, CREDIT_LIMIT, props, filter.toArray(), null);
        // Copies totalamt and useamt into originaltotalamt and originaluseamt before conversion so
        // the source-currency values survive. A null bank category becomes 0L so later grouping
        // sees a number.
        ds = ds.select("id, org, creditno, contractno, banktype, bankorgname, finorgtype,"
                + " case when bankcate is null then 0L else bankcate end as bankcate, bankname,"
                + " case when countrycode is null or countrycode = '' or countrycode = '" + DOMESTIC_COUNTRY + "' then '1' else '0' end as isdomestic,"
                + " creditprop, credittypename, currency, currencyname, totalamt originaltotalamt, useamt originaluseamt,"
                + " totalamt, useamt, startdate, enddate, guartype, closedate");
        // Only totalamt and useamt are converted, per row by its currency column at the query-date
        // rate.
        return AmountTransHelper.tranDataSetRate(ds, orgViewId, baseCurrency, "currency",
                new HashSet<>(Arrays.asList("totalamt", "useamt")), queryDate);
    }
}
