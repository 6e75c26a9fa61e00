/*
 * Builds the column layout and row data for a draft-bill detail report shared by receivable,
 * payable and discount variants, with subclasses choosing the bill side through getRpType and the
 * amount basis through getAmountType. getColumnItems describes each output column as key,
 * localized title, control type, a false flag and optional combo items, and those two choices
 * decide which entity supplies the enum items and whether the receipt/payment-type and
 * expiry-bucket columns appear. getDataSet scopes the query to the chosen org and its
 * subordinates, then loads either a balance dataset bucketed by months to expiry or an accrued or
 * discount dataset filtered by custom type and period. It then narrows the rows by bill type,
 * derives the acceptor institution and projects selectField. The count, sum and hyperlink hooks
 * tell the base class which columns to count, total and link to the bill id.
 */
package kd.tmc.tda.report.note.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.common.helper.DraftBillUpdateFieldFunction;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.note.helper.DraftBillSpreadHelper;

// 专门处理应收票据和应付票据明细表数据的类
public abstract class AbstractDraftBillDetailDataListPlugin extends AbstractDetailDataPlugin {

    /**
     * Resource project name passed to every ResManager.loadKDString call here, so all localized
     * titles and labels in this class are looked up under it.
     */
    protected static final String MODEL = "tmc-tda-report";

    /**
     * 由具体的子类去实现是应收还是应付
     */
    protected abstract String getRpType();

    /**
     * "balance" sends getDataSet down the balance path and adds the dateRange column in
     * getColumnItems; any other value takes the accrued or discount path.
     */
    protected abstract String getAmountType();

    /**
     * 同期限类型
     */
    public static final String PERIODNAME = "periodname";

    /**
     * Parameter name bound by the bill-type filter in getDataSet; it must match the displayType
     * placeholder written in that filter expression.
     */
    private static final String DISPLAYTYPE = "displayType";
    /**
     * 全部类型
     */
    private static final String ALLTYPE = "all";

