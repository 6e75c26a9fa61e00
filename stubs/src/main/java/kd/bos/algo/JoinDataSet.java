// Stand-in for the platform's kd.bos.algo.JoinDataSet: a join builder, written from this project's calls.
package kd.bos.algo;

public interface JoinDataSet extends DataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftItems, String[] rightItems);

    @Override
    JoinDataSet select(String... items);

    @Override
    DataSet finish();
}
