// Stand-in for the platform's kd.bos.algo.input.DbInput: a SQL source for AlgoX jobs, written from this project's calls.
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class DbInput implements Input {

    private final String sql;

    public DbInput(String algoKey, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
        this.sql = sql;
    }

    @Override
    public String toString() {
        return "DbInput " + sql;
    }
}
