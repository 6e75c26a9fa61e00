/*
 * Builds the investment term-distribution report. Investment balances as of the query date are
 * bucketed into term sections by original or residual term. They are then pivoted into one balance
 * column per section plus a total, summed up the organization tree and filtered to the chosen
 * organizations. A negated consolidation-offset row and a grand-total row are appended. The
 * balanceFields list built in the instance initializer drives both the data columns and the
 * headings added in getColumns.
 */
package kd.tmc.tda.report.invest.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.invest.helper.InvestTermBalHelper;

/**
 * 投资期限分布
 */
public class InvestTermBalDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    // 投资金额和字段
    private final static String TERM_TYPE = "termType";
    private final static String ORGID = "orgid";
    private final static String BALANCE = "balance";
    private final static String TERM_NUMBER = "termnumber";
    private final static String IS_OFF_SET = "isoffset";
    private final static String TOTAL_BALANCE = "total_balance";
    private final static String BALANCE_FIELD_PREFIX = "section_";

    // 期限分布和各期限字段
    private final List<String> balanceFields = new ArrayList<>(InvestTermBalHelper.TERM_ENUMS.size() + 2);

    {
        // One field per term section, in TERM_ENUMS order; for example, a section numbered 1 gives
        // section_1balance. The total column is always last, which getColumns relies on when it
        // pairs captions by index.
        InvestTermBalHelper.TERM_ENUMS.forEach(e -> balanceFields.add(BALANCE_FIELD_PREFIX + e.getNumber() + BALANCE));
        balanceFields.add(TOTAL_BALANCE);
    }

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long currencyId = (Long) paramMap.get("basecurrency");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        // 构造数据源
        List<Long> orgIdSet = (List<Long>) paramMap.get("allorgids");
        // Rows with a residual term of '-1d' are dropped before bucketing.
        DataSet sourceDs = InvestDataHelper.getInvestBalanceDataSet(createAlgoKey(""), orgIdSet, queryDate, currencyId, orgViewId)
                .filter("residueterm != '-1d'");
        String needField = "company as orgid, isoffset, amount as balance";
        String termType = (String)paramMap.get(TERM_TYPE);
        // termType chooses the duration to bucket: 'original' uses term, and any other value,
        // including null, uses residueterm. Both are exposed as term, so the helper reads one
        // column name.
        if ("original".equals(termType)) {
            needField += ", term";
        } else { //剩余期限
            needField += ", residueterm as term";
        }
        sourceDs = sourceDs.select(needField);

        // 表2：获取所有符合的组织的各个期限分段的数据
        DataSet sectionDs = InvestTermBalHelper.handleDataSet(sourceDs,false);
        // sectionDs表数据：
        // orgid、isoffset、balance、term(期限转为枚举值)

        // 表3：表2数据按照公司+期限分组汇总（按期限分布列转列）
        DataSet allDs =  orgTermSectionSum(sectionDs.copy());
        // allDs表数据：
        // orgid：公司，section_{期限编码}balance：各期限分段金额，total_balance：合计

        // 组织关系表
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // orgDateSet表数据：
        /* mixorgname, orgid, isgroupnode, sumlevel,sortcode */
        String[] selectField = DecisionAnlsHelper.getSelectField(balanceFields);
        // This shared column list lines up the summed organization rows and the offset row for the
        // union below.
        String resultField = "mixorgname, orgid, isgroupnode, sumlevel,sortcode," + String.join(",", balanceFields);
        // 抵消组织明细数据
        DataSet offsetOrgDS = getMergeOffsetDS(sectionDs, orgDateSet, paramMap, selectField);
        offsetOrgDS = offsetOrgDS.select(resultField);

        // 表5：表3再关联组织关系表，构造组织树结构
        DataSet allOrgDs = orgDateSet.leftJoin(allDs).on("orgid", "orgid").select(selectField).finish();

        // 表6：表5汇总过后每行的组织含全部的子组织数据
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(allOrgDs, balanceFields, "orgid,sortcode,mixorgname");

        // 过滤选择的组织
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        // When no sub-organizations are chosen, every organization in scope is shown.
        if (CollectionUtils.isEmpty(subOrgIds)) {
            subOrgIds = (List<Long>)paramMap.get("allorgids");
        }
        // Only organizations with a positive total pass here. The offset row, whose totals are
        // negative, is added after this filter so it is not removed.
        sumDataSet = sumDataSet.filter("rowid in suborgids", Collections.singletonMap("suborgids", subOrgIds)).filter("total_balance> 0");
        DataSet resultSet = sumDataSet.select(resultField);
        resultSet = resultSet.orderBy(new String[]{"sortcode"});
        // The offset row is appended after the sorted rows, and any row whose total is zero or
        // null is then dropped.
        resultSet = resultSet.union(offsetOrgDS).filter("total_balance != 0 and total_balance != null");
        // The grand total is taken over the final rows, offset included, so it is net of the
        // offset.
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(resultSet, balanceFields, "mixorgname");
        return resultSet.union(totalDataSet);

    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Captions are matched to balanceFields by position. TERM_SECTION must list the sections
        // in TERM_ENUMS order so that the appended total caption lines up with total_balance.
        List<String> dataRangeChineseList = new ArrayList<>(InvestTermBalHelper.TERM_SECTION);
        dataRangeChineseList.add(ResManager.loadKDString("合计", "InvestTermBalDataListPlugin_1", "tmc-tda-report"));
        int count = 0;
        for (String dataRange : balanceFields) {
            ReportColumn newReportColumn = new ReportColumn();
            newReportColumn.setFieldKey(dataRange);
            newReportColumn.setFieldType("decimal");
            newReportColumn.setZeroShow(true);
            newReportColumn.setScale(2);
            ColumnStyle style = new ColumnStyle();
            style.setTextAlign("right");
            newReportColumn.setStyle(style);
            newReportColumn.setCaption(new LocaleString(dataRangeChineseList.get(count)));
            columns.add(newReportColumn);
            count++;
        }
        return columns;
    }

    @Override
    protected Set<String> getAmountFields() {
        return new HashSet<>(balanceFields);
    }

    /**
     * 统计各个组织各个期限分段数据及各期限分段合计
     *
     * @param ds
     * @return 按组织汇总的各期限分段金额
     */
    private DataSet orgTermSectionSum(DataSet ds) {
        // 各期限分别汇总数据
        DataSet[] groupDataSet = ds.copy().splitByGroup(new String[]{"termnumber"});
        // ds表数据：
        // orgid, balance、 term(换算为期限枚举值)、isoffset、termnumber（期限枚举值编码）

        // 获取所有可能出现的字段
        List<String> needAddSection = new ArrayList<>(this.balanceFields);

        // baseSet has one row per organization and term number, with that pair's sum as
        // total_balance; each section column is then joined onto it.
        DataSet baseSet = ds.select(new String[]{"orgid", "termnumber", "balance"})
                .groupBy(new String[]{"orgid", "termnumber"}).sum("balance", TOTAL_BALANCE).finish();
        needAddSection.remove(TOTAL_BALANCE);

        for (DataSet dataSet : groupDataSet) {
            if(!dataSet.isEmpty()) {
                // The term number is read from the group's first row through a copy, so the group
                // itself can still be summed. The join on orgid and termnumber puts a value in the
                // new column only on rows of that term.
                Row row = dataSet.copy().next();
                String termNumber = row.getString("termnumber");
                String field = BALANCE_FIELD_PREFIX + termNumber + "balance";
                dataSet = dataSet.groupBy(new String[]{"orgid", "termnumber"}).sum("balance", field).finish();
                baseSet = baseSet.leftJoin(dataSet).on("orgid", "orgid").on("termnumber", "termnumber").select(baseSet.getRowMeta().getFieldNames(), new String[]{field}).finish();
                needAddSection.remove(field);
            }
        }
        // 没有数据的期限分段补 0
        for (String field : needAddSection) {
            // Sections with no data get a 0.0 column, so every balance field exists for groupSum
            // and for the union with other data sets.
            baseSet = baseSet.addField("0.0", field);
        }
        // Grouping by orgid merges the per-term rows. For example, 50 in one section and 30 in
        // another for the same company become one row with those two section values and a total of
        // 80.
        return groupSum(baseSet, new String[]{"orgid"});
    }

    /**
     * 抵消组织的相关数据
     *
     * @param sectionDs
     * @param orgDateSet
     * @param paramMap
     * @param selectField
     * @return 合并抵消行
     */
    private DataSet getMergeOffsetDS(DataSet sectionDs, DataSet orgDateSet, Map<String, Object> paramMap, String[] selectField) {
        List<Long> orgIdSet = (List<Long>) paramMap.get("allorgids");
        Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
        // With more than one organization in scope, the selected organization is removed from a
        // copy, so the list in paramMap is left untouched and its own offset rows are excluded. A
        // single-organization scope keeps it.
        if(!EmptyUtil.isEmpty(orgIdSet) && orgIdSet.size() > 1){
            orgIdSet = new ArrayList<>(orgIdSet);
            orgIdSet.remove(orgId);
        }
        DataSet offsetDs = sectionDs.filter("isoffset='1'")
                .filter("orgid in suborgids", Collections.singletonMap("suborgids", orgIdSet))
                .updateField("orgid", orgId.toString());
        DataSet offsetSumDs = orgTermSectionSum(offsetDs);
        offsetSumDs = groupSum(offsetSumDs, new String[]{"orgid"});
        // The offset amounts are negated; for example, offsets of 20 and 30 under two child
        // companies give one row of -50.
        for (String field : balanceFields) {
            offsetSumDs = offsetSumDs.updateField(field, field + " * (-1)");
        }
        // The join fills the tree columns such as sortcode from the selected organization's entry;
        // the name, level and group flag are overwritten next.
        offsetSumDs = offsetSumDs.leftJoin(orgDateSet.copy()).on("orgid", "orgid")
                .select(selectField)
                .finish();
        // 合并抵消层级
        String offsetName = ResManager.loadKDString("合并抵消", "InvestTermBalDataListPlugin_0", "tmc-tda-report");
        // The row is relabelled as the consolidation offset, at level 0 and not a group node.
        return offsetSumDs.updateFields(new String[]{"mixorgname", "sumlevel", "isgroupnode"}, new String[]{"'" + offsetName + "'", "0", "'0'"});
    }

    /**
     * Sums every balance field under its own name, so the output keeps the input's column names.
     */
    private DataSet groupSum(DataSet ds, String[] groups) {
        GroupbyDataSet groupByDS = ds.groupBy(groups);
        for (String balanceField : balanceFields) {
            groupByDS.sum(balanceField);
        }
        return groupByDS.finish();
    }


}
