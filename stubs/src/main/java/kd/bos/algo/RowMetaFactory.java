// Stand-in for the platform's kd.bos.algo.RowMetaFactory, written from this project's calls.
package kd.bos.algo;

public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        return new RowMeta(names, types);
    }
}
