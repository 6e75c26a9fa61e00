/*
 * Lists account counts per unit for a Qing chart at the query date. The list is limited to the
 * second-level units under the selected organization, or to that organization itself when it has
 * none, and is sorted by count descending. Rows come from the account helper for the organizations
 * that getOrgIds returns, and the chart columns are orgname, simplename and acctcount. Clicking a
 * unit opens tda_seconddormancyrpt, keyed by orgname.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class DormantDataQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {
    private static final String ORGNAME = "orgname";
    private static final String SIMPLENAME = "simplename";
    private static final String ACCTCOUNT = "acctcount";

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{ORGNAME, ResManager.loadKDString("二级单位", "DormantDataQingAnlsPlugin_0", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{SIMPLENAME, ResManager.loadKDString("二级单位简称", "DormantDataQingAnlsPlugin_2", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{ACCTCOUNT, ResManager.loadKDString("账户数量", "DormantDataQingAnlsPlugin_1", "tmc-tda-report"), QingFieldType.Int.toNumber(), false});
        return field;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_seconddormancyrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return ORGNAME;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId){
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId("tda_seconddormancyrpt");
        fireLinkageShowForm(view, param);
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // orgview and org are read as DynamicObjects from the filter map; their ids choose the
        // organization view and the root unit.
        Long orgview = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long orgid = ((DynamicObject)paramMap.get("org")).getLong("id");
        List<Long> orgIds = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        DataSet detailDataSet = DecisionAnlsHelper.getAcctByOrgIdAndDate(orgIds, queryDate, orgview);
        List<Long> secondOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgview, orgid,true);
        //有二级单位时按二级单位筛选，否则只取所选组织的数据
        if(!EmptyUtil.isEmpty(secondOrgIds)){
            // The named parameter map binds the list to secondOrgIds in the filter expression, so
            // only rows whose rowid is one of those units remain.
            detailDataSet = detailDataSet.filter("rowid in secondOrgIds", Collections.singletonMap("secondOrgIds", secondOrgIds));
        }else {
                Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
                // With no second-level units, only the selected organization's own row is kept,
                // matched on rowid.
                detailDataSet = detailDataSet.filter("rowid = id", Collections.singletonMap("id", orgId));
        }
        // Largest counts come first; for example, counts 7, 2 and 5 come out as 7, 5, 2.
        return detailDataSet.orderBy(new String[]{"acctcount desc"});
    }
}
