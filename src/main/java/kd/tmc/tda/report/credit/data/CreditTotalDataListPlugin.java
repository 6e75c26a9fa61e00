/*
 * Summarizes credit amounts along the organization tree of the chosen view. Credit records are
 * summed per org, left-joined onto every org in the view, and rolled up level by level. Available
 * amounts are then derived, empty branches dropped, and the rows limited to the selected orgs. The
 * result is sorted by sortcode with a total row appended. COUNT_FIELDS is shared by the total row
 * and getAmountFields.
 */
package kd.tmc.tda.report.credit.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.credit.helper.CreditLimitHelper;

/**
 * @description 组织维度查询银行授信
 */
public class CreditTotalDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private String ORG = "org";

    private String ORG_NAME = "org_name";

    private String MIX_ORGNAME = "mixorgname";

    private String ROWID = "rowid";

    private String PID = "pid";

    private String ISGROUPNODE = "isgroupnode";

    private String LEVEL = "level";

    private List<String> COUNT_FIELDS = Arrays.asList("totalamt","useamt","avaramt");

    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        return CreditLimitHelper.query(transQueryParam(reportQueryParam));
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String,Object> paramMap = transQueryParam(queryParam);
        //取数逻辑：前端选取数据视图，按照树状结构向下汇总，明细的数据直接汇总即可；
        //根据组织视图，查询出该视图下 所有的组织
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // Supplies every org of the view with its tree columns (rowid, pid, isgroupnode, level,
        // sortcode), so orgs without credit still appear.
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);

        // Only totalamt and useamt are summed per org. avaramt is derived after the rollup, from
        // the rolled-up figures.
        DataSet groupByOrgSet = ds.groupBy(new String[]{ORG}).sum("totalamt").sum("useamt").finish();
        //和组织 组合，基本就是 组织的明细内容
        DataSet leftJoinDataSet = orgDateSet.leftJoin(groupByOrgSet).on(ORG,ORG)
                .select(new String[]{ORG,ROWID,PID,ISGROUPNODE,LEVEL,"orgname org_name","sortcode",MIX_ORGNAME,"totalamt","useamt"}).finish();
        //数据 分好层之后，从最小 的一层开始，向上汇总
        leftJoinDataSet = leftJoinDataSet.addField("0","sumlevel");
        // The last argument lists the descriptive columns, org, org_name, mixorgname and sortcode,
        // which are carried alongside the summed amounts.
        DataSet sumResultSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinDataSet,Arrays.asList("totalamt","useamt"),ORG+","+ORG_NAME+","+MIX_ORGNAME+",sortcode");

        // Orgs with no credit record come out of the left join with null amounts. This step runs
        // before avaramt is derived from them.
        sumResultSet = DecisionAnlsHelper.updateValueWhenNull(sumResultSet,Arrays.asList("totalamt","useamt"));
        // Available equals total minus used: for example, 500 total and 200 used gives 300.
        sumResultSet = sumResultSet.addField("totalamt-useamt","avaramt");
        sumResultSet = DecisionAnlsHelper.removeNoDataTreeDs(sumResultSet,Arrays.asList("totalamt","useamt","avaramt"),false);
        DataSet filterDataSet = sumResultSet;

        List<Long> subOrgIds ;
        // Explicitly filtered orgs in suborgids win. When that entry is empty, allorgids is used.
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))){
            //已过滤组织
            subOrgIds = (List<Long>) paramMap.get("suborgids");
        }else {
            //未过滤时取全部组织
            subOrgIds = (List<Long>) paramMap.get("allorgids");
        }
        // If both lists are empty, no org filter is applied and every remaining tree row is kept.
        if(CollectionUtils.isNotEmpty(subOrgIds)){
            filterDataSet = filterDataSet.where("org in (" + TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
        }
        // Rows are sorted by sortcode before the total row is appended, so the total comes last.
        filterDataSet = filterDataSet.updateField(ORG_NAME,"mixorgname").orderBy(new String[]{"sortcode"});

        //添加合计
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(filterDataSet,COUNT_FIELDS,ORG_NAME);
        DataSet resultSet = filterDataSet.union(totalDataSet);
        // orgid is added as a copy of each row's rowid value.
        return resultSet.addField("rowid","orgid");
    }

    @Override
    protected Set<String> getAmountFields() {
        return new HashSet<>(COUNT_FIELDS);
    }
}
