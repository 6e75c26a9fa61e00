// Stand-in for the platform's kd.bos.entity.plugin.support.util.ReflectionUtils: opens a field for reflective access, written from this project's calls.
package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Field;

public class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
