/*
 * Builds a DataSet of cash position rows for each query date: bank balances split into available
 * and restricted money, deposits net of withdrawals, and wealth products net of redemptions.
 * buildFundDataSet collects FundRow objects from the three query methods, enriches them with
 * institution, currency, exchange rate and company name, and appends them to a builder laid out by
 * FIELDS and TYPES. queryFundDataSet builds either for the requested companies or for a whole org
 * view that is cached and then filtered. markOffset may rewrite isoffset afterwards.
 */
package kd.tmc.tda.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CashTypeEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.cache.CacheManager;

/**
 * 资金头寸数据：查询日各组织的银行账户余额（拆分可用与受限）、在存的通知/定期/结构性存款和大额存单、在持的理财，
 * 附合作金融机构、银行类别、国家地区、币种，金额折算为本位币（paramMap 的 basecurrency，缺省为组织视图的本位币）。
 * <p>
 * 取数实体与字段：
 * <ul>
 * <li>bei_bankbalance 账户余额：id, billno, company, accountbank, currency, bizdate, amount, valibalance, modifytime；
 * 每个账户、币种取查询日（含）之前最近一天的余额</li>
 * <li>bd_accountbanks 银行账户：id, bankaccountnumber, bank（bd_finorginfo）, acctproperty, acctproperty.name, closedate；
 * 查询日前已销户的账户不计</li>
 * <li>bd_acctpurpose 账户用途：id, islimitusage（用途受限的账户余额全部计为受限）</li>
 * <li>am_restrictedfundsmanager 受限资金：businesstype '1' 受限（bankacct, currency, billno, restrictedamt, restricteddate），
 * '2' 解限（srcbillno, thistimeunblockamt, liftdate），已审核；无受限单的账户以 amount - valibalance 为受限金额</li>
 * <li>cim_deposit 存款：id, billno, org, currency, amount, intdate, expiredate, cleardate, interestrate, finaccountf7,
 * finaccount, finorginfo, investvarieties.name, investvarieties.investtype（notice/fixed/structure/huge）；
 * 起息日不晚于查询日、未结清或结清日晚于查询日，扣除 cim_release 支取（finbillno, amount, redeemdate）</li>
 * <li>cim_finsubscribe 理财申购：id, billno, org, currency, amount, valuedate, expiredate, cleardate, expectrate, iopv,
 * finaccountf7, finaccount, finorginfo, product.name；扣除 cim_redeem 赎回（finbillno, redeemway, copies, amount, redeemdate）</li>
 * <li>bd_finorginfo 金融机构：id, name, finorgtype.type, bank_cate, country, org；bd_bankcgsetting 银行类别：id, name, property；
 * bd_country：id, name, twocountrycode, threecountrycode；bd_currency：id, name, number；bos_org：id, name</li>
 * </ul>
 * 汇率取 bd_exrate（TmcBusinessBaseHelper.getExchangeRate），找不到时按 1 折算。
 */
public class CashFundsDataHelper {

    private static final String BANK_BALANCE = "bei_bankbalance";
    private static final String ACCOUNT_BANKS = "bd_accountbanks";
    private static final String ACCT_PURPOSE = "bd_acctpurpose";
    private static final String RESTRICTED_FUNDS = "am_restrictedfundsmanager";
    private static final String DEPOSIT = "cim_deposit";
    private static final String DEPOSIT_RELEASE = "cim_release";
    private static final String FIN_SUBSCRIBE = "cim_finsubscribe";
    private static final String FIN_REDEEM = "cim_redeem";
    private static final String FIN_ORG_INFO = "bd_finorginfo";
    private static final String BANK_CATE_SETTING = "bd_bankcgsetting";
    private static final String COUNTRY_ENTITY = "bd_country";
    private static final String CURRENCY_ENTITY = "bd_currency";
    private static final String ORG_ENTITY = "bos_org";

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String BILLNO = "billno";
    private static final String COMPANY = "company";
    private static final String CURRENCY = "currency";
    private static final String AMOUNT = "amount";
    private static final String VALIBALANCE = "valibalance";
    private static final String ACCOUNTBANK = "accountbank";
    private static final String BANKACCOUNTNUMBER = "bankaccountnumber";
    private static final String FINORG = "finorg";
    private static final String FINORGTYPE = "finorgtype";
    private static final String BUSINESSUNIT = "businessunit";
    private static final String ISOFFSET = "isoffset";
    private static final String BIZDATE = "bizdate";
    private static final String BILLSTATUS = "billstatus";
    private static final String CLEARDATE = "cleardate";
    private static final String CLOSEDATE = "closedate";
    private static final String EXPIREDATE = "expiredate";
    private static final String PRODUCTNAME = "productname";
    private static final String FUNDTYPEVALUE = "fundtypevalue";
    private static final String REDEEMWAY = "redeemway";
    private static final String COPIES_REDEEM = "copies_redeem";
    private static final String SUBSCRIBE_ING = "subscribe_ing";
    private static final String ONLINE = "online";
    private static final String OFFLINE = "offline";
    private static final String DOMESTIC_TWO_CODE = "CN";
    private static final String DOMESTIC_THREE_CODE = "CHN";
    private static final String YES = "1";
    private static final String NO = "0";
    private static final String OTHER_FINORGTYPE = "999";
    private static final String TMC_TDA_COMMON = "tmc-tda-common";

    private static final String ACCT_PARAM_FORM = "tda_acct_queryparamset";
    private static final String IS_SETTLEMENT_CENTER = "issettlementcenter";

