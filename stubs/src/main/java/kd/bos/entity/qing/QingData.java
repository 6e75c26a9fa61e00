// Stand-in for the platform's kd.bos.entity.qing.QingData: the field keys and rows an analysis card shows, written from this project's calls.
package kd.bos.entity.qing;

import java.util.List;

public class QingData {

    private final List<String> fieldKeys;
    private final List<Object[]> rows;

    public QingData(List<String> fieldKeys, List<Object[]> rows) {
        this.fieldKeys = fieldKeys;
        this.rows = rows;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
