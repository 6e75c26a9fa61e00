/*
 * Shared base for bill spread charts that fixes the Qing columns amount, date range, bill type and
 * bill type sort key, while defining no data of its own.
 */
package kd.tmc.tda.report.note.qing;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

public abstract class AbstractBillSpreadPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * Only amount is numeric. Subclass data sets must supply these four keys with this exact
     * casing, which differs from the lower-case keys of the ranking plugins.
     */
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<Object[]>();
        field.add(new Object[]{"amount", ResManager.loadKDString("金额","ReceiveBillSpreadQingDataPlugin_1", "tmc-tda-report",
                new Object[0]),QingFieldType.Number.toNumber(),false});
        field.add(new Object[]{"dateRange", ResManager.loadKDString("日期范围","ReceiveBillSpreadQingDataPlugin_2", "tmc-tda-report",
                new Object[0]),QingFieldType.String.toNumber(),false});
        field.add(new Object[]{"billType", ResManager.loadKDString("票据类型","ReceiveBillSpreadQingDataPlugin_3", "tmc-tda-report",
                new Object[0]),QingFieldType.String.toNumber(),false});
        field.add(new Object[]{"billTypeSort", ResManager.loadKDString("票据类型排序","ReceiveBillSpreadQingDataPlugin_4", "tmc-tda-report",
                new Object[0]),QingFieldType.String.toNumber(),false});
        return field;

    }

    /**
     * billType is returned as the primary key for any reportId.
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "billType";
    }


}
