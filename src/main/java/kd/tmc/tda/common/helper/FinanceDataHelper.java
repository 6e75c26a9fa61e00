/*
 * Builds one row per interest-bearing financing from loan, bond and lease bills, with the
 * principal balance at the query date. For each bill type, audited bills that have started
 * accruing interest are left-joined to the summed audited repayments up to that date.
 * Classification columns are then derived in SQL-like expressions, and bills that are fully repaid
 * are dropped. Amounts are converted into the base currency. Each row then gets its original term
 * and an intra-group offset type, and that type becomes negative row or column offset amounts.
 * When orgId is 0 or null, no row is offset.
 */
package kd.tmc.tda.common.helper;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 带息融资：查询日未还清的借款（银行借款、银团、企业借款、委托贷款）、债券、融资租赁和权益类融资，余额 = 提款金额 - 查询日前已还本金
 * <p>cfm_loanbill 借款/债券、fl_leasecontractbill 租赁合同：org 借款人, loantype, creditortype 债权人类型, creditor 债权人
 * （金融机构含 bank_cate、country、org，内部单位为组织）, textcreditor, currency, drawamount, bizdate, startintdate, expiredate,
 * finproduct, 利率与还款方式字段, isequity 权益类, perpetualbond 永续债, repayplan 还款计划（exrepaydate, exrepayamount）；
 * 已还本金：cfm_repaymentbill / fl_rentpaybill 的 loans.e_loanbill、loans.e_repayamount</p>
 */
public class FinanceDataHelper {

    private static final String LOAN_BILL = "cfm_loanbill";

    private static final String LEASE_BILL = "fl_leasecontractbill";

    /**
     * Pairs each bill entity with its repayment entity; index 0 is the bill and index 1 is the
     * repayment. The other helpers in this package reuse this table.
     */
    static final String[][] REPAY_BILLS = {{LOAN_BILL, "cfm_repaymentbill"}, {LEASE_BILL, "fl_rentpaybill"}};

    private static final String SELECT_FIELDS = "id, billno, contractno, contractname, org, org company, loantype, creditortype,"
            + " creditor.id creditor, creditor.org.id creditorbu, textcreditor, creditor.bank_cate.id bankcate, creditor.bank_cate.name bankcatename,"
            + " creditor.country.twocountrycode countrycode, currency, currency.number currencynumber, currency.name currencyname,"
            + " drawamount, bizdate, startintdate, expiredate, cleardate, finproduct.id finproduct, finproduct.name finproductname,"
            + " interesttype, loanrate, startloanrate, referencerate.id referencerate, referenceratevalue, ratefloatpoint, rateadjustdate,"
            + " rateadjustcycletype, rateadjustcycle, basis, repaymentway, settleintmode, guarantee, drawway, isrenewal, renewalexpiredate,"
            + " isequity, perpetualbond, firstredeemterm, firstredeemdate";

    /**
     * Creditor types treated as inside the group; they drive creditororg, isoutgroup and
     * offsetting.
     */
    private static final String IN_GROUP = "creditortype in ('innerunit', 'fincom', 'settlecenter')";

    private static final String NONE = "none";

    private static final String ROW = "row";

    private static final String COL = "col";

    private FinanceDataHelper() {
    }

