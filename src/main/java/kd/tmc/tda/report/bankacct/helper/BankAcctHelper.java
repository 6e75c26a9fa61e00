/*
 * Builds the bank-account datasets behind the account analysis reports and the settings they read.
 * query and queryUncloseacct go through queryCacheOrElseGet, which either reuses one cached
 * account set for the whole org view and narrows it to the requested orgs, or queries only those
 * orgs. queryAccountSet runs the account query with the fields, filter and entity that extension
 * plugins may supply, then attaches each account's usage long number. Date-range helpers compute
 * period start dates and split a set by operation date. The finorgtype helpers filter a set by
 * configured types, split it into five sets and relabel the non-bank ones. Callers pass a
 * parameter map holding "orgview" (a DynamicObject with "id") and "allorgids", plus whatever
 * DecisionAnlsHelper.getQueryDate reads.
 */
package kd.tmc.tda.report.bankacct.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.tmc.tda.extpoint.bankacct.IBankAcctInterface;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.cache.CacheManager;
import kd.tmc.tda.common.enums.BankAcctDateRangeEnum;
import kd.tmc.tda.common.enums.TdaFinOrgTypeEnum;
import kd.tmc.tda.common.helper.BasicParamHelper;
import kd.tmc.tda.common.helper.BasicParamSetFormDataHelper;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.SysParamHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class BankAcctHelper {

    private static final Log logger = LogFactory.getLog(BankAcctHelper.class);
    public static final String BANKCATE = "bankcate";
    public static final String PREFIX = "bankcate_";
    /**
     * These four type values are written into the bankcate column by getUnBankAcctSet, so non-bank
     * accounts group under their account type rather than a bank category.
     */
    public static final String FINCOMP_ID = TdaFinOrgTypeEnum.FINCOMP.getValue();
    public static final String SETTLE_ID = TdaFinOrgTypeEnum.CLEARINGHOUSE.getValue();
    public static final String TRDPARTPAY_ID = TdaFinOrgTypeEnum.TRDPARTPAY.getValue();
    public static final String OTHERACCT_ID = TdaFinOrgTypeEnum.OTHERACCT.getValue();

    /**
     * Map key under which getDateRangeMap stores the day after the query date; that value also
     * takes part in the minimum-date calculation.
     */
    private static String QUERY_DATE = "querydate";
    public static final String ACCT_USAGE_ID = "acctusageid";
    public static final String USAGE_LONG_NUMBER = "usagelongnumber";

    public static final String ACCOUNT_ID = "accountid";
    public static final String HEAD_APPLYDATE = "applydate";
    public static final String MIN_DATE = "minDate";
    public static final String DATE_SUB = "dateSub";
    public static final String OP_DATE = "opDate";
    public static final String DATE_RANGE = "dateRange";
    public static final String DATE_RANGE_NAME = "dateRangeName";
    public static final String DATE_RANGE_SORT = "dateRangeSort";

    /**
     * Uses opendate strictly before the day after the query date, so accounts opened on the query
     * day itself are included. An extension plugin may return a filter that replaces this one
     * entirely.
     */
    private static QFilter[] getFilter(List<Long> allOrgIds, Map<String, Object> reportQueryMap) {
        Date queryDate = DateUtils.getNextDay(DecisionAnlsHelper.getQueryDate(reportQueryMap), 1);
        QFilter qFilter = new QFilter("openorg", QCP.in, allOrgIds).and("opendate", QCP.less_than, queryDate);
        QFilter qFilterExt = getQFilterExt(qFilter);
        return qFilterExt.toArray();
    }

    /**
     * fields must hold at least one array, or fields[0] throws. Repeated names collapse into one
     * entry, and the order of names is lost.
     */
    public static Set<String> getFieldNameSet(String[]... fields) {
        Set<String> fieldNames = new HashSet<>(Arrays.asList(fields[0]));
        for(int i = 1; i < fields.length; i++) {
            fieldNames.addAll(Arrays.asList(fields[i]));
        }
        return fieldNames;
    }

    /**
     *
     * @param algoKey
     * @param paramMap
     * @return DataSet 查询指定查询日期的开户数据
     */
    public static DataSet query(String algoKey, Map<String, Object> paramMap){
        // Moves one day past the query date so that the closedate test below keeps only accounts
        // with no close date or a close date after the query day. An account closed on the query
        // day itself is dropped.
        Date queryDate = DateUtils.getNextDay(DecisionAnlsHelper.getQueryDate(paramMap), 1);
        // 依据缓存与否决定是否查询全部缓存
        DataSet dataSet = queryCacheOrElseGet(algoKey, paramMap);
        // 依据查询日期过滤账户销户日期中有大于等于查询日期的账户，以及未销户的账户
        DataSet resultSet = dataSet.filter("closedate is null or closedate >= queryDate", Collections.singletonMap("queryDate",queryDate));
        return resultSet;
    }

    /**
     * 查询账户，不按销户日期过滤
     * @param algoKey
     * @param paramMap
     * @return
     */
    public static DataSet queryUncloseacct(String algoKey, Map<String, Object> paramMap) {
        // 依据缓存与否决定是否查询全部缓存
        return queryCacheOrElseGet(algoKey,paramMap);
    }

    /**
     * With query caching on and the key not flagged as no-cache, the cached set covers every org
     * in the view, so one entry per view and day serves any org selection. The requested orgs are
     * then picked out by the filter below. Without caching, only the requested org ids are
     * queried.
     */
    private static DataSet queryCacheOrElseGet(String algoKey, Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        List<Long> orgIds = (List<Long>)paramMap.get("allorgids");
        String cacheKey = getCacheKey(paramMap);
        boolean isQueryDataCache = SysParamHelper.getQueryCacheFlag();
        boolean isNoCache = DataSetCacheManagerHelper.isNoCache(cacheKey);
        DataSet result;
        if (isQueryDataCache && !isNoCache) {
            List<Long> allOrgIds = TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId);
            // The supplier runs only when the cache has no entry for this org view, algoKey and
            // cacheKey.
            result = CacheManager.getCacheOrElseGet(orgViewId, algoKey, cacheKey, () -> queryAccountSet(paramMap, allOrgIds));
            // Narrows the view-wide cached set to the orgs in "allorgids", because the cached set
            // also holds every other org in the view.
            result = result.filter("org in orgIds", Collections.singletonMap("orgIds", orgIds));
        } else {
            result = queryAccountSet(paramMap, orgIds);
        }
        return result;
    }

    /**
     * 按filter查询账户摘要数据，并追加使用性质细分（用于统计第三方账户）。
     * @param paramMap
     * @param orgIds
     * @return
     */
    private static DataSet queryAccountSet(Map<String, Object> paramMap, List<Long> orgIds) {
        QFilter[] filter = getFilter(orgIds, paramMap);
        return queryAccountSet(filter);
    }

    /**
     * Any finorgtype outside 0, 1, 3 and 4 is folded into '999', which
     * getAcctSetByFinOrgTypeConfigs relies on for its fifth split. An account is 'domestic' when
     * its bank's country code is CN or CHN, when country is 0, or when both codes are blank.
     * currencyname is an empty column in this query.
     */
    public static DataSet queryAccountSet(QFilter[] filter) {
        // 查询字段包含使用性质相关字段，方便分类 & 指标维度用
        String selectFields = "id, openorg org, openorg.number org_number, openorg.name as org_name, company.name companyname, acctname, name acctsimplename, acctstyle, acctproperty acctusageid, acctproperty.name acctusagename, accttype, " +
                "case when issetbankinterface = '1' then 'bi_true'  else 'bi_false' end as bankinterface, " +
                "case when bank.country.twocountrycode = 'CN' OR bank.country.threecountrycode = 'CHN' OR bank.country = 0 OR ((bank.country.twocountrycode = NULL OR TRIM(bank.country.twocountrycode) = '') AND (bank.country.threecountrycode = NULL OR TRIM(bank.country.threecountrycode) = '')) then 'domestic' else 'overseas' end as areas," +
                "bank.province.name province, bank.city.name city," +
                "case when finorgtype in ('0','1','3','4') then finorgtype else '999' end as finorgtype,bankaccountnumber, " +
                "bank.bank_cate as bankcate, bank.bank_cate.name as bankname, bank.name finorgname, '' as currencyname, defaultcurrency.name defaultcurrency," +
                "isopenbank, bebankfunc, opendate, closedate, acctstatus";
        String selectFieldsExt = getSelectFieldsExt();
        // Extension fields are appended after a comma, so the plugin must return a valid
        // comma-separated field list without a leading comma.
        if(StringUtils.isNotEmpty(selectFieldsExt)){
            selectFields = selectFields+","+selectFieldsExt;
        }
        DataSet bankAcctSet = QueryServiceHelper.queryDataSet("BankAcctSum", getMetadataSignExt(), selectFields, filter, null);
        // 执行账户使用性质查询，为后续根据账户使用性质统计的三方账户打基础
        Set<Long> acctUsageIds = DecisionCommonHelper.getFieldValues(bankAcctSet.copy(), ACCT_USAGE_ID, Long.class);
        DataSet acctUsageSet = getAcctUsageSet(acctUsageIds);
        //通过左连查询方式，在账户摘要数据中，仅追加了使用性质细分字段（所属大类）
        DataSet resultSet = bankAcctSet.leftJoin(acctUsageSet).on(ACCT_USAGE_ID, "id").select(
                bankAcctSet.getRowMeta().getFieldNames(),
                new String[]{USAGE_LONG_NUMBER}                                                                                   ).finish();
        return resultSet;

    }

    /**
     * Loads audited change applications whose applydate lies between the earliest range start from
     * getDateRangeMap and the end of the query day. The cache key depends only on the query date,
     * so every org selection in a view shares one entry.
     */
    public static DataSet getAcctChangeSet(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Date queryDate = DateUtils.getNextDay(DecisionAnlsHelper.getQueryDate(paramMap), 1);
        Map<String, Object> dateRangeMap = getDateRangeMap(DecisionAnlsHelper.getQueryDate(paramMap));
        Date mindate = (Date) dateRangeMap.get(MIN_DATE);
        QFilter filter = new QFilter("applydate", QCP.less_than, queryDate).and("applydate", QCP.large_equals, mindate)
                .and("billstatus",QCP.equals,BillStatusEnum.AUDIT.getValue());
        return CacheManager.getCacheOrElseGet(orgViewId, "BankAcctSum-change", "BankAcctSum-change_"+queryDate.getTime(),
                () -> QueryServiceHelper.queryDataSet("BankAcctSum-change", "am_changeapply",
                "entryentity2.id id, entryentity2.e_accountbank accountid,auditdate", filter.toArray(), null));
    }

    /**
     * The date part is formatted to the day, so queries at different times on the same day reuse
     * the same cache entry.
     */
    public static String getCacheKey(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        return "bankAcctHelper-cachekey-"+orgViewId+"-"+ DateUtils.formatString(queryDate,"yyyy-MM-dd");
    }

    private static DataSet getAcctUsageSet(Set<Long> acctUsageIds) {
        DataSet usageSet = QueryServiceHelper.queryDataSet("BankAcctSum-usage",
                "bd_acctpurpose", "id,longnumber usagelongnumber",
                new QFilter[]{new QFilter("id", QCP.in, acctUsageIds)}, null);
        // Rows with a null or empty long number are removed here, so the join in queryAccountSet
        // gives those accounts a null usagelongnumber.
        return usageSet.filter("usagelongnumber is not null and usagelongnumber != ''");
    }

    /**
     * Keys are the combo values of the property on the account entity. Collectors.toMap throws
     * IllegalStateException if two items share a value.
     */
    public static Map<String, ValueMapItem> getEnumItemsByProperty(String property) {
        MainEntityType bd_accountbanks = MetadataServiceHelper.getDataEntityType(getMetadataSignExt());
        List<ValueMapItem> propertyItems = ((ComboProp) bd_accountbanks.getProperty(property)).getComboItems();
        return propertyItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, valueItem->valueItem));
    }

    /**
     * Only the first row of totalRow is read. Each count field whose total is null or 0 is
     * recorded and also removed from countFields, so the caller's list changes and must support
     * removal. For example, totals a=3, b=0 return [b] and leave countFields as [a]. An empty
     * totalRow returns an empty list and leaves countFields unchanged.
     */
    public static List<String> getZeroColNames(DataSet totalRow, List<String> countFields) {
        List<String> zeroColNames = new ArrayList<>(countFields.size());
        Iterator<Row> iterator = totalRow.copy().iterator();
        if (iterator.hasNext()) {
            Row total = iterator.next();
            Iterator<String> fieldNameIterator = countFields.iterator();
            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                Integer value = total.getInteger(fieldName);
                if(value == null || value == 0) {
                    zeroColNames.add(fieldName);
                    fieldNameIterator.remove();
                }
            }
        }
        return zeroColNames;
    }

    public static Map<String, Object> getDateRangeMap(Date queryDate) {
        Map<String, Object> dateMap = new LinkedHashMap<>(8);
        Date currentMonth = DateUtils.getFirstDateOfAnyMonth(queryDate,0);
        // Date.getMonth is zero-based, so moving back by that many months from the current month's
        // first day reaches the first day of January. In May, for example, getMonth is 4 and the
        // offset -4 lands on the first of January.
        Date currentYear = DateUtils.getFirstDateOfAnyMonth(queryDate, -currentMonth.getMonth());
        Date threeMonth = DateUtils.getLastMonth(queryDate,3);
        Date sixMonth = DateUtils.getLastMonth(queryDate,6);
        // The LinkedHashMap keeps this insertion order: month, three months, six months, year,
        // then the query date.
        dateMap.put(BankAcctDateRangeEnum.CURRENT_MONTH.getValue(), currentMonth);
        dateMap.put(BankAcctDateRangeEnum.THREE_MONTH.getValue(), threeMonth);
        dateMap.put(BankAcctDateRangeEnum.SIX_MONTH.getValue(), sixMonth);
        dateMap.put(BankAcctDateRangeEnum.CURRENT_YEAR.getValue(), currentYear);
        // The day after the query date serves as the exclusive upper bound, matching how
        // getAcctChangeSet filters applydate.
        dateMap.put(QUERY_DATE, DateUtils.getNextDay(queryDate, 1));
        getMinDate(dateMap);
        return dateMap;
    }

    /**
     * Every value in the map must be a Date, or the cast throws. The map must not be empty, or
     * getAsLong throws. The result is stored under MIN_DATE and is the lower bound used by
     * getAcctChangeSet.
     */
    private static void getMinDate(Map<String, Object> dateMap) {
        long asLong = dateMap.values().stream()
                .mapToLong(value -> ((Date) value).getTime())
                .min().getAsLong();
        Date minDate = new Date(asLong);
        dateMap.put(MIN_DATE, minDate);
    }

    public static DataSet[] getDateRangeDataSets(DataSet dataSet, Map<String, Object> dateRangeMap) {
        // The input set must have an opDate column. It is formatted as a yyyyMMdd string so that
        // it can be compared with the range starts written in the same format.
        dataSet = dataSet.addField("TO_CHAR("+OP_DATE + ",'yyyyMMdd')", DATE_SUB);
        // Returns one set per condition, in the order current month, three months, six months,
        // current year. Callers index the result by that order.
        DataSet[] dataSets = dataSet.splitByFilter(new String[] {
                DATE_SUB + " >= "+DateUtils.formatString((Date) dateRangeMap.get(BankAcctDateRangeEnum.CURRENT_MONTH.getValue()), "yyyyMMdd"),
                DATE_SUB + " >= "+DateUtils.formatString((Date) dateRangeMap.get(BankAcctDateRangeEnum.THREE_MONTH.getValue()), "yyyyMMdd"),
                DATE_SUB + " >= "+DateUtils.formatString((Date) dateRangeMap.get(BankAcctDateRangeEnum.SIX_MONTH.getValue()), "yyyyMMdd"),
                DATE_SUB + " >= "+DateUtils.formatString((Date) dateRangeMap.get(BankAcctDateRangeEnum.CURRENT_YEAR.getValue()), "yyyyMMdd")},
            false);
        return dataSets;
    }

    /**
     * 查询账户币种
     * @param paramMap
     * @return
     */
    public static Map<Object, DynamicObject> queryAccountCurrency(Map<String, Object> paramMap) {
        List<Long> quaryOrgIds = (List<Long>)paramMap.get("allorgids");
        QFilter[] filter = getFilter(quaryOrgIds, paramMap);
        String selectFields = "id, currency";
        // Loads full entities with id and currency under the same filter as the account query.
        // They are keyed by primary key, so each account appears once.
        DynamicObject[] accountCurrencyCollection = BusinessDataServiceHelper.load(getMetadataSignExt(), selectFields, filter);
        return Arrays.stream(accountCurrencyCollection).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
    }

    /**
     * 参数基础数据-【账户查询参数设置】单据中的 【合并账户类型】配置项
     * @return
     */
    public static Set<String> getAmFinOrgTypeConfigs() {
        // The setting is a comma-separated list of finorgtype values. Blank items are dropped. A
        // mutable empty set is returned when nothing is configured, because
        // getAcctSetByFinOrgTypeConfigs adds to it.
        String acctRangeStr = BasicParamHelper.getBasicParamGenericConfigs("tda_acct_queryparamset", "acctrange");
        if(EmptyUtil.isEmpty(acctRangeStr)) {
            return new HashSet<>(4);
        }
        return Stream.of(acctRangeStr.split(","))
            .filter(s->EmptyUtil.isNotBlank(s))
            .collect(Collectors.toSet());
    }

    public static DataSet[] getAcctSetByFinOrgTypeConfigs(DataSet dataSet) {
        Set<String> amFinOrgTypeConfigs = getAmFinOrgTypeConfigs();
        // Bank and finance-company types are always kept, whatever the configuration says.
        amFinOrgTypeConfigs.add(TdaFinOrgTypeEnum.BANK.getValue());
        amFinOrgTypeConfigs.add(TdaFinOrgTypeEnum.FINCOMP.getValue());
        dataSet = dataSet.filter("finorgtype in configs", Collections.singletonMap("configs",amFinOrgTypeConfigs));
        // Result indexes are 0 to 4 for types '0', '1', '3', '4' and '999'. getUnBankAcctSet
        // depends on this order.
        DataSet[] allAcctSets = dataSet.splitByFilter(
            new String[]{
                "finorgtype = '0'", "finorgtype = '1'", "finorgtype = '3'", "finorgtype = '4'", "finorgtype = '999'"
            },
            false);
        return allAcctSets;
    }

    /**
     * Expects the five-element array from getAcctSetByFinOrgTypeConfigs. Index 0, type '0', is
     * left out. Indexes 1 to 4 have bankcate overwritten with the settlement, finance company,
     * third-party payment and other-account values in turn before they are unioned.
     */
    public static DataSet getUnBankAcctSet(DataSet[] allAcctSets) {
        DataSet settleSet = allAcctSets[1].updateField(BANKCATE, SETTLE_ID);
        DataSet finCompAcctSet = allAcctSets[2].updateField(BANKCATE, FINCOMP_ID);
        DataSet trdacctSet = allAcctSets[3].updateField(BANKCATE, TRDPARTPAY_ID);
        DataSet othacctSet = allAcctSets[4].updateField(BANKCATE, OTHERACCT_ID);
        DataSet unionSet = settleSet.union(finCompAcctSet, trdacctSet, othacctSet);
        return unionSet;
    }

    /**
     * Uses the first plugin result only when it is non-empty. Otherwise it returns an empty
     * string, which queryAccountSet treats as no extra fields.
     */
    public static String getSelectFieldsExt(){
        PluginProxy<IBankAcctInterface> pluginProxy = PluginProxy.create(IBankAcctInterface.class, "kd.sdk.tmc.tda.extpoint.bankacct.IBankAcctInterface.selectFieldsExt");
        List<String> resultList = pluginProxy.callReplace(iBankAcctInterface -> iBankAcctInterface.selectFieldsExt());
        if(EmptyUtil.isNoEmpty(resultList)&&EmptyUtil.isNoEmpty(resultList.get(0))){
            logger.info("IBankAcctInterface.selectFieldsExt 返回结果："+resultList.get(0));
            return resultList.get(0);
        }
        logger.info("IBankAcctInterface.selectFieldsExt 拓展返回为空");
        return "";
    }
    /**
     * Whatever the plugin returns replaces the given filter rather than adding to it. The original
     * filter is returned when the plugin returns nothing.
     */
    public static QFilter getQFilterExt(QFilter qFilter){
        PluginProxy<IBankAcctInterface> pluginProxy = PluginProxy.create(IBankAcctInterface.class, "kd.sdk.tmc.tda.extpoint.bankacct.IBankAcctInterface.qFilterExt");
        List<QFilter> resultList = pluginProxy.callReplace(iBankAcctInterface -> iBankAcctInterface.qFilterExt(qFilter));
        if(EmptyUtil.isNoEmpty(resultList)&&EmptyUtil.isNoEmpty(resultList.get(0))){
            logger.info("IBankAcctInterface.qFilterExt 不为空");
            return resultList.get(0);
        }
        logger.info("IBankAcctInterface.qFilterExt 拓展返回为空");
        return qFilter;
    }
    /**
     * Every query and metadata lookup in this class uses the entity name returned here, so a
     * plugin can point them all at another account entity. It falls back to bd_accountbanks.
     */
    public static String getMetadataSignExt(){
        PluginProxy<IBankAcctInterface> pluginProxy = PluginProxy.create(IBankAcctInterface.class, "kd.sdk.tmc.tda.extpoint.bankacct.IBankAcctInterface.metadataSignExt");
        List<String> resultList = pluginProxy.callReplace(iBankAcctInterface -> iBankAcctInterface.metadataSignExt());
        if(EmptyUtil.isNoEmpty(resultList)&&EmptyUtil.isNoEmpty(resultList.get(0))){
            logger.info("IBankAcctInterface.metadataSignExt 返回结果:"+resultList.get(0));
            return resultList.get(0);
        }
        logger.info("IBankAcctInterface.metadataSignExt 拓展返回为空");
        return "bd_accountbanks";
    }

    /**
     * 获取闲置账户配置的范围
     */
    public static String getDormantConfig() {
        // Finds the parameter record by the setting name. Its params_tag JSON is rebuilt against
        // the properties of tda_acct_queryparamset and deserialized into that entity, and its
        // dormantrange value is read. The default is returned when there is no record, the JSON is
        // empty, the result is empty, or dormantrange is empty.
        QFilter qFilter = new QFilter("name", QCP.equals, "tda_acct_queryparamset");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tda_param_basic", "id,nodeid,params_tag", qFilter.toArray());
        String dormantRange="transdetail";// 默认交易明细统计
        if(EmptyUtil.isNoEmpty(dynamicObject)) {
            String jsonString = (String) dynamicObject.get("params_tag");
            if (EmptyUtil.isEmpty(jsonString)) {
                return dormantRange;
            }
            //对paramjson部分进行编译
            MainEntityType subMainType = EntityMetadataCache.getDataEntityType("tda_acct_queryparamset");
            DataEntityPropertyCollection dataEntityProperties = subMainType.getProperties();
            if (jsonString != null) {
                jsonString = BasicParamSetFormDataHelper.checkBuildJsonParamStr(jsonString, dataEntityProperties, dynamicObject, 0);
            }
            DynamicObject dynamicObjectTag = (DynamicObject) DataEntitySerializer.deSerializerFromString(jsonString, subMainType);
            if (EmptyUtil.isNoEmpty(dynamicObjectTag)) {
                String dormantRangeConfig = dynamicObjectTag.getString("dormantrange");
                if (EmptyUtil.isNoEmpty(dormantRangeConfig)) {
                    dormantRange = dormantRangeConfig;
                }
            }
        }
       return dormantRange;
    }

}
