// Stand-in for the platform's kd.bos.algo.Field: a column of a RowMeta, written from this project's calls.
package kd.bos.algo;

public class Field {

    private final String name;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
