/*
 * Shared helpers for analysis cards. One reads a plugin's amount field names through reflection,
 * walking up its class chain. The others resolve a filter's current value from the query
 * parameters first and the page cache second, turning JSON array strings and lists into their
 * first element. getTypeLinkValue pairs two such lookups.
 */
package kd.tmc.tda.common.helper;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;

import kd.bos.algo.olap.util.Pair;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.snap.IDataSnapExecute;

/**
 * 决策分析通用方法
 */
public class TdaCommonHelper {

    private static final Log logger = LogFactory.getLog(TdaCommonHelper.class);

    private static final String GET_AMOUNT_FIELDS = "getAmountFields";

    private TdaCommonHelper() {
    }

    /**
     * 分析卡片插件的金额字段（插件的 getAmountFields 方法），用于金额折算与单位换算
     *
     * @param qingPlugin 分析卡片取数插件
     * @return 金额字段，插件未定义时为空集合
     */
    public static Set<String> getAmountFields(IDataSnapExecute qingPlugin) {
        Set<String> amountFields = new HashSet<>(16);
        if (qingPlugin == null) {
            return amountFields;
        }
        Class<?> pluginClass = qingPlugin.getClass();
        // getDeclaredMethod only sees methods declared on that exact class, so the loop climbs
        // through superclasses and the first class that declares getAmountFields wins.
        while (pluginClass != null) {
            try {
                Method method = pluginClass.getDeclaredMethod(GET_AMOUNT_FIELDS);
                // The implementations are protected, so without this the reflective call from this
                // package would fail with an access error.
                method.setAccessible(true);
                Object fields = method.invoke(qingPlugin);
                // A null or non-collection return leaves the set empty; null elements are skipped
                // and the rest are stored through toString.
                if (fields instanceof Collection) {
                    for (Object field : (Collection<?>) fields) {
                        if (field != null) {
                            amountFields.add(field.toString());
                        }
                    }
                }
                return amountFields;
            } catch (NoSuchMethodException e) {
                // The method is not declared on this class, so the superclass is tried next;
                // passing Object without a match ends the loop with an empty set.
                pluginClass = pluginClass.getSuperclass();
            } catch (ReflectiveOperationException | RuntimeException e) {
                logger.error(String.format("获取分析卡片金额字段失败，plugin is %s", qingPlugin.getClass().getName()), e);
                return amountFields;
            }
        }
        return amountFields;
    }

    /**
     * 分析卡片筛选项的当前值：取查询参数中的值，没有时取页面缓存中保存的值；多选时取第一个
     *
     * @param pageCache 页面缓存
     * @param paramMap  查询参数，可为 null
     * @param key       筛选项，如 ccrareatype
     * @return 筛选值，未选择时为 null
     */
    public static String getSelectValue(IPageCache pageCache, Map<String, Object> paramMap, String key) {
        // The query parameter wins; the page cache is read only when the parameter map is null or
        // holds no value for the key.
        Object value = paramMap == null ? null : paramMap.get(key);
        if (value == null && pageCache != null) {
            value = pageCache.get(key);
        }
        // A string beginning with [ is parsed as a JSON array, e.g. ["a","b"] becomes a list and
        // resolves to "a" below.
        if (value instanceof String && ((String) value).startsWith("[")) {
            value = JSONArray.parseArray((String) value);
        }
        if (value instanceof List) {
            // An empty list counts as no selection and the method returns null.
            value = ((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0);
        }
        return value == null ? null : value.toString();
    }

    /**
     * 分析卡片联动的期间类型和期间
     *
     * @param pageCache   页面缓存
     * @param filterParam 查询参数，为 null 时只取页面缓存
     * @param typeKey     期间类型筛选项
     * @param valueKey    期间筛选项
     * @return 期间类型、期间，未选择的为 null
     */
    public static Pair<String, String> getTypeLinkValue(IPageCache pageCache, Map<String, Object> filterParam, String typeKey,
            String valueKey) {
        return new Pair<>(getSelectValue(pageCache, filterParam, typeKey), getSelectValue(pageCache, filterParam, valueKey));
    }
}
