/*
 * Caches query results per organization view so that report queries sharing a cache key reuse one
 * in-memory result. getCacheOrElseGet goes straight to the supplier when the query-cache system
 * parameter is off or DataSetCacheManagerHelper marks the key as uncached. Otherwise it looks in a
 * per-view LRU map held in VIEW_CACHES, runs the supplier and caches the result on a miss or an
 * expired entry, and gives each caller its own DataSet rebuilt from the cached copy. Entries
 * expire after ten minutes, and each view keeps at most 64 keys.
 */
package kd.tmc.tda.common.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.tda.common.helper.SysParamHelper;

/**
 * 按组织视图缓存查询结果：开启查询缓存参数后，同一视图、同一缓存键只查询一次
 */
public class CacheManager {

    /**
     * 缓存有效时长（毫秒）
     */
    private static final long TIME_TO_LIVE = 10 * 60 * 1000L;

    /**
     * 每个组织视图最多保留的缓存数
     */
    private static final int MAX_ENTRIES_PER_VIEW = 64;

    /**
     * Outer key is the view id turned into a string, so a null orgViewId lands in the bucket
     * "null"; inner maps come from newViewCache.
     */
    private static final Map<String, Map<String, CacheEntry>> VIEW_CACHES = new ConcurrentHashMap<>(16);

    private CacheManager() {
    }

    /**
     * 取缓存的数据集，没有时查询并缓存
     *
     * @param orgViewId 组织视图
     * @param algoKey   算法标识
     * @param cacheKey  缓存键（含组织视图、查询日期）
     * @param supplier  查询数据集
     * @return 新的数据集，每次调用各自一份
     */
    public static DataSet getCacheOrElseGet(Long orgViewId, String algoKey, String cacheKey, Supplier<DataSet> supplier) {
        if (!SysParamHelper.getQueryCacheFlag() || DataSetCacheManagerHelper.isNoCache(cacheKey)) {
            return supplier.get();
        }
        // The view map is created on first use; the inner lookup below then depends on that map's
        // own locking.
        Map<String, CacheEntry> viewCache = VIEW_CACHES.computeIfAbsent(String.valueOf(orgViewId), k -> newViewCache());
        CacheEntry entry = viewCache.get(cacheKey);
        // On a miss or an expired entry the supplier runs and the new entry overwrites the old one
        // under the same key.
        if (entry == null || entry.isExpired()) {
            CachedDataSet cachedDataSet = supplier.get().cache(new CacheHint());
            entry = new CacheEntry(cachedDataSet);
            viewCache.put(cacheKey, entry);
        }
        // Each call converts the cached copy into a new DataSet under the caller's algo key, so
        // callers consume their results independently.
        return entry.cachedDataSet.toDataSet(Algo.create(algoKey), false);
    }

    private static Map<String, CacheEntry> newViewCache() {
        // The third constructor argument makes the map access-ordered, so get moves a key to the
        // end and removeEldestEntry drops the least recently used one; for example, the 65th
        // distinct key put evicts the key read longest ago. The map is wrapped as synchronized
        // because several threads reach it through VIEW_CACHES.
        return Collections.synchronizedMap(new LinkedHashMap<String, CacheEntry>(16, 0.75f, true) {

            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
                return size() > MAX_ENTRIES_PER_VIEW;
            }
        });
    }

    private static final class CacheEntry {

        private final CachedDataSet cachedDataSet;

        private final long createTime;

        private CacheEntry(CachedDataSet cachedDataSet) {
            this.cachedDataSet = cachedDataSet;
            this.createTime = System.currentTimeMillis();
        }

        /**
         * Example: an entry created at t stays valid at exactly t + 600000 ms and counts as
         * expired one millisecond later.
         */
        private boolean isExpired() {
            return System.currentTimeMillis() - createTime > TIME_TO_LIVE;
        }
    }
}