    /**
     * @param orgId 合并抵消的查询组织，0 表示不抵消
     * @return 每笔融资一行：余额 repayamount / srcrepayamount，提款 drawamount / srcdrawamount，rate，rowoffset、coloffset，
     * isequity, isoutgroup, financetype, financemode, sourcetype, bankcate, region, realregion, term 等
     */
    public static DataSet getFinanceDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId, Long orgId) {
        // A balance greater than 0 keeps only financings that are still unpaid at the query date.
        DataSet ds = queryBills(algoKey, orgIds, queryDate).filter("srcrepayamount > 0");
        // Only drawamount and repayamount are converted; srcdrawamount and srcrepayamount keep the
        // original currency.
        ds = AmountTransHelper.tranDataSetRate(ds, orgViewId, baseCurrency, "currency",
                new HashSet<>(Arrays.asList("drawamount", "repayamount")), queryDate);
        // This step needs the term and offsettype placeholder columns added in queryBills, because
        // the map reuses the incoming row meta.
        ds = addTermAndOffsetType(ds, orgIds, orgViewId, orgId);
        // Exactly one of the two offset columns can be nonzero, and it holds the negated
        // base-currency balance. For example, a row-offset balance of 500 gives a row offset of
        // -500 and a column offset of 0.
        return ds.addFields(new String[]{"case when offsettype = '" + ROW + "' then 0.0 - repayamount else 0.0 end",
            "case when offsettype = '" + COL + "' then 0.0 - repayamount else 0.0 end"},
            new String[]{MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME}).removeFields(new String[]{"offsettype"});
    }

    /**
     * 查询日已起息的全部单据（含已还清的），srcrepayamount 为查询日原币余额，并带融资分类字段
     */
    static DataSet queryBills(String algoKey, List<Long> orgIds, Date queryDate) {
        DataSet ds = null;
        for (String[] entities : REPAY_BILLS) {
            DataSet bills = queryWithBalance(algoKey, entities[0], entities[1], orgIds, queryDate);
            // The union needs both entities to return the same SELECT_FIELDS columns in the same
            // order.
            ds = ds == null ? bills : ds.union(bills);
        }
        // financetype is 1 for bonds, 2 for ec/entrust, and 0 for loan or sl owed to bank/finorg,
        // with 3 otherwise. For in-group creditors, creditororg is the creditor itself when it is
        // an inner unit and the creditor's organization otherwise; outside the group it is 0. A
        // missing country code counts as domestic.
        return ds.select("id, billno, contractno, contractname, org, company, loantype, creditortype, creditor, textcreditor,"
                + " case when " + IN_GROUP + " then (case when creditortype = 'innerunit' then creditor else creditorbu end) else 0L end as creditororg,"
                + " case when creditortype = 'bank' and bankcate is not null then bankcate else 0L end as bankcate, bankcatename,"
                + " case when countrycode is null or countrycode = 'CN' then 1 else 0 end as region,"
                + " case when countrycode is null or countrycode = 'CN' then 'R1' when countrycode in ('HK', 'MO', 'TW') then 'R2' else 'R3' end as realregion,"
                + " case when " + IN_GROUP + " then 0 else 1 end as isoutgroup,"
                + " case when loantype = 'bond' then 1 when loantype in ('ec', 'entrust') then 2"
                + " when loantype in ('loan', 'sl') and creditortype in ('bank', 'finorg') then 0 else 3 end as financetype,"
                + " case when loantype = 'bond' or isequity = true then 1 else 0 end as financemode,"
                + " case when loantype = 'bond' then 1 when loantype in ('ec', 'entrust') then 2 when loantype = 'lease' then 3 else 0 end as sourcetype,"
                + " currency, currencynumber, currencyname, drawamount srcdrawamount, drawamount, srcrepayamount, srcrepayamount repayamount,"
                + " bizdate, startintdate, expiredate, cleardate, '' term, finproduct, finproductname, interesttype, loanrate, startloanrate,"
                + " referencerate, referenceratevalue, ratefloatpoint, rateadjustdate, rateadjustcycletype, rateadjustcycle, basis,"
                + " repaymentway, settleintmode, guarantee, drawway, case when isrenewal = true then true else false end as isrenewal,"
                + " renewalexpiredate, case when isequity = true then true else false end as isequity,"
                + " case when perpetualbond = true then true else false end as perpetualbond, firstredeemterm, firstredeemdate,"
                + " '" + NONE + "' offsettype");
    }

    /**
     * @return 租赁合同单据标识
     */
    public static String getLeaseFormId() {
        return LEASE_BILL;
    }

    /**
     * 查询日已起息的单据，srcrepayamount 为查询日原币余额
     */
    private static DataSet queryWithBalance(String algoKey, String billEntity, String repayEntity, List<Long> orgIds, Date queryDate) {
        // Filtering with "< next day" keeps bills whose interest starts at any time on the query
        // date.
        Date nextDay = DateUtils.getNextDay(queryDate, 1);
        QFilter filter = new QFilter("org", "in", orgIds).and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("startintdate", "<", nextDay);
        DataSet bills = QueryServiceHelper.queryDataSet(algoKey, billEntity, SELECT_FIELDS, filter.toArray(), null);
        // Summing per billid gives at most one row per bill, so the left join cannot duplicate
        // bills.
        DataSet repaid = queryRepaid(algoKey, repayEntity, queryDate).groupBy(new String[]{"billid"}).sum("repayamount").finish();
        String[] fields = bills.getRowMeta().getFieldNames();
        // A bill with no repayments keeps its full drawn amount as its balance. For example, a
        // draw of 1000 with repayments of 300 and 200 leaves 500.
        return bills.leftJoin(repaid).on("id", "billid").select(fields, new String[]{"repayamount"}).finish()
                .addField("case when repayamount is null then drawamount else drawamount - repayamount end", "srcrepayamount")
                .removeFields(new String[]{"repayamount"});
    }

    /**
     * 查询日（含）前已还本金，每笔还款一行：billid, repayamount, bizdate
     */
    static DataSet queryRepaid(String algoKey, String repayEntity, Date queryDate) {
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("bizdate", "<", DateUtils.getNextDay(queryDate, 1));
        return QueryServiceHelper.queryDataSet(algoKey, repayEntity,
                "loans.e_loanbill billid, case when loans.e_repayamount is null then 0.0 else loans.e_repayamount end as repayamount, bizdate",
                filter.toArray(), null);
    }

    /**
     * 原始期限 term（起息日至到期日），集团内融资按查询组织的下级单位判断抵消方式：
     * 债权人不在查询范围内不抵消；借贷双方属于同一下级单位时行抵消，否则列抵消
     */
    private static DataSet addTermAndOffsetType(DataSet ds, List<Long> orgIds, Long orgViewId, Long orgId) {
        // Merge offsetting is on only for a real query organization. Otherwise both lookups are
        // empty and offsetType returns none.
        boolean merge = orgId != null && orgId != 0L;
        Map<Long, Long> unitOfOrg = merge ? unitsUnder(TmcOrgDataHelper.getOrgDateSet(orgViewId), orgId) : Collections.emptyMap();
        Set<Long> scope = merge ? new HashSet<>(orgIds) : Collections.emptySet();
        RowMeta rowMeta = ds.getRowMeta();
        String[] fields = rowMeta.getFieldNames();
        return ds.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }

            @Override
            public Object[] map(Row row) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    values[i] = row.get(fields[i]);
                }
                // The term is the year/month/day difference from the interest start date to the
                // expiry date.
                values[rowMeta.getFieldIndex("term")] = DateUtils.getDiff_ymd(row.getDate("startintdate"), row.getDate("expiredate"));
                // creditororg is 0 for creditors outside the group, so these rows resolve to none
                // unless 0 is in scope.
                values[rowMeta.getFieldIndex("offsettype")] = offsetType(unitOfOrg, scope, row.getLong("org"), row.getLong("creditororg"));
                return values;
            }
        });
    }

    /**
     * @return 查询组织的各下级单位及其下属组织 → 该下级单位
     */
    static Map<Long, Long> unitsUnder(DataSet orgDateSet, Long orgId) {
        Map<Long, Long> parentOf = new HashMap<>(16);
        for (Row row : orgDateSet) {
            // Maps each organization in the view to its parent.
            parentOf.put(row.getLong("rowid"), row.getLong("pid"));
        }
        Map<Long, Long> unitOfOrg = new HashMap<>(16);
        for (Long org : parentOf.keySet()) {
            Long node = org;
            // Climbs until the current node's parent is orgId, or until a node without a parent is
            // reached. The node found is the direct subordinate of orgId.
            while (node != null && parentOf.get(node) != null && !orgId.equals(parentOf.get(node))) {
                node = parentOf.get(node);
            }
            // Organizations outside orgId's subtree are left out, and so is orgId itself. For
            // example, if 5's parent is 3 and 3's parent is orgId 1, then both 5 and 3 map to 3.
            if (node != null && orgId.equals(parentOf.get(node))) {
                unitOfOrg.put(org, node);
            }
        }
        return unitOfOrg;
    }

    /**
     * @return 抵消方式：债权人组织不在范围内为 none，借贷双方属于同一下级单位为 row，否则为 col
     */
    static String offsetType(Map<Long, Long> unitOfOrg, Set<Long> scope, Long borrower, Long creditorOrg) {
        // The creditor must be one of the queried organizations for any offset to apply.
        if (creditorOrg == null || !scope.contains(creditorOrg)) {
            return NONE;
        }
        Long borrowerUnit = unitOfOrg.get(borrower);
        // A borrower with no subordinate unit always gets a column offset.
        return borrowerUnit != null && borrowerUnit.equals(unitOfOrg.get(creditorOrg)) ? ROW : COL;
    }
}
