// Stand-in for the platform's kd.bos.util.StringUtils: emptiness tests and a multi-separator split, written from this project's calls.
package kd.bos.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Splits {@code str} at every one of {@code separators}.
     *
     * @param trimAndSkipEmpty true: each part is trimmed and empty parts are left out; false: parts are kept as they are
     * @return the parts; an empty array for a null or empty string
     */
    public static String[] split(String str, boolean trimAndSkipEmpty, char... separators) {
        if (isEmpty(str)) {
            return new String[0];
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= str.length(); i++) {
            if (i == str.length() || isSeparator(str.charAt(i), separators)) {
                String part = str.substring(start, i);
                if (trimAndSkipEmpty) {
                    part = part.trim();
                    if (!part.isEmpty()) {
                        parts.add(part);
                    }
                } else {
                    parts.add(part);
                }
                start = i + 1;
            }
        }
        return parts.toArray(new String[0]);
    }

    private static boolean isSeparator(char c, char[] separators) {
        if (separators == null) {
            return false;
        }
        for (char separator : separators) {
            if (c == separator) {
                return true;
            }
        }
        return false;
    }
}
