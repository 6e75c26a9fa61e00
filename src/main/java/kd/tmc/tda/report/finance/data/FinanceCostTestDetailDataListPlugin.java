/*
 * Returns a row-level financing-cost ledger for a custom date range: it reads the organisation,
 * view, currency and date parameters, requests finance rows for the single
 * querybegindate–queryenddate range tagged "custom", and marks each row with sumlevel 1.
 */
package kd.tmc.tda.report.finance.data;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.tda.common.helper.FinanceCostDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @description: 展示的融资成本的明细（台账）
 */
public class FinanceCostTestDetailDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        //获取日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        //组织视图
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // Unlike the term report, this call passes the selected org id and a single custom range
        // instead of the derived period list.
        DataSet queryDateResult = FinanceCostDataHelper.getFinanceDataSet(this.getClass().getName() + "queryDate", orgIds, queryDate, baseCurrency, orgViewId,orgId,Collections.singletonList(new Object[]{paramMap.get("querybegindate"), paramMap.get("queryenddate"), "custom"}));
        // sumlevel 1 is set on every ledger row.
        queryDateResult = queryDateResult.addField("1","sumlevel");
        return queryDateResult;
    }


}
