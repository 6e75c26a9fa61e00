/*
 * Drives a distribution report that adds custom-parameter and page-cache values to its filter,
 * rewrites ratio columns as percentage text, and drills down from organization group rows.
 * registerListener hooks this plugin onto the report list, so clicks reach hyperLinkClick.
 * verifyQuery feeds paymentDay, custsupptype and orgViewNumber into the filter. On a click, the
 * current filter is serialized into the custom parameters of a new tab that opens this same form
 * for the clicked organization.
 */
package kd.tmc.tda.report.arap.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

/**
 * @description: 应收应付分布综合报表
 */

public class ArapDistributionRptFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    /**
     * Columns that processRowData turns from numeric text into two-decimal strings ending in a
     * percent sign; a blank value becomes 0.00%.
     */
    private static final String[] ratioProps = {"arapratio", "drdpratio", "lastyearcompare", "lastmonthcompare", "drdplastyearcompare", "drdplastmonthcompare"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control key reportlistap must match the list control, or hyperlink clicks never
        // reach this plugin.
        ReportList reportlist = (ReportList) this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String paymentDay = (String) customParams.get("paymentDay");
        queryParam.getFilter().addFilterItem("paymentDay", paymentDay);
        String custsupptype = (String) customParams.get("custsupptype");
        queryParam.getFilter().addFilterItem("custsupptype", custsupptype);
        // This class reads this page-cache entry but never writes it.
        queryParam.getFilter().addFilterItem("orgViewNumber", getPageCache().get("orgViewNumber"));
        return super.verifyQuery(queryParam);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        if (EmptyUtil.isEmpty(rowData)) {
            return;
        }
        // The grand total sums total over rows with sumlevel 0 in this batch only, e.g. 300 and
        // 700 give 1000. With no such row the Optional is empty and total stays null.
        Optional<BigDecimal> totalOptional = rowData.stream().filter(o -> {
            return o.getLong("sumlevel") == 0;
        }).map(o -> {
            return o.getBigDecimal("total");
        }).reduce(BigDecimal::add);
        BigDecimal total = totalOptional.isPresent() ? totalOptional.get() : null;
        for (DynamicObject row : rowData) {
            for (String ratioProp : ratioProps) {
                // Rounds half up to two places, so 12.345 becomes 12.35%. The value is stored back
                // as a string, replacing the number.
                row.set(ratioProp, new BigDecimal(EmptyUtil.isEmpty(row.getString(ratioProp)) ? "0" : row.getString(ratioProp)).setScale(2, RoundingMode.HALF_UP) + "%");

                BigDecimal rowTotal = new BigDecimal(EmptyUtil.isEmpty(row.getString("total")) ? "0" : row.getString("total"));
                // Row share of the grand total, rounded to two places: 300 of 1000 gives 30.00%. A
                // null or zero grand total yields 0.00% instead of dividing. The result is the
                // same on each pass of the inner loop.
                row.set("totalratio", (total == null || total.signum() == 0 ? BigDecimal.ZERO.setScale(2) : rowTotal.multiply(Constants.ONE_HUNDRED).divide(total, 2, RoundingMode.HALF_UP)) + "%");
            }
        }

    }

    /**
     * 点击分组节点行，按该组织在新页签中重新打开本报表
     *
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        ReportList rptList = (ReportList) event.getSource();
        DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
        String isGroupNode = row.getString("isgroupnode");
        long orgId = row.getLong("orgid");
        // 仅有组织的分组节点行可穿透
        if (orgId == 0L || !"1".equals(isGroupNode)) {
            return;
        }

        ReportQueryParam queryParam = this.getQueryParam();
        FilterInfo filter = queryParam.getFilter();

        ReportShowParameter param = new ReportShowParameter();
        param.getCustomParams().put("orgid", orgId + "");
        String formId = this.getView().getFormShowParameter().getFormId();
        // Takes the value of the first filter item with each name, or null when the filter has
        // none.
        param.getCustomParams().put("paymentDay", filter.getFilterItems("paymentDay") != null ? ((FilterItemInfo) filter.getFilterItems("paymentDay").get(0)).getValue() : null);
        param.getCustomParams().put("custsupptype", filter.getFilterItems("custsupptype") != null ? ((FilterItemInfo) filter.getFilterItems("custsupptype").get(0)).getValue() : null);
        // The whole current filter is serialized to Base64 and handed over with next set to true.
        // The opened tab therefore starts from the same conditions.
        param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(filter));
        param.getCustomParams().put("next", Boolean.TRUE);
        param.setFormId(formId);
        param.setCaption(this.getView().getFormShowParameter().getCaption());
        // The same form id and caption are reused, so the drill-down opens this report again in a
        // new main tab.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        HomeOverviewHelper.hyperLinkClickFromHome(this.getView(), param);
        this.getView().showForm(param);
    }
}
