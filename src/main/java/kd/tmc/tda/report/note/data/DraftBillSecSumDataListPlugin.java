/*
 * Shows a second-level bill summary. queryDataSet loads rows through DraftbillSecondHelper.
 * filterResultDataSet keeps the chosen receivable or payable type and limits rows to the selected
 * company or its sub organizations; for sub organizations it also adds a total row over the common
 * and ten-day columns.
 */
package kd.tmc.tda.report.note.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.CollectionUtils;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.note.helper.DraftbillSecondHelper;

public class DraftBillSecSumDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        DataSet dataSet = DraftbillSecondHelper.query(paramMap);
        return dataSet;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        // 应收 应付
        Map<String, Object> paramMap = transQueryParam(queryParam);
        String rptype = (String) paramMap.get("rptype");
        dataSet = dataSet.filter("rptype = rptypeParam", Collections.singletonMap("rptypeParam", rptype));

        // 从参数中获取下级组织
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        // With no sub organizations only the first selected company's rows are returned: no total
        // row, no sorting and no amount filter.
        DynamicObjectCollection parentOrgs = (DynamicObjectCollection) queryParam.getFilter().getFilterItem("filter_company").getValue();
        // 无下级组织时只显示所选组织
        if (CollectionUtils.isEmpty(subOrgIds)) {
            return dataSet.filter("companyid=" + parentOrgs.get(0).getString("id"));
        } else {
            // 抽取下级组织的数据
            dataSet = dataSet.filter("companyid in orgidparam", Collections.singletonMap("orgidparam", subOrgIds));
        }
        // 获取报表汇总列
        List<String> reportCol = DraftbillSecondHelper.getReportCommonCol();
        // The ten-day columns are appended to the common ones so the total row sums both.
        reportCol.addAll(DraftbillSecondHelper.getReportTenDayCol());

        // 组装合计行
        DataSet sDataSet = DecisionAnlsHelper.addAllTotalDataSet(dataSet, reportCol, "companyname");

        if (dataSet.getRowMeta().getFieldIndex("sortcode", false) >= 0) {
            dataSet = dataSet.orderBy(new String[]{"sortcode"});
        }

        // The receivableamountsum filter runs after the union, so it also drops the total row when
        // that sum is not positive.
        dataSet = dataSet.union(sDataSet).filter("receivableamountsum > 0");
        return dataSet;
    }

    @Override
    protected String orgField() {
        return "orgid";
    }

    @Override
    protected Set<String> getAmountFields() {
        // Declares the receivable amount columns, their sum and the ten-day amount columns as
        // amount fields.
        Set<String> fields = new HashSet<>(8);
        fields.add("bankreceivableamount");
        fields.add("finreceivableamount");
        fields.add("bussreceivableamount");
        fields.add("receivableamountsum");
        fields.add("banktenamount");
        fields.add("fintenamount");
        fields.add("busstenmount");
        return fields;
    }

}
