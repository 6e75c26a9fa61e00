// Stand-in for the platform's kd.bos.algo.DataSet: rows in memory, written from this project's calls.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

/**
 * Declares only the DataSet operations this project calls, with no bodies; a DataSet is both
 * Iterable and its own Iterator, and AutoCloseable.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    DataSet select(String... exprs);

    DataSet filter(String expr);

    DataSet filter(String expr, Map<String, Object> params);

    DataSet filter(FilterFunction func);

    DataSet where(String expr);

    DataSet where(String expr, Map<String, Object> params);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet addNullField(String... names);

    DataSet addBalanceField(String expr, String alias);

    DataSet updateField(String field, String expr);

    DataSet updateFields(String[] fields, String[] exprs);

    DataSet removeFields(String... names);

    GroupbyDataSet groupBy(String... keys);

    DataSet orderBy(String[] items);

    DataSet top(int n);

    DataSet union(DataSet... others);

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    DataSet[] splitByFilter(String[] preds, boolean withRest);

    DataSet[] splitByGroup(String[] keys);

    DataSet map(MapFunction func);

    DataSet copy();

    boolean isEmpty();

    CachedDataSet cache(CacheHint hint);

    DataSet finish();

    @Override
    void close();
}
