// Stand-in for the platform's kd.bos.algo.GroupbyDataSet: an aggregation builder, written from this project's calls.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String expr, String alias);

    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    GroupbyDataSet min(String field);

    GroupbyDataSet avg(String field);

    DataSet finish();
}
