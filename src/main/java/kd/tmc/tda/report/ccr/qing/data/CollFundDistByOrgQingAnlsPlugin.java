/*
 * Produces a time-point view of collected and uncollected funds per organisation, split into
 * overseas, domestic and all-area groups. getDataSet loads fund rows with a positive amount,
 * defaults a missing domestic flag and splits the rows by flag. Each part goes through sumDataSet,
 * which joins it onto the org view, sums by level and keeps the selected organisation's
 * subordinate units. The two results are tagged with a numeric areatype and its caption, and their
 * union becomes the all-area group. Clicks open the linked time-point report, keyed by areatype.
 */
package kd.tmc.tda.report.ccr.qing.data;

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
import kd.tmc.tda.report.ccr.helper.CashConcentrationDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class CollFundDistByOrgQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String AREA_TYPE_NAME = "areatypename";//区域类型名称
    private static final String AREA_TYPE = "areatype";//区域类型

    protected  List<Object[]> getColumnItems(){
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"orgname", ResManager.loadKDString("单位名称", "CollFundDistByOrgQingAnlsPlugin_0", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"collectamount", ResManager.loadKDString("已归集资金", "CollFundDistByOrgQingAnlsPlugin_1", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"nocollectamount", ResManager.loadKDString("未归集资金", "CollFundDistByOrgQingAnlsPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        // Declared as a number because getDataSet fills areatype with the unquoted literals 0, 1
        // and 2.
        fields.add(new Object[]{AREA_TYPE, ResManager.loadKDString("区域类型", "CollFundDistByOrgQingAnlsPlugin_3", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{AREA_TYPE_NAME, ResManager.loadKDString("区域类型名称", "CollFundDistByOrgQingAnlsPlugin_4", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        return fields;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long currentOrgId =((DynamicObject)paramMap.get("org")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        List<Long> orgIds = getOrgIds(paramMap);
        // Rows with no positive amount are dropped before any summing.
        DataSet fundDataSet = CashConcentrationDataHelper.getFundDataSet(this.getClass().getName(),orgIds, queryDate, paramMap, false)
                .filter("collectamount > 0 or nocollectamount > 0");
        // Rows with no flag count as domestic ('1').
        fundDataSet = fundDataSet.updateField("isdomestic", "case when isdomestic is null then '1' else isdomestic end");
        fundDataSet = fundDataSet.groupBy(new String[]{"company", "isdomestic"}).sum("collectamount").sum("nocollectamount").finish();
        // dataSets[0] and dataSets[1] follow the order of the filters, domestic first.
        DataSet[] dataSets = fundDataSet.splitByFilter(new String[]{"isdomestic = '1'", "isdomestic = '0'"},true);
        DataSet domesticDs = dataSets[0];
        DataSet overseasDs = dataSets[1];
        // Each part is summed on its own, so a unit's domestic and overseas totals stay separate.
        domesticDs = sumDataSet(domesticDs,orgIds,orgViewId,currentOrgId);
        overseasDs = sumDataSet(overseasDs,orgIds,orgViewId,currentOrgId);

        // The copies leave domesticDs and overseasDs usable for their own rows. The union is not
        // regrouped, so a unit with both kinds of funds gets two all-area rows.
        DataSet allDs = domesticDs.copy().union(overseasDs.copy());
        String domestic = ResManager.loadKDString("境内", "CollFundDistByOrgQingAnlsPlugin_5", "tmc-tda-report");
        String overseas = ResManager.loadKDString("境外", "CollFundDistByOrgQingAnlsPlugin_6", "tmc-tda-report");
        String allType = ResManager.loadKDString("全部", "CollFundDistByOrgQingAnlsPlugin_7", "tmc-tda-report");
        // areatype is set from the unquoted numbers 2, 1 and 0, matching its numeric column type.
        allDs = allDs.addFields(new String[]{"'"+allType+"'","2"},new String[]{AREA_TYPE_NAME, AREA_TYPE});
        domesticDs = domesticDs.addFields(new String[]{"'"+domestic+"'","1"},new String[]{AREA_TYPE_NAME, AREA_TYPE});
        overseasDs = overseasDs.addFields(new String[]{"'"+overseas+"'","0"}, new String[]{AREA_TYPE_NAME, AREA_TYPE});

        // Rows come out in the order all-area, overseas, domestic.
        return allDs.union(new DataSet[]{overseasDs, domesticDs});

    }
    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(4);
        fields.add("collectamount");
        fields.add("nocollectamount");
        return fields;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_collfunddistbyorgrpt");
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.getCustomParams().put("dateRange", ids.get(0));
        parameter.setFormId("tda_collfunddistbyorgrpt");
        parameter.setCaption(ResManager.loadKDString("归集资金单位分布表-时点", "CollFundDistByOrgQingAnlsPlugin_8", "tmc-tda-report"));
        fireLinkageShowForm(view, parameter);
    }

    @Override
    protected String getFormPrimaryKey(String reportId){
        return AREA_TYPE;
    }

    /**
     * 按单位汇总及判断单位是否在选择的单位范围内过滤
     */
    private DataSet sumDataSet(DataSet fundDataSet,  List<Long> orgIds, Long orgViewId, Long currentOrgId) {
        DataSet sumDataSet;
        // The full org view is the left side of the join, so every organisation appears, with null
        // amounts where it has no fund rows.
        DataSet allOrgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        List<String> sumFields = getSumField();
        String[] selectFields= DecisionAnlsHelper.getSelectField(sumFields);
        // The first select field is overwritten to expose the org name as orgname, the key that
        // getColumnItems declares.
        selectFields[0] = "mixorgname as orgname";
        fundDataSet = allOrgDataSet.leftJoin(fundDataSet)
                .on("rowid","company")
                .select(selectFields)
                .finish();
        // Amounts are summed by org level through the helper, keyed by orgid and orgname.
        sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(fundDataSet,sumFields,"orgid,orgname,");
        // Second-level units under the selected organisation take precedence; when there are none,
        // the originally resolved orgIds set the range.
        List<Long> secondOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, currentOrgId,true);
        List<Long> subOrgIds ;
        if(EmptyUtil.isNoEmpty(secondOrgIds)){
            subOrgIds = secondOrgIds;
        }else{
            subOrgIds = orgIds;
        }

        // When the range is empty, no org filter is applied and every organisation in the view is
        // kept.
        if(CollectionUtils.isNotEmpty(subOrgIds)){
            sumDataSet = sumDataSet.filter("orgid in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds));
        }
        // Removes organisations left without a positive amount, including those added only by the
        // left join.
        return sumDataSet.filter("collectamount > 0 or nocollectamount > 0");
    }

    /**
     * The same two fields as getAmountFields, as an ordered list for the select and level-sum
     * helpers.
     */
    private List<String> getSumField() {
        List<String> fields = new ArrayList<>(2);
        fields.add("collectamount");
        fields.add("nocollectamount");
        return fields;
    }

}
