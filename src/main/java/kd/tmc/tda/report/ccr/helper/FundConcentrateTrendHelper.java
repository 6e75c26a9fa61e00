/*
 * Builds the monthly data for the fund-concentration trend report. It gathers bank balances,
 * deposits and wealth-management subscriptions for the chosen organizations, splits each dated row
 * into the intervals returned by FinanceCostDateHelper.getMothCcrQueryDateList, turns balances
 * into daily averages and converts them to the base currency. getFundDataSet is the entry point:
 * it gets that dataset through CacheManager, which is filled by getFundDatas, then filters it,
 * tags each row with a focus type, derives collected and collectable amounts and sums them per
 * organization, offset flag and month. getFundDatas unions the outputs of getAvailableFunds,
 * getDeposit and getFinsubScribe, so all three must supply the deposit column list.
 * buildReportColumn is a separate helper that appends a right-aligned, two-decimal amount column
 * to a report column group.
 */
package kd.tmc.tda.report.ccr.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CashTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.InvestCommonHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.cache.CacheManager;
import kd.tmc.tda.common.enums.CashFinOrgTypeEnum;
import kd.tmc.tda.common.enums.FundFocusRateEnum;
import kd.tmc.tda.common.helper.BasicParamHelper;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.common.helper.SysParamHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 资金归集主动集中趋势表的数据获取类
 */
public class FundConcentrateTrendHelper {
    public final static String TMC_TDA_REPORT = "tmc-tda-report";

    private final static String FUND_TYPE_NAME = "fundtypename";
    private final static String FUND_TYPE = "fundtype";
    private final static String CURRENCY = "currency";
    /**
     * Wraps a text in single quotes so it becomes a string literal inside a DataSet field
     * expression, as used for the fund type names added in getFundDatas.
     */
    private final static String STRING_FORMAT = "'%s'";
    /**
     * Investment types whose cim_deposit bills getDeposit treats as deposits.
     */
    private final static List<String> INVEST_TYPE_LIST = Arrays.asList(InvestTypeEnum.notice.getValue(),
            InvestTypeEnum.fixed.getValue(), InvestTypeEnum.structure.getValue(), InvestTypeEnum.huge.getValue());

    /**
     * Names of the two columns, a display name and a numeric type, that getFundDatas adds to each
     * source dataset.
     */
    private final static String[] FUND_TYPE_ARRAY = {FUND_TYPE_NAME, FUND_TYPE};
    /**
     * Grouping keys used after the interval split in getFundDatas; datetype is the interval index
     * added by calculateProfit, so rows from different months are never summed together.
     */
    private final static String[] FIELD_NAMES = {"company", "accountbank", "currency", "finorgtype", "isoffset", 
            "businessunit", "datetype", "fundtype"};
    /**
     * Output names for addFocusAmountFieldNames; the order must match its expression array one to
     * one.
     */
    private final static String[] FOCUS_AMOUNT_FIELD_NAMES = {"financeamount", "companyamount", "collectamount", "collectableamount", "nocollectamount", 
            "uncollectamount"};

    /**
     * Column appended by calculateProfit to every row, with its type in EXTRA_DATA_TYPES at the
     * same index.
     */
    private final static String[] EXTRA_FIELD_NAMES = { "datetype" };
    private final static DataType[] EXTRA_DATA_TYPES = { DataType.IntegerType };

