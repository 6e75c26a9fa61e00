// Stand-in for the platform's kd.bos.algo.input.OrmInput: an entity source for AlgoX jobs, written from this project's calls.
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {

    private final String entityName;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.entityName = entityName;
    }

    @Override
    public String toString() {
        return "OrmInput " + entityName;
    }
}
