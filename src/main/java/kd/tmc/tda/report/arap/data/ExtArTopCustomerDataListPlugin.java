/*
 * Builds the column layout of the top-customer receivable report. It reads the topMap custom
 * parameter, a map from key to customer name, and adds an other_customer entry. It then makes one
 * column group per entry, each holding a receivable-amount column named aramount_ plus the key,
 * and appends a receivable subtotal column. The other overrides give the base class the receivable
 * bill type, the customer id and name fields, and the three amount field names.
 */
package kd.tmc.tda.report.arap.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 点击前十客户后打开的报表，需要根据前十客户的数量动态生成列
 */
public class ExtArTopCustomerDataListPlugin extends AbstractExtArApTopCustSuppDataListPlugin{

    /**
     * 应收其他客户列
     */
    private static final String AR_OTHER_SUPPLIER_FIELD = "aramount_other_customer";

    private static final String AR_SUB_TOTAL_FIELD = "aramount_sub_total";

    private static final String AR_PREFIX_FIELD = "aramount_";

    /**
     * When topMap is missing or empty, the incoming columns are returned unchanged and no subtotal
     * column is added.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        Map<String, String> topTenCustomer = (Map<String, String>)getQueryParam().getCustomParam().get("topMap");
        if (EmptyUtil.isEmpty(topTenCustomer)){
            return columns;
        }
        // Writes into the map held in the query's custom parameters, so that map itself gains the
        // other_customer entry.
        topTenCustomer.put("other_customer", ResManager.loadKDString("其他客户","ExtArTopCustomerDataListPlugin_0",
                "tmc-tda-report", new Object[0]));
        for (Map.Entry<String, String> entry : topTenCustomer.entrySet()){
            ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
            String rank = entry.getKey();
            String customerName = entry.getValue();
            // Key "1" gives aramount_1; other_customer gives aramount_other_customer, the same
            // name as AR_OTHER_SUPPLIER_FIELD.
            String apMountKey = AR_PREFIX_FIELD + rank;
            reportColumnGroup.setFieldKey(rank);
            reportColumnGroup.setCaption(new LocaleString(customerName));
            reportColumnGroup.getChildren().add(this.createColumn(apMountKey,ResManager.loadKDString("应收金额","ExtArTopCustomerDataListPlugin_1",
                    "tmc-tda-report", new Object[0])));
            columns.add(reportColumnGroup);
        }
        ReportColumn column = this.createColumn(AR_SUB_TOTAL_FIELD,ResManager.loadKDString("应收账款合计","ExtArTopCustomerDataListPlugin_2",
                "tmc-tda-report", new Object[0]));
        columns.add(column);
        return columns;
    }


    @Override
    protected String getBillType() {
        return "ar_finarbill";
    }

    @Override
    protected List<String> getCustSuppFieldName() {
        List<String> list = new ArrayList<>(5);
        list.add("customerid");
        list.add("customername");
        return list;
    }

    @Override
    protected List<String> getArApAmountFields() {
        // Order: the other-customer column, the subtotal column, then the prefix shared by the
        // per-key columns.
        return Arrays.asList(new String[]{AR_OTHER_SUPPLIER_FIELD,AR_SUB_TOTAL_FIELD,AR_PREFIX_FIELD});
    }
}
