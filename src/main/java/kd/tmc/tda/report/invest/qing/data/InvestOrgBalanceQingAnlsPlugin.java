/*
 * Builds the data for an analysis chart of investment balances per organisation, along with each
 * organisation's balance-weighted expected return rate. getDataSet loads balance rows and sums
 * amount and amount × rate per company. It then left-joins the sums onto the organisation tree and
 * totals them up the levels. It keeps only non-zero nodes under the chosen organisation and
 * finally divides the summed product by the amount. Clicking a chart item opens the balance
 * distribution report through fireLinkageInfo.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class InvestOrgBalanceQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String COMPANY = "company";
    private static final String ORG = "rowid";
    private static final String ORG_NAME = "org_name";
    private static final String PID = "pid";
    private static final String LEVEL = "level";
    private static final String ISGROUPNODE = "isgroupnode";
    private static final String AMOUNT = "amount";
    private static final String AMOUNTRATE = "amountrate";

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        // Each entry is a field key, a localized caption, a Qing field type number and a trailing
        // false flag; the keys must match the column names produced by getDataSet.
        field.add(new Object[]{ORG_NAME, ResManager.loadKDString("单位名称", "InvestOrgBalanceQingAnlsPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{AMOUNT, ResManager.loadKDString("余额", "InvestOrgBalanceQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{AMOUNTRATE, ResManager.loadKDString("预计收益率", "InvestOrgBalanceQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});

        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // 根据报表数据集查询 投资单据 获取对应的原始数据 和纯汇总层级的数据
        List<Long> orgIds = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long)paramMap.get("basecurrency");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // Because orgId is a boxed Long, remove(Object) is chosen rather than remove(int), so the
        // selected organisation's own id is dropped from the query list. This only happens when
        // more than one id is present; a single-id list is kept as is.
        if(!EmptyUtil.isEmpty(orgIds) && orgIds.size()>1){
            orgIds.remove(orgId);
        }
        // The selectStr and grouping that follow multiply amount by frate per row before summing.
        // Each company then carries the sum of amounts and the sum of amount × rate, which are
        // later divided to give a weighted rate.
        DataSet ds = InvestDataHelper.getInvestBalanceDataSet(this.getClass().getName(), orgIds, queryDate, baseCurrency, orgViewId);
        // 过滤掉不需要的数据
        String selectStr = COMPANY + ",amount,frate";
        /** 按照单位汇总 **/
        ds = ds.select(selectStr).addField(AMOUNT + " * frate", AMOUNTRATE).groupBy(new String[]{COMPANY}).sum(AMOUNT).sum(AMOUNTRATE).finish();
        // 再和组织关联
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // 填充非汇总层级的组织值
        List<String> fieldList = getSelectFieldList();
        String[] selectFields = fieldList.toArray(new String[fieldList.size()]);
        // The left join keeps every organisation node, even one with no investment, so the tree
        // stays complete for the level roll-up. Nodes with no match carry null amount and
        // amountrate until the filter below drops them.
        DataSet leftJoinBankDataSet = orgDateSet.leftJoin(ds).on(ORG,COMPANY).select(selectFields).finish();
        // Both amount and amountrate are summed by level. A parent's rate is therefore computed
        // from its children's summed products, not by averaging their rates.
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinBankDataSet, Arrays.asList(AMOUNT,AMOUNTRATE), "org_name,sortcode");
        // 过滤出当前登录组织及下级组织的数据
        List<Long> subOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, orgId, true);
        // If no sub-organisations come back, the filter falls back to the selected organisation
        // alone, so the in clause never receives an empty list.
        if(CollectionUtils.isEmpty(subOrgIds)){
            subOrgIds = Collections.singletonList(orgId);
        }
        // This removes zero and null balances and keeps only rowids within the sub-organisation
        // list, then sorts the largest balance first.
        sumDataSet = sumDataSet.filter(AMOUNT + " != 0 and " + AMOUNT + " != null and " + ORG + " in suborgids",
                        Collections.singletonMap("suborgids", subOrgIds))
                 .orderBy(new String[]{AMOUNT + " desc"});

        // Turns the summed product into a weighted rate. For example, 100 at 0.03 and 300 at 0.05
        // sum to amountrate 18 and amount 400, giving 18 / 400 = 0.045.
        return sumDataSet.updateField(AMOUNTRATE, "case when " + AMOUNT + " is null then 0 else " + AMOUNTRATE + "/" + AMOUNT + " end");
    }
    
    /**
     * Column list for the joined set: mixorgname is aliased to org_name, sumlevel is fixed at 0,
     * and rowid, pid and level carry the tree shape for the level roll-up.
     */
    private List<String> getSelectFieldList() {
        List<String> fieldList = new ArrayList<>(10);
        fieldList.add("mixorgname " + ORG_NAME);
        fieldList.add("0 sumlevel");
        fieldList.add(ORG);
        fieldList.add(PID);
        fieldList.add(LEVEL);
        fieldList.add(ISGROUPNODE);
        fieldList.add("sortcode");
        fieldList.add(AMOUNT);
        fieldList.add(AMOUNTRATE);
        return fieldList;
    }

    @Override
    protected Set<String> getAmountFields() {
        // Only the balance is declared an amount field; amountrate is excluded because it is a
        // ratio after the final update.
        return Collections.singleton(AMOUNT);
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_investbybalancerpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // The same key is returned whatever reportId is passed.
        return ORG_NAME;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        // The target form id is fixed here rather than taken from the formId argument.
        param.setFormId("tda_investbybalancerpt");
        param.setCaption(ResManager.loadKDString("投资理财单位余额分布表", "InvestOrgBalanceQingAnlsPlugin_3", "tmc-tda-report", new Object[0]));
        fireLinkageShowForm(view, param);
    }
}
