/*
 * Builds organisation-level counts of opened letters of credit for a chart. tranDataSetRate first
 * stores the organisation scope in paramMap through getQueryParam. It then groups the incoming
 * rows by organisation and period, turns the period values into per-period spot and far columns,
 * adds zero columns for any period that is absent, joins the result onto the organisation tree of
 * the chosen view and sums it by level. Finally it filters to the scoped organisations and,
 * because getAmountType returns "accrued", turns the four periods back into rows that match the
 * columns declared in getColumnItems.
 */
package kd.tmc.tda.report.note.qing;

import java.util.ArrayList;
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
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.note.helper.LetterCreditOpenHelper;

/**
 * 信用证按组织的开证情况
 *
 */
public class LetterCreditOrgDataPlugin extends AbstractLetterCreditQingDataPlugin {


    /**
     * Fields taken from the organisation-tree side of the join; "0  as sumlevel" adds a constant
     * zero column to every row.
     */
    final static private List<String> ORG_SELECTFIELD = Arrays.asList("rowid", "mixorgname", "pid", "isgroupnode", "level", "orgid", "0  as sumlevel");
    /**
     * The eight per-period count columns, a spot and a far column for each of one_month,
     * three_month, six_month and year; they are selected in the join, summed by level and added
     * together into stat.
     */
    final static private List<String> SUM_FIELD = Arrays.asList("one_monthspotcount", "one_monthfarcount", "three_monthspotcount", "three_monthfarcount",
            "six_monthspotcount", "six_monthfarcount", "yearspotcount", "yearfarcount");

