/*
 * Configures the top-ranking chart for customers on receivable bills: ar_finarbill rows are
 * grouped by customer id and name, and the external top-customer report is the link target.
 */
package kd.tmc.tda.report.arap.qing.data;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

/**
 * @Description: 应收账款客户轻应用绑定插件
 */
public class ExtArTopCustomerQingAnlsPlugin extends AbstractExtArApTopCustSuppQingAnlsPlugin {

    /**
     * Each entry holds field name, display label, Qing type and a grouping flag. customername is
     * shown while customerid only breaks ties in the parent's ranking, and param carries the
     * linkage key.
     */
    protected List<Object[]> getColumnItems() {
        //列名、显示名、类型、是否分组字段
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"customername", ResManager.loadKDString("客户名称", "ExtArTopCustomerQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"amount", ResManager.loadKDString("应收金额", "ExtArTopCustomerQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"param", ResManager.loadKDString("参数", "ExtArTopCustomerQingAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"paymentday", ResManager.loadKDString("账期", "ExtArTopCustomerQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        return fields;
    }

    @Override
    protected String getBillType() {
        // A bare code, because the parent places it inside a quoted literal.
        return "ar_finarbill";
    }

    @Override
    protected String getLinkFormId() {
        return "tda_extartopcustrpt";
    }

    @Override
    protected List<String> getCustSuppFieldName() {
        // A new list is built on every call because the parent appends custsupptype and
        // paymentday, giving four entries within the capacity of 5. The order matters: index 1,
        // customername, is the property handed to the extension filter.
        List<String> list = new ArrayList<>(5);
        list.add("customerid");
        list.add("customername");
        return list;
    }
}
