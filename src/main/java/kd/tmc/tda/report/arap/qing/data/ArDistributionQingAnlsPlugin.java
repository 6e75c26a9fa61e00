/*
 * Feeds the receivable distribution-by-organization chart. getDataSet sums amount and count per
 * organization, payment day and counterparty type for the bill type. filterResultDataSet keeps the
 * selected payment day and either the selected type or all types merged as allside. handleDataSet
 * joins the result onto the full organization tree, rolls totals up by level and keeps positive
 * rows for the selected organization's subordinates, each with a param key used for linkage.
 * Subclasses may override the bill type, link report and caption.
 */
package kd.tmc.tda.report.arap.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.arap.helper.ArapDataSetHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description: 应收款项单位分布轻应用绑定插件
 */
public class ArDistributionQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * Returned as a bare code because getDataSet wraps it in single quotes.
     */
    protected String getBillType() {
        return "ar_finarbill";
    }

    /**
     * Each entry holds field name, display label, Qing field type and a grouping flag. The org
     * column is the display name built in handleDataSet; orgid itself is not exposed.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"org", ResManager.loadKDString("组织", "ArDistributionQingAnlsPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"paymentday", ResManager.loadKDString("账期", "ArDistributionQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"custsupptype", ResManager.loadKDString("客商类型", "ArDistributionQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"amount", ResManager.loadKDString("金额", "ArDistributionQingAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"count", ResManager.loadKDString("笔数", "ArDistributionQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"param", ResManager.loadKDString("参数", "ArDistributionQingAnlsPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        return field;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet allDs = ArapDataSetHelper.queryArapSummaryData(this.getClass().getName(), paramMap, 12);
        DataSet filter = allDs.filter("billtype = '" + getBillType() + "'");
        // Summing count along with amount keeps the number of records per organization, payment
        // day and type.
        return filter.groupBy(new String[]{"orgid", "paymentday", "custsupptype"}).sum("amount").sum("count").finish();
    }

    @Override
    protected DataSet filterResultDataSet(DataSet dataSet, Map<String, Object> paramMap) {
        //获取参数：客商类型参数值
        String custsuppType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "custsupptype");
        //获取参数：账期参数值
        String paymentDay = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "paymentday");
        // The payment day filter always applies; the type filter applies only for a specific
        // selection.
        dataSet = dataSet.filter("paymentday = '" + paymentDay + "'");
        if (EmptyUtil.isNoEmpty(custsuppType) && !"allside".equals(custsuppType)) {
            dataSet = dataSet.filter("custsupptype = '" + custsuppType + "'");
        } else {
            // An empty or allside selection relabels every row and regroups. For example, an
            // organization with inside 100 (count 2) and outside 50 (count 1) becomes one allside
            // row with 150 and 3.
            dataSet = dataSet.updateField("custsupptype", "'allside'");
            dataSet = dataSet.groupBy(new String[]{"orgid", "paymentday", "custsupptype"}).sum("amount").sum("count").finish();
        }
        return handleDataSet(dataSet, paramMap);
    }

    private DataSet handleDataSet(DataSet dataSet, Map<String, Object> paramMap) {
        // An empty input returns an empty set with the same metadata and skips the organization
        // join and roll-up.
        if (dataSet.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(dataSet.getRowMeta());
        }
        // 1、取组织视图ID
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        //2、查询全量组织数据集
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        //2.1、获取客商类型和账期参数值
        String custsuppType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "custsupptype");
        // The selections are read again so they can be written as constants on every joined row.
        // The left join starts from the organizations, so each tree node appears even without
        // data. The display name uses simplename only when it is longer than one character, so a
        // one-letter short name falls back to orgname.
        String paymentDay = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "paymentday");
        //3、dataseet和全量组织数据集左连接
        dataSet = orgDateSet.leftJoin(dataSet).on("orgid", "orgid")
                .select(new String[]{"orgid",
                        "(case when Len(simplename) > 1 then simplename else orgname end) as org",
                        "rowid", "isgroupnode", "pid", "level",
                        "0  as sumlevel", "'" + paymentDay + "' as paymentday", "'" + custsuppType + "' as custsupptype"},
                        new String[]{"amount", "count"}).finish();
        //4、按组织层级从低到高依次汇总
        dataSet = DecisionAnlsHelper.getSumDataSetByLevel(dataSet, Arrays.asList("amount", "count"), "orgid,org,paymentday,custsupptype")
                .select(new String[]{"amount", "count", "orgid", "org", "paymentday", "custsupptype"}).filter("amount>0");
        //5、获取所有下级组织id
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // Only positive rolled-up totals remain, so organizations with no data drop out. Direct
        // subordinates of the selected organization are tried first, falling back to all
        // subordinates when none are found.
        List<Long> orgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, orgId, true);
        if (EmptyUtil.isEmpty(orgIds)) {
            orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId), true);
        }
        //6、按下级组织id过滤
        dataSet = dataSet.filter("orgid in subOrgIds", Collections.singletonMap("subOrgIds", orgIds));
        // param joins type and payment day, for example inside_ followed by the payment day, and
        // serves as the row key for linkage.
        dataSet = dataSet.addField("concat(custsupptype, '_' , paymentday)", "param");
        return ArapDataSetHelper.updateCustsuppTypeAndPaymentDay(dataSet);
    }

    @Override
    protected Object translateCellDisplay(String Field, Object value, Row rs) {
        // Rounds amounts to 8 decimal places; mode 4 is half-up, so 1.123456789 shows as
        // 1.12345679.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).setScale(8, 4);
        }
        return value;
    }

    @Override
    protected List<String> getLinkReport() {
        // Subclasses override this together with updateShowParam so the linked report stays
        // consistent.
        return Collections.singletonList("tda_ar_sumrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Matches the param field added in handleDataSet.
        return "param";
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        // Uses the formId passed in rather than a fixed id, so the link target follows the caller.
        parameter.setFormId(formId);
        parameter.setCaption(this.getLinkReportName());
        ArapDataSetHelper.setParameterFilter(ids, parameter);
        fireLinkageShowForm(view, parameter);
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // Fixed to the receivable summary report; the payable subclass replaces the whole method.
        param.setFormId("tda_ar_sumrpt");
        param.setCaption(this.getLinkReportName());
        Map<String, Object> customParams = new HashMap<>(16);
        // The linked report reads the payment day under paymentDay.
        customParams.put("paymentDay", paramMap.get("paymentday"));
        customParams.put("custsupptype", paramMap.get("custsupptype"));
        param.setCustomParams(customParams);

    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton("amount");
    }

    /**
     * Caption for the linked report; the payable subclass overrides it.
     */
    protected String getLinkReportName() {
        return ResManager.loadKDString("应收账款单位分布表", "ArDistributionQingAnlsPlugin_6", "tmc-tda-report", new Object[0]);
    }
}
