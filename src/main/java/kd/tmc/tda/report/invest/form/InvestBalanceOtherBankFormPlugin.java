/*
 * Formats the other-bank and other-finance balance distribution report. verifyQuery copies
 * parent_id, current_org_id and displayType from the opening form's custom params into the query
 * filter. processRowData then rewrites each row's amountrate as a two-decimal percentage string.
 */
package kd.tmc.tda.report.invest.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 投资理财-其他银行及金融机构余额分布
 *
 */
public class InvestBalanceOtherBankFormPlugin extends AbstractReportFormPlugin {

    private static final String DISPLAY_TYPE = "displayType";
    private static final String AMOUNTRATE = "amountrate";

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter fsp = (ReportShowParameter) getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        queryParam.getFilter().addFilterItem("parent_id", customParams.get("parent_id"));
        queryParam.getFilter().addFilterItem("current_org_id", customParams.get("current_org_id"));
        queryParam.getFilter().addFilterItem(DISPLAY_TYPE, customParams.get(DISPLAY_TYPE));

        return super.verifyQuery(queryParam);
    }


    @Override
    public void processRowData(String gridPk, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPk, rowData, queryParam);
        Iterator<DynamicObject> iterator = rowData.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            // An empty rate becomes zero and shows "0.00 %"; 12.345 rounds half-up to "12.35 %".
            BigDecimal rateBigDecimal = StringUtils.isEmpty(row.getString(AMOUNTRATE)) ? BigDecimal.ZERO : row.getBigDecimal(AMOUNTRATE);
            String showStr = rateBigDecimal.setScale(2, RoundingMode.HALF_UP) + " %";
            row.set(AMOUNTRATE, showStr);
        }
    }

}
