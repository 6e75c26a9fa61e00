// Stand-in for the platform's kd.bos.entity.qing.QingFieldType: the value type of an analysis-card field, written from this project's calls.
package kd.bos.entity.qing;

public enum QingFieldType {

    String(0), Number(1), Int(2), Date(3);

    private final int code;

    QingFieldType(int code) {
        this.code = code;
    }

    public int toNumber() {
        return code;
    }
}
