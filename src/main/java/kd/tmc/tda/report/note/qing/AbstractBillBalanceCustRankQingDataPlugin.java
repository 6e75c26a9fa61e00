/*
 * Builds Qing chart data that ranks customers or suppliers by outstanding bill balance, with the
 * receive or pay side chosen by the subclass through getRpType. getDataSet only loads balances for
 * the org subtree and keeps three bill types along with the raw names. All shaping happens in
 * filterResultDataSet, which picks the counterparty name by side, duplicates the rows under an
 * 'all' bill type, names each type and sums per type and counterparty. The linkage methods open
 * the balance report from getLinkRptFormId with the side, the caption and the first clicked value.
 */
package kd.tmc.tda.report.note.qing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public abstract class AbstractBillBalanceCustRankQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin{
    private static final String AMOUNT="amount";
    private static final String BILLTYPE="billtype";
    private static final String BILLTYPESORT="billtypesort";
    private static final String BILLTYPENAME="billtypename";
    private static final String DELIVERNAME="delivername";
    private static final String RECEIVERNAME="receivername";
    private static final String CUSTORSUPNAME="custorsupname";

    public static final String RECEIVEBILL = "receivebill";
    /**
     * 展示类型
     */
    public static final String DISPLAYTYPE = "displayType";
    /**
     * 收付类型
     */
    public static final String RPTYPE = "rptype";

    /**
     * The field keys must match the output of filterResultDataSet, and amount is the only numeric
     * column.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<Object[]>();
        field.add(new Object[]{BILLTYPE, ResManager.loadKDString("票据类型","AbstractBillBalanceCustRankQingDataPlugin_0", "tmc-tda-report",
                new Object[0]),QingFieldType.String.toNumber(),false});
        field.add(new Object[]{BILLTYPENAME, ResManager.loadKDString("票据类型名称","AbstractBillBalanceCustRankQingDataPlugin_5", "tmc-tda-report",
                new Object[0]),QingFieldType.String.toNumber(),false});
        field.add(new Object[]{CUSTORSUPNAME, ResManager.loadKDString("客户或供应商名称", "AbstractBillBalanceCustRankQingDataPlugin_1", "tmc-tda-report",
                new Object[0]),QingFieldType.String.toNumber(),false});
        field.add(new Object[]{AMOUNT,ResManager.loadKDString("余额","AbstractBillBalanceCustRankQingDataPlugin_2", "tmc-tda-report",
                new Object[0]),QingFieldType.Number.toNumber(),false});
        field.add(new Object[]{BILLTYPESORT, ResManager.loadKDString("票据类型排序","AbstractBillAmountCustRankQingDataPlugin_6", "tmc-tda-report",
                new Object[0]),QingFieldType.String.toNumber(),false});
        return field;
    }
    /**
     * This throws if paramMap lacks the orgview or org DynamicObject. Rows are left ungrouped
     * here, and all grouping happens in filterResultDataSet.
     */
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId,Collections.singletonList(orgId), true);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        String rptype = getRpType();
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // 只保留商业承兑、银行承兑、财司承兑票据
        DataSet allDs = DraftBillDataHelper.getBillBalanceDataSet(this.getClass().getName(), allorgids, queryDate, baseCurrency, orgviewId,rptype)
                .filter("billtype in ('5', '6', '20')")
                .select("billtype", "amount", "delivername", "receivername");
        return allDs;
    }
    //    返回结果集过滤
    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        // filterParam is not read, so no term filter applies. The counterparty field is derived
        // here rather than in getDataSet.
        String rptype = getRpType();
        // 由于票据区分收票开票，而客户或供应商名称字段也分为收款人和出票人，所以这里需要统一，筛选收票时
        // 客户或名称 = 出票人、开票时，客户或名称 = 收款人
        if (RECEIVEBILL.equals(rptype)){
            // Any rptype other than exactly receivebill, null included, takes the payee name.
            ds = ds.addField(DELIVERNAME,CUSTORSUPNAME);
        } else{
            ds = ds.addField(RECEIVERNAME,CUSTORSUPNAME);
        }
        // The copy is taken after custorsupname exists but before billtypename is added, so the
        // 'all' rows get their own caption instead of the case expression. Every source row
        // therefore appears once under its own type and once under 'all'.
        DataSet allDataSet = ds.copy().updateField(BILLTYPE, "'all'");
        allDataSet = allDataSet.addField(ResManager.loadKDString("'全部'","AbstractBillBalanceCustRankQingDataPlugin_10", "tmc-tda-report",
                new Object[0]), BILLTYPENAME);
        // Codes 5, 20 and 6 become commercial, finance-company and bank acceptance. The else
        // caption cannot occur after the filter in getDataSet. The resources carry their own
        // quotes so they form string literals.
        String billtypeStr = "case when billtype = '5' then %1$s when billtype = '20' then %2$s when billtype = '6' then %3$s else %4$s end";
        ds = ds.addField(String.format(billtypeStr, ResManager.loadKDString("'商业承兑'","AbstractBillBalanceCustRankQingDataPlugin_6", "tmc-tda-report",
                        new Object[0]),
                ResManager.loadKDString("'财司承兑'","AbstractBillBalanceCustRankQingDataPlugin_7", "tmc-tda-report",
                        new Object[0]), ResManager.loadKDString("'银行承兑'","AbstractBillBalanceCustRankQingDataPlugin_8", "tmc-tda-report",
                        new Object[0]), ResManager.loadKDString("'其他'","AbstractBillBalanceCustRankQingDataPlugin_9", "tmc-tda-report",
                        new Object[0])), "billtypename");
        // 合并全部数据与各票据类型的数据
        ds = ds.union(allDataSet.select(ds.getRowMeta().getFieldNames()));
        // 按票据类型、客户或供应商分组并求和，再按降序排列
        ds = ds.groupBy(new String[]{BILLTYPE, BILLTYPENAME, CUSTORSUPNAME})
                .sum(AMOUNT).finish().orderBy(new String[]{AMOUNT + " desc",CUSTORSUPNAME});
        // 票据类型排序
        ds = ds.addField("case when "+BILLTYPE+" = '5' then '1' when "+BILLTYPE+" = '20' then '2' when "
                +BILLTYPE+" = '6' then '3' else '0' end",BILLTYPESORT);
        // After grouping, a drawer with 150 in bank acceptance and 40 in commercial acceptance
        // yields the rows (6, 150), (5, 40) and (all, 190). The sort key is 0 for all, 1 for 5, 2
        // for 20 and 3 for 6, so this final sort puts the 'all' rows first.
        ds = ds.orderBy(new String[]{BILLTYPESORT});
        return ds;
    }


    /**
     * Only the exact value receivebill selects drawer names and the receivable captions.
     */
    protected  abstract String getRpType();
    protected  abstract String getLinkRptFormId();

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(AMOUNT);
    }
    /**
     * ids must be non-empty, since its first entry is passed as displayType. No term values are
     * sent.
     */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(getLinkRptFormId());
        String rpType = getRpType();
        // 填充标题
        String caption;
        if (RECEIVEBILL.equals(rpType)) {
            caption = ResManager.loadKDString("应收票据收票客户排名-余额表","AbstractBillBalanceCustRankQingDataPlugin_3", "tmc-tda-report",
                    new Object[0]);
        } else {
            caption = ResManager.loadKDString("应付票据开票供应商排名-余额表","AbstractBillBalanceCustRankQingDataPlugin_4", "tmc-tda-report",
                    new Object[0]);
        }
        parameter.setCaption(caption);
