/*
 * Copies the display type and report type from the form's custom parameters into each query's
 * filter. It adds a localized caption for either the receivable customer ranking or the payable
 * supplier ranking by balance.
 */
package kd.tmc.tda.report.note.form;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

import org.apache.commons.lang.StringUtils;

public class  BillBalanceCustRankFormListPlugin extends AbstractReportFormPlugin {
    public static final String RECEIVEBILL = "receivebill";


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String displayType = (String) customParams.get("displayType");
        String rptype = (String) customParams.get("rptype");
        queryParam.getFilter().addFilterItem("displayType", displayType);
        queryParam.getFilter().addFilterItem("rptype", rptype);
        // Only an rptype of exactly "receivebill" selects the receivable caption; any other value,
        // including null, selects the payable one.
        if (StringUtils.isNotEmpty(rptype) && RECEIVEBILL.equals(rptype)) {
            queryParam.getFilter().addFilterItem("caption", ResManager.loadKDString("应收票据收票客户排名-余额表", "AbstractBillBalanceCustRankQingDataPlugin_3", "tmc-tda-report"));
        } else {
            queryParam.getFilter().addFilterItem("caption", ResManager.loadKDString("应付票据开票供应商排名-余额表", "AbstractBillBalanceCustRankQingDataPlugin_4", "tmc-tda-report"));
        }
        return super.verifyQuery(queryParam);
    }
}
