/*
 * Same data as its parent, with one more declared column, mixorgname; no data step is overridden,
 * so its values come from the parent's result.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

public class DormantDiagramDataPlugin extends DormantDataQingAnlsPlugin {
    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> field = super.getColumnItems();
        field.add(new Object[]{"mixorgname", ResManager.loadKDString("单位名称", "DormantDiagramDataPlugin_0", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        return field;
    }
}
