/*
 * Builds the column layout of the top-supplier payable report. It reads the topMap custom
 * parameter, a map from key to supplier name, and adds an other_supplier entry. It then makes one
 * column group per entry, each holding a payable-amount column named apamount_ plus the key, and
 * appends a payable subtotal column. The other overrides give the base class the payable bill
 * type, the supplier id and name fields, and the three amount field names.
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
 *   点击前十供应商后打开的报表需要根据前十供应商的数量动态生成列
 */
public class ExtApTopSupplierDataListPlugin extends AbstractExtArApTopCustSuppDataListPlugin{


    /**
     * 应付其他供应商列
     */
    private static final String AP_OTHER_SUPPLIER_FIELD = "apamount_other_supplier";

    private static final String AP_SUB_TOTAL_FIELD = "apamount_sub_total";

    private static final String AP_PREFIX_FIELD = "apamount_";

    /**
     * When topMap is missing or empty, the incoming columns are returned unchanged and no subtotal
     * column is added.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        Map<String, String> topTenSupplier = (Map<String, String>)getQueryParam().getCustomParam().get("topMap");
        if (EmptyUtil.isEmpty(topTenSupplier)){
            return columns;
        }
        // Writes into the map held in the query's custom parameters, so that map itself gains the
        // other_supplier entry.
        topTenSupplier.put("other_supplier", ResManager.loadKDString("其他供应商","ExtApTopSupplierDataListPlugin_0",
                "tmc-tda-report", new Object[0]));
        for (Map.Entry<String, String> entry : topTenSupplier.entrySet()){
            ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
            String rank = entry.getKey();
            String supplierName = entry.getValue();
            // Key "1" gives apamount_1; other_supplier gives apamount_other_supplier, the same
            // name as AP_OTHER_SUPPLIER_FIELD.
            String apMountKey = AP_PREFIX_FIELD + rank;
            reportColumnGroup.setFieldKey(rank);
            reportColumnGroup.setCaption(new LocaleString(supplierName));
            reportColumnGroup.getChildren().add(this.createColumn(apMountKey,ResManager.loadKDString("应付金额","ExtApTopSupplierDataListPlugin_1",
                    "tmc-tda-report", new Object[0])));
            columns.add(reportColumnGroup);
        }
        ReportColumn column = this.createColumn(AP_SUB_TOTAL_FIELD,ResManager.loadKDString("应付账款合计","ExtApTopSupplierDataListPlugin_2",
                "tmc-tda-report", new Object[0]));
        columns.add(column);
        return columns;
    }

    @Override
    protected String getBillType() {
        return "ap_finapbill";
    }

    @Override
    protected List<String> getCustSuppFieldName() {
        List<String> list = new ArrayList<>(5);
        list.add("supplierid");
        list.add("suppliername");
        return list;
    }

    @Override
    protected List<String> getArApAmountFields() {
        // Order: the other-supplier column, the subtotal column, then the prefix shared by the
        // per-key columns.
        return Arrays.asList(new String[]{AP_OTHER_SUPPLIER_FIELD, AP_SUB_TOTAL_FIELD, AP_PREFIX_FIELD});
    }

}
