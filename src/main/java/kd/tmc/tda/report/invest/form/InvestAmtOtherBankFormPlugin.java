/*
 * Report form for the drill-down opened from InvestAmtBankFormPlugin. It copies the custom
 * parameters that form sets into query filters and shows the rate column as a percentage string.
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
 * 期末投资余额分布
 */
public class InvestAmtOtherBankFormPlugin extends AbstractReportFormPlugin {

    private final static String DISPLAY_TYPE = "displayType";
    private final static String RATE = "rate";

    private final static String DATE_TYPE = "datetype";
    private final static String TOP_BANKCATE = "topbankcate";

    /**
     * 参数校验
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 传递到这张页面的参数
        ReportShowParameter fsp = (ReportShowParameter)getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        // Each custom parameter is passed through unchanged, so a missing one becomes a null
        // filter value.
        queryParam.getFilter().addFilterItem("parent_id", customParams.get("parent_id"));
        queryParam.getFilter().addFilterItem("current_org_id", customParams.get("current_org_id"));
        queryParam.getFilter().addFilterItem(DISPLAY_TYPE, customParams.get(DISPLAY_TYPE));
        queryParam.getFilter().addFilterItem(TOP_BANKCATE, customParams.get(TOP_BANKCATE));
        queryParam.getFilter().addFilterItem("customtype", customParams.get("customtype"));
        queryParam.getFilter().addFilterItem(DATE_TYPE, customParams.get(DATE_TYPE));
        return super.verifyQuery(queryParam);
    }

    @Override
    public void processRowData(String gridPk, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPk, rowData, queryParam);
        Iterator<DynamicObject> iterator = rowData.iterator();
        while(iterator.hasNext()) {
            DynamicObject row = iterator.next();
            // 在表格中涉及到比例的需要带上 % 符号
            BigDecimal rateBigDecimal = StringUtils.isEmpty(row.getString(RATE)) ? BigDecimal.ZERO : row.getBigDecimal(RATE);
            String showStr = rateBigDecimal.setScale(2, RoundingMode.HALF_UP) + " %";
            row.set(RATE, showStr);
        }

    }

}
