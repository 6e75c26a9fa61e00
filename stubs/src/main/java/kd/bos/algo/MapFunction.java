// Stand-in for the platform's kd.bos.algo.MapFunction, written from this project's calls.
package kd.bos.algo;

public abstract class MapFunction {

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
