/*
 * Builds the receivable and payable summary card. getDataSet sums twelve months of summary data by
 * the group fields, adds an 'allside' total per group across customer and supplier types, and tags
 * each row with a param key; filterResultDataSet then keeps the selected customer or supplier type
 * and payment period. Subclasses supply the bill type and the linked report, and may replace the
 * columns, group fields and bill filter, as the aging card does. On drill-through the clicked
 * param keys become filters of the linked report.
 */
package kd.tmc.tda.report.arap.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.tda.common.helper.AccountReceiveAndPayableHelper;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.arap.helper.ArapDataSetHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

/**
 * 应收应付汇总分析卡片：所选账期、客商类型下各账款类型的金额和笔数，联查对应的汇总表
 */
public abstract class AbstractArApQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * The same month count is given both to the summary query and to the result filter.
     */
    private static final int PERIOD = 12;
    private static final String CUST_SUPP_TYPE = "custsupptype";
    private static final String PAYMENT_DAY = "paymentday";

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"billname", ResManager.loadKDString("账款类型", "AbstractArApQingDataPlugin_0", "tmc-tda-report"),
            QingFieldType.String.toNumber(), false});
        addColumnItems(fields);
        return fields;
    }

    /**
     * 金额、笔数、账期、客商类型和联查参数字段
     */
    protected void addColumnItems(List<Object[]> fields) {
        fields.add(new Object[]{"amount", ResManager.loadKDString("金额", "AbstractArApQingDataPlugin_1", "tmc-tda-report"),
            QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"count", ResManager.loadKDString("笔数", "AbstractArApQingDataPlugin_2", "tmc-tda-report"),
            QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{PAYMENT_DAY, ResManager.loadKDString("账期", "AbstractArApQingDataPlugin_3", "tmc-tda-report"),
            QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{CUST_SUPP_TYPE, ResManager.loadKDString("客商类型", "AbstractArApQingDataPlugin_4", "tmc-tda-report"),
            QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"param", ResManager.loadKDString("参数", "AbstractArApQingDataPlugin_5", "tmc-tda-report"),
            QingFieldType.String.toNumber(), false});
    }

    /**
     * 近 12 个月各账期、客商类型（含全部）的汇总，param 为“客商类型_账期”
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // getBillFilter is applied before grouping, so a subclass filter restricts both the
        // per-type rows and the all-types total.
        DataSet allDs = ArapDataSetHelper.queryArapSummaryData(this.getClass().getName(), paramMap, PERIOD).filter(getBillFilter());
        List<String> groupFields = getGroupFields();
        // Two copies of the summed result are needed: the first stays as the per-type rows, and
        // the second is regrouped into the all-types total.
        DataSet[] dataSets = DataSetHelper.copy(sum(allDs.groupBy(groupFields.toArray(new String[0]))));
        List<String> allSideFields = new LinkedList<>(groupFields);
        // Dropping custsupptype from the key adds up all customer and supplier types, e.g.
        // customer rows of 100 and supplier rows of 40 for the same bill type and period give one
        // 'allside' row of 140.
        allSideFields.remove(CUST_SUPP_TYPE);
        // Selecting the first copy's field names puts the constant column back in its original
        // position, so union can line up the columns of both parts.
        DataSet allSideDs = sum(dataSets[1].groupBy(allSideFields.toArray(new String[0]))).addField("'allside'", CUST_SUPP_TYPE)
            .select(dataSets[0].getRowMeta().getFieldNames());
        // param joins type and period with an underscore, e.g. allside_ followed by the period
        // value; getFormPrimaryKey returns this column as the drill-through key.
        DataSet union = dataSets[0].union(allSideDs).addField("concat(custsupptype, '_' , paymentday)", "param");
        return ArapDataSetHelper.updateCustsuppTypeAndPaymentDay(union);
    }

    private static DataSet sum(GroupbyDataSet groupbyDataSet) {
        return groupbyDataSet.sum("amount").sum("count").finish();
    }

    /**
     * 汇总的分组字段
     */
    protected List<String> getGroupFields() {
        return Arrays.asList("billtype", "billname", PAYMENT_DAY, CUST_SUPP_TYPE);
    }

    /**
     * 账款类型的过滤条件
     */
    protected String getBillFilter() {
        return "billtype in (" + getBillType() + ")";
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> paramMap) {
        // Each selection comes from the query parameters first and the page cache second, and is
        // null when nothing is selected.
        String custSuppType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, CUST_SUPP_TYPE);
        String paymentDay = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, PAYMENT_DAY);
        return AccountReceiveAndPayableHelper.getAfterFilterDataSet(ds, custSuppType, paymentDay, PERIOD, paramMap);
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList(getLinkFormId());
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "param";
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // The parent's linkage handling runs first; the linked report then opens with filters
        // built from the clicked param values.
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(getLinkFormId());
        ArapDataSetHelper.setParameterFilter(ids, parameter);
        fireLinkageShowForm(view, parameter);
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // The customer or supplier type keeps its field name as key while the payment period is
        // placed under paymentDay; either value is null when absent from paramMap.
        param.setFormId(getLinkFormId());
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("paymentDay", paramMap.get(PAYMENT_DAY));
        customParams.put(CUST_SUPP_TYPE, paramMap.get(CUST_SUPP_TYPE));
        param.setCustomParams(customParams);
    }

    @Override
    protected Set<String> getAmountFields() {
        // Only amount is a money field for conversion; count is a number of bills and is left as
        // is.
        return Collections.singleton("amount");
    }

    /**
     * 联查的报表
     */
    protected abstract String getLinkFormId();

    /**
     * 账款类型，多个时以逗号分隔并加引号
     */
    protected abstract String getBillType();
}