    /**
     * 趋势取数的期数：查询日及之前 11 个月的月末
     */
    private static final int TREND_MONTHS = 12;

    /**
     * These are the deposit variety types that queryDepositRows loads; getCashType maps each to a
     * CashTypeEnum for the fund type columns.
     */
    private static final List<String> DEPOSIT_TYPES = Arrays.asList(InvestTypeEnum.notice.getValue(),
            InvestTypeEnum.fixed.getValue(), InvestTypeEnum.structure.getValue(), InvestTypeEnum.huge.getValue());

    /**
     * Institution type codes in this list are kept as they are; any other code, or none, is
     * written as OTHER_FINORGTYPE.
     */
    private static final List<String> KNOWN_FINORGTYPES = Arrays.asList("0", "1", "3", "4");

    /**
     * Each position here matches the same position in TYPES and in FundRow.toArray, 45 in each, so
     * adding a column means changing all three.
     */
    private static final String[] FIELDS = {"id", "company", "companyname", "currency", "currencyname", "currencynumber",
            "rate", "fundtype", "fundtypevalue", "fundtypename", "fundtypeorder", "detailbillno", "productname", "bankname",
            "bankcateid", "bankcatename", "bankcateproperty", "finorgtype", "accountbank", "bankaccountnumber", "acctproperty",
            "acctpropertyname", "limitusage", "businessunit", "isdomestic", "isdomestic_fund", "country", "countryname",
            "depositamountoriginal", "depositamountrpt", "amountoriginal", "amount", "valibalance", "realvalibalance",
            "realvalibalanceoriginal", "realrestrictedamt", "realrestrictedamtoriginal", "frate", "interestrate", "bizdate",
            "bizupdatedate", "startdate", "enddate", "deadline", "isoffset"};

    private static final DataType[] TYPES = {DataType.LongType, DataType.LongType, DataType.StringType, DataType.LongType,
            DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.IntegerType, DataType.StringType,
            DataType.StringType, DataType.IntegerType, DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.LongType,
            DataType.StringType, DataType.LongType, DataType.StringType, DataType.StringType, DataType.LongType,
            DataType.StringType, DataType.StringType, DataType.LongType, DataType.StringType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.DateType, DataType.DateType, DataType.DateType,
            DataType.DateType, DataType.StringType, DataType.StringType};

    private CashFundsDataHelper() {
    }

    /**
     * 资金头寸明细
     *
     * @param algoKey   算法标识
     * @param orgIds    资金所属组织
     * @param queryDate 查询日期
     * @param paramMap  查询参数（orgview、basecurrency）
     * @param isTrend   是否按趋势取数：是则取查询日及之前 11 个月月末的头寸，bizdate 为各期日期
     * @param isOffset  是否标记合并抵消（存放在本组织范围内的财务公司、启用结算中心参数时还有结算中心的资金 isoffset = '1'）；
     *                  否则为原始数据，isoffset 均为 '0'，由 getFundConcentrateDs 处理
     * @return 每个账户余额、存款、理财一行，金额为本位币（*original 为原币）
     */
    public static DataSet getFundDataSet(String algoKey, List<Long> orgIds, Date queryDate, Map<String, Object> paramMap,
            boolean isTrend, boolean isOffset) {
        // Built rows all carry isoffset '0' from FundRow.toArray; the settlement centre parameter
        // only matters when rows are marked.
        DataSet fundDataSet = queryFundDataSet(algoKey, orgIds, queryDate, paramMap, isTrend);
        if (isOffset) {
            fundDataSet = markOffset(fundDataSet, orgIds, isSettlementCenter());
        }
        return fundDataSet;
    }

    /**
     * 资金集中口径：未启用结算中心参数时排除结算中心的资金，并标记存放在本组织范围内财务公司（及结算中心）的资金为抵消
     *
     * @param parentBalance getFundDataSet(..., false, false) 的结果（可只含部分字段，需含 finorgtype、businessunit、isoffset）
     * @param orgIds        查询组织
     * @return 字段与输入相同
     */
    public static DataSet getFundConcentrateDs(DataSet parentBalance, List<Long> orgIds) {
        DataSet ds = parentBalance;
        boolean isSettlementCenter = isSettlementCenter();
        // With the parameter off, settlement centre rows are dropped here, and markOffset then
        // flags finance companies only.
        if (!isSettlementCenter) {
            ds = ds.filter("finorgtype != '" + FinOrgTypeEnum.CLEARINGHOUSE.getValue() + "'");
        }
        return markOffset(ds, orgIds, isSettlementCenter);
    }

    /**
     * The parameter is read afresh from tda_param_basic on each call.
     */
    private static boolean isSettlementCenter() {
        return BasicParamHelper.getAppBooleamParameter(ACCT_PARAM_FORM, IS_SETTLEMENT_CENTER);
    }

    private static DataSet markOffset(DataSet ds, List<Long> orgIds, boolean isSettlementCenter) {
        // With no companies, nothing can be held in scope, so every row is set to '0'.
        if (EmptyUtil.isEmpty(orgIds)) {
            return ds.updateField(ISOFFSET, "'" + NO + "'");
        }
        String finOrgTypeFilter = isSettlementCenter
                ? "(finorgtype = '" + FinOrgTypeEnum.FINCOMP.getValue() + "' or finorgtype = '" + FinOrgTypeEnum.CLEARINGHOUSE.getValue() + "')"
                : "finorgtype = '" + FinOrgTypeEnum.FINCOMP.getValue() + "'";
        // Builds a case expression over the rows. With companies 100 and 200, a finance company
        // row whose institution belongs to 200 gets '1' and one belonging to 300 gets '0'.
        // Settlement centre rows qualify the same way only when the parameter is on.
        String offsetExpr = "case when " + finOrgTypeFilter + " and businessunit in (" + TmcBusinessBaseHelper.idListToString(orgIds)
                + ") then '" + YES + "' else '" + NO + "' end";
        return ds.updateField(ISOFFSET, offsetExpr);
    }

