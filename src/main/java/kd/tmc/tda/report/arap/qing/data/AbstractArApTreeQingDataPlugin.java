/*
 * Supplies detail rows for the receivable and payable board. Twelve months of summary data are
 * filtered to the subclass's bill types and reduced to one row per org, payment period, customer
 * or supplier type, aging bucket and counterparty, with amount and count summed. The rows are then
 * ordered and passed through the shared update of type and period values. Only amount is declared
 * as a money field.
 */
package kd.tmc.tda.report.arap.qing.data;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.tda.report.arap.helper.ArapDataSetHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

/**
 * 应收应付管理看板数据：近 12 个月各组织、账期、客商类型、账龄、客商的账款金额和笔数
 */
public abstract class AbstractArApTreeQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final int PERIOD = 12;

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"orgname", ResManager.loadKDString("组织", "AbstractArApTreeQingDataPlugin_0", "tmc-tda-report"),
            QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"paymentday", ResManager.loadKDString("账期", "AbstractArApTreeQingDataPlugin_1", "tmc-tda-report"),
            QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"custsupptype", ResManager.loadKDString("客商类型", "AbstractArApTreeQingDataPlugin_2", "tmc-tda-report"),
            QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"agingname", ResManager.loadKDString("账龄", "AbstractArApTreeQingDataPlugin_3", "tmc-tda-report"),
            QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"custsuppname", ResManager.loadKDString("客商", "AbstractArApTreeQingDataPlugin_4", "tmc-tda-report"),
            QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"amount", ResManager.loadKDString("金额", "AbstractArApTreeQingDataPlugin_5", "tmc-tda-report"),
            QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"count", ResManager.loadKDString("笔数", "AbstractArApTreeQingDataPlugin_6", "tmc-tda-report"),
            QingFieldType.Number.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // A customer name takes precedence over a supplier name, and rows with neither group
        // together under a null counterparty. agingseq is grouped so it can drive the ordering
        // even though it is not a declared column. The order is payment period, then org, then
        // aging order, with the largest amount first inside each bucket.
        DataSet ds = ArapDataSetHelper.queryArapSummaryData(this.getClass().getName(), paramMap, PERIOD)
            .filter("billtype in (" + getBillType() + ")")
            .select("orgname, paymentday, custsupptype, agingseq, agingname, "
                + "case when customername is null then suppliername else customername end as custsuppname, amount, count")
            .groupBy(new String[]{"orgname", "paymentday", "custsupptype", "agingseq", "agingname", "custsuppname"})
            .sum("amount").sum("count").finish()
            .orderBy(new String[]{"paymentday", "orgname", "agingseq", "amount desc"});
        return ArapDataSetHelper.updateCustsuppTypeAndPaymentDay(ds);
    }

    @Override
    protected Set<String> getAmountFields() {
        // count is a number of bills, so only amount is converted.
        return Collections.singleton("amount");
    }

    /**
     * 账款类型，多个时以逗号分隔并加引号
     */
    protected abstract String getBillType();
}
