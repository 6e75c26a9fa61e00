// Replacement of the treasury base library's kd.tmc.fbp.common.helper.DataSetHelper: copies and filtered splits of a DataSet, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.algo.DataSet;

public class DataSetHelper {

    private DataSetHelper() {
    }

    /** Two independent copies of the DataSet. */
    public static DataSet[] copy(DataSet ds) {
        return copy(ds, 2);
    }

    /** n independent copies of the DataSet. */
    public static DataSet[] copy(DataSet ds, int n) {
        DataSet[] copies = new DataSet[n];
        for (int i = 0; i < n; i++) {
            copies[i] = ds.copy();
        }
        return copies;
    }

    /**
     * One DataSet per expression, holding the rows for which it is true (a row may be in several); with includeOthers a
     * last DataSet holds the rows for which none is true. Expressions may name the params.
     */
    public static DataSet[] splitByFilter(DataSet ds, String[] exprs, Map<String, Object> params, boolean includeOthers) {
        DataSet[] parts = new DataSet[exprs.length + (includeOthers ? 1 : 0)];
        StringBuilder any = new StringBuilder();
        for (int i = 0; i < exprs.length; i++) {
            parts[i] = ds.copy().filter(exprs[i], params);
            any.append(i == 0 ? "" : " or ").append('(').append(exprs[i]).append(')');
        }
        if (includeOthers) {
            String none = exprs.length == 0 ? "true" : "case when " + any + " then false else true end";
            parts[exprs.length] = ds.copy().filter(none, params);
        }
        return parts;
    }
}
