/*
 * Queries audited receivable and payable commercial bills for the given companies and stacks them
 * into one DataSet tagged by rptype. Null bank-category and party ids become 0, and amount fields
 * are converted to the report currency. getBillBalanceDataSet narrows this to bills still held and
 * unexpired on the query date, and getBillAccruedDataSet keeps every bill dated up to it.
 * getRecBillDiscountDataSet adds discount columns for receivables discounted by then.
 * getDateRangeDataSet slices any of these results by reporting periods and adds customtype and
 * datetype.
 */
package kd.tmc.tda.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.enums.DateRangeEnum;

/**
 * 商业汇票：收到的应收票据（cdm_receivablebill，按登记日期）和开出的应付票据（cdm_payablebill，按出票日期）
 * <p>票据类型 billtype：5 商业承兑、6 银行承兑、20 财务公司承兑；settledate 为票据背书转让、贴现、托收或兑付离开持有的日期。
 * 余额：登记（出票）日不晚于查询日、到期日晚于查询日、未离开持有；发生额：登记（出票）日在期间清单内（不晚于查询日）；
 * 贴现：应收票据的贴现日期 discountdate、贴现率、贴现利息、贴现行 recbody。</p>
 */
public class DraftBillDataHelper {

    /**
     * RECEIVE_BILL and PAY_BILL are written into the rptype column and also accepted as the rptype
     * argument.
     */
    public static final String RECEIVE_BILL = "receivebill";

    public static final String PAY_BILL = "paybill";

    /**
     * Insertion order makes receivables come before payables in the union. Keys are rptype values
     * and values are entity numbers.
     */
    private static final Map<String, String> ENTITIES = new LinkedHashMap<>(2);

    static {
        ENTITIES.put(RECEIVE_BILL, "cdm_receivablebill");
        ENTITIES.put(PAY_BILL, "cdm_payablebill");
    }

    /**
     * amount is selected twice: originalamount keeps the source-currency value while amount is
     * converted in query. The constant draftbillcount of 1 gives a count when summed, and
     * registereddate is also exposed as bizdate.
     */
    private static final String SELECT_FIELDS = "id, company orgid, billtype, amount originalamount, amount, currency currencyid,"
            + " currency.name currency, registereddate, issuedate, expiredate, settledate, 1 draftbillcount, accepterbank.bank_cate.id accepterbankcate,"
            + " accepterbank.bank_cate.name accepterbankcatename, deliver.id deliver, deliver.name delivername, receiver.id receiver,"
            + " receiver.name receivername, draftbillno, subbillrange, subbillrange originalsubbillrang, amount originalsubbillamount,"
            + " drawername, draweraccountname, drawerbank, receiveraccount, receiverbankname, acceptername, accepteraccount, description,"
            + " billstatus, draftbillstatus, eledraftstatusnew, eledraftstatus, elccirculatestatus, registereddate bizdate";

    /**
     * The leading comma lets this list be appended to SELECT_FIELDS, which only the discount query
     * does.
     */
    private static final String DISCOUNT_FIELDS = ", discountdate, discountrate, discountinterest, recbody.name recbodyname,"
            + " recbody.bank_cate.id recbodybankcateid, recbody.bank_cate.name recbodybankcatename";

    private DraftBillDataHelper() {
    }

