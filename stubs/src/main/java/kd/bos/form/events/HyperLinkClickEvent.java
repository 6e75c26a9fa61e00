// Stand-in for the platform's kd.bos.form.events.HyperLinkClickEvent: a click on a report cell link, written from this project's calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int rowIndex;
    private final String fieldName;
    private final transient DynamicObject rowData;

    public HyperLinkClickEvent(Object source, int rowIndex, String fieldName, DynamicObject rowData) {
        super(source);
        this.rowIndex = rowIndex;
        this.fieldName = fieldName;
        this.rowData = rowData;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public DynamicObject getRowData() {
        return rowData;
    }
}
