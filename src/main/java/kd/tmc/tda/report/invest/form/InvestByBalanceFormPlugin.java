/*
 * Formats every it_-prefixed column of each investment-by-type row. Balance columns (suffix bl)
 * stay numeric at two decimals, and the other it_ columns become percentage strings. Rows whose
 * orgid is 0 then get their tb-suffixed columns reset to 0.00.
 */
package kd.tmc.tda.report.invest.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;

/**
 * @Description 投资理财余额——根据投资类型分布
 *
 */
public class InvestByBalanceFormPlugin extends AbstractReportFormPlugin {

    private static final String INVESTTYPE_PREFIX = "it_";
    private static final String BALANCE_SUFFIX = "bl";

    private static final String TEMPBALANCE_SUFFIX = "tb";

    private static final String ORGID = "orgid";

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        Iterator<DynamicObject> iterator = rowData.iterator();

       while (iterator.hasNext()) {
           DynamicObject row = iterator.next();
           row.getDataEntityType().getProperties().stream().filter(iDataEntityProperty -> iDataEntityProperty.getName().startsWith(INVESTTYPE_PREFIX)).forEach(iDataEntityProperty -> {
               String propertyName = iDataEntityProperty.getName();
               String rateStr = row.getString(propertyName);
               // Empty values become zero before formatting, so they show as 0.00 or "0.00 %".
               BigDecimal percent = StringUtils.isEmpty(rateStr) ? BigDecimal.ZERO : row.getBigDecimal(propertyName);
               // A balance of 1234.567 is stored as the BigDecimal 1234.57; other it_ columns are
               // stored as strings, so 33.333 becomes "33.33 %".
               if (propertyName.endsWith(BALANCE_SUFFIX)) {
                   row.set(propertyName, percent.setScale(2, RoundingMode.HALF_UP));
               } else {
                   row.set(propertyName, percent.setScale(2, RoundingMode.HALF_UP) + " %");
               }
               //组织为 0 的行，tb 结尾的字段置为 0
               Long orgid = row.getLong(ORGID);
               if(orgid.equals(0L) && propertyName.endsWith(TEMPBALANCE_SUFFIX)){
                   row.set(propertyName, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
               }
           });
       }
    }

}
