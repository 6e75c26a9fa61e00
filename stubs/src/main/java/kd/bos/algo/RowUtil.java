// Stand-in for the platform's kd.bos.algo.RowUtil, written from this project's calls.
package kd.bos.algo;

import kd.bos.algo.impl.MemRow;

public class RowUtil {

    public static Object[] toArray(Row row) {
        return ((MemRow) row).values().clone();
    }
}
