/*
 * Builds a report of bank-account counts per opening company, split into domestic and overseas
 * areas and rolled up along the selected organisation view. getQueryParam runs first and stores
 * allorgids, plus suborgids when the selected org has children, in paramMap. getDataSet counts
 * accounts per org and area, turns the areas into columns and left-joins them onto the org tree.
 * It then sums the counts by tree level and keeps only the wanted orgs that have accounts. The
 * link methods open the account distribution report tda_acctbankarearpt.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class SecCompBankAcctDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String ORG = "org";
    private static final String ORG_NAME = "org_name";
    private static final String MIX_ORGNAME = "mixorgname";
    private static final String DOMESTIC = "domestic";
    private static final String OVERSEAS = "overseas";
    private static final String AREAS = "areas";

    /**
     * These are the two area columns that are padded in when absent, summed by level and added
     * together into total.
     */
    private static final List<String> sumFields = Arrays.asList(DOMESTIC, OVERSEAS);

    /**
     * Each entry holds a field key, a localized caption, a Qing field type number and a Boolean
     * flag. The keys must match columns that getDataSet returns, including total, which is only
     * added at its last step.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{ORG, ResManager.loadKDString("开户公司ID", "SecCompBankAcctDataPlugin_4","tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), Boolean.FALSE});
        fields.add(new Object[]{ORG_NAME, ResManager.loadKDString("开户公司", "SecCompBankAcctDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), Boolean.FALSE});
        fields.add(new Object[]{MIX_ORGNAME, ResManager.loadKDString("开户公司简称", "SecCompBankAcctDataPlugin_5","tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), Boolean.FALSE});
        fields.add(new Object[]{DOMESTIC, ResManager.loadKDString("境内", "SecCompBankAcctDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE});
        fields.add(new Object[]{OVERSEAS, ResManager.loadKDString("境外", "SecCompBankAcctDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE});
        fields.add(new Object[]{"total", ResManager.loadKDString("合计", "SecCompBankAcctDataPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE});
        return fields;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        getQueryParam(paramMap);
        // getQueryParam must run before this query, because the method later reads the allorgids
        // and suborgids keys that it writes into paramMap.
        DataSet query = BankAcctHelper.query(this.getClass().getName(), paramMap);

        DataSet[] acctSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(query);
        // The account set is the first element of the split, unioned with the rows that
        // getUnBankAcctSet derives from the whole array.
        DataSet acctSet = acctSets[0].union(BankAcctHelper.getUnBankAcctSet(acctSets));
        // Each account row gets a constant 1, so grouping by org and area and summing counts
        // accounts; for example, three domestic rows for org A become count 3.
        DataSet bankAcctSet = acctSet.select(new String[]{"org", AREAS,}).addField("1", "count");

        bankAcctSet = bankAcctSet.groupBy(new String[]{"org", AREAS}).sum("count").finish();
        bankAcctSet = DecisionAnlsHelper.ChangeRowToColDataSet(bankAcctSet, AREAS, "org", "");
        // The select below reads domestic and overseas from this set, so both columns must exist
        // even when no account falls in one area.
        bankAcctSet = DecisionAnlsHelper.addAbsentFields(bankAcctSet, sumFields);

        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // The join starts from the org tree, so every org in the view is present even without
        // accounts, and it carries rowid, pid and level for the level summation.
        DataSet leftJoinSet = orgDateSet
                .leftJoin(bankAcctSet).on(ORG, ORG)
                .select(
                        new String[]{ORG, "rowid", "pid", "isgroupnode", "level", MIX_ORGNAME, "orgname as org_name", DOMESTIC,
                                OVERSEAS}).finish()
                .addField("0", "sumlevel");
        DataSet sumResultSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinSet,sumFields,String.join(",", ORG, ORG_NAME, MIX_ORGNAME));

        List<Long> subOrgIds;
        // 有直属下级时按直属下级过滤，否则按本级及所有下级过滤
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            subOrgIds = (List<Long>) paramMap.get("suborgids");
        } else {
            subOrgIds = (List<Long>) paramMap.get("allorgids");;
        }

        // When both lists are null or empty, no org filter is applied.
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            sumResultSet = sumResultSet.where("org in (" + TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
        }
        // Rows with no account in either area are dropped; for example, domestic 3 and overseas 1
        // give total 4, and rows are sorted by total, largest first.
        DataSet resultSet = sumResultSet.filter("domestic > 0 or overseas > 0")
                .addField("domestic+overseas", "total").orderBy(new String[]{"total desc"});
        return resultSet;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_acctbankarearpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Returns "org" for every reportId, which is the org ID column key of this report.
        return "org";
    }

    /**
     * 添加超链接联动
     */

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        // The view comes from the current session by pageId, and the linked form is shown in it
        // with the same caption that updateShowParam sets.
        IFormView view = SessionManager.getCurrent().getView(pageId);

        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_acctbankarearpt");
        showParameter.setCaption(ResManager.loadKDString("账户单位分布表", "SecCompBankAcctDataPlugin_6", "tmc-tda-report", new Object[0]));

        fireLinkageShowForm(view, showParameter);
    }

    private void getQueryParam(Map<String, Object> paramMap) {

        // paramMap must hold DynamicObjects under orgview and org; otherwise the casts or getLong
        // calls fail.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");

        // 本级及所有下级组织
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId,
                Collections.singletonList(orgId),true);
        // The list also contains the selected org itself, because the flag is true and the org is
        // passed in the seed list.
        paramMap.put("allorgids", allorgids);

        // 找到当前公司的下级子公司
        OrgTreeParam filterParam = new OrgTreeParam();
        filterParam.setOrgViewId((Long) orgViewId);
        filterParam.setId((Long) orgId);
        List<Map<String, Object>> subOrgMap = OrgUnitServiceHelper.getTreeChildrenMap(filterParam);
        // suborgids is written only when the org has tree children; otherwise getDataSet falls
        // back to allorgids.
        if (subOrgMap != null && subOrgMap.size() > 0) {
            // Each child map contributes its "id" value.
            List<Long> subOrgIds = (List) subOrgMap.stream().map(o -> o.get("id")).collect(Collectors.toList());
            paramMap.put("suborgids", subOrgIds);
        }
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // Only the caption is changed; clickArgs, pageCache and paramMap are not used.
        param.setCaption(ResManager.loadKDString("账户单位分布表", "SecCompBankAcctDataPlugin_6", "tmc-tda-report", new Object[0]));
    }
}
