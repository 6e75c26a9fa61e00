/*
 * Builds the top-ten customer or supplier ranking for a receivable or payable Qing chart.
 * getDataSet loads the period summary data and keeps rows of the subclass's bill type whose
 * counterparty is inside or outside and that pass an extension filter. It sums amount per
 * counterparty, type and payment day, takes the top ten for each payment day and type, and adds a
 * combined top ten per payment day labelled allside. filterResultDataSet then narrows the rows to
 * the selected type and payment day, and the linkage methods open the subclass's link form.
 * Subclasses supply the bill type, the link form id and the counterparty field list.
 */
package kd.tmc.tda.report.arap.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.sdk.tmc.tda.extpoint.arap.IArApTopCustSuppInterface;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.AccountReceiveAndPayableHelper;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.arap.helper.ArapDataSetHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @Description: 客户/供应商排行绑定插件
 */
public abstract class AbstractExtArApTopCustSuppQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        //取汇总数据集，账期类型参数为12
        DataSet allDs = ArapDataSetHelper.queryArapSummaryData(this.getClass().getName(), paramMap, 12);
        // The list is appended to below, so subclasses must return a new mutable list each call;
        // its second entry (for example suppliername) is the property name handed to the extension
        // filter.
        List<String> custSuppFieldNames = this.getCustSuppFieldName();
        String propertyName = custSuppFieldNames.get(1);
        // The bill type is placed inside a quoted literal, so getBillType here must return a bare
        // code such as ap_finapbill, not a pre-quoted list.
        allDs = allDs.filter(String.format("billtype = '%s' and custsupptype in ('inside', 'outside')", this.getBillType()))
                .filter(this.buildExtendFilter(propertyName));
        //按客商字段、custsupptype、paymentday分组求和
        custSuppFieldNames.add("custsupptype");
        // For suppliers the grouping keys become supplierid, suppliername, custsupptype and
        // paymentday, and amount is summed within each group.
        custSuppFieldNames.add("paymentday");
        DataSet dataSet = allDs.groupBy(custSuppFieldNames.toArray(new String[0])).sum("amount").finish();

        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        // Starting from an empty set with the same field names and types keeps every union
        // schema-compatible; if there are no groups the result simply stays empty.
        DataSet unionDs = DecisionAnlsHelper.createEmptyDataSet(fieldNames, dataSet.getRowMeta().getDataTypes());
        //按paymentday和custsupptype分组
        DataSet[] dataSets = dataSet.splitByGroup(new String[]{"paymentday", "custsupptype"});
        // Used as the secondary sort key so equal amounts rank in a fixed order; customer plugins
        // carry customerid, supplier plugins fall back to supplierid.
        String orderStr = "customerid";
        if (!Arrays.asList(fieldNames).contains(orderStr)) {
            orderStr = "supplierid";
        }
        //取每个账期，custsupptype分组求和的排名top10
        for (DataSet ds : dataSets) {
            // For example, 25 suppliers under one payment day with type inside are sorted by
            // amount descending and only the first 10 are kept.
            DataSet topDs = ds.orderBy(new String[]{"amount desc", orderStr}).top(10);
            unionDs = unionDs.union(topDs);
        }
        DataSet allUnionDs = DecisionAnlsHelper.createEmptyDataSet(fieldNames, dataSet.getRowMeta().getDataTypes());
        //求得所有分组，按账期类型求和排名top10
        DataSet[] totalDataSets = unionDs.copy().splitByGroup(new String[]{"paymentday"});
        // unionDs is copied before splitting because it is read again in the final union. Each
        // combined top ten is drawn only from the per-type top tens: up to 20 candidates (10
        // inside plus 10 outside) are cut to 10.
        for (DataSet ds : totalDataSets) {
            DataSet allTopDs = ds.orderBy(new String[]{"amount desc", orderStr}).top(10);
            allUnionDs = allUnionDs.union(allTopDs);
        }
        //custsupptype赋值为allside
        allUnionDs = allUnionDs.updateField("custsupptype", "'allside'");
        // The combined rows are relabelled allside and added as a third category. param joins type
        // and payment day, for example allside_ followed by the payment day, and is the row key
        // returned by getFormPrimaryKey.
        DataSet union = unionDs.union(allUnionDs).addField("concat(custsupptype, '_' , paymentday)", "param");
        return ArapDataSetHelper.updateCustsuppTypeAndPaymentDay(union);
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> paramMap) {
        //获取参数：客商分类参数值
        String custsupptype = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "custsupptype");
        //获取参数：账期参数值
        String paymentday = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "paymentday");
        // The period-type argument 12 matches the one used when the summary data was queried in
        // getDataSet.
        return AccountReceiveAndPayableHelper.getAfterFilterDataSet(ds, custsupptype, paymentday, 12, paramMap);
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList(this.getLinkFormId());
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        // The clicked row ids (param values) are turned into a filter on a new report parameter,
        // which is opened on the page that raised the linkage.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(getLinkFormId());
        ArapDataSetHelper.setParameterFilter(ids, parameter);
        fireLinkageShowForm(view, parameter);
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        param.setFormId(getLinkFormId());
        // The linked report receives the payment day under the key paymentDay, while the type
        // keeps the key custsupptype.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("paymentDay", paramMap.get("paymentday"));
        customParams.put("custsupptype", paramMap.get("custsupptype"));
        param.setCustomParams(customParams);

    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "param";
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton("amount");
    }

    protected abstract String getBillType();

    protected abstract String getLinkFormId();

    protected abstract List<String> getCustSuppFieldName();

    /**
     * Asks the extension plugins for IArApTopCustSuppInterface for a filter on the given property
     * and uses the first non-empty result; without one, a filter that accepts every row is
     * returned, so no rows are dropped.
     */
    private FilterFunction buildExtendFilter(String propertyName) {
        PluginProxy<IArApTopCustSuppInterface> pluginProxy =
                PluginProxy.create(IArApTopCustSuppInterface.class, "kd.sdk.tmc.tda.extpoint.arap.IArApTopCustSuppInterface");
        List<Object> filterFunctions = pluginProxy.callReplace(plugin -> plugin.buildExtendFilter(propertyName));
        if (EmptyUtil.isNoEmpty(filterFunctions) && EmptyUtil.isNoEmpty(filterFunctions.get(0))) {
            return (FilterFunction) filterFunctions.get(0);
        }
        return new FilterFunction() {
            @Override
            public boolean test(Row row) {
                return true;
            }
        };
    }

}
