/*
 * Formats each report row's "term_" columns as percentage text with two decimals.
 */
package kd.tmc.tda.report.finance.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;

public class FinanceCostByTermFormPlugin extends AbstractReportFormPlugin {

    private String TERM_PREFIX = "term_";

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        Iterator<DynamicObject> iterator = rowData.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            row.getDataEntityType().getProperties().stream().filter(iDataEntityProperty -> iDataEntityProperty.getName().startsWith(TERM_PREFIX)).forEach(iDataEntityProperty -> {
                String propertyName = iDataEntityProperty.getName();
                String rateStr = row.getString(propertyName);
                BigDecimal percent = StringUtils.isEmpty(rateStr) ? BigDecimal.ZERO : row.getBigDecimal(propertyName);
                row.set(propertyName, percent.multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP) + "%");
            });
        }
    }
}
