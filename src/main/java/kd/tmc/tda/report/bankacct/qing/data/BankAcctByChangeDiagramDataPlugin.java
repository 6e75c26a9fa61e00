/*
 * Builds on the account change analysis for a diagram by adding a display name and a sort key for
 * each date range. getDataSet reuses the parent's rows and fills both columns from one case
 * template. updateShowParam picks the date range for a drill-down, either from a selected filter
 * name or from the clicked data point.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.BankAcctDateRangeEnum;

/**
 * 账户变动日期范围分析插件
 */
public class BankAcctByChangeDiagramDataPlugin extends BankAcctByChangeDataPlugin {

    /**
     * Appends the two diagram columns after all of the parent's columns.
     */
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields;
        fields = super.getColumnItems();
        // 日期范围名称
        fields.add(new Object[] {"dateRangeName",
                ResManager.loadKDString("日期范围名称", "BankAcctByChangeDiagramDataPlugin_0", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        // 日期范围排序
        fields.add(new Object[] {"dateRangeSort",
                ResManager.loadKDString("日期范围排序", "BankAcctByChangeDiagramDataPlugin_1", "tmc-tda-report", new Object[0]),
                QingFieldType.Int.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // 初次查询
        DataSet result = super.getDataSet(paramMap);
        // 转化日期范围名、排序
        String areasFormatStr = "case when dateRange='" + BankAcctDateRangeEnum.CURRENT_MONTH.getValue()
                + "' then '%1$s' when dateRange='" + BankAcctDateRangeEnum.THREE_MONTH.getValue() + "' then '%2$s' "
                + "when dateRange='" + BankAcctDateRangeEnum.SIX_MONTH.getValue() + "' then '%3$s' "
                + "else '%4$s' end";
        // The same case template is filled twice, first with enum names for dateRangeName and then
        // with enum ordinals for dateRangeSort. A range that is not current month, three months or
        // six months falls into else and is treated as current year. Example: a THREE_MONTH row
        // gets THREE_MONTH's name and ordinal.
        String areasNameExpr = String.format(areasFormatStr, BankAcctDateRangeEnum.CURRENT_MONTH.getName(),
                BankAcctDateRangeEnum.THREE_MONTH.getName(), BankAcctDateRangeEnum.SIX_MONTH.getName(), BankAcctDateRangeEnum.CURRENT_YEAR.getName());
        String areasSortExpr = String.format(areasFormatStr, BankAcctDateRangeEnum.CURRENT_MONTH.ordinal(),
                BankAcctDateRangeEnum.THREE_MONTH.ordinal(), BankAcctDateRangeEnum.SIX_MONTH.ordinal(), BankAcctDateRangeEnum.CURRENT_YEAR.ordinal());
        result = result.addFields(new String[] {areasNameExpr, areasSortExpr},
                new String[] {"dateRangeName", "dateRangeSort"});
        return result;
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache,
            Map<String, Object> paramMap) {
        // 优先取筛选的日期范围名称
        String selectValue = null;
        // The filter object is keyed by the localized caption of dateRangeName, so this lookup
        // must use the same resource key as getColumnItems.
        if (EmptyUtil.isNoEmpty(clickArgs.get("selectFilter"))) {
            selectValue = (String) ((JSONObject) clickArgs.get("selectFilter"))
                    .get(ResManager.loadKDString("日期范围名称", "BankAcctByChangeDiagramDataPlugin_0", "tmc-tda-report", new Object[0]));
        }
        // With no filter name selected, the value at index 2 of the clicked point's data array is
        // passed on as the date range.
        if (selectValue == null) {
            JSONArray jsonArray = clickArgs.getJSONArray("data");
            if (jsonArray != null) {
                String date = jsonArray.getString(2);
                param.getCustomParams().put("dateRange", date);
            }
        } else {
            // A name that maps to no enum value falls back to the current-month range.
            String dateRange = BankAcctDateRangeEnum.getValueByName(selectValue);
            if (EmptyUtil.isEmpty(dateRange)) {
                dateRange = BankAcctDateRangeEnum.CURRENT_MONTH.getValue();
            }
            param.getCustomParams().put("dateRange", dateRange);
        }
    }

}
