/*
 * Builds per-organization totals of available and restricted funds. Fund rows for the permitted
 * orgs at the query date are summed per company. These totals are left-joined onto the full org
 * tree of the selected org view, so every org appears, and then rolled up by level. The result is
 * limited to the current org's second-level orgs, or to the permitted orgs when there are none.
 * Rows with a positive amount are kept, given a total and sorted from largest to smallest.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class CashDistributionByOrgAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[] {"realvalibalance", ResManager.loadKDString("可用资金", "CashDistributionByOrgAnlsPlugin_0", "tmc-tda-report", new Object[0]),QingFieldType.Number.toNumber(),false});
        field.add(new Object[] {"realrestrictedamt", ResManager.loadKDString("受限资金", "CashDistributionByOrgAnlsPlugin_1", "tmc-tda-report", new Object[0]),QingFieldType.Number.toNumber(),false});
        field.add(new Object[] {"orgname", ResManager.loadKDString("单位名称", "CashDistributionByOrgAnlsPlugin_2", "tmc-tda-report", new Object[0]),QingFieldType.String.toNumber(),false});
        field.add(new Object[] {"total", ResManager.loadKDString("合计", "CashDistributionByOrgAnlsPlugin_3", "tmc-tda-report", new Object[0]),QingFieldType.Number.toNumber(),false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // paramMap must carry DynamicObjects under orgview and org; only their ids are used.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long currentOrgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> allOrgIds = this.getOrgIds(paramMap);
        DataSet dataSet =  CashFundsDataHelper.getFundDataSet(this.getClass().getName(), allOrgIds, queryDate, paramMap, false, true);
        // The fund rows collapse to one row per company, leaving company and the two summed
        // amounts.
        dataSet = dataSet.groupBy(new String[]{"company"}).sum("realvalibalance").sum("realrestrictedamt").finish();
        // The org tree is the left side of the join on rowid = company, so orgs without fund rows
        // remain with null amounts.
        DataSet allOrgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);

        List<String> sumFields = this.getSumField();
        String[] selectFields = DecisionAnlsHelper.getSelectField(sumFields);
        // The first select entry is replaced so the org's mixorgname is exposed as orgname, the
        // field used as the linkage key.
        selectFields[0] = "mixorgname as orgname";
        DataSet ds = allOrgDataSet.leftJoin(dataSet)
                .on("rowid", "company")
                .select(selectFields)
                .finish();
        // Amounts are rolled up through the org levels, keyed by orgid and orgname.
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(ds, sumFields, "orgid,orgname");
        //过滤无用的二级组织
        List<Long> secondOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, currentOrgId, true);
        List<Long> subOrgIds;
        // If the current org has no second-level orgs, the permitted org ids are used instead.
        if (EmptyUtil.isNoEmpty(secondOrgIds)) {
            subOrgIds = secondOrgIds;
        } else {
            subOrgIds = allOrgIds;
        }
        // With an empty id list no filter is applied and every rolled-up row stays; otherwise
        // subOrgIds is bound as a named filter parameter.
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            sumDataSet = sumDataSet.filter("orgid in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds));
        }
        // Rows where neither amount is above zero are dropped, and total is their sum, e.g. 300
        // available plus 50 restricted gives 350; the largest totals come first.
        sumDataSet = sumDataSet.filter("realvalibalance > 0 or realrestrictedamt > 0")
                .addField("realvalibalance+realrestrictedamt", "total")
                .orderBy(new String[]{"total desc"});
        return sumDataSet;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_cashdistbyorgrpt");
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("tda_cashdistbyorgrpt");
        fireLinkageShowForm(view, parameter);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "orgname";
    }

    /**
     * Only the two fund columns are listed as amount fields; total is not.
     */
    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(4);
        fields.add("realvalibalance");
        fields.add("realrestrictedamt");
        return fields;
    }

    /**
     * 汇总时数值字段 list
     */
    private List<String> getSumField() {
        // Used both to build the select list and as the fields rolled up by level, so the two
        // always cover the same columns.
        List<String> fields = new ArrayList<>(2);
        fields.add("realvalibalance");
        fields.add("realrestrictedamt");
        return fields;
    }

}