    /**
     * 开启查询缓存时按组织视图的全部组织取数并缓存，再按查询组织过滤
     */
    private static DataSet queryFundDataSet(String algoKey, List<Long> orgIds, Date queryDate, Map<String, Object> paramMap,
            boolean isTrend) {
        // The org view drives caching, the default base currency and the organization used for
        // exchange rates.
        Long orgViewId = getOrgViewId(paramMap);
        Long baseCurrency = getBaseCurrency(paramMap, orgViewId);
        // Truncating to the day makes the cache key and every date comparison day-based; a missing
        // date means today.
        Date date = DateUtils.truncateDate(queryDate == null ? DateUtils.getCurrentDate() : queryDate);
        // The key leaves out the requested companies because the cached data covers every company
        // in the view and is filtered afterwards.
        String cacheKey = CashFundsDataHelper.class.getName() + "-cachekey-" + orgViewId + "-" + baseCurrency + "-"
                + DateUtils.formatString(date, "yyyyMMdd") + "-" + isTrend;
        // Caching needs an org view, the system query cache flag switched on, and this key not
        // marked as uncached. Otherwise rows are built for the requested companies only.
        if (orgViewId != null && SysParamHelper.getQueryCacheFlag() && !DataSetCacheManagerHelper.isNoCache(cacheKey)) {
            List<Long> allOrgIds = TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId);
            // The supplier builds for all companies of the view, so one cached result serves any
            // subset of them.
            DataSet allDs = CacheManager.getCacheOrElseGet(orgViewId, CashFundsDataHelper.class.getName(), cacheKey,
                    () -> buildFundDataSet(algoKey, allOrgIds, date, orgViewId, baseCurrency, isTrend));
            // A null company list becomes empty, so the filter parameter is always a list.
            List<Long> ids = orgIds == null ? Collections.emptyList() : orgIds;
            return allDs.filter("company in orgIds", Collections.singletonMap("orgIds", ids));
        }
        return buildFundDataSet(algoKey, orgIds, date, orgViewId, baseCurrency, isTrend);
    }

    private static DataSet buildFundDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long orgViewId,
            Long baseCurrency, boolean isTrend) {
        DataSetBuilder builder = Algo.create(algoKey + ".CashFundsDataHelper").createDataSetBuilder(new RowMeta(FIELDS, TYPES));
        // No companies gives an empty DataSet that still has the full column layout.
        if (EmptyUtil.isEmpty(orgIds)) {
            return builder.build();
        }
        // The view's root organization is used for exchange rate lookups; with no view it stays
        // null.
        String rootOrgId = orgViewId == null ? null : TmcOrgDataHelper.getOrgRootId(orgViewId);
        Long rateOrgId = rootOrgId == null ? null : Long.valueOf(rootOrgId);
        // Every date runs all queries and lookups again, so a trend request costs twelve rounds of
        // queries.
        for (Date date : getQueryDates(queryDate, isTrend)) {
            List<FundRow> rows = new ArrayList<>(64);
            // The order of the three sources sets the row order within a date: balances, then
            // deposits, then wealth products.
            rows.addAll(queryAccountRows(algoKey, orgIds, date));
            rows.addAll(queryDepositRows(algoKey, orgIds, date));
            rows.addAll(queryFinanceRows(algoKey, orgIds, date));
            // Enrichment runs after all three sources are merged, so each lookup is one batched
            // query per date.
            fillFinOrgInfo(algoKey, rows);
            fillCurrencyAndRate(algoKey, rows, baseCurrency, rateOrgId, date);
            fillCompanyName(algoKey, rows);
            for (FundRow row : rows) {
                // In a trend, each row is stamped with its period date; otherwise balance rows
                // keep the date of the balance they came from.
                if (isTrend) {
                    row.bizDate = date;
                }
                builder.append(row.toArray());
            }
        }
        return builder.build();
    }

    /**
     * 查询日；趋势取数时再加之前 11 个月的月末
     */
    private static List<Date> getQueryDates(Date queryDate, boolean isTrend) {
        // The first entry is the query date itself, not its month end. A trend adds the month ends
        // of the eleven previous months, newest first.
        List<Date> dates = new ArrayList<>(TREND_MONTHS);
        dates.add(queryDate);
        if (isTrend) {
            for (int i = 1; i < TREND_MONTHS; i++) {
                dates.add(DateUtils.getLastDateOfAnyMonth(queryDate, -i));
            }
        }
        return dates;
    }

    /**
     * 银行账户：每个账户、币种取查询日之前最近一天的余额，按受限资金管理、用途受限拆分可用与受限金额
     */
    private static List<FundRow> queryAccountRows(String algoKey, List<Long> orgIds, Date date) {
        // Before the next day means on or before the query date, whatever time of day bizdate
        // holds.
        QFilter filter = new QFilter(COMPANY, "in", orgIds).and(BIZDATE, "<", DateUtils.getNextDay(date, 1));
        DataSet balanceDs = QueryServiceHelper.queryDataSet(algoKey + ".bankBalance", BANK_BALANCE,
                "id,billno,company,accountbank,currency,bizdate,amount,valibalance,modifytime", filter.toArray(), "bizdate desc,id desc");
        Map<String, FundRow> latestRows = new LinkedHashMap<>(64);
        for (Row balance : balanceDs) {
            Long accountId = balance.getLong(ACCOUNTBANK);
            String key = accountId + "_" + balance.getLong(CURRENCY);
            // Balances without an account are skipped, and any later row for a key already taken
            // is an older balance.
            if (accountId == null || latestRows.containsKey(key)) {
                continue;
            }
            FundRow row = new FundRow(CashTypeEnum.ACCOUNT);
            row.id = balance.getLong(ID);
            row.company = balance.getLong(COMPANY);
            row.currency = balance.getLong(CURRENCY);
            row.detailBillNo = balance.getString(BILLNO);
            row.productName = CashTypeEnum.ACCOUNT.getText();
            row.accountBank = accountId;
            row.bizDate = balance.getDate(BIZDATE);
            row.bizUpdateDate = balance.getDate("modifytime");
            row.frate = BigDecimal.ZERO;
            // A negative balance counts as zero.
            BigDecimal amount = positive(balance.getBigDecimal(AMOUNT));
            BigDecimal valiBalance = balance.getBigDecimal(VALIBALANCE);
            row.amount = amount;
            // The available balance is clamped between zero and the amount, and a missing one
            // means fully available. Amount 100 with valibalance 120 gives 100; with -5 it gives
            // 0.
            row.valiBalance = valiBalance == null ? amount : positive(valiBalance).min(amount);
            latestRows.put(key, row);
        }
        // With no balances, the lookups below are skipped.
        if (latestRows.isEmpty()) {
            return new ArrayList<>(0);
        }
        Set<Long> accountIds = new HashSet<>(latestRows.size());
        latestRows.values().forEach(row -> accountIds.add(row.accountBank));
        // A balance whose account is not found is still kept, only without account details.
        Map<Long, Row> accounts = queryById(algoKey + ".account", ACCOUNT_BANKS,
                "id,bankaccountnumber,bank,acctproperty,acctproperty.name acctpropertyname,closedate", accountIds);
        Set<Long> purposeIds = new HashSet<>(accounts.size());
        accounts.values().forEach(account -> {
            if (account.getLong("acctproperty") != null) {
                purposeIds.add(account.getLong("acctproperty"));
            }
        });
        Map<Long, Row> purposes = queryById(algoKey + ".acctPurpose", ACCT_PURPOSE, "id,islimitusage", purposeIds);
        Map<String, BigDecimal> restrictedAmounts = queryRestrictedAmounts(algoKey, orgIds, date);

        List<FundRow> rows = new ArrayList<>(latestRows.size());
        for (FundRow row : latestRows.values()) {
            Row account = accounts.get(row.accountBank);
            // An account closed on or before the query date is left out; one closing later still
            // counts.
            if (account != null && account.getDate(CLOSEDATE) != null
                    && !account.getDate(CLOSEDATE).after(date)) {
                continue;
            }
            boolean isLimitUsage = false;
            if (account != null) {
                row.bankAccountNumber = account.getString(BANKACCOUNTNUMBER);
                row.finOrgId = account.getLong("bank");
                row.acctProperty = account.getLong("acctproperty");
                row.acctPropertyName = account.getString("acctpropertyname");
                Row purpose = row.acctProperty == null ? null : purposes.get(row.acctProperty);
                // A purpose flagged as limited usage makes the whole balance restricted below.
                isLimitUsage = purpose != null && Boolean.TRUE.equals(purpose.getBoolean("islimitusage"));
            }
            row.limitUsage = isLimitUsage ? ResManager.loadKDString("是", "CashFundsDataHelper_0", TMC_TDA_COMMON)
                    : ResManager.loadKDString("否", "CashFundsDataHelper_1", TMC_TDA_COMMON);
            BigDecimal restricted;
            BigDecimal restrictedAmount = restrictedAmounts.get(row.accountBank + "_" + row.currency);
            // The first rule that applies sets the restricted money. A limited-usage purpose
            // restricts everything; next come audited restriction bills, capped at the amount;
            // otherwise it is the gap between amount and available balance. Amount 1000 with
            // available 700 and no bills gives 300 restricted; a bill of 1200 caps at 1000.
            if (isLimitUsage) {
                restricted = row.amount;
            } else if (restrictedAmount != null) {
                restricted = positive(restrictedAmount).min(row.amount);
            } else {
                restricted = row.amount.subtract(row.valiBalance);
            }
            row.realRestrictedAmt = restricted;
            // Each branch keeps restricted between zero and the amount, so the available part is
            // never negative.
            row.realValiBalance = row.amount.subtract(restricted);
            rows.add(row);
        }
        return rows;
    }

    /**
     * 查询日（含）已生效的受限金额减去已解限金额，按账户、币种汇总
     */
    private static Map<String, BigDecimal> queryRestrictedAmounts(String algoKey, List<Long> orgIds, Date date) {
        Date nextDay = DateUtils.getNextDay(date, 1);
        // Lifts are summed per source bill number first, so a restriction bill lifted several
        // times is reduced by all of its lifts up to the query date.
        QFilter liftFilter = new QFilter("org", "in", orgIds).and(BILLSTATUS, "=", BillStatusEnum.AUDIT.getValue())
                .and("businesstype", "=", "2").and("liftdate", "<", nextDay);
        Map<String, BigDecimal> unblockAmounts = new HashMap<>(16);
        for (Row lift : QueryServiceHelper.queryDataSet(algoKey + ".liftFunds", RESTRICTED_FUNDS,
                "srcbillno,thistimeunblockamt", liftFilter.toArray(), null)) {
            unblockAmounts.merge(lift.getString("srcbillno"), nullToZero(lift.getBigDecimal("thistimeunblockamt")), BigDecimal::add);
        }
        QFilter filter = new QFilter("org", "in", orgIds).and(BILLSTATUS, "=", BillStatusEnum.AUDIT.getValue())
                .and("businesstype", "=", "1").and("restricteddate", "<", nextDay);
        Map<String, BigDecimal> restrictedAmounts = new HashMap<>(16);
        for (Row restricted : QueryServiceHelper.queryDataSet(algoKey + ".restrictedFunds", RESTRICTED_FUNDS,
                "bankacct,currency,billno,restrictedamt", filter.toArray(), null)) {
            BigDecimal unblock = unblockAmounts.get(restricted.getString(BILLNO));
            // Each restriction bill counts its amount less its lifts, floored at zero before
            // summing. A bill of 500 with lifts of 200 and 400 counts 0, not -100.
            BigDecimal amount = nullToZero(restricted.getBigDecimal("restrictedamt")).subtract(nullToZero(unblock));
            // The key has the same account_currency form as the balance keys in queryAccountRows,
            // which is how the two are joined.
            restrictedAmounts.merge(restricted.getLong("bankacct") + "_" + restricted.getLong(CURRENCY), positive(amount), BigDecimal::add);
        }
        return restrictedAmounts;
    }

    /**
     * 通知、定期、结构性存款和大额存单：查询日在存的存款扣除已支取金额
     */
    private static List<FundRow> queryDepositRows(String algoKey, List<Long> orgIds, Date date) {
        // Loads audited deposits past the subscribing status whose interest started by the query
        // date and which were not cleared by then. Each must also be online with the
        // BeBillStatusEnum.TS bank status, offline, or generated by redeposit.
        QFilter filter = new QFilter("investvarieties.investtype", "in", DEPOSIT_TYPES)
                .and(BILLSTATUS, "=", BillStatusEnum.AUDIT.getValue())
                .and("bizstatus", "!=", SUBSCRIBE_ING)
                .and(QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ? OR isredepositgenerate = '1')",
                        ONLINE, BeBillStatusEnum.TS.getValue(), OFFLINE))
                .and("org", "in", orgIds)
                .and("intdate", "<=", date)
                .and(QFilter.isNull(CLEARDATE).or(new QFilter(CLEARDATE, ">", date)));
        // Aliases give the deposit fields the same column names the wealth product query uses,
        // such as org to company and finorginfo to finorg.
        DataSet depositDs = QueryServiceHelper.queryDataSet(algoKey + ".deposit", DEPOSIT,
                "id,billno,org company,currency,amount,intdate,expiredate,interestrate,finaccountf7 accountbank,"
                        + "finaccount bankaccountnumber,finorginfo finorg,investvarieties.name productname,"
                        + "investvarieties.investtype fundtypevalue", filter.toArray(), "id");
        List<FundRow> rows = new ArrayList<>(16);
        for (Row deposit : depositDs) {
            // An unknown variety type falls back to fixed deposit through getCashType.
            FundRow row = new FundRow(getCashType(deposit.getString(FUNDTYPEVALUE)));
            row.id = deposit.getLong(ID);
            row.company = deposit.getLong(COMPANY);
            row.currency = deposit.getLong(CURRENCY);
            row.detailBillNo = deposit.getString(BILLNO);
            row.productName = deposit.getString(PRODUCTNAME);
            row.accountBank = deposit.getLong(ACCOUNTBANK);
            row.bankAccountNumber = deposit.getString(BANKACCOUNTNUMBER);
            row.finOrgId = deposit.getLong(FINORG);
            // The principal is kept in depositAmount; settleBalance sets the position amount after
            // withdrawals.
            row.depositAmount = nullToZero(deposit.getBigDecimal(AMOUNT));
            row.startDate = deposit.getDate("intdate");
            row.endDate = deposit.getDate(EXPIREDATE);
            row.interestRate = deposit.getBigDecimal("interestrate");
            rows.add(row);
        }
        Map<Long, BigDecimal> releaseAmounts = queryReleaseAmounts(algoKey, rows, date);
        return settleBalance(rows, releaseAmounts, date);
    }

    private static Map<Long, BigDecimal> queryReleaseAmounts(String algoKey, List<FundRow> rows, Date date) {
        Map<Long, BigDecimal> releaseAmounts = new HashMap<>(16);
        if (rows.isEmpty()) {
            return releaseAmounts;
        }
        // finbillno holds the deposit id, since getIds returns row ids; only audited withdrawals
        // dated by the query date count.
        QFilter filter = new QFilter("finbillno", "in", getIds(rows)).and(BILLSTATUS, "=", BillStatusEnum.AUDIT.getValue())
                .and("redeemdate", "<", DateUtils.getNextDay(date, 1));
        for (Row release : QueryServiceHelper.queryDataSet(algoKey + ".depositRelease", DEPOSIT_RELEASE,
                "finbillno,amount", filter.toArray(), null)) {
            // Partial withdrawals of one deposit are summed.
            releaseAmounts.merge(release.getLong("finbillno"), nullToZero(release.getBigDecimal(AMOUNT)), BigDecimal::add);
        }
        return releaseAmounts;
    }

    /**
     * 理财：查询日在持的申购扣除已赎回金额（份额赎回按申购单位净值折算）
     */
    private static List<FundRow> queryFinanceRows(String algoKey, List<Long> orgIds, Date date) {
        // Wealth products use the same selection as deposits: audited, past subscribing, the same
        // channel rules, valued by the query date, and not cleared by then.
        QFilter filter = new QFilter("org", "in", orgIds)
                .and(BILLSTATUS, "=", BillStatusEnum.AUDIT.getValue())
                .and("finservicestatus", "!=", SUBSCRIBE_ING)
                .and(QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ? OR isrenewal = '1')",
                        ONLINE, BeBillStatusEnum.TS.getValue(), OFFLINE))
                .and("valuedate", "<=", date)
                .and(QFilter.isNull(CLEARDATE).or(new QFilter(CLEARDATE, ">", date)));
        DataSet financeDs = QueryServiceHelper.queryDataSet(algoKey + ".finSubscribe", FIN_SUBSCRIBE,
                "id,billno,org company,currency,amount,iopv,valuedate,expiredate,expectrate,finaccountf7 accountbank,"
                        + "finaccount bankaccountnumber,finorginfo finorg,product.name productname", filter.toArray(), "id");
        List<FundRow> rows = new ArrayList<>(16);
        Map<Long, BigDecimal> unitValues = new HashMap<>(16);
        for (Row finance : financeDs) {
            FundRow row = new FundRow(CashTypeEnum.FINANCE);
            row.id = finance.getLong(ID);
            row.company = finance.getLong(COMPANY);
            row.currency = finance.getLong(CURRENCY);
            row.detailBillNo = finance.getString(BILLNO);
            row.productName = finance.getString(PRODUCTNAME);
            row.accountBank = finance.getLong(ACCOUNTBANK);
            row.bankAccountNumber = finance.getString(BANKACCOUNTNUMBER);
            row.finOrgId = finance.getLong(FINORG);
            row.depositAmount = nullToZero(finance.getBigDecimal(AMOUNT));
            row.startDate = finance.getDate("valuedate");
            row.endDate = finance.getDate(EXPIREDATE);
            row.interestRate = finance.getBigDecimal("expectrate");
            // The unit value is kept per subscription for share-based redemptions. A missing one
            // is zero, so such redemptions then reduce nothing.
            unitValues.put(row.id, nullToZero(finance.getBigDecimal("iopv")));
            rows.add(row);
        }
        Map<Long, BigDecimal> redeemAmounts = new HashMap<>(16);
        if (!rows.isEmpty()) {
            QFilter redeemFilter = new QFilter("finbillno", "in", getIds(rows)).and(BILLSTATUS, "=", BillStatusEnum.AUDIT.getValue())
                    .and("redeemdate", "<", DateUtils.getNextDay(date, 1));
            for (Row redeem : QueryServiceHelper.queryDataSet(algoKey + ".finRedeem", FIN_REDEEM,
                    "finbillno,redeemway,copies,amount", redeemFilter.toArray(), null)) {
                Long billId = redeem.getLong("finbillno");
                // Share redemptions are valued at copies times the subscription's unit value, so
                // 1000 copies at 1.02 give 1020; other ways use the redeemed amount.
                BigDecimal redeemAmount = COPIES_REDEEM.equals(redeem.getString(REDEEMWAY))
                        ? nullToZero(redeem.getBigDecimal("copies")).multiply(unitValues.getOrDefault(billId, BigDecimal.ZERO))
                        : nullToZero(redeem.getBigDecimal(AMOUNT));
                redeemAmounts.merge(billId, redeemAmount, BigDecimal::add);
            }
        }
        return settleBalance(rows, redeemAmounts, date);
    }

    /**
     * 余额 = 本金 - 已支取（赎回），无余额的不计；存款、理财不受限
     */
    private static List<FundRow> settleBalance(List<FundRow> rows, Map<Long, BigDecimal> paidAmounts, Date date) {
        List<FundRow> balanceRows = new ArrayList<>(rows.size());
        for (FundRow row : rows) {
            // Principal 100000 with withdrawals of 30000 leaves 70000. A result of zero or less
            // drops the row, so fully withdrawn or over-redeemed holdings do not appear.
            BigDecimal balance = row.depositAmount.subtract(paidAmounts.getOrDefault(row.id, BigDecimal.ZERO));
            if (balance.signum() <= 0) {
                continue;
            }
            row.amount = balance;
            // All three balance fields take the same value.
            row.valiBalance = balance;
            row.realValiBalance = balance;
            row.realRestrictedAmt = BigDecimal.ZERO;
            // frate uses zero when no rate is set, while interestRate keeps the null.
            row.frate = nullToZero(row.interestRate);
            row.bizDate = date;
            // The term stays null unless both the start and end dates are present.
            row.deadline = row.startDate == null || row.endDate == null ? null : DateUtils.getDiff_ymd(row.startDate, row.endDate);
            balanceRows.add(row);
        }
        return balanceRows;
    }

    /**
     * 合作金融机构：名称、类型、银行类别及性质、国家地区（境内外）、所属组织
     */
    private static void fillFinOrgInfo(String algoKey, List<FundRow> rows) {
        Set<Long> finOrgIds = new HashSet<>(16);
        rows.forEach(row -> {
            if (row.finOrgId != null) {
                finOrgIds.add(row.finOrgId);
            }
        });
        // Fields are aliased to the names read into FundRow below.
        Map<Long, Row> finOrgs = queryById(algoKey + ".finOrgInfo", FIN_ORG_INFO,
                "id,name,finorgtype.type finorgtype,bank_cate bankcate,country,org businessunit", finOrgIds);
        Set<Long> bankCateIds = new HashSet<>(16);
        Set<Long> countryIds = new HashSet<>(16);
        finOrgs.values().forEach(finOrg -> {
            if (finOrg.getLong("bankcate") != null) {
                bankCateIds.add(finOrg.getLong("bankcate"));
            }
            if (finOrg.getLong("country") != null) {
                countryIds.add(finOrg.getLong("country"));
            }
        });
        Map<Long, Row> bankCates = queryById(algoKey + ".bankCate", BANK_CATE_SETTING, "id,name,property", bankCateIds);
        Map<Long, Row> countries = queryById(algoKey + ".country", COUNTRY_ENTITY, "id,name,twocountrycode,threecountrycode", countryIds);
        for (FundRow row : rows) {
            Row finOrg = row.finOrgId == null ? null : finOrgs.get(row.finOrgId);
            Row bankCate = null;
            Row country = null;
            if (finOrg != null) {
                row.bankName = finOrg.getString(NAME);
                row.finOrgType = finOrg.getString(FINORGTYPE);
                row.businessUnit = finOrg.getLong(BUSINESSUNIT);
                bankCate = finOrg.getLong("bankcate") == null ? null : bankCates.get(finOrg.getLong("bankcate"));
                country = finOrg.getLong("country") == null ? null : countries.get(finOrg.getLong("country"));
            }
            // This also applies to rows with no institution, so finorgtype is never null when
            // markOffset compares it.
            if (row.finOrgType == null || !KNOWN_FINORGTYPES.contains(row.finOrgType)) {
                row.finOrgType = OTHER_FINORGTYPE;
            }
            // Without a bank category, the row keeps id 0 and an empty name from its field
            // defaults.
            if (bankCate != null) {
                row.bankCateId = bankCate.getLong(ID);
                row.bankCateName = bankCate.getString(NAME);
                row.bankCateProperty = bankCate.getString("property");
            }
            // No country counts as domestic, but then country stays 0 and isdomestic_fund stays
            // null; only rows with a country set both flags.
            if (country == null) {
                row.isDomestic = YES;
            } else {
                row.country = country.getLong(ID);
                row.countryName = country.getString(NAME);
                boolean isDomestic = isDomesticCountry(country.getString("twocountrycode"), country.getString("threecountrycode"));
                row.isDomestic = isDomestic ? YES : NO;
                row.isDomesticFund = row.isDomestic;
            }
        }
    }

    /**
     * 国家代码为中国或未维护代码的视为境内
     */
    private static boolean isDomesticCountry(String twoCode, String threeCode) {
        // Codes compare case-insensitively. "cn" with any three-letter code is domestic, both
        // codes blank is domestic, and "US" with "USA" is not.
        boolean noCode = EmptyUtil.isEmpty(twoCode == null ? null : twoCode.trim())
                && EmptyUtil.isEmpty(threeCode == null ? null : threeCode.trim());
        return noCode || DOMESTIC_TWO_CODE.equalsIgnoreCase(twoCode) || DOMESTIC_THREE_CODE.equalsIgnoreCase(threeCode);
    }

    /**
     * 币种信息及折本位币：汇率取查询日（各期日期）有效的汇率
     */
    private static void fillCurrencyAndRate(String algoKey, List<FundRow> rows, Long baseCurrency, Long rateOrgId, Date date) {
        Set<Long> currencyIds = new HashSet<>(8);
        rows.forEach(row -> {
            if (row.currency != null) {
                currencyIds.add(row.currency);
            }
        });
        Map<Long, Row> currencies = queryById(algoKey + ".currency", CURRENCY_ENTITY, "id,name,number", currencyIds);
        Map<Long, BigDecimal> rates = new HashMap<>(8);
        for (FundRow row : rows) {
            Row currency = row.currency == null ? null : currencies.get(row.currency);
            if (currency != null) {
                row.currencyName = currency.getString(NAME);
                row.currencyNumber = currency.getString(NUMBER);
            }
            // Rates are looked up once per currency per date; a row with no currency uses key 0,
            // which getRate turns into 1.
            row.rate = rates.computeIfAbsent(row.currency == null ? 0L : row.currency,
                    currencyId -> getRate(currencyId, baseCurrency, rateOrgId, date));
        }
    }

    private static BigDecimal getRate(Long currencyId, Long baseCurrency, Long rateOrgId, Date date) {
        // Without a base currency or a currency, the rate is 1, so amounts stay in their own
        // currency; a rate that is not found is also 1.
        if (baseCurrency == null || currencyId == 0L) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = TmcBusinessBaseHelper.getExchangeRate(currencyId, baseCurrency, rateOrgId, date);
        return rate == null ? BigDecimal.ONE : rate;
    }

    private static void fillCompanyName(String algoKey, List<FundRow> rows) {
        Set<Long> orgIds = new HashSet<>(16);
        rows.forEach(row -> {
            if (row.company != null) {
                orgIds.add(row.company);
            }
        });
        Map<Long, Row> orgs = queryById(algoKey + ".org", ORG_ENTITY, "id,name", orgIds);
        for (FundRow row : rows) {
            Row org = row.company == null ? null : orgs.get(row.company);
            row.companyName = org == null ? null : org.getString(NAME);
        }
    }

    private static Map<Long, Row> queryById(String algoKey, String entity, String selectFields, Collection<Long> ids) {
        Map<Long, Row> rows = new HashMap<>(16);
        // Empty id sets skip the query; the result is keyed by id for the callers' lookups.
        if (ids.isEmpty()) {
            return rows;
        }
        QFilter filter = new QFilter(ID, "in", new ArrayList<>(ids));
        for (Row row : QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filter.toArray(), null)) {
            rows.put(row.getLong(ID), row);
        }
        return rows;
    }

    private static List<Long> getIds(List<FundRow> rows) {
        List<Long> ids = new ArrayList<>(rows.size());
        rows.forEach(row -> ids.add(row.id));
        return ids;
    }

    private static CashTypeEnum getCashType(String value) {
        for (CashTypeEnum cashType : CashTypeEnum.values()) {
            if (cashType.getValue().equals(value)) {
                return cashType;
            }
        }
        // Any value not matching a CashTypeEnum value is treated as fixed deposit.
        return CashTypeEnum.FIX;
    }

    private static Long getOrgViewId(Map<String, Object> paramMap) {
        // orgview may be a base-data object or a plain number; anything else gives null, which
        // turns off caching and the rate organization.
        Object orgView = paramMap == null ? null : paramMap.get("orgview");
        if (orgView instanceof DynamicObject) {
            return ((DynamicObject) orgView).getLong(ID);
        }
        return orgView instanceof Number ? ((Number) orgView).longValue() : null;
    }

    private static Long getBaseCurrency(Map<String, Object> paramMap, Long orgViewId) {
        Object baseCurrency = paramMap == null ? null : paramMap.get("basecurrency");
        if (baseCurrency instanceof DynamicObject) {
            return ((DynamicObject) baseCurrency).getLong(ID);
        }
        if (baseCurrency instanceof Number) {
            return ((Number) baseCurrency).longValue();
        }
        // Falls back to the view's base currency; with neither, amounts are not converted.
        return orgViewId == null ? null : AmountTransHelper.getBaseCurrency(orgViewId);
    }

    private static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static BigDecimal positive(BigDecimal value) {
        // Null and negative values both become zero.
        return value == null || value.signum() < 0 ? BigDecimal.ZERO : value;
    }

    /**
     * 一行头寸：原币金额在此计算，折本位币在 toArray 时按 rate 计算
     */
    private static final class FundRow {

        private final CashTypeEnum cashType;
        private Long id;
        private Long company;
        private String companyName;
        private Long currency;
        private String currencyName;
        private String currencyNumber;
        /**
         * Stays 1 until fillCurrencyAndRate sets the rate.
         */
        private BigDecimal rate = BigDecimal.ONE;
        private String detailBillNo;
        private String productName;
        private Long finOrgId;
        private String bankName;
        /**
         * Defaults of 0 and "" keep these columns filled when a row has no category, purpose or
         * country.
         */
        private Long bankCateId = 0L;
        private String bankCateName = "";
        private String bankCateProperty;
        private String finOrgType;
        private Long accountBank;
        private String bankAccountNumber;
        private Long acctProperty = 0L;
        private String acctPropertyName;
        private String limitUsage;
        private Long businessUnit;
        private String isDomestic;
        private String isDomesticFund;
        private Long country = 0L;
        private String countryName;
        /**
         * This is null for account rows, so their depositamount columns come out null.
         */
        private BigDecimal depositAmount;
        private BigDecimal amount = BigDecimal.ZERO;
        private BigDecimal valiBalance = BigDecimal.ZERO;
        private BigDecimal realValiBalance = BigDecimal.ZERO;
        private BigDecimal realRestrictedAmt = BigDecimal.ZERO;
        private BigDecimal frate;
        private BigDecimal interestRate;
        private Date bizDate;
        private Date bizUpdateDate;
        private Date startDate;
        private Date endDate;
        private String deadline;

        private FundRow(CashTypeEnum cashType) {
            this.cashType = cashType;
        }

        private Object[] toArray() {
            // fundtype and fundtypeorder both take the cash type number. Each *original column
            // gets the raw amount and its partner the converted one, while valibalance has only
            // the converted value. isoffset is always '0' here.
            return new Object[]{id, company, companyName, currency, currencyName, currencyNumber, rate, cashType.getNumber(),
                    cashType.getValue(), cashType.getText(), cashType.getNumber(), detailBillNo, productName, bankName,
                    bankCateId, bankCateName, bankCateProperty, finOrgType, accountBank, bankAccountNumber, acctProperty,
                    acctPropertyName, limitUsage, businessUnit, isDomestic, isDomesticFund, country, countryName,
                    depositAmount, toBase(depositAmount), amount, toBase(amount), toBase(valiBalance), toBase(realValiBalance),
                    realValiBalance, toBase(realRestrictedAmt), realRestrictedAmt, frate, interestRate, bizDate,
                    bizUpdateDate, startDate, endDate, deadline, NO};
        }

        private BigDecimal toBase(BigDecimal value) {
            // Plain multiplication with no rounding: 100 at rate 7.1 gives 710.0.
            return value == null ? null : value.multiply(rate);
        }
    }
}
