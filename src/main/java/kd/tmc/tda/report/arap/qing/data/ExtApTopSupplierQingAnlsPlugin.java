/*
 * Configures the top-ranking chart for suppliers on payable bills: ap_finapbill rows are grouped
 * by supplier id and name, and the external top-supplier report is the link target.
 */
package kd.tmc.tda.report.arap.qing.data;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

/**
 * @Description: 应付账款供应商轻应用绑定插件
 */
public class ExtApTopSupplierQingAnlsPlugin extends AbstractExtArApTopCustSuppQingAnlsPlugin {

    /**
     * Each entry holds field name, display label, Qing type and a grouping flag. suppliername is
     * shown while supplierid only breaks ties in the parent's ranking, and param carries the
     * linkage key.
     */
    protected List<Object[]> getColumnItems() {
        //列名、显示名、类型、是否分组字段
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"suppliername", ResManager.loadKDString("供应商名称", "ExtApTopSupplierQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"amount", ResManager.loadKDString("应付金额", "ExtApTopSupplierQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"param", ResManager.loadKDString("参数", "ExtApTopSupplierQingAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"paymentday", ResManager.loadKDString("账期", "ExtApTopSupplierQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        return fields;
    }

    @Override
    protected String getBillType() {
        // A bare code, because the parent places it inside a quoted literal.
        return "ap_finapbill";
    }

    @Override
    protected String getLinkFormId() {
        return "tda_extaptopsupprpt";
    }

    @Override
    protected List<String> getCustSuppFieldName() {
        // A new list is built on every call because the parent appends custsupptype and
        // paymentday, giving four entries within the capacity of 5. The order matters: index 1,
        // suppliername, is the property handed to the extension filter.
        List<String> list = new ArrayList<>(5);
        list.add("supplierid");
        list.add("suppliername");
        return list;
    }
}
