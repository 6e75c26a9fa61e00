// Stand-in for the platform's kd.bos.algo.Algo: creates in-memory DataSets, written from this project's calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.input.CollectionInput;

public class Algo {

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new MemDataSet.Builder(meta);
    }

    /** The rows handed in, each value converted to its column's type (callers hand in "0" for a count). */
    public DataSet createDataSet(Input... inputs) {
        RowMeta meta = null;
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            CollectionInput collectionInput = (CollectionInput) input;
            meta = meta == null ? collectionInput.getRowMeta() : meta;
            DataType[] types = meta.getDataTypes();
            for (Object[] values : collectionInput.getRows()) {
                Object[] row = values.clone();
                for (int i = 0; i < row.length && i < types.length; i++) {
                    row[i] = DataType.convertValue(types[i], row[i]);
                }
                rows.add(row);
            }
        }
        return new MemDataSet(meta, rows);
    }

    @Override
    public String toString() {
        return "Algo " + algoKey;
    }
}
