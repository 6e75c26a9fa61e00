// Replacement of the treasury base library's kd.tmc.fbp.common.helper.DataSetCacheManagerHelper: whether a query may use the whole-view DataSet cache, written from this project's calls.
package kd.tmc.fbp.common.helper;

public class DataSetCacheManagerHelper {

    private DataSetCacheManagerHelper() {
    }

    /**
     * True when the query must not use the DataSet cache of its whole org view (the caller then queries only the selected
     * orgs): a query without a cache key has nothing to cache under. Whether caching is on at all is the app's query-cache
     * parameter, which the callers test beside this.
     */
    public static boolean isNoCache(String cacheKey) {
        return cacheKey == null || cacheKey.trim().isEmpty();
    }
}