//        点击链接时，传递当前票据类型作为展示类型
        parameter.getCustomParams().put(DISPLAYTYPE, ids.get(0));
        parameter.getCustomParams().put(RPTYPE, rpType);
        parameter.getCustomParams().put("caption", caption);
        fireLinkageShowForm(view, parameter);
    }
    /**
     * clickArgs must hold a non-empty JSONArray under data, or the cast or get(0) throws. Its
     * first value becomes displayType, and pageCache and paramMap are not read.
     */
    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache,
                                Map<String, Object> paramMap) {
        param.setFormId(getLinkRptFormId());
        String rpType = getRpType();
        // 填充标题
        String caption;
        if (RECEIVEBILL.equals(rpType)) {
            caption = ResManager.loadKDString("应收票据收票客户排名-余额表","AbstractBillBalanceCustRankQingDataPlugin_3", "tmc-tda-report",
                    new Object[0]);
        } else {
            caption = ResManager.loadKDString("应付票据开票供应商排名-余额表","AbstractBillBalanceCustRankQingDataPlugin_4", "tmc-tda-report",
                    new Object[0]);
        }
        param.setCaption(caption);
        Map<String, Object> customParams = param.getCustomParams();
        customParams.put(RPTYPE, rpType);
        customParams.put("caption", caption);
//        取点击数据的第1个值作为展示类型
        JSONArray data = (JSONArray) clickArgs.get("data");
        customParams.put(DISPLAYTYPE, data.get(0));
    }


    /**
     * billtype is the primary key for any reportId, and the only linked report is the one named by
     * the subclass's getLinkRptFormId.
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        return BILLTYPE;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList(getLinkRptFormId());
    }
}
