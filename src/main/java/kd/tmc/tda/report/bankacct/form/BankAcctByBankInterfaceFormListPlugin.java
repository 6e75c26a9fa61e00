/*
 * Rewrites the three opening-rate columns of every report row as percentage text once the base
 * class has processed the rows.
 */
package kd.tmc.tda.report.bankacct.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 按组织展现银行接口接入情况，将开通率、境内开通率、境外开通率格式化为百分比展示
 */

public class BankAcctByBankInterfaceFormListPlugin extends AbstractReportFormPlugin {
    /**
     * Indices 12 to 14 are the rate columns rewritten below, so reordering this array changes
     * which fields get formatted.
     */
    private final String[] REPORT_HEADS = {"domestic_bi_true", "domestic_bi_false", "domestic_subtotal",
            "overseas_bi_true", "overseas_bi_false", "overseas_subtotal", "bankaccts", "companyaccts", "accts",
            "org_name", "rowid", "isgroupnode","opening_rate","domestic_opening_rate","overseas_opening_rate"};

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        Iterator<DynamicObject> iterator = rowData.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            for (int i=12; i<15; i++) {
                String rateStr = row.getString(REPORT_HEADS[i]);
                // An empty or null rate counts as zero and is shown as "0.00 %".
                BigDecimal openRate = StringUtils.isEmpty(rateStr) ? BigDecimal.ZERO : row.getBigDecimal(REPORT_HEADS[i]);

                // The rate is a fraction: 0.12345 times 100 is 12.345, rounded half up to 12.35
                // and stored back as the string "12.35 %", replacing the number.
                row.set(REPORT_HEADS[i], (openRate.multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP) + " %"));
            }
        }

    }
}
