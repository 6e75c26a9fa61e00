/*
 * Builds a credit summary per organization, split into domestic and overseas amounts. queryDataSet
 * fetches credit records through CreditLimitHelper. filterResultDataSet has the helper process and
 * filter them, relabels and sorts the rows by sortcode, and appends a total row. TOTAL_FIELDS
 * drives both the total row and the fields reported by getAmountFields.
 */
package kd.tmc.tda.report.credit.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.credit.helper.CreditLimitHelper;

/**
 * @description 境内外授信汇总表
 */
public class CreditLimitByAreaDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static String ORG_NAME = "org_name";
    private static String DOMESTIC = "domestic";
    private static String OVERSEAS = "overseas";
    /**
     * Names follow the pattern amount_area for each area, plus the plain totals that cover both
     * areas. All nine columns are summed into the total row.
     */
    private static List<String> TOTAL_FIELDS = Arrays
            .asList("totalamt_" + DOMESTIC,"useamt_" + DOMESTIC,"avaramt_" + DOMESTIC,
                    "totalamt_" + OVERSEAS,"useamt_" + OVERSEAS,"avaramt_" + OVERSEAS,
                    "totalamt","useamt","avaramt");

    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        return CreditLimitHelper.query(transQueryParam(reportQueryParam));
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        // Emptiness is checked on a copy, so ds itself can still be returned or processed
        // afterwards. An empty input is returned at once.
        if(ds.copy().isEmpty()){
            return ds;
        }
        Map<String,Object> paramMap = transQueryParam(queryParam);
        DataSet processDataSet = CreditLimitHelper.processDataSet(ds,paramMap);
        if(processDataSet.copy().isEmpty()){
            return processDataSet;
        }
        DataSet filterResultDataSet = CreditLimitHelper.filterResultDataSet(processDataSet,paramMap);
        // The display name is replaced with mixorgname. Rows are sorted by sortcode before the
        // total row is appended, so the total comes after them.
        filterResultDataSet = filterResultDataSet.updateField(ORG_NAME,"mixorgname").orderBy(new String[]{"sortcode"});
        //添加合计
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(filterResultDataSet,TOTAL_FIELDS,ORG_NAME);
        DataSet resultSet = filterResultDataSet.union(totalDataSet);
        // orgid is added as a copy of each row's rowid value.
        return resultSet.addField("rowid","orgid");
    }

    @Override
    protected Set<String> getAmountFields() {
        return new HashSet<>(TOTAL_FIELDS);
    }
}
