// Stand-in for the platform's kd.bos.dataentity.utils.ArrayUtils: array concatenation and search, written from this project's calls.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;

public class ArrayUtils {

    private ArrayUtils() {
    }

    @SafeVarargs
    public static <T> T[] addAll(T[] array1, T... array2) {
        if (array1 == null) {
            return array2 == null ? null : array2.clone();
        }
        if (array2 == null) {
            return array1.clone();
        }
        T[] joined = Arrays.copyOf(array1, array1.length + array2.length);
        System.arraycopy(array2, 0, joined, array1.length, array2.length);
        return joined;
    }

    public static boolean contains(Object[] array, Object value) {
        if (array == null) {
            return false;
        }
        for (Object item : array) {
            if (Objects.equals(item, value)) {
                return true;
            }
        }
        return false;
    }
}
