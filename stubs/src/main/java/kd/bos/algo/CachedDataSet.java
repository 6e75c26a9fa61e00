// Stand-in for the platform's kd.bos.algo.CachedDataSet: a materialised DataSet, written from this project's calls.
package kd.bos.algo;

public interface CachedDataSet {

    DataSet toDataSet(Algo algo, boolean flag);
}
