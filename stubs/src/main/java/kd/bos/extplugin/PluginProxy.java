// Stand-in for the platform's kd.bos.extplugin.PluginProxy: calls the extensions of an extension point (none is registered here), written from this project's calls.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public final class PluginProxy<T> {

    private final T defaultImpl;

    private PluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPoint) {
        return new PluginProxy<>(null);
    }

    /** filter: would choose among the registered extensions; there are none. */
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint, Predicate<T> filter) {
        return new PluginProxy<>(defaultImpl);
    }

    /** The results of every registered extension: none is registered, so an empty list. */
    public <R> List<R> callReplace(Function<T, R> call) {
        return new ArrayList<>();
    }

    /** The results of the registered extensions, else of the default implementation (empty without one). */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = callReplace(call);
        if (results.isEmpty() && defaultImpl != null) {
            results.add(call.apply(defaultImpl));
        }
        return results;
    }
}
