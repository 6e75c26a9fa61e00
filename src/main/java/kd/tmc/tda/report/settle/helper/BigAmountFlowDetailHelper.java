/*
 * Tags each organization row of a report DataSet with its second-level unit under a given
 * organization inside one org view. It loads the view's org tree and keeps only input rows whose
 * orgid is found in that tree. Next it matches each row's long number to the longest long number
 * among the direct children of the given org. Finally it joins that child's display name in as
 * secondorg. Copies of DataSets are taken wherever one set feeds two steps.
 */
package kd.tmc.tda.report.settle.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.settle.qing.data.AbstractBigAmountFlowDetailPlugin;

public class BigAmountFlowDetailHelper {

    private static final String LONG_NUMBER = "longnumber";

    private static final String ORGLONG_NUMBER = "orglongnumber";

    private static final String SORGLONG_NUMBER = "sorglongnumber";

    public static DataSet getSecondOrgDs(Long orgViewId, Long orgId, DataSet dataSet) {
        // mixorgname uses the short name and falls back to the full name when the short name is
        // null or blank.
        String selectFields = "org.id orgid,org.name orgname,org.simplename simplename,org.number number,parent.id pid,longnumber,level," +
                "case when org.simplename IS NULL OR TRIM(org.simplename) = '' then org.name else org.simplename end as mixorgname,sortcode";
        DataSet allOrgDs = QueryServiceHelper.queryDataSet("tree-org",
                "bos_org_structure",
                selectFields,
                new QFilter[]{new QFilter("view.treetype", "=", "08"),
                        new QFilter("view", "=", orgViewId)}, "sortcode");
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        List<String> fieldList = Arrays.stream(fieldNames).collect(Collectors.toList());
        // The caller's columns are kept, and the org's longnumber and sortcode are added for
        // matching and final ordering.
        fieldList.add(LONG_NUMBER);
        fieldList.add("sortcode");
        dataSet = dataSet.leftJoin(allOrgDs).on("orgid", "orgid")
                .select(fieldList.toArray(new String[0])).finish()
                .filter(LONG_NUMBER + " is not null");
        //获取所有二级组织
        DataSet secondOrgDs = allOrgDs.filter("pid = orgid", Collections.singletonMap("orgid", orgId));
        // Two copies are made because the children are read once to collect numbers and again
        // later for the name join.
        DataSet[] secondOrgDsCopy = DataSetHelper.copy(secondOrgDs);
        HashSet<String> secondNumberSet = new HashSet<>(16);
        secondOrgDsCopy[0].forEach(e -> secondNumberSet.add(e.getString(LONG_NUMBER)));
        Collection<Object[]> numberCollection = new ArrayList<>(10);
        HashSet<String> numberSet = new HashSet<>(16);
        DataSet[] dataSetCopy = DataSetHelper.copy(dataSet);
        DataSet numberDs = dataSetCopy[0].groupBy(new String[]{LONG_NUMBER}).finish();
        numberDs.forEach(e -> numberSet.add(e.getString(LONG_NUMBER)));
        // Each distinct row long number is matched by plain string prefix to the longest
        // second-level number. For example, with children 1!2 and 1!23, the number 1!23!4 starts
        // with both and maps to 1!23. A number with no match gets no pair and so no second-level
        // unit.
        for (String longNumber : numberSet) {
            if (longNumber == null) {
                continue;
            }
            String matched = null;
            for (String e : secondNumberSet) {
                if (longNumber.startsWith(e) && (matched == null || e.length() > matched.length()))
                    matched = e;
            }
            if (matched != null)
                numberCollection.add(new Object[]{longNumber, matched});
        }
        //所有组织对应二级组织构建新的dataset
        DataSet longNumberDs = DecisionAnlsHelper.createRow(AbstractBigAmountFlowDetailPlugin.class.getName(),
                new String[]{ORGLONG_NUMBER, SORGLONG_NUMBER},
                new DataType[]{DataType.StringType, DataType.StringType}, numberCollection);
        //打标识，进行二级组织关联
        fieldList.add(SORGLONG_NUMBER);
        // The mapping rows are left-joined in, so rows with no match keep a null sorglongnumber.
        dataSet = dataSetCopy[1].leftJoin(longNumberDs).on(LONG_NUMBER, ORGLONG_NUMBER)
                .select(fieldList.toArray(new String[0])).finish();
        fieldList.add("mixorgname");
        // The caller's own secondorg column is replaced by the computed expression. When the
        // second-level name is missing, the row's own orgname is used.
        fieldList.remove("secondorg");
        fieldList.add("case when mixorgname != null then mixorgname else orgname end as secondorg");
        dataSet = dataSet.leftJoin(secondOrgDsCopy[1]).on(SORGLONG_NUMBER, LONG_NUMBER)
                .select(fieldList.toArray(new String[0])).finish();
        // Rows come out in org-tree order, newest business date first within the same sortcode.
        return dataSet.orderBy(new String[]{"sortcode","bizdate desc"});
    }
}