    /**
     * 获取资金归集趋势数据集，按组织、是否抵消、月份汇总归集金额和可归集金额
     * 
     * @param algoKey 算法标识
     * @param orgIds 查询组织
     * @param queryDate 查询日期
     * @param baseCurrency 本位币
     * @param orgViewId 组织视图
     * @return 汇总后的数据集
     */
    public static DataSet getFundDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId) {
        // 启用查询缓存时按组织视图的全部下级组织取数并缓存
        boolean isQueryCache = SysParamHelper.getQueryCacheFlag();
        // The key holds the view, the query day and the base currency, but not the organizations.
        // When query caching is on, the cached set is therefore built for the whole view and
        // narrowed to orgIds afterward.
        String cacheKey = getCacheKey(orgViewId, queryDate) + "-" + baseCurrency;
        boolean isNoCache = DataSetCacheManagerHelper.isNoCache(cacheKey);
        List<Long> allIds;
        // With caching on, data is fetched for every subordinate of the view root, and a missing
        // root falls back to id 0L; otherwise only the requested orgs are fetched.
        if (isQueryCache && !isNoCache) {
            Long rootId;
            String orgRootId = TmcOrgDataHelper.getOrgRootId(orgViewId);
            if (orgRootId == null) {
                rootId = 0L;
            } else {
                rootId = Long.parseLong(orgRootId);
            }
            allIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgViewId, Collections.singletonList(rootId), true, true);
        } else {
            allIds = orgIds;
        }
        // The supplier builds the data through getFundDatas for allIds; whether a stored set is
        // reused instead is decided by CacheManager.
        DataSet allDs = CacheManager.getCacheOrElseGet(orgViewId, FundConcentrateTrendHelper.class.getName(), cacheKey,
            () -> {
                return getFundDatas(algoKey, allIds, queryDate, baseCurrency, orgViewId);
            });
        if (isQueryCache && !isNoCache) {
            // Narrows the whole-view set back to the requested companies.
            allDs = allDs.filter("company in ids", Collections.singletonMap("ids", orgIds));
        }
        
        allDs = BasicParamHelper.excludePositionFilter(allDs, orgIds);

        // 未启用结算中心参数时，排除金融机构类型为1的数据
        boolean isSettlementCenter = BasicParamHelper.getAppBooleamParameter("tda_acct_queryparamset", "issettlementcenter");
        if (!isSettlementCenter) {
            allDs = allDs.filter("finorgtype != '1'");
        }
        
        // 集中范围账号配置
        Map<String, Set<Long>> accountConfig = FundConcentrateActHelper.cashConcentrationAccountConfig(orgViewId, orgIds);

        // 排除账号
        allDs = excludeAccount(allDs, accountConfig);
        // 增加聚焦类型 focustype：finance、company、nocollect、uncollect
        allDs = addFocusType(allDs, accountConfig);
        // Must run after addFocusType, because every amount expression reads focustype.
        allDs = addFocusAmountFieldNames(allDs);

        // Skipped for an empty org list, which would otherwise produce an empty in-list. Rows then
        // keep isoffset from their source query, which is '0' in each query shown.
        if (CollectionUtils.isNotEmpty(orgIds)) {
            StringBuilder offSetSb;
            if (isSettlementCenter) {
                offSetSb = new StringBuilder(
                    "case when (finorgtype = '3' or finorgtype = '1')  and businessunit in (");
            } else {
                offSetSb = new StringBuilder("case when finorgtype = '3' and businessunit in (");
            }
            // The org ids are joined straight into the expression; for example, orgIds [10, 20]
            // gives businessunit in (10,20). A row whose institution type matches and whose
            // business unit is one of the queried orgs is marked '1' as an internal offset.
            offSetSb.append(StringUtils.join(orgIds, ",")).append(") then '1' else '0' end");
            allDs = allDs.updateField("isoffset", offSetSb.toString());
        }
        // term, filled by parseDateType from the interval list, becomes the month key.
        allDs = allDs.select(new String[] {"company as orgid", "isoffset", "term as month", 
                "collectamount", "collectableamount"});
        // collectamount and collectableamount are already daily averages per interval, so their
        // sums per organization, offset flag and month are reported as the avg fields.
        allDs = allDs.groupBy(new String[] {"orgid","isoffset", "month"}).sum("collectamount", "avgcollectamount")
            .sum("collectableamount", "avgcollectableamount").finish();
        return allDs;
    }

    // 排除账号
    static DataSet excludeAccount(DataSet ds, Map<String, Set<Long>> accountConfig) {
        // Accounts listed under FUND_CASH are dropped entirely; with no such list the dataset is
        // returned unchanged.
        Set<Long> excludeAccounts = accountConfig.get(FundFocusRateEnum.FUND_CASH.getNumber());
        if (EmptyUtil.isEmpty(excludeAccounts)) {
            return ds;
        }
        return ds.filter("accountbank not in excludeAccounts", 
                Collections.singletonMap("excludeAccounts", excludeAccounts));
    }

    // 增加聚焦类型：finance 财务公司归集，company 集团账户归集，nocollect 未归集，uncollect 不可归集
    static DataSet addFocusType(DataSet ds, Map<String, Set<Long>> accountConfig) {
        Set<Long> excludeFinAccounts = accountConfig.get(FundFocusRateEnum.FINANCE_COLLECTION.getNumber());
        boolean isExcludeFinAccounts = EmptyUtil.isNoEmpty(excludeFinAccounts);

        Set<Long> includeCompanyAccounts = accountConfig.get(FundFocusRateEnum.GROUP_COLLECTION.getNumber());
        boolean isIncludeCompanyAccounts = EmptyUtil.isNoEmpty(includeCompanyAccounts);

        Set<Long> excludeCollectAccounts = accountConfig.get(FundFocusRateEnum.COLLECTION.getNumber());
        boolean isExcludeCollectAccounts = EmptyUtil.isNoEmpty(excludeCollectAccounts);
        // focustype is first added as an empty column so that the row meta captured below already
        // includes it. map then fills it in place and copies every other column as is, keeping the
        // column order.
        ds = ds.addField("''", "focustype");
        RowMeta rowMetas = ds.getRowMeta();
        return ds.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }

            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>(64);
                for (String fieldName : rowMetas.getFieldNames()) {
                    if ("focustype".equals(fieldName)) {
                        Long accountId = row.getLong("accountbank");
                        String finorgType = row.getString("finorgtype");
                        // Rows lacking an account or an institution type, and accounts in the
                        // COLLECTION list, are uncollect whatever their institution type. This
                        // check runs first, so it overrides the finance and company rules below.
                        if (EmptyUtil.isAnyoneEmpty(accountId, finorgType)) {
                            rowInfo.add("uncollect");
                            continue;
                        }
                        if (isExcludeCollectAccounts && excludeCollectAccounts.contains(accountId)) {
                            rowInfo.add("uncollect");
                            continue;
                        }
                        String focusType;
                        // Finance-company accounts count as finance unless they are listed under
                        // FINANCE_COLLECTION, which makes them nocollect. Other accounts are
                        // company only when listed under GROUP_COLLECTION, so with no group list
                        // every non-finance account is nocollect.
                        if (CashFinOrgTypeEnum.FIN_COMP.getValue().equals(finorgType)) {
                            if (isExcludeFinAccounts && excludeFinAccounts.contains(accountId)) {
                                focusType = "nocollect";
                            } else {
                                focusType = "finance";
                            }
                        } else {
                            if (EmptyUtil.isNoEmpty(accountId) && isIncludeCompanyAccounts && includeCompanyAccounts.contains(accountId)) {
                                focusType = "company";
                            } else {
                                focusType = "nocollect";
                            }
                        }
                        rowInfo.add(focusType);
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }
        });
    }

    // 按聚焦类型增加各金额字段，collectableamount 为已归集与未归集金额之和
    static DataSet addFocusAmountFieldNames(DataSet ds) {
        // Each row's realvalibalance lands in exactly one of financeamount, companyamount,
        // nocollectamount or uncollectamount, while restricted money always goes to
        // uncollectamount. Example: a finance row with realvalibalance 80 and realrestrictedamt 20
        // gives financeamount 80, collectamount 80, nocollectamount 0 and uncollectamount 20.
        ds = ds.addFields(
            new String[] {
                "case when focustype='finance' then realvalibalance else 0.0 end as financeamount",
                "case when focustype='company' then realvalibalance else 0.0 end as companyamount",
                "case when focustype='finance' or focustype='company' then realvalibalance else 0.0 end as collectamount", 
                "0.0 as collectableamount", 
                "case when focustype='nocollect' then realvalibalance else 0.0 end as nocollectamount",
                "case when focustype='uncollect' then realvalibalance+realrestrictedamt else realrestrictedamt end as uncollectamount",},
            FOCUS_AMOUNT_FIELD_NAMES);
        // collectableamount is filled in a second step because it depends on two columns created
        // in the same addFields call; for the row above it is 80 + 0 = 80.
        return ds.updateField("collectableamount", "collectamount+nocollectamount");
    }

    /**
     * Runs the full source pipeline for the given orgs. Every unioned row must carry a non-null
     * bizdate for calculateProfit, and the returned amounts are daily averages in baseCurrency.
     */
    static DataSet getFundDatas(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId) {
        // 获取可使用资金账户
        DataSet accountDs = getAvailableFunds(algoKey, orgIds, queryDate);
        // Account rows get the quoted ACCOUNT text as fundtypename and its number as fundtype.
        accountDs = accountDs.addFields(new String[] { String.format(STRING_FORMAT, CashTypeEnum.ACCOUNT.getText()), CashTypeEnum.ACCOUNT.getNumber() + "" }, FUND_TYPE_ARRAY);

        // 获取存款
        DataSet depositDs = getDeposit(algoKey + "deposit", orgIds, queryDate);
        // 拼接存款产品类型字段
        String fundTypeName = String.format(
                "case when fundtypevalue='notice' then '%1$s' when fundtypevalue='fixed' then '%2$s' when fundtypevalue='structure' then '%3$s' when fundtypevalue='huge' then '%4$s' else '' end",
                CashTypeEnum.NOTICE.getText(), CashTypeEnum.FIX.getText(), CashTypeEnum.STRUCT.getText(), CashTypeEnum.HUGE.getText()) ;
        // Deposit rows map their invest type to a CashTypeEnum text and number; an unmatched type
        // yields an empty name and type 99.
        String fundType = String.format(
                "case when fundtypevalue='notice' then %1$s when fundtypevalue='fixed' then %2$s when fundtypevalue='structure' then %3$s when fundtypevalue='huge' then %4$s else 99 end",
                CashTypeEnum.NOTICE.getNumber(), CashTypeEnum.FIX.getNumber(), CashTypeEnum.STRUCT.getNumber(), CashTypeEnum.HUGE.getNumber()) ;
        depositDs = depositDs.addFields(new String[] { fundTypeName, fundType }, FUND_TYPE_ARRAY);

        // 获取理财
        DataSet financeDs = getFinsubScribe(algoKey, orgIds, queryDate);
        if (financeDs != null) {
            financeDs = financeDs.addFields(
                new String[] { String.format(STRING_FORMAT, CashTypeEnum.FINANCE.getText()), CashTypeEnum.FINANCE.getNumber() + "" }, FUND_TYPE_ARRAY);
        }

        // The deposit column list drives the union, so the finance and account datasets are
        // projected to exactly these columns in this order. financeDs is left out when it is null.
        String[] fieldNames = depositDs.getRowMeta().getFieldNames();
        DataSet allDs;
        if (financeDs != null) {
            allDs = depositDs.union(financeDs.select(fieldNames), accountDs.select(fieldNames));
        } else {
            allDs = depositDs.union(accountDs.select(fieldNames));
        }

        // 空值和负数按 0 处理
        allDs = allDs.updateFields(new String[] {"realrestrictedamt", "realvalibalance"},
            new String[] {"case when realrestrictedamt is null or realrestrictedamt < 0 then 0.0 else realrestrictedamt end",
                "case when realvalibalance is null or realvalibalance < 0 then 0.0 else realvalibalance end"});
        // 按月份区间拆分数据并标记所属区间
        List<Object[]> dateList = FinanceCostDateHelper.getMothCcrQueryDateList(queryDate);
        // A row is copied once into each interval that its bizdate falls in, so the group by below
        // adds up the per-day balances for each interval.
        allDs = calculateProfit(allDs, dateList);
        // Summing turns each account's per-day balances into interval totals; for example, a
        // balance of 100 on each of 30 days in one month gives 3000.
        allDs = allDs.groupBy(FIELD_NAMES).sum("realvalibalance").sum("realrestrictedamt")
            .sum("amount").finish();
        // 解析日期类型，求日均金额
        allDs = parseDateType(allDs, queryDate);
        // Dividing by the interval's day count, set in parseDateType, gives the daily average:
        // 3000 / 30 = 100.
        allDs = allDs.updateFields(new String[] { "realvalibalance", "realrestrictedamt", "amount" },
                new String[] { "realvalibalance/days", "realrestrictedamt/days", "amount/days" });
        // 折算为本位币
        allDs = AmountTransHelper.tranDataSetRate(allDs, orgViewId, baseCurrency, CURRENCY, getTransFields(), queryDate);
        return allDs;
    }

    private static Set<String> getTransFields() {
        Set<String> transFields = new HashSet<>(8);
        transFields.add("amount");
        transFields.add("realvalibalance");
        transFields.add("realrestrictedamt");
        return transFields;
    }

    /**
     * 获取银行账户可用资金
     */
    private static DataSet getAvailableFunds(String algoKey, List<Long> orgIds, Date queryDate) {
        // Balances are loaded first, then restricted amounts are split off, so each row ends up
        // with both realrestrictedamt and realvalibalance.
        DataSet orinalDs = getOrinalBalance(algoKey, queryDate, orgIds);
        return getLimitedFunds(orinalDs, algoKey, queryDate, orgIds);
    }
    
    private static DataSet calculateProfit(DataSet ds, List<Object[]> dateList) {
        // 在原字段后追加区间序号字段 datetype
        DataType[] dataTypes = ds.getRowMeta().getDataTypes();
        String[] fieldNames = ds.getRowMeta().getFieldNames();
        String[] newFieldNames = new String[fieldNames.length + EXTRA_FIELD_NAMES.length];
        DataType[] newDataTypes = new DataType[dataTypes.length + EXTRA_DATA_TYPES.length];
        System.arraycopy(fieldNames, 0, newFieldNames, 0, fieldNames.length);
        System.arraycopy(EXTRA_FIELD_NAMES, 0, newFieldNames, fieldNames.length, EXTRA_FIELD_NAMES.length);
        System.arraycopy(dataTypes, 0, newDataTypes, 0, dataTypes.length);
        System.arraycopy(EXTRA_DATA_TYPES, 0, newDataTypes, dataTypes.length, EXTRA_DATA_TYPES.length);
        RowMeta builderMeta = RowMetaFactory.createRowMeta(newFieldNames, newDataTypes);
        DataSetBuilder builder = Algo.create("FundConcentrateTrendHelper.calculateProfit").createDataSetBuilder(builderMeta);

        /* 每行数据按业务日期归入各查询区间 */
        for (Row row : ds) {
            dealQueryDate(dateList, fieldNames, builder, row);
        }
        return builder.build();
    }

    private static void dealQueryDate(List<Object[]> dateList, String[] fieldNames, DataSetBuilder builder, Row row) {
        // Each dateList entry is read as a begin date at index 0 and an end date at index 1. An
        // entry with fewer than 3 elements stops the scan for this row, so later intervals are not
        // checked.
        for (int i = 0; i < dateList.size(); i++) {
            if (dateList.get(i).length < 3) {
                return;
            }
            Date queryBeginDate = (Date) dateList.get(i)[0];
            // The end bound moves to the next day and is compared exclusively, so any time on the
            // end day still counts. For example, an interval of 1 to 31 January accepts a bizdate
            // up to, but not including, 1 February.
            Date queryEndDate = DateUtils.getNextDay((Date) dateList.get(i)[1], 1);
            Date bizDate = (Date) row.get("bizdate");
            boolean isContain = bizDate.compareTo(queryBeginDate) >= 0 && bizDate.compareTo(queryEndDate) < 0;
            if (isContain) {
                List<Object> appendRow = new ArrayList<>(fieldNames.length + EXTRA_FIELD_NAMES.length);
                for (int j = 0; j < fieldNames.length; j++) {
                    String fieldName = fieldNames[j];
                    appendRow.add(row.get(fieldName));
                }
                // The interval position i is stored as datetype. parseDateType later reads the
                // same list position for days and term, so both steps must use the same date list.
                appendRow.add(i);
                builder.append(appendRow.toArray());
            }
        }
    }

    /* 查询查询区间内的银行余额，可用余额不超过余额 */
    private static DataSet getOrinalBalance(String algoKey, Date queryDate, List<Long> orgIds) {
        // Null or negative amount and valibalance are read as 0, and every row is tagged isoffset
        // '0' and fundtypevalue 'account'.
        String sic =
            "id,'' billno,bizdate,company,currency,case when amount is null OR amount < 0 then 0.0 else amount end amount,case when valibalance is null OR valibalance < 0 then 0.0 else valibalance end valibalance,accountbank.id accountbank, accountbank.acctproperty.id acctproperty,accountbank.bankaccountnumber bankaccountnumber,accountbank.bank.finorgtype.type finorgtype,'0' as isoffset, accountbank.bank.org businessunit,'account' fundtypevalue";
        QFilter filter = new QFilter("company", "in", orgIds);
        QFilter dateFilter = getDateFilter(queryDate);
        // Only positive balances inside the whole report range are loaded.
        filter.and(dateFilter).and("amount", ">", 0);
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey + "orinalBalance", "bei_bankbalance", sic, filter.toArray(), null);
        // The available balance is capped at the book balance; for example, amount 500 with
        // valibalance 600 becomes 500.
        return ds.updateField("valibalance", "case when amount < valibalance then amount else valibalance end");
    }

    private static QFilter getDateFilter(Date queryDate) {
        List<Object[]> dateList = FinanceCostDateHelper.getMothCcrQueryDateList(queryDate);
        // The range runs from the start of the first interval to the end of the last one,
        // expressed as a half-open bound on the following day.
        Date queryStartDate = (Date) dateList.get(0)[0];
        Date queryEndDate = (Date) dateList.get(dateList.size()-1)[1];
        return new QFilter("bizdate", ">=", queryStartDate)
                .and("bizdate", "<", DateUtils.getNextDay(queryEndDate, 1));
    }

    /**
     * 计算受限金额及扣除受限金额后的可用余额
     */
    private static DataSet getLimitedFunds(DataSet orinalDs, String algoKey, Date queryDate, List<Long> orgIds) {
        // 受限用途账户的余额全部计入受限资金
        Pair<DataSet, DataSet> pair = CashConcentrationDataHelper.getLimitUsageAmount(orinalDs);
        // Accounts returned in the first part of the pair are treated as wholly restricted, so
        // their full amount becomes realrestrictedamt.
        DataSet usageLimitDs = pair.getValue0().addField("amount", "realrestrictedamt");
        DataSet notusageLimitDs = pair.getValue1();
        // 其余账户按受限资金管理单计算受限金额
        DataSet fundsLimitDs = getLimitFundsAmount(algoKey, notusageLimitDs, queryDate, orgIds);
        List<String> fieldNames = Arrays.stream(fundsLimitDs.getRowMeta().getFieldNames()).collect(Collectors.toList());
        // realrestrictedamt is removed from the list and appended last again. This makes the
        // column order match usageLimitDs, where addField also put it last, before the two sets
        // are unioned.
        fieldNames.remove("realrestrictedamt");
        // 受限金额不小于 0 且不超过余额
        fundsLimitDs = fundsLimitDs.select(String.join(",", fieldNames) + ", case when realrestrictedamt < 0 then 0.0 else realrestrictedamt end realrestrictedamt");
        // The restricted amount is clamped to the range 0 to amount, so a computed 1200 on a 1000
        // balance becomes 1000. The union below then derives realvalibalance as amount minus the
        // restricted part, never below 0; for example, 1000 - 300 gives 700.
        fundsLimitDs = fundsLimitDs.updateField("realrestrictedamt", "case when amount < realrestrictedamt then amount else realrestrictedamt end");
        // 两个结果合并
        return usageLimitDs.union(fundsLimitDs).
            select(String.join(",", fundsLimitDs.getRowMeta().getFieldNames())
                + ",case when amount-realrestrictedamt<0 then 0.0 else amount-realrestrictedamt end realvalibalance");
    }

    /**
     * 获取受限资金金额
     * 
     * @param algoKey 算法标识
     * @param notusageLimitDs 需按受限资金管理单计算的余额数据
     * @param queryDate 查询日期
     * @param orgIds 查询组织
     * @return 追加受限金额 realrestrictedamt 后的数据集
     */
    private static DataSet getLimitFundsAmount(String algoKey, DataSet notusageLimitDs, Date queryDate,
            List<Long> orgIds) {
        String[] filedNames = notusageLimitDs.getRowMeta().getFieldNames();
        QFilter filter = new QFilter("org", "in", orgIds);
        // endData limits both restriction bills and lift bills to those dated up to the query
        // date, as normalized by getDataFormat.
        Date endData = DateUtils.getDataFormat(queryDate, false);
        filter.and("restricteddate","<=", endData); // 区间结束时间前限制
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue()); // 已审核
        filter.and("businesstype", "=", "1");// 受限
        // Restriction bills (businesstype 1) and lift bills (businesstype 2) come from the same
        // entity. Lifts are summed per source bill number so that each restriction can subtract
        // what has already been released.
        DataSet manager = QueryServiceHelper.queryDataSet(algoKey + "getLimitFundsAmount",
                "am_restrictedfundsmanager", "bankacct,currency,billno,restrictedamt", new QFilter[] { filter }, null);
        // 解限单，按源单汇总本次解限金额
        QFilter liftFilter = new QFilter("org", "in", orgIds);
        liftFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue()); // 已审核
        liftFilter.and("businesstype", "=", "2");// 解限
        liftFilter.and("liftdate","<=", endData); // 解限日期
        DataSet managerEntry = QueryServiceHelper.queryDataSet(algoKey + "getLimitFundsAmount",
                "am_restrictedfundsmanager", "srcbillno,thistimeunblockamt", new QFilter[] { liftFilter }, null)
                        .groupBy(new String[] { "srcbillno" }).sum("thistimeunblockamt").finish();
        // The left join keeps restrictions that have no lift, and their null lift sum becomes 0.
        // Totals are then summed per bank account and currency to line up with the balance rows.
        manager = manager.leftJoin(managerEntry).on("billno", "srcbillno")
            .select(new String[] {"bankacct","currency","restrictedamt"}, new String[] {"thistimeunblockamt"}).finish()
            .select("bankacct,currency,restrictedamt,case when thistimeunblockamt is null then 0 else thistimeunblockamt end thistimeunblockamt")
            .groupBy(new String[] { "bankacct", "currency" }).sum("restrictedamt").sum("thistimeunblockamt").finish();  
        // Balance rows are left-joined on account and currency, so rows with no restriction bill
        // get a null restrictedamt.
        notusageLimitDs = notusageLimitDs.leftJoin(manager).on("accountbank", "bankacct")
            .on("currency", "currency")
            .select(filedNames, new String[] { "restrictedamt", "thistimeunblockamt" })
            .finish();
        // With restriction bills, the restricted amount is restricted minus lifted, e.g. 500 - 200
        // = 300. Without them it falls back to amount minus valibalance, e.g. 1000 - 900 = 100.
        // getLimitedFunds clamps the result afterward.
        notusageLimitDs = notusageLimitDs.
            select(String.join(",", filedNames) + ", case when restrictedamt is null then amount - valibalance else restrictedamt - thistimeunblockamt end realrestrictedamt");
        return notusageLimitDs;
    }
    
    /**
     * 获取通知、定期、结构性及大额存款数据
     */
    private static DataSet getDeposit(String algoKey, List<Long> orgIds, Date queryDate) {
        // Only audited deposits of the four invest types that are not still being subscribed are
        // included.
        QFilter filter = new QFilter("investvarieties.investtype", "in",INVEST_TYPE_LIST)
                .and("billstatus", "=",BillStatusEnum.AUDIT.getValue())
                .and("bizstatus", "!=", "subscribe_ing");
        // Online bills count only with the TS bank status, while offline bills and
        // redeposit-generated deposits count regardless of bank status.
        QFilter channelFilter = QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ? OR isredepositgenerate='1')", 
                "online", BeBillStatusEnum.TS.getValue(), "offline");
        filter.and(channelFilter);
        filter.and("org", "in", orgIds);
        // The normalized queryDate feeds the range list, the value-date filter and the release
        // query.
        queryDate = DateUtils.getDataFormat(queryDate, true);
        Date[] rangeDates = rangeDate(queryDate);
        // A deposit must have started by queryDate and must not have been cleared on or before the
        // earliest day of the range.
        filter.and(getDepositDateFilter(queryDate, rangeDates));

        // 查询存款
        String sic =
            "id,billno,org company,currency,amount,intdate,cleardate,finaccountf7.id accountbank, 0L acctproperty,finaccount bankaccountnumber,finorginfo.finorgtype.type finorgtype,'0' as isoffset, finorginfo.org businessunit,investvarieties.investtype fundtypevalue";
        DataSet depositDs = QueryServiceHelper.queryDataSet(algoKey + "Deposit", "cim_deposit", sic, filter.toArray(),
                null);
        // DepositRelease matches release bills up to queryDate with the deposits. Its output must
        // provide ramount, intdate and cleardate for the step below.
        DataSet releaseDs = queryDepositRelease(algoKey, queryDate, orgIds);
        // 结合支取数据计算存款余额
        DataSet allDs = handleDepositDateSet(algoKey, depositDs, releaseDs, rangeDates);
        // A deposit's balance is principal less released amount, with no restricted part, so
        // amount is reset to equal realvalibalance. The helper columns are then removed to match
        // the other sources.
        return allDs.addFields(new String[] {"amount-ramount", "0.0"}, new String[] {"realvalibalance", "realrestrictedamt"})
                .updateField("amount", "realvalibalance + realrestrictedamt")
                .removeFields(new String[] {"ramount", "intdate", "cleardate"});
    }
    
    /**
     * 合并存款数据和支取数据
     */
    private static DataSet handleDepositDateSet(String algoKey, DataSet depositDs, DataSet releaseDs, Date[] rangeDates) {
        return new DepositRelease(algoKey, depositDs, releaseDs, rangeDates).join();
    }
    
    
    /**
     * 返回区间内日期集合,集合中的日期是从近到远排列，即index小的日期距离endDate的天数小
     * @param queryDate 查询日期
     * @return 区间内日期
     */
    private static Date[] rangeDate(Date queryDate) {
        List<Object[]> dateList = FinanceCostDateHelper.getMothCcrQueryDateList(queryDate);
        Date queryStartDate = (Date) dateList.get(0)[0];
        Date queryEndDate = (Date) dateList.get(dateList.size() - 1)[1];
        // 区间内间隔的天数
        int days = DateUtils.getDiffDays(queryStartDate, queryEndDate);
        Date[] array = new Date[days];
        array[0] = queryEndDate;
        for (int i = 1; i < days; i++) {
            array[i] = DateUtils.getNextDay(queryEndDate, -i);
        }
        return array;
    }
    
    private static QFilter getDepositDateFilter(Date queryDate, Date[] rangeDates) {
        // The last element of rangeDates is the earliest date, so a deposit cleared after it was
        // still live for at least part of the range.
        QFilter dateFilter = new QFilter("intdate", "<=", queryDate);
        dateFilter.and(QFilter.of("(cleardate IS NULL OR cleardate > ?)", 
                      rangeDates[rangeDates.length - 1]));
        return dateFilter;
    }
    
    private static DataSet queryDepositRelease(String algoKey, Date queryDate, List<Long> orgIds) {
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Besides online TS releases and offline releases, maturity redeposits of principal, or of
        // principal with interest, also count.
        QFilter channelFilter = QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ? OR expireredeposit in('principalredeposit','principalintredeposit'))", 
                "online", BeBillStatusEnum.TS.getValue(), "offline");
        filter.and(channelFilter);
        filter.and("org", "in", orgIds);
        filter.and("redeemdate", "<=", queryDate);
        return QueryServiceHelper.queryDataSet(algoKey + "NoticeDepositRelease", "cim_release",
                "finbillno,amount,redeemdate", filter.toArray(), null);
    }

    /**
     * 获取查询区间内存续的理财申购数据，并扣除赎回部分
     * @param algoKey 算法标识
     * @param orgIds 查询组织
     * @param queryDate 查询日期
     * @return 理财数据
     */
    private static DataSet getFinsubScribe(String algoKey, List<Long> orgIds, Date queryDate) {
		// Each subscription row carries fundtypevalue 'finance' and isoffset '0'.
		String sic =
            "id,billno,redeemway,iopv,buycopies,org company,currency,amount,cleardate,valuedate,finaccountf7.id accountbank, 0L acctproperty, finaccount bankaccountnumber,finorginfo.finorgtype.type finorgtype,'0' as isoffset, finorginfo.org businessunit,'finance' fundtypevalue";
        // 过滤条件
        QFilter filter = (new QFilter("org.id", "in", orgIds))
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("finservicestatus", "!=", "subscribe_ing");

        QFilter channelFilter = QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ? OR isrenewal='1')", 
                "online", BeBillStatusEnum.TS.getValue(), "offline");
        filter.and(channelFilter);
        
        // dateList[0] is the latest date and the last element is the earliest, so the two filters
        // keep subscriptions that are live on any day of the range.
        Date[] dateList = rangeDate(queryDate);
        // 起息日不晚于区间内最近的日期
        QFilter dateFilter = new QFilter("valuedate", "<=", dateList[0]);

        // 清算日期为空或晚于区间内最早的日期
        QFilter clearDateFilter = QFilter.isNull("cleardate").or(new QFilter("cleardate", ">", dateList[dateList.length - 1]));
        filter.and(dateFilter).and(clearDateFilter);
        DataSet finsubscribeDs = QueryServiceHelper.queryDataSet(algoKey + "FinsubScribe", "cim_finsubscribe", sic, filter.toArray(), null);
        // The dataset is copied so that one copy can be consumed to collect subscription ids while
        // the other still feeds the join.
        DataSet[] copyDs = DataSetHelper.copy(finsubscribeDs);
        finsubscribeDs = copyDs[0];
        Set<Long> finsubscribeIds = InvestCommonHelper.getFieldValues(copyDs[1], "id", Long.class);
        // Redemptions for these ids up to queryDate are combined with the subscriptions over the
        // range dates by FinsubscribeRedeem.
        DataSet redeemDs = queryRedeem(algoKey, finsubscribeIds, queryDate);
        DataSet resultDs = new FinsubscribeRedeem(algoKey, finsubscribeDs, redeemDs, dateList).join();
        // Finance rows have no restricted part, so their whole amount becomes realvalibalance.
        return resultDs.addFields(new String[] {"0", "amount"}, new String[] {"realrestrictedamt", "realvalibalance"});
    }
    
    /**
     * 查询理财申购单对应的赎回数据
     * 
     * @param algoKey 算法标识
     * @param finsubscribeIds 申购单ID
     * @param queryDate 查询日期
     * @return 赎回数据
     */
    private static DataSet queryRedeem(String algoKey, Set<Long> finsubscribeIds, Date queryDate) {
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        QFilter channelFilter = QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ? OR isrenewal='1' OR isrollcapital='1')", 
                "online", BeBillStatusEnum.TS.getValue(), "offline");
        filter.and(channelFilter);
        filter.and("finbillno", "in", finsubscribeIds);
        // 赎回日期不晚于查询日期，查询日期为空时不限制
        if(queryDate != null) {
            filter.and("redeemdate", "<=", queryDate);
        }
        // redeemamount is the amount only for amount-based redemptions; copy-based and any other
        // way yield 0.0.
        String sic = "finbillno,redeemdate,redeemway,copies,amount,realrevenue,"
                + "case when redeemway='amount_redeem' then amount when redeemway='copies_redeem' then 0.0 else 0.0 end redeemamount";
        return QueryServiceHelper.queryDataSet(algoKey + "redeem", "cim_redeem", sic, filter.toArray(), null);
    }

    // 按区间序号 datetype 填充区间天数 days 和期间 term
    private static DataSet parseDateType(DataSet ds, Date queryDate) {
        // Defaults of days 1 and an empty term are replaced below for rows that have a datetype.
        ds = ds.addFields( 
                new String[] { "'month'", "1", "''"}, new String[] { "customtype", "days", "term"});

        List<Object[]> dateList = FinanceCostDateHelper.getMothCcrQueryDateList(queryDate);
        RowMeta rowMetas = ds.getRowMeta();
        return ds.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>(64);
                for (String fieldName : rowMetas.getFieldNames()) {
                    // days and term come from indexes 3 and 4 of the interval entry at position
                    // datetype, the index set in dealQueryDate; all other fields pass through
                    // unchanged.
                    Integer dateType = row.getInteger("datetype");
                    if ("days".equals(fieldName) && dateType != null) {
                        rowInfo.add(dateList.get(dateType)[3]);
                    } else if ("term".equals(fieldName) && dateType != null){
                        rowInfo.add(dateList.get(dateType)[4]);
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }
        });
    }

    /**
     * 获取集中趋势表缓存键
     * 
     * @param orgViewId 组织视图
     * @param queryDate 查询日期
     * @return 缓存键
     */
    private static String getCacheKey(Long orgViewId, Date queryDate) {
        // The query date is reduced to yyyyMMdd, so all calls for the same view on the same day
        // share a key; getFundDataSet then appends the base currency.
        return FundConcentrateTrendHelper.class.getName() + "-cachekey-" + orgViewId + "-" + DateUtils.formatString(queryDate, "yyyyMMdd");
    }

    /**
     * 拼接column信息
     */
    public static void buildReportColumn(ReportColumnGroup group, String fieldKey, String caption, String fieldType) {
        // The column shows two decimals, shows zero instead of a blank, is right aligned and takes
        // its caption as a LocaleString. It is appended at the end of the group's children.
        ReportColumn newCol = new ReportColumn();
        newCol.setHideSingleColumnRow(false);
        newCol.setFieldKey(fieldKey);
        newCol.setFieldType(fieldType);
        newCol.setScale(2);
        newCol.setZeroShow(true);
        ColumnStyle style = new ColumnStyle();
        style.setTextAlign("right");
        newCol.setStyle(style);
        newCol.setCaption(new LocaleString(caption));
        group.getChildren().add(newCol);
    }
}
