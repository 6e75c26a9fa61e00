/*
 * Builds Qing chart data that ranks customers or suppliers by accrued bill amount, with the
 * receive or pay side chosen by the subclass through getRpType. getDataSet loads accrued bills for
 * the org subtree, keeps three bill types, picks the counterparty name by side, tags term groups
 * and sums the amounts per bill type, counterparty and term group. filterResultDataSet narrows the
 * rows to a chosen term group, adds an 'all' row per counterparty and adds a sort key. Both
 * linkage methods open the amount report from getLinkRptFormId with the side, the caption and the
 * term selection.
 */
package kd.tmc.tda.report.note.qing;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.note.helper.DraftBillAmountHelper;

public abstract class  AbstractBillAmountCustRankQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin{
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
     * Each entry holds the field key, the localized caption, the Qing field type code and a false
     * flag. The keys must match the fields that filterResultDataSet returns.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<Object[]>();
        field.add(new Object[]{BILLTYPE, ResManager.loadKDString("票据类型","AbstractBillAmountCustRankQingDataPlugin_0", "tmc-tda-report",
                new Object[0]),QingFieldType.String.toNumber(),false});
        field.add(new Object[]{BILLTYPENAME, ResManager.loadKDString("票据类型名称","AbstractBillAmountCustRankQingDataPlugin_1", "tmc-tda-report",
                new Object[0]),QingFieldType.String.toNumber(),false});
        field.add(new Object[]{CUSTORSUPNAME, ResManager.loadKDString("客户或供应商名称", "AbstractBillAmountCustRankQingDataPlugin_2", "tmc-tda-report",
                new Object[0]),QingFieldType.String.toNumber(),false});
        field.add(new Object[]{AMOUNT,ResManager.loadKDString("余额","AbstractBillAmountCustRankQingDataPlugin_3", "tmc-tda-report",
                new Object[0]),QingFieldType.Number.toNumber(),false});
        field.add(new Object[]{BILLTYPESORT, ResManager.loadKDString("票据类型排序","AbstractBillAmountCustRankQingDataPlugin_6", "tmc-tda-report",
                new Object[0]),QingFieldType.String.toNumber(),false});
        return field;
    }
    /**
     * paramMap must hold DynamicObjects under orgview and org, or the getLong calls throw. The org
     * is widened to its subordinates in that org view before the query runs.
     */
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId,Collections.singletonList(orgId), true);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        String rptype = getRpType();
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // 只保留商业承兑、银行承兑、财司承兑票据
        DataSet allDs = DraftBillDataHelper.getBillAccruedDataSet(this.getClass().getName(), allorgids, queryDate, baseCurrency, orgviewId,rptype)
            .filter("billtype in ('5', '6', '20')")
            .select("billtype", "amount", "delivername", "receivername", "rptype", "registereddate", "issuedate");
        // 由于票据区分收票开票，而客户或供应商名称字段也分为收款人和出票人，所以这里需要统一，筛选收票时
        // 客户或名称 = 出票人、开票时，客户或名称 = 收款人
        if (RECEIVEBILL.equals(rptype)){
            // Only the exact string receivebill takes the drawer name. Any other rptype, null
            // included, takes the payee name.
            allDs = allDs.addField(DELIVERNAME,CUSTORSUPNAME);
        } else{
            allDs = allDs.addField(RECEIVERNAME,CUSTORSUPNAME);
        }
        // 进行期限分组，本类始终传null
        allDs = DraftBillAmountHelper.getTermData(allDs, queryDate, rptype,null, null);
        // Codes 5, 20 and 6 become commercial, finance-company and bank acceptance. The else
        // caption cannot occur after the earlier filter. Each caption resource carries its own
        // quotes, so it forms a string literal in the expression.
        String billtypeStr = "case when billtype = '5' then %1$s when billtype = '20' then %2$s when billtype = '6' then %3$s else %4$s end";
        allDs = allDs.addField(String.format(billtypeStr, ResManager.loadKDString("'商业承兑'","AbstractBillBalanceCustRankQingDataPlugin_6", "tmc-tda-report",
                        new Object[0]),
                ResManager.loadKDString("'财司承兑'","AbstractBillBalanceCustRankQingDataPlugin_7", "tmc-tda-report",
                        new Object[0]), ResManager.loadKDString("'银行承兑'","AbstractBillBalanceCustRankQingDataPlugin_8", "tmc-tda-report",
                        new Object[0]), ResManager.loadKDString("'其他'","AbstractBillBalanceCustRankQingDataPlugin_9", "tmc-tda-report",
                        new Object[0])), "billtypename");
        // customtype and term come from the getTermData step, since nothing else here adds them.
        // For example, two bank-acceptance bills of 100 and 50 for one drawer in one term group
        // become a single row of 150, while different term groups stay separate rows.
        allDs = allDs.groupBy(new String[]{BILLTYPE, BILLTYPENAME, CUSTORSUPNAME,"customtype","term"}).sum(AMOUNT).finish();
        return allDs;
    }
    //    返回结果集过滤
    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        // The term filter applies only when both values of the pair are non-empty. If either one
        // is missing, every term group stays in the result.
        Pair<String,String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(this.getPageCache(), filterParam,"termtype","term");
        String termType = typeLinkValue.getValue0();
        String term = typeLinkValue.getValue1();
        if(EmptyUtil.isNoEmpty(termType) && EmptyUtil.isNoEmpty(term)){
            String filter = new StringBuilder().append("customtype  = '").append(termType).append("' and ")
                    .append("term").append(" = '").append(term).append("'").toString();
            ds = ds.filter(filter);
        }
        // Both filters are the literal true, so each branch carries the same rows. Index 0 stays
        // per bill type and index 1 becomes the 'all' rows.
        DataSet[] dataSets = ds.splitByFilter(new String[]{"true", "true"}, false);
        DataSet allDataSet = dataSets[1];
        // Bill type and term are ignored here. For example, a drawer with 150 in bank acceptance
        // and 40 in commercial acceptance gets one 'all' row of 190.
        allDataSet = allDataSet.groupBy(new String[]{CUSTORSUPNAME})
                .sum(AMOUNT).finish()
                .addFields(new String[]{"'all'", ResManager.loadKDString("'全部'","AbstractBillBalanceCustRankQingDataPlugin_10", "tmc-tda-report",
                        new Object[0])}, new String[]{BILLTYPE,BILLTYPENAME})
                .select(new String[]{BILLTYPE,BILLTYPENAME, CUSTORSUPNAME, AMOUNT});
        // The per-type rows are cut down to the four fields of the 'all' rows so the union lines
        // up. They are not regrouped, so a counterparty with several term groups keeps one row per
        // group under its bill type.
        ds = dataSets[0].select(allDataSet.getRowMeta().getFieldNames()).union(allDataSet);
        // The 'all' rows hit the else branch and get 0, so the sort puts them before 5 (1), 20 (2)
        // and 6 (3).
        ds = ds.addField("case when "+BILLTYPE+" = '5' then '1' when "+BILLTYPE+" = '20' then '2' when "
                +BILLTYPE+" = '6' then '3' else '0' end",BILLTYPESORT);
        ds = ds.orderBy(new String[]{BILLTYPESORT});
        return ds;

    }

    /**
     * The value returned here decides the counterparty field, the caption and the rptype sent to
     * both the query and the linked report.
     */
    protected  abstract String getRpType();

    protected  abstract String getLinkRptFormId();
    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(AMOUNT);
    }

    /**
     * ids must be non-empty, since its first entry becomes displayType. The term pair is read from
     * the page cache with a null filterParam.
     */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(getLinkRptFormId());
        String rpType = getRpType();
        String caption;
        if (RECEIVEBILL.equals(rpType)) {
            caption = ResManager.loadKDString("应收票据收票客户排名-发生额表","AbstractBillAmountCustRankQingDataPlugin_4", "tmc-tda-report",
                    new Object[0]);
        } else {
            caption = ResManager.loadKDString("应付票据开票供应商排名-发生额表","AbstractBillAmountCustRankQingDataPlugin_5", "tmc-tda-report",
                    new Object[0]);
        }
        parameter.setCaption(caption);
        Pair<String,String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(this.getPageCache(), null,"termtype","term");
        String termType = typeLinkValue.getValue0();
        String term = typeLinkValue.getValue1();
        // 传递期限、展示类型与收付类型，查看对应的发生额表
        parameter.getCustomParams().put("termtype", termType);
        parameter.getCustomParams().put("term", term);
        parameter.getCustomParams().put(DISPLAYTYPE, ids.get(0));
        parameter.getCustomParams().put(RPTYPE, rpType);
        parameter.getCustomParams().put("caption", caption);
        fireLinkageShowForm(view, parameter);
    }
    /**
     * Here term group and term come from the paramMap keys customtype and term, and no displayType
     * is set. clickArgs and pageCache are not read.
     */
    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache,
            Map<String, Object> paramMap) {
        param.setFormId(getLinkRptFormId());
        String rpType = getRpType();
        // 填充标题
        String caption;
        if (RECEIVEBILL.equals(rpType)) {
            caption = ResManager.loadKDString("应收票据收票客户排名-发生额表","AbstractBillAmountCustRankQingDataPlugin_4", "tmc-tda-report",
                    new Object[0]);
        } else {
            caption = ResManager.loadKDString("应付票据开票供应商排名-发生额表","AbstractBillAmountCustRankQingDataPlugin_5", "tmc-tda-report",
                    new Object[0]);
        }
        param.setCaption(caption);
        Map<String, Object> customParams = param.getCustomParams();
        // 传递期限与收付类型，查看对应的发生额表
        customParams.put("termtype", paramMap.get("customtype"));
        customParams.put("term", paramMap.get("term"));
        customParams.put(RPTYPE, rpType);
        customParams.put("caption", caption);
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