    @Override
    protected List<Object[]> getColumnItems() {
        // Columns are returned in insertion order, so the order of the add calls below is the
        // order the columns are listed.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"orgname", ResManager.loadKDString("单位名称", "AbstractDraftBillDetailDataListPlugin_0", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        // The combo maps stored bill-type codes 5, 6 and 20 to commercial, bank and
        // finance-company acceptance; code 6 is the same value getDataSet tests when deriving
        // accepterinstitution.
        field.add(new Object[]{"billtype",ResManager.loadKDString("票据类型", "AbstractDraftBillDetailDataListPlugin_2", MODEL, new Object[0]),"combofield",Boolean.valueOf(false),
                getValueMapItemList("5", ResManager.loadKDString("商业承兑", "AbstractDraftBillDetailDataListPlugin_3", MODEL, new Object[0]),
                        "6", ResManager.loadKDString("银行承兑", "AbstractDraftBillDetailDataListPlugin_4", MODEL, new Object[0]),"20",ResManager.loadKDString("财司承兑", "AbstractDraftBillDetailDataListPlugin_5", MODEL, new Object[0]))});
        field.add(new Object[]{"registereddate", ResManager.loadKDString("登记日期", "AbstractDraftBillDetailDataListPlugin_6", MODEL, new Object[0]), "date", Boolean.valueOf(false)});
        field.add(new Object[]{"draftbillno", ResManager.loadKDString("票据号码", "AbstractDraftBillDetailDataListPlugin_7", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"subbillrange", ResManager.loadKDString("子票包区间", "AbstractDraftBillDetailDataListPlugin_8", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"originalsubbillrang", ResManager.loadKDString("原始子票包区间", "AbstractDraftBillDetailDataListPlugin_29", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"currency", ResManager.loadKDString("币种", "AbstractDraftBillDetailDataListPlugin_9", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"issuedate", ResManager.loadKDString("出票日期", "AbstractDraftBillDetailDataListPlugin_10", MODEL, new Object[0]), "date", Boolean.valueOf(false)});
        field.add(new Object[]{"expiredate", ResManager.loadKDString("票据到期日", "AbstractDraftBillDetailDataListPlugin_11", MODEL, new Object[0]), "date", Boolean.valueOf(false)});
        field.add(new Object[]{"draftbillcount", ResManager.loadKDString("笔数", "AbstractDraftBillDetailDataListPlugin_12", MODEL, new Object[0]), "integer", Boolean.valueOf(false)});
        field.add(new Object[]{"originalamount", ResManager.loadKDString("票面金额", "AbstractDraftBillDetailDataListPlugin_13", MODEL, new Object[0]), "decimal", Boolean.valueOf(false)});
        field.add(new Object[]{"amount", ResManager.loadKDString("票面金额折算", "AbstractDraftBillDetailDataListPlugin_14", MODEL, new Object[0]), "decimal", Boolean.valueOf(false)});
        field.add(new Object[]{"originalsubbillamount", ResManager.loadKDString("原始子票包金额", "AbstractDraftBillDetailDataListPlugin_30", MODEL, new Object[0]), "decimal", Boolean.valueOf(false)});
        field.add(new Object[]{"drawername", ResManager.loadKDString("出票人全称", "AbstractDraftBillDetailDataListPlugin_15", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"draweraccountname", ResManager.loadKDString("出票人账号", "AbstractDraftBillDetailDataListPlugin_16", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"drawerbank", ResManager.loadKDString("出票人开户行", "AbstractDraftBillDetailDataListPlugin_17", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"receivername", ResManager.loadKDString("收款人全称", "AbstractDraftBillDetailDataListPlugin_18", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"receiveraccount", ResManager.loadKDString("收款人账号", "AbstractDraftBillDetailDataListPlugin_19", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"receiverbankname", ResManager.loadKDString("收款人开户行", "AbstractDraftBillDetailDataListPlugin_20", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"acceptername", ResManager.loadKDString("承兑人全称", "AbstractDraftBillDetailDataListPlugin_21", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"accepteraccount", ResManager.loadKDString("承兑人账号", "AbstractDraftBillDetailDataListPlugin_22", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"accepterbankcatename", ResManager.loadKDString("承兑人银行类别", "AbstractDraftBillDetailDataListPlugin_23", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"accepterinstitution", ResManager.loadKDString("承兑机构类型", "AbstractDraftBillDetailDataListPlugin_35", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"delivername", ResManager.loadKDString("交票人全称", "AbstractDraftBillDetailDataListPlugin_24", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        field.add(new Object[]{"description", ResManager.loadKDString("摘要", "AbstractDraftBillDetailDataListPlugin_25", MODEL, new Object[0]), "text", Boolean.valueOf(false)});
        // Unlike the status columns below, the enum items for billstatus always come from
        // cdm_receivablebill, whatever getRpType returns.
        field.add(new Object[]{"billstatus", ResManager.loadKDString("单据状态", "AbstractDraftBillDetailDataListPlugin_26", MODEL, new Object[0]), "combofield", Boolean.valueOf(false),
                DecisionAnlsHelper.getEnumItemsByProperty("cdm_receivablebill", "billstatus")});
        // The rp types "receivebill" and "discount" read enum items from cdm_receivablebill, and
        // any other value, payable included, reads them from cdm_payablebill; the three status
        // columns below make the same choice.
        field.add(new Object[]{"eledraftstatusnew", ResManager.loadKDString("电票状态", "AbstractDraftBillDetailDataListPlugin_31", MODEL, new Object[0]), "combofield", Boolean.valueOf(false),
                DecisionAnlsHelper.getEnumItemsByProperty("receivebill".equals(getRpType()) || "discount".equals(getRpType()) ?
                        "cdm_receivablebill" : "cdm_payablebill", "eledraftstatusnew")});
        field.add(new Object[]{"eledraftstatus", ResManager.loadKDString("电票状态（旧）", "AbstractDraftBillDetailDataListPlugin_33", MODEL, new Object[0]), "combofield", Boolean.valueOf(false),
                DecisionAnlsHelper.getEnumItemsByProperty("receivebill".equals(getRpType()) || "discount".equals(getRpType()) ?
                        "cdm_receivablebill" : "cdm_payablebill", "eledraftstatus")});
        field.add(new Object[]{"elccirculatestatus", ResManager.loadKDString("电票流通标识", "AbstractDraftBillDetailDataListPlugin_32", MODEL, new Object[0]), "combofield", Boolean.valueOf(false),
                DecisionAnlsHelper.getEnumItemsByProperty("receivebill".equals(getRpType()) || "discount".equals(getRpType()) ?
                        "cdm_receivablebill" : "cdm_payablebill", "elccirculatestatus")});
        field.add(new Object[]{"draftbillstatus", ResManager.loadKDString("票据状态", "AbstractDraftBillDetailDataListPlugin_27", MODEL, new Object[0]), "combofield", Boolean.valueOf(false),
                DecisionAnlsHelper.getEnumItemsByProperty("receivebill".equals(getRpType()) || "discount".equals(getRpType()) ?
                        "cdm_receivablebill" : "cdm_payablebill", "draftbillstatus")});
        // Discount reports omit the receipt/payment-type column, and every other rp type shows it.
        if (!"discount".equals(getRpType())) {
            field.add(new Object[]{"rptype", ResManager.loadKDString("收付类型", "AbstractDraftBillDetailDataListPlugin_28", MODEL, new Object[0]), "combofield", Boolean.valueOf(false),
                    DecisionAnlsHelper.getEnumItemsByProperty("cdm_receivablebill", "rptype")});
        }
        // The expiry-bucket column exists only in balance mode, and its labels come from monthMap,
        // the same map getDataSet hands to the bucketing helper, so combo values and row values
        // use the same keys.
        if ("balance".equals(getAmountType())) {
            field.add(new Object[]{"dateRange", ResManager.loadKDString("到期期限类型", "AbstractDraftBillDetailDataListPlugin_34", MODEL, new Object[0]), "combofield", Boolean.valueOf(false),
                    getValueMapItemList("onemonth", monthMap.get("onemonth"), "twomonth", monthMap.get("twomonth"),
                            "threemonth", monthMap.get("threemonth"), "sixmonth", monthMap.get("sixmonth"),
                            "oversixmonth", monthMap.get("oversixmonth"))});
        }
        return field;
    }

    @Override
    protected String getCountField() {
        // Key of the column the base class treats as the bill count.
        return "draftbillcount";
    }

    @Override
    protected List<String> getSumLists() {
        // Only the converted amount column is totalled; originalamount and originalsubbillamount
        // are left without sums.
        return Collections.singletonList("amount");
    }


    /**
     * The LinkedHashMap keeps insertion order, which keeps keys and labels aligned when getDataSet
     * passes keySet and values as two parallel lists, and fixes the combo item order; five entries
     * fit the initial capacity of 10.
     */
    private final Map<String, String> monthMap = new LinkedHashMap<String, String>(10) {
        {
            put("onemonth",ResManager.loadKDString("1个月到期", "BillSpreadDataListPlugin_8", MODEL, new Object[0]));
            put("twomonth",ResManager.loadKDString("2个月到期", "BillSpreadDataListPlugin_9", MODEL, new Object[0]));
            put("threemonth",ResManager.loadKDString("3个月到期", "BillSpreadDataListPlugin_10", MODEL, new Object[0]));
            put("sixmonth",ResManager.loadKDString("6个月到期", "BillSpreadDataListPlugin_11", MODEL, new Object[0]));
            put("oversixmonth",ResManager.loadKDString("6个月以上到期", "BillSpreadDataListPlugin_12", MODEL, new Object[0]));
        }
    };

    /**
     * Projection applied at the end of getDataSet, so every name here must exist in the dataset by
     * then; "orgid company" renames orgid, and columns such as deliver, receiver, bizdate and rate
     * are carried in the result though no column item describes them.
     */
    private String selectField = "id,orgid company,billtype,registereddate,draftbillno,subbillrange,currency,issuedate,expiredate,originalamount, amount,drawername,draweraccountname,  " +
            "drawerbank,receivername, receiveraccount, receiverbankname,acceptername, accepteraccount, accepterbankcatename, accepterbankcate, accepterinstitution,delivername,deliver,receiver,"
            + " description,billstatus,draftbillstatus,rptype,bizdate,rate, draftbillcount,originalsubbillrang,originalsubbillamount,eledraftstatusnew,eledraftstatus," +
            "elccirculatestatus,dateRange";

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // The org view and org parameters must both be present DynamicObjects; a missing entry
        // makes the cast or getLong call throw NullPointerException.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // The resulting org id list scopes every dataset query below, so the report covers the org
        // tree under the chosen view rather than the single org.
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId), true);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        String customType = (String) paramMap.get("customtype");
        String dateType = (String) paramMap.get("datetype");
        String displayType = (String) paramMap.get("displayType");
        String amountType = getAmountType();
        String fields = selectField;
        DataSet billDataSet;
        if ("balance".equals(amountType)) {
            billDataSet = DraftBillDataHelper.getBillBalanceDataSet("BillBalanceDetail", allorgids, queryDate, baseCurrency, orgViewId, getRpType());
            // dateRange is added blank before the helper runs, and the helper receives the bucket
            // keys and labels in monthMap order.
            billDataSet = billDataSet.addField("' '", "dateRange");
            billDataSet = DraftBillSpreadHelper.getDataSetByCurrentDate(billDataSet, queryDate, new ArrayList<>(monthMap.keySet()), new ArrayList<>(monthMap.values()));
        } else {
            if ("discount".equals(getRpType())) {
                // Discount rows come from a separate query, and the block below adds a constant
                // status column and widens the projection with the discount-only columns.
                billDataSet = DraftBillDataHelper.getRecBillDiscountDataSet(this.getClass().getName(), allorgids, queryDate, baseCurrency, orgViewId);
                //给交易状态标识赋值
                String ranstatus = ResManager.loadKDString("交易成功", "AbstractDraftBillDetailDataListPlugin_36", MODEL, new Object[0]);
                // The label is wrapped in single quotes so addField treats it as a constant string
                // expression rather than a column name, giving every discount row the same value.
                billDataSet = billDataSet.addField('\'' + ranstatus + '\'', "draftbilltranstatus");
                // These extra discount columns are appended to fields rather than to selectField,
                // so balance and accrued reports never select them.
                fields = selectField + ",draftbilltranstatus,discountrate,discountinterest,recbodyname,recbodybankcatename";
            } else {
                billDataSet = DraftBillDataHelper.getBillAccruedDataSet("BillAccruedDetail", allorgids, queryDate, baseCurrency, orgViewId, getRpType());
            }
            // 添加同期限字段
            DataSet[] dateRangeDataSet = DraftBillDataHelper.getDateRangeDataSet(billDataSet, queryDate, null, true);
            // periodname starts empty and updateFields then fills it using dateTypeUpdateFunction
            // relative to queryDate, which is what the period filter below compares against.
            billDataSet = dateRangeDataSet[0].addField("''", PERIODNAME);
            billDataSet = DraftBillUpdateFieldFunction.updateFields(billDataSet, DraftBillUpdateFieldFunction.dateTypeUpdateFunction(queryDate, PERIODNAME));
            // Named parameters bind the request values, so a row is kept only when its customtype
            // equals the customtype parameter and its derived periodname equals the datetype
            // parameter.
            String filter = "customtype = customTypeParam and " + PERIODNAME + " = dateTypeParam";
            Map<String, Object> filterParams = new LinkedHashMap<>(2);
            filterParams.put("customTypeParam", customType);
            filterParams.put("dateTypeParam", dateType);
            // dateRange stays blank on this path because expiry buckets apply only to balance
            // mode, but the column must exist for the final select.
            billDataSet = billDataSet.filter(filter, filterParams).addField("' '","dateRange");
        }
        // 根据票据类型过滤数据
        if (EmptyUtil.isNoEmpty(displayType) && !ALLTYPE.equals(displayType)) {
            billDataSet = billDataSet.filter("billtype = displayType", Collections.singletonMap(DISPLAYTYPE, displayType));
        }
        //添加 承兑机构类型字段 当 票据类型为 银行承兑时取承兑人银行类别，否则取承兑人全称
        billDataSet = billDataSet.addField("case when billtype = '6' then accepterbankcatename else acceptername end", "accepterinstitution");
        // Projecting last fixes the output columns to fields, so each name in it must already
        // exist in the dataset built above.
        billDataSet = billDataSet.select(fields);
        return billDataSet;
    }

    @Override
    public Map<String, String> getHyperlinkMap() {
        // The draftbillno cell links through the row's id column, which is why id leads
        // selectField although no column item shows it.
        return Collections.singletonMap("draftbillno", "id");
    }
}
