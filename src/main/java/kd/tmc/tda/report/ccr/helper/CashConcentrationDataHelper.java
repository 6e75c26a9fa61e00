/*
 * Builds fund rows for cash concentration analysis. getFundDataSet takes either point balances on
 * the query date or monthly daily-average balances. Either source then passes through the same
 * chain: position exclusion, concentration data, removal of configured accounts, focus-type
 * classification and focus amount fields. The period branch also joins account bank details,
 * currency names and a fund type label, and converts copies of the amounts back to original
 * currency; the point branch adds only the city. getLimitUsageAmount splits balances by account
 * purpose and getFilterStringFromPageCache filters cards by term; both are independent of the main
 * chain.
 */
package kd.tmc.tda.report.ccr.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.CashTypeEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.BasicParamHelper;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 资金集中数据：各组织的资金（账户余额、存款、理财）按归集口径分为财司归集、集团归集、未归集和不可归集，
 * 可取查询日的余额，也可取查询日所在月及之前 11 个月各月的日均余额（期间 term）。金额为本位币，*original 为原币。
 */
public class CashConcentrationDataHelper {

    private static final String ACCOUNT_BANKS = "bd_accountbanks";
    private static final String CURRENCY_ENTITY = "bd_currency";
    private static final String ACCT_PURPOSE = "bd_acctpurpose";
    private static final String CCR_DATE = "ccrdate";

    /**
     * isdomestic is '1' when the bank's country has no two-letter code or its code is CN or CHN,
     * and '0' otherwise, so a bank without a country counts as domestic.
     */
    private static final String ACCOUNT_FIELDS = "id, bankaccountnumber, bank.name bankname, bank.bank_cate.name bankcatename, "
            + "bank.country.name countryname, bank.city.name cityname, case when bank.country.twocountrycode is null "
            + "or bank.country.twocountrycode = 'CN' or bank.country.threecountrycode = 'CHN' then '1' else '0' end isdomestic";

    private static final String[] PERIOD_ACCOUNT_FIELDS = {"bankaccountnumber", "bankname", "bankcatename", "countryname",
        "cityname", "isdomestic"};

    /**
     * Names of the copied amount columns that reverseTranDataSetRate converts back into original
     * currency.
     */
    private static final Set<String> ORIGINAL_FIELDS = new HashSet<>(Arrays.asList("amountoriginal", "realvalibalanceoriginal",
        "realrestrictedamtoriginal"));

    private CashConcentrationDataHelper() {
    }

    /**
     * 资金集中数据
     *
     * @param algoKey   算法标识
     * @param orgIds    资金所属组织
     * @param queryDate 查询日期
     * @param paramMap  查询参数（orgview、basecurrency）
     * @param isPeriod  是否取各月日均余额：是则每期一行并带期间 term，否则为查询日的余额
     * @return 每笔资金一行：原有金额字段外，financeamount 财司归集、companyamount 集团归集、collectamount 已归集、
     *         nocollectamount 未归集、collectableamount 可归集（已归集 + 未归集）、uncollectamount 不可归集，
     *         isoffset 为存放在本组织范围内财务公司（及结算中心）的资金
     */
    public static DataSet getFundDataSet(String algoKey, List<Long> orgIds, Date queryDate, Map<String, Object> paramMap,
            boolean isPeriod) {
        // paramMap must hold the org view as a DynamicObject under orgview; without it this line
        // throws a NullPointerException.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet ds = isPeriod ? getPeriodDataSet(algoKey, orgIds, queryDate, paramMap, orgViewId)
            : getPointDataSet(algoKey, orgIds, queryDate, paramMap);
        // Each step consumes the previous dataset. The account configuration is read once and used
        // both to drop configured accounts and to classify the remaining rows.
        ds = BasicParamHelper.excludePositionFilter(ds, orgIds);
        ds = CashFundsDataHelper.getFundConcentrateDs(ds, orgIds);
        Map<String, Set<Long>> accountConfig = FundConcentrateActHelper.cashConcentrationAccountConfig(orgViewId, orgIds);
        ds = FundConcentrateTrendHelper.excludeAccount(ds, accountConfig);
        ds = FundConcentrateTrendHelper.addFocusType(ds, accountConfig);
        return FundConcentrateTrendHelper.addFocusAmountFieldNames(ds);
    }

    /**
     * 按账户用途拆分余额：用途受限（bd_acctpurpose.islimitusage）的账户余额全部受限
     *
     * @param ds 余额数据，acctproperty 为账户用途内码
     * @return 用途受限账户的余额、其余账户的余额
     */
    public static Pair<DataSet, DataSet> getLimitUsageAmount(DataSet ds) {
        // Ids of all limited-usage account purposes are loaded once and bound as the named
        // parameter limitUsages in both filters.
        Set<Long> limitUsages = QueryServiceHelper.query(ACCT_PURPOSE, "id", new QFilter[]{new QFilter("islimitusage", QCP.equals, true)})
            .stream().map(usage -> usage.getLong("id")).collect(Collectors.toSet());
        Map<String, Object> params = Collections.singletonMap("limitUsages", limitUsages);
        // Each filter needs its own copy of the input. Together the filters cover every row once,
        // because a null acctproperty falls into the second part.
        DataSet[] copies = DataSetHelper.copy(ds);
        return new Pair<>(copies[0].filter("acctproperty in limitUsages", params),
            copies[1].filter("acctproperty is null or acctproperty not in limitUsages", params));
    }

