// Stand-in for the platform's kd.bos.entity.datamodel.events.PackageDataEvent: one report cell about to be shown, written from this project's calls.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent {

    private final Object source;
    private final DynamicObject rowData;
    private final Object formatValue;
    private final List<String> noLinkKey = new ArrayList<>();

    /** source: the cell's column. */
    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        this.source = source;
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public Object getSource() {
        return source;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    /** Field keys whose cell in this row is shown without a hyperlink. */
    public List<String> getNoLinkKey() {
        return noLinkKey;
    }
}
