// Stand-in for the platform's kd.bos.message.service.pa.util.StringUtil: emptiness test, written from this project's calls.
package kd.bos.message.service.pa.util;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
