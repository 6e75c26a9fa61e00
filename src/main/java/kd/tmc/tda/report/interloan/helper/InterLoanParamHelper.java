/*
 * Resolves the comloanrange lending-range filter for inter-company loan reports. The value comes
 * either from the page cache and parameter map, or from a report query's custom parameters.
 */
package kd.tmc.tda.report.interloan.helper;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IPageCache;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.TdaCommonHelper;

/**
 * 内部借贷过滤条件参数帮助类
 */
public class InterLoanParamHelper {

	/**
     * 获取内部借贷范围，未选择时默认为 outgroup
     */
    public static String getQingCustsupptype(IPageCache pageCache, Map<String, Object> paramMap) {
        // Any empty value that TdaCommonHelper returns counts as unset, so a blank selection also
        // yields outgroup.
        String comloanRange = TdaCommonHelper.getSelectValue(pageCache, paramMap, "comloanrange");
        if (EmptyUtil.isEmpty(comloanRange)) {
            comloanRange = "outgroup";
        }
        return comloanRange;
    }

	/**
	 * 从报表自定义参数获取内部借贷范围，未设置时默认为 outgroup
	 * @return 内部借贷范围
	 */
	public static String getRptComLoanRange(ReportQueryParam queryParam) {
		String comloanRange = "outgroup";
		if (!EmptyUtil.isEmpty(queryParam.getCustomParam().get("comloanrange"))) {
			comloanRange = (String) queryParam.getCustomParam().get("comloanrange");
		}
		return comloanRange;
	}

}
