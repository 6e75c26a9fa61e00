/*
 * Produces one row per fund type with its total balance and balance-weighted yield for the
 * dashboard. getDataSet loads fund rows, and handleDataSet keeps non-offset rows, groups them by
 * fundtype and derives the weighted yield. It then adds zero rows for missing types and spreads
 * each type's figures into its own balance and profit column pair. It also fills the label columns
 * and copies fundtype into param, which serves as the click key. fireLinkageInfo and
 * updateShowParam send clicks on the finance type to tda_cashcatefinrpt. fireLinkageInfo sends
 * every other click to the clicked report.
 */
package kd.tmc.tda.report.cash.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.enums.CashTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description：分析看板—资金头寸是否稳健合理 将不同类型账户的金额和收益率绑定到各个字段上
 */
public class CashCateQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {
    private static final String FUND_TYPE_NAME = "fundtypename";// 资金分类名称
    private static final String FUND_TYPE = "fundtype";// 资金类型
    private static final String BALANCE = "fbalance";// 余额
    private static final String RATE = "frate";// 利率
    private static final String PROFIT = "profit";// 收益率
    /**
     * The six types that must each appear as a row; handleDataSet passes them as strings to
     * creatAbsentRow.
     */
    private static final List<Integer> FUND_TYPE_LIST = Arrays.asList(CashTypeEnum.ACCOUNT.getNumber(),
            CashTypeEnum.NOTICE.getNumber(), CashTypeEnum.FIX.getNumber(), CashTypeEnum.STRUCT.getNumber(),
            CashTypeEnum.HUGE.getNumber(), CashTypeEnum.FINANCE.getNumber());
    /**
     * Column that receives a copy of fundtype; getFormPrimaryKey returns it, so linked clicks
     * carry the fund type number.
     */
    private static final String PARAM = "param";

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[] { "fundtypename", ResManager.loadKDString("资金分类", "CashCateQingAnlsPlugin_1", "tmc-tda-report"), QingFieldType.String.toNumber(), false });
        field.add(new Object[] { "fundtype",     ResManager.loadKDString("资金分类编号", "CashCateQingAnlsPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "fbalance",     ResManager.loadKDString("余额", "CashCateQingAnlsPlugin_3", "tmc-tda-report"), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "profit",       ResManager.loadKDString("收益率", "CashCateQingAnlsPlugin_4", "tmc-tda-report"), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "profitstr",    ResManager.loadKDString("收益率（%）", "CashCateQingAnlsPlugin_5", "tmc-tda-report"), QingFieldType.String.toNumber(), false });

        // The keys of these balance and profit pairs must match the aliases built in
        // handleDataSet, or the chart columns stay empty.
        field.add(new Object[] { "accountbalance",    CashTypeEnum.ACCOUNT.getText(),        QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "accountprofit",     CashTypeEnum.ACCOUNT.getProfitText(),  QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "noticebalance",     CashTypeEnum.NOTICE.getText(),         QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "noticeprofit",      CashTypeEnum.NOTICE.getProfitText(),   QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "fixbalance",        CashTypeEnum.FIX.getText(),            QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "fixprofit",         CashTypeEnum.FIX.getProfitText(),      QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "structbalance",     CashTypeEnum.STRUCT.getText(),         QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "structprofit",      CashTypeEnum.STRUCT.getProfitText(),   QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "hugebalance",       CashTypeEnum.HUGE.getText(),           QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "hugeprofit",        CashTypeEnum.HUGE.getProfitText(),     QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "financebalance",    CashTypeEnum.FINANCE.getText(),        QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "financeprofit",     CashTypeEnum.FINANCE.getProfitText(),  QingFieldType.Number.toNumber(), false });

        field.add(new Object[] { "param",             ResManager.loadKDString("参数", "CashCateQingAnlsPlugin_6", "tmc-tda-report"), QingFieldType.String.toNumber(), false });
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        DataSet ds = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, false, true);
        return handleDataSet(ds);
    }

    private DataSet handleDataSet(DataSet ds) {

        // 筛选非对抵的数据, 并得到 【资金分类,余额,利率】字段
        ds = ds.filter("isoffset='0'").select("fundtype, realvalibalance+realrestrictedamt fbalance, frate");

        // 以【资金分类】 分组汇总，计算加权平均收益率
        ds = ds.groupBy(new String[] { FUND_TYPE }).sum(BALANCE).sum("fbalance*frate", "balancerate").finish().orderBy(new String[] { FUND_TYPE });
        // 【资金分类,余额,收益率】
        ds = ds.select("fundtype,fbalance,case when fbalance=0 then 0 else balancerate*1.0/fbalance end as profit");

        // 创建空行
        DataSet resultDs = DecisionAnlsHelper.creatAbsentRow(ds, FUND_TYPE, FUND_TYPE_LIST.stream().map(String::valueOf).collect(Collectors.toList()), 0, () -> new Object[] { "", 0d, 0d });
        // 为不同资金类型，同时设置余额和收益率的字段(不合并金额)
        String props = "fundtype,fbalance,profit,"
                + "' ' as fundtypename, ' ' as profitstr,"
                + "case when fundtype=0 then fbalance else 0 end as accountbalance,"
                + "case when fundtype=0 then profit else 0 end as accountprofit,"
                + "case when fundtype=1 then fbalance else 0 end as noticebalance,"
                + "case when fundtype=1 then profit else 0 end as noticeprofit,"
                + "case when fundtype=2 then fbalance else 0 end as fixbalance,"
                + "case when fundtype=2 then profit else 0 end as fixprofit,"
                + "case when fundtype=3 then fbalance else 0 end as structbalance,"
                + "case when fundtype=3 then profit else 0 end as structprofit,"
                + "case when fundtype=4 then fbalance else 0 end as hugebalance,"
                + "case when fundtype=4 then profit else 0 end as hugeprofit,"
                + "case when fundtype=5 then fbalance else 0 end as financebalance,"
                + "case when fundtype=5 then profit else 0 end as financeprofit";
        // Each row fills only its own pair. For example, a fundtype 2 row with fbalance 400 puts
        // 400 in fixbalance and 0 in the other five balance columns. fundtypename and profitstr
        // are blank placeholders replaced next.
        resultDs = resultDs.select(props);

        // 替换为资金类型名称和显示逻辑
        String fundTypeName = String.format("case when fundtype=0 then '%1$s' when fundtype=1 then '%2$s' when fundtype=2 then '%3$s' when fundtype=3 then '%4$s' when fundtype=4 then '%5$s' when fundtype=5 then '%6$s' else ' ' end", CashTypeEnum.ACCOUNT.getText(), CashTypeEnum.NOTICE.getText(), CashTypeEnum.FIX.getText(), CashTypeEnum.STRUCT.getText(), CashTypeEnum.HUGE.getText(), CashTypeEnum.FINANCE.getText());
        // Maps type numbers 0 to 5 to enum texts and forces accountprofit to 0.0 for all rows.
        // profitstr shows '--' for type 0, otherwise the rounded profit plus '%', e.g. 2.75
        // becomes "2.75%".
        resultDs = resultDs.updateFields(new String[] { "fundtypename", "accountprofit", "profitstr" }, new String[] { fundTypeName, "0.0", "case when fundtype=0 then '--' else concat(round(profit, 2), '%') end" });
        // Appends param holding the same value as fundtype.
        return resultDs.addField(FUND_TYPE, PARAM);

    }

    @Override
    protected List<String> getLinkReport() {
        // Reports that may be linked from this chart; fireLinkageInfo chooses between them.
        List<String> list = new ArrayList<>(2);
        list.add("tda_cashcaterpt");
        list.add("tda_cashcatefinrpt");
        return list;
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return PARAM;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();

        // Only the first id is checked. An empty list or any type other than FINANCE opens the
        // clicked formId.
        if ( EmptyUtil.isNoEmpty(ids) && String.valueOf(CashTypeEnum.FINANCE.getNumber()).equals(ids.get(0))) {
            param.setFormId("tda_cashcatefinrpt");
        } else {
            param.setFormId(formId);
        }
        fireLinkageShowForm(view, param);
    }

    @Override
    protected Set<String> getAmountFields() {
        // Only the seven balance columns are listed; profit and text columns are left out as
        // non-amounts.
        Set<String> fields = new HashSet<>(16);
        fields.add(BALANCE);
        fields.add("accountbalance");
        fields.add("noticebalance");
        fields.add("fixbalance");
        fields.add("structbalance");
        fields.add("hugebalance");
        fields.add("financebalance");
        return fields;
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {

        if ( EmptyUtil.isNoEmpty((JSONObject) clickArgs.get("data")) && CashTypeEnum.FINANCE.getText().equals(((JSONObject) clickArgs.get("data")).getString("name"))) {
            param.setFormId("tda_cashcatefinrpt");
        }
        
        if ( EmptyUtil.isNoEmpty((JSONObject) clickArgs.get("onlegendclick")) && CashTypeEnum.FINANCE.getText().equals(((JSONObject) clickArgs.get("onlegendclick")).getString("name"))) {
            param.setFormId("tda_cashcatefinrpt");
        }

    }
}