    /**
     * Each entry is {field key, localized caption, Qing field type number, false}; a mutable
     * LinkedList is returned so the diagram subclass can append totalcount, and the keys match the
     * columns the end of tranDataSetRate produces.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"orgname", ResManager.loadKDString("组织", "LetterCreditSumaryDataPlugin_2",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"orgid", ResManager.loadKDString("组织ID", "LetterCreditSumaryDataPlugin_3",
                "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"simplename", ResManager.loadKDString("组织简称", "LetterCreditSumaryDataPlugin_4",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"spotcount", ResManager.loadKDString("即期信用证", "LetterCreditSumaryDataPlugin_5",
                "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"farcount", ResManager.loadKDString("远期信用证", "LetterCreditSumaryDataPlugin_6",
                "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"param", ResManager.loadKDString("参数", "LetterCreditSumaryDataPlugin_10",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"paramname", ResManager.loadKDString("参数名称", "LetterCreditSumaryDataPlugin_11",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"sort", ResManager.loadKDString("排序", "LetterCreditSumaryDataPlugin_16",
                "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet tranDataSetRate(DataSet union, Map<String, Object> paramMap) {
        // Must run first: it writes allorgids and suborgids into paramMap, and the organisation
        // filter further down reads them.
        getQueryParam(paramMap);
        // Leaves one row per orgid and period param, with spot and far counts summed across all
        // source rows of that pair.
        DataSet groupDS = union.groupBy(new String[]{"orgid", "param"})
                .sum("spotcount").sum("farcount").finish();
        // Pivots the param values into columns per orgid; the check below expects the resulting
        // column names to contain "spotcount" or "farcount".
        DataSet changeDS = DecisionAnlsHelper.ChangeMultRowToColDataSet(groupDS, "param", "orgid", "",
                Arrays.asList("spotcount", "farcount"));

        // paramMap must hold a DynamicObject under "orgview"; a missing entry makes getLong throw
        // a NullPointerException.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);

        // Collects the count columns the pivot actually produced, because a period with no source
        // rows yields no columns.
        List<String> sumFields = Arrays.stream(changeDS.getRowMeta().getFieldNames()).filter(s -> s.contains("spotcount") ||
                s.contains("farcount")).collect(Collectors.toList());
        // Example: if only one_month rows came in, reduces holds the six three_month, six_month
        // and year names.
        List<String> reduces = SUM_FIELD.stream().filter(item -> !sumFields.contains(item)).collect(Collectors.toList());
        // Each missing column is added as the constant "0", so the SUM_FIELD select in the join
        // and the stat expression never name an absent field.
        if (EmptyUtil.isNoEmpty(reduces)) {
            List<String> addFields = new ArrayList<>(10);
            for (int i = 0; i < reduces.size(); i++) {
                addFields.add("0");
            }
            changeDS = changeDS.addFields(addFields.toArray(new String[0]), reduces.toArray(new String[0]));
        }

        // The left join keeps every node of the organisation view, including nodes with no letters
        // of credit; rowid on the tree side is matched to orgid on the count side.
        DataSet deal = orgDateSet.leftJoin(changeDS).on("rowid", "orgid").select(ORG_SELECTFIELD.toArray(new String[0]),
                SUM_FIELD.toArray(new String[0])).finish();

        // The helper sums SUM_FIELD by tree level, keyed on orgid and mixorgname; stat adds all
        // eight columns, e.g. one_monthspotcount 2 plus three_monthfarcount 1 with the rest 0
        // gives 3.
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(deal, SUM_FIELD,"orgid, mixorgname").addField(String.join("+", SUM_FIELD), "stat");
        List<Long> filterOrg;
        // Second-level organisations take precedence, and the full subordinate list is used only
        // when that list is empty.
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            filterOrg = (List<Long>) paramMap.get("suborgids");
        } else {
            filterOrg = (List<Long>) paramMap.get("allorgids");
        }

        // When both lists are empty, neither the organisation filter nor the stat > 0 filter runs.
        if (CollectionUtils.isNotEmpty(filterOrg)) {
            // stat > 0 drops organisations that have no letters in any of the four periods.
            sumDataSet = sumDataSet.filter("orgid in (" + TmcBusinessBaseHelper.idListToString(filterOrg) + ")")
                    .filter("stat > 0");
        }
        // The same mixorgname value fills both orgname and simplename.
        sumDataSet = sumDataSet.addFields(new String[]{"mixorgname", "mixorgname"}, new String[]{"orgname", "simplename"});

        // This class returns "accrued", so the four-period branch runs; the else branch applies
        // when a subclass returns another value.
        if ("accrued".equals(getAmountType())) {
            // Four always-true filters produce four identical copies of the rows, one for each
            // period.
            DataSet[] sumDataSets = sumDataSet.splitByFilter(new String[]{"true", "true", "true", "true"}, false);
            // Each copy takes a quoted param literal, the helper's label expression as paramname,
            // that period's spot and far columns as spotcount and farcount, and a sort value from
            // 1 to 4.
            DataSet oneMonthDS = sumDataSets[0].addFields(new String[]{"'one_month'", LetterCreditOpenHelper.getOneMonthStr(), "one_monthspotcount", "one_monthfarcount", "1"},
                    new String[]{"param", "paramname", "spotcount", "farcount", "sort"});
            DataSet threeMonthDS = sumDataSets[1].addFields(new String[]{"'three_month'", LetterCreditOpenHelper.getThreeMontStr(), "three_monthspotcount", "three_monthfarcount", "2"},
                    new String[]{"param", "paramname", "spotcount", "farcount", "sort"});
            DataSet six_monthDS = sumDataSets[2].addFields(new String[]{"'six_month'", LetterCreditOpenHelper.getSixMonthStr(), "six_monthspotcount", "six_monthfarcount", "3"},
                    new String[]{"param", "paramname", "spotcount", "farcount", "sort"});
            DataSet yearDS = sumDataSets[3].addFields(new String[]{"'year'", LetterCreditOpenHelper.getYearStr(), "yearspotcount", "yearfarcount", "4"},
                    new String[]{"param", "paramname", "spotcount", "farcount", "sort"});
            // Each organisation yields up to four rows; for example, an organisation with only
            // three-month letters keeps one row with param three_month and sort 2.
            return oneMonthDS.union(threeMonthDS, six_monthDS, yearDS).filter("spotcount > 0 or farcount > 0");

        }else {
            // Only the one-month columns become rows in this branch, with sort 1.
            DataSet oneMonthDS = sumDataSet.addFields(new String[]{"'one_month'", LetterCreditOpenHelper.getOneMonthStr(), "one_monthspotcount",
                            "one_monthfarcount", "1"}, new String[]{"param", "paramname", "spotcount", "farcount", "sort"});
            return oneMonthDS.filter("spotcount > 0 or farcount > 0");
        }
    }

    /**
     * Both "orgview" and "org" must be present in paramMap; the method overwrites allorgids with
     * every subordinate of org and suborgids with its second-level organisations.
     */
    private void getQueryParam(Map<String, Object> paramMap) {
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId,
                Collections.singletonList(orgId), true);
        paramMap.put("allorgids", allorgids);

        List<Long> secondOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, orgId, true);
        paramMap.put("suborgids", secondOrgIds);
    }
    
    @Override
    protected String getAmountType() {
        return "accrued";
    }
}
