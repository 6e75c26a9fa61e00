/*
 * Narrows the receivable and payable card to one bill type broken down by aging bucket. It puts
 * the aging name and order columns ahead of the shared ones and groups by aging instead of bill
 * type. The parent's data query, all-types total, filtering and drill-through are reused
 * unchanged.
 */
package kd.tmc.tda.report.arap.qing.data;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

/**
 * 应收应付账龄分析卡片：所选账期、客商类型下各账龄段的金额，联查账龄分析表
 */
public abstract class AbstractArApAgingQingDataPlugin extends AbstractArApQingDataPlugin {

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"agingname", ResManager.loadKDString("账龄", "AbstractArApAgingQingDataPlugin_0", "tmc-tda-report"),
            QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"agingseq", ResManager.loadKDString("账龄排序", "AbstractArApAgingQingDataPlugin_1", "tmc-tda-report"),
            QingFieldType.Int.toNumber(), false});
        addColumnItems(fields);
        return fields;
    }

    @Override
    protected List<String> getGroupFields() {
        // agingseq stays in the group key so the bucket order reaches the card; billtype is left
        // out because the filter admits only one type.
        return Arrays.asList("agingseq", "agingname", "paymentday", "custsupptype");
    }

    /**
     * 单一账款类型，不含无账龄的行
     */
    @Override
    protected String getBillFilter() {
        // Unlike the parent's IN list, getBillType here must return a single bare value, which
        // this filter quotes. Rows whose agingname is a single space are the ones without an aging
        // bucket and are dropped.
        return "billtype = '" + getBillType() + "' and agingname != ' '";
    }
}