    /**
     * @param rptype receivebill、paybill，空为两者
     * @return 查询日持有（应收）或未兑付（应付）、尚未到期的票据，金额折报告币
     */
    public static DataSet getBillBalanceDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId, String rptype) {
        Map<String, Object> params = Collections.singletonMap("queryDate", DateUtils.truncateDate(queryDate));
        return query(algoKey, orgIds, queryDate, baseCurrency, orgViewId, rptype, "")
                .filter("expiredate > queryDate and (settledate is null or settledate > queryDate)", params).removeFields(new String[]{"settledate"});
    }

    /**
     * @return 登记（出票）日不晚于查询日的全部票据，由 getDateRangeDataSet 分入各期间
     */
    public static DataSet getBillAccruedDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId, String rptype) {
        return query(algoKey, orgIds, queryDate, baseCurrency, orgViewId, rptype, "").removeFields(new String[]{"settledate"});
    }

    /**
     * @return 查询日及以前贴现的应收票据，bizdate 为贴现日期，贴现利息折报告币
     */
    public static DataSet getRecBillDiscountDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId) {
        // The strict < against the next day includes discounts made at any time on the query day.
        Map<String, Object> params = Collections.singletonMap("nextDay", DateUtils.getNextDay(DateUtils.truncateDate(queryDate), 1));
        DataSet ds = query(algoKey, orgIds, queryDate, baseCurrency, orgViewId, RECEIVE_BILL, DISCOUNT_FIELDS)
                .filter("discountdate is not null and discountdate < nextDay", params);
        List<String> fields = new ArrayList<>();
        // The select list is rebuilt without the columns that are recomputed below. bizdate
        // becomes the discount date, settledate is dropped, and recbodybankcateid is recomputed
        // with 0 for null.
        for (String name : ds.getRowMeta().getFieldNames()) {
            if (!Arrays.asList("settledate", "bizdate", "discountdate", "recbodybankcateid").contains(name)) {
                fields.add(name);
            }
        }
        // discountdays is the day difference from discountdate to expiredate, as given by datedif
        // with unit 'D'.
        fields.addAll(Arrays.asList("discountdate bizdate", "datedif(discountdate, expiredate, 'D') discountdays",
            "case when recbodybankcateid is null then 0L else recbodybankcateid end as recbodybankcateid"));
        return ds.select(fields.toArray(new String[0]));
    }

    /**
     * 把每行分入其日期所在的各期间（FinanceCostDateHelper.getAllQueryDateList）：应收票据按登记日期、应付票据按出票日期、贴现按贴现日期
     *
     * @param dateList 期间清单，null 为查询日的全部期间
     * @param merge    true 合为一个数据集，false 每个期间类型一个
     * @return 加上 customtype、datetype 的数据
     */
    public static DataSet[] getDateRangeDataSet(DataSet ds, Date queryDate, List<Object[]> dateList, boolean merge) {
        // Each period is {begin, end inclusive, period type}. A null dateList means every period
        // FinanceCostDateHelper gives for the query date.
        List<Object[]> periods = dateList == null ? FinanceCostDateHelper.getAllQueryDateList(FinanceCostDateHelper.getNewDate(queryDate)) : dateList;
        // The discountrate column marks a dataset from getRecBillDiscountDataSet, whose bizdate
        // already holds the discount date.
        boolean discount = Arrays.asList(ds.getRowMeta().getFieldNames()).contains("discountrate");
        // Other datasets must carry rptype. Payables are dated by issuedate and receivables by
        // registereddate.
        String dateExpr = discount ? "bizdate" : "case when rptype = '" + PAY_BILL + "' then issuedate else registereddate end";
        DataSet dated = ds.addField(dateExpr, "perioddate");
        Map<String, DataSet> byType = new LinkedHashMap<>(4);
        for (int datetype = 0; datetype < periods.size(); datetype++) {
            Object[] period = periods.get(datetype);
            Map<String, Object> params = new HashMap<>(4);
            params.put("periodBegin", period[0]);
            params.put("periodNext", DateUtils.getNextDay((Date) period[1], 1));
            // Each period filters its own copy, so one row can land in several periods. datetype
            // is the period's index in the list.
            DataSet inPeriod = dated.copy().filter("perioddate >= periodBegin and perioddate < periodNext", params)
                    .addFields(new String[]{"'" + period[2] + "'", String.valueOf(datetype)}, new String[]{"customtype", "datetype"});
            // Periods that share a type are unioned into one dataset, in first-seen order. Types
            // month, month, year give two datasets: month (indexes 0 and 1) and year (index 2).
            byType.merge((String) period[2], inPeriod, DataSet::union);
        }
        List<DataSet> result = new ArrayList<>(byType.values());
        // An empty period list still yields one empty dataset of month type with datetype 0 and
        // the same columns. This way result.get(0) below always exists.
        if (result.isEmpty()) {
            result.add(dated.filter("1 = 0").addFields(new String[]{"'" + DateRangeEnum.MONTH.getValue() + "'", "0"}, new String[]{"customtype", "datetype"}));
        }
        for (int i = 0; i < result.size(); i++) {
            // perioddate was only a helper column for the filters.
            result.set(i, result.get(i).removeFields(new String[]{"perioddate"}));
        }
        if (merge) {
            DataSet all = result.get(0);
            for (DataSet other : result.subList(1, result.size())) {
                all = all.union(other);
            }
            return new DataSet[]{all};
        }
        return result.toArray(new DataSet[0]);
    }

    /**
     * @return 票据的表单标识
     */
    public static String getDraftBillEntityName(String entity) {
        return entity;
    }

    private static DataSet query(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency, Long orgViewId, String rptype, String moreFields) {
        Date nextDay = DateUtils.getNextDay(DateUtils.truncateDate(queryDate), 1);
        DataSet result = null;
        for (Map.Entry<String, String> entity : ENTITIES.entrySet()) {
            // An empty or null rptype queries both entities. Any other value that matches neither
            // key leaves result null when updateFields is reached.
            if (rptype != null && !rptype.isEmpty() && !rptype.equals(entity.getKey())) {
                continue;
            }
            // Receivables are bounded by registration date and payables by issue date.
            String basis = RECEIVE_BILL.equals(entity.getKey()) ? "registereddate" : "issuedate";
            // Only audited bills of the given companies dated before the day after the query date
            // are read.
            QFilter filter = new QFilter("company", "in", orgIds).and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and(basis, "<", nextDay);
            DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entity.getValue(), SELECT_FIELDS + moreFields, filter.toArray(), null)
                    .addField("'" + entity.getKey() + "'", "rptype");
            result = result == null ? ds : result.union(ds);
        }
        // Null ids in these three columns become 0L.
        result = result.updateFields(new String[]{"accepterbankcate", "deliver", "receiver"}, new String[]{
            "case when accepterbankcate is null then 0L else accepterbankcate end", "case when deliver is null then 0L else deliver end",
            "case when receiver is null then 0L else receiver end"});
        // discountinterest is listed for queries that append DISCOUNT_FIELDS. Conversion uses the
        // query-date rate, and currencyid is removed afterwards while the currency name column
        // stays.
        Set<String> amounts = new HashSet<>(Arrays.asList("amount", "discountinterest"));
        return AmountTransHelper.tranDataSetRate(result, orgViewId, baseCurrency, "currencyid", amounts, queryDate).removeFields(new String[]{"currencyid"});
    }
}
