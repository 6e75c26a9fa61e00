/*
 * Turns the three rate columns of a bill summary report into percentage text and adds a report
 * type, supplied by subclasses, to each query's filter. It reuses the rptype filter key of the
 * bill amount plugin, so queries from both plugins carry the report type under the same key.
 */
package kd.tmc.tda.report.note.form;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;

public class AbstractDraftBillSecondSumFormListPlugin extends AbstractReportFormPlugin {

    private static final String BANKRATE = "bankrate";

    private static final String FINKRATE = "finrate";


    private static final String BUSSRATE = "bussrate";


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Added before super.verifyQuery so that every query carries the report type; with the
        // default getRptType the value is null.
        queryParam.getFilter().addFilterItem(AbstractDraftBillAmountFormPlugin.RPTYPE, getRptType());
        return super.verifyQuery(queryParam);
    }


    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        BigDecimal onehundred = new BigDecimal("100");
        for (DynamicObject row : rowData) {
            // 确定显示某一行的百分比
            if (StringUtils.isNotEmpty(row.getString("orgid"))) {
                //百分比
                BigDecimal bankrate = StringUtils.isEmpty(row.getString(BANKRATE)) ? BigDecimal.ZERO :row.getBigDecimal(BANKRATE);
                // Worked example: a bankrate of 0.12345 becomes 12.345, rounds half-up to 12.35
                // and shows as "12.35 %". An empty rate counts as zero and shows "0.00 %". The two
                // columns below follow the same rule.
                BigDecimal bankrateResult = bankrate.multiply(onehundred).setScale(2, RoundingMode.HALF_UP);
                row.set("bankratestr", bankrateResult + " %");

                BigDecimal finrate = StringUtils.isEmpty(row.getString(FINKRATE))? BigDecimal.ZERO :row.getBigDecimal(FINKRATE);
                BigDecimal finrateResult = finrate.multiply(onehundred).setScale(2, RoundingMode.HALF_UP);
                row.set("finratestr", finrateResult + " %");


                BigDecimal busskrate = StringUtils.isEmpty(row.getString(BUSSRATE)) ? BigDecimal.ZERO : row.getBigDecimal(BUSSRATE);
                BigDecimal bussrateResult = busskrate.multiply(onehundred).setScale(2, RoundingMode.HALF_UP);
                row.set("bussratestr", bussrateResult + " %");
            }
        }
    }

    /**
     * 报表类型，由子类覆盖，默认为空
     *
     * @return 报表类型
     */
    protected String getRptType() {
        return null;
    }
}
