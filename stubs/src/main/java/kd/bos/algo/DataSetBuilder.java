// Stand-in for the platform's kd.bos.algo.DataSetBuilder, written from this project's calls.
package kd.bos.algo;

public interface DataSetBuilder {

    DataSetBuilder append(Object[] values);

    DataSetBuilder append(Row row);

    DataSet build();
}