    /**
     * 分析卡片的期间过滤条件：所选期间（ccrdate），未选择时为查询日所在月
     *
     * @param pageCache   页面缓存
     * @param filterParam 查询参数
     * @return 按期间 term 过滤的表达式
     */
    public static String getFilterStringFromPageCache(IPageCache pageCache, Map<String, Object> filterParam) {
        // When no term is chosen, the caption of the query date's own month (offset 0) is used, so
        // the card defaults to the current month's term.
        String term = TdaCommonHelper.getSelectValue(pageCache, filterParam, CCR_DATE);
        if (EmptyUtil.isEmpty(term)) {
            term = FinanceCostDateHelper.getDateCaption(DecisionAnlsHelper.getQueryDate(filterParam), DateRangeEnum.MONTH.getValue(),
                DateRangeEnum.MONTH.getShortName(), 0);
        }
        return "term = '" + term + "'";
    }

    /**
     * 查询日的资金头寸，补充开户行所在城市
     */
    private static DataSet getPointDataSet(String algoKey, List<Long> orgIds, Date queryDate, Map<String, Object> paramMap) {
        // detailbillno is added as a copy of billno.
        DataSet ds = CashFundsDataHelper.getFundDataSet(algoKey, orgIds, queryDate, paramMap, false, false)
            .addField("detailbillno", "billno");
        // The account lookup reads a copy so ds can still be joined. The left join keeps rows
        // without a matching account and leaves their cityname null.
        DataSet accountDs = queryAccounts(algoKey, ds.copy());
        return ds.leftJoin(accountDs).on("accountbank", "id")
            .select(ds.getRowMeta().getFieldNames(), new String[]{"cityname"}).finish();
    }

    /**
     * 各月日均余额（FundConcentrateTrendHelper 的取数口径），补充账户、币种、资金类型和原币金额
     */
    private static DataSet getPeriodDataSet(String algoKey, List<Long> orgIds, Date queryDate, Map<String, Object> paramMap,
            Long orgViewId) {
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // Falls back to the org view's base currency when the caller did not put one in paramMap.
        if (baseCurrency == null) {
            baseCurrency = AmountTransHelper.getBaseCurrency(orgViewId);
        }
        DataSet ds = FundConcentrateTrendHelper.getFundDatas(algoKey, orgIds, queryDate, baseCurrency, orgViewId);
        DataSet accountDs = queryAccounts(algoKey, ds.copy());
        ds = ds.leftJoin(accountDs).on("accountbank", "id")
            .select(ds.getRowMeta().getFieldNames(), PERIOD_ACCOUNT_FIELDS).finish();
        DataSet currencyDs = QueryServiceHelper.queryDataSet(algoKey + ".currency", CURRENCY_ENTITY, "id, name currencyname", null, null);
        ds = ds.leftJoin(currencyDs).on("currency", "id")
            .select(ds.getRowMeta().getFieldNames(), new String[]{"currencyname"}).finish();
        // Builds one CASE branch per CashTypeEnum constant mapping the fundtype number to its
        // label; a fundtype matching no constant yields null.
        StringBuilder fundTypeValue = new StringBuilder("case");
        for (CashTypeEnum cashType : CashTypeEnum.values()) {
            fundTypeValue.append(" when fundtype = ").append(cashType.getNumber()).append(" then '").append(cashType.getValue()).append('\'');
        }
        // The three amounts are first copied into the *original columns, and only those names are
        // handed to reverseTranDataSetRate with each row's currency, so the original columns keep
        // their base-currency values.
        ds = ds.addFields(new String[]{fundTypeValue.append(" end").toString(), "amount", "realvalibalance", "realrestrictedamt"},
            new String[]{"fundtypevalue", "amountoriginal", "realvalibalanceoriginal", "realrestrictedamtoriginal"});
        return AmountTransHelper.reverseTranDataSetRate(ds, orgViewId, baseCurrency, "currency", ORIGINAL_FIELDS, queryDate);
    }

    /**
     * 资金所在账户的开户行信息
     */
    private static DataSet queryAccounts(String algoKey, DataSet ds) {
        // Only accounts referenced by the data are queried, which keeps the join input to the
        // accounts actually used.
        Set<Long> accountIds = DecisionCommonHelper.getFieldValues(ds, "accountbank", Long.class);
        return QueryServiceHelper.queryDataSet(algoKey + ".account", ACCOUNT_BANKS, ACCOUNT_FIELDS,
            new QFilter[]{new QFilter("id", QCP.in, accountIds)}, null);
    }
}
