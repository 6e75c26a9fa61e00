/*
 * Reads boolean switches of the decision analysis app from its parameter entity, loading only the
 * field requested; the query cache switch is the one exposed.
 */
package kd.tmc.tda.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 决策分析应用参数：保存在实体 tda_sysparameter 中，每个参数为其记录的一个字段，缺省为否
 */
public class SysParamHelper {

    private static final String SYS_PARAM_ENTITY = "tda_sysparameter";

    /**
     * 查询缓存：开启后按整个组织视图查询并缓存，再按所选组织过滤
     */
    private static final String QUERY_CACHE = "querycache";

    private SysParamHelper() {
    }

    /**
     * 是否开启查询缓存
     *
     * @return 参数未设置时为 false
     */
    public static boolean getQueryCacheFlag() {
        return getBooleanParameter(QUERY_CACHE);
    }

    private static boolean getBooleanParameter(String key) {
        // No filter is passed, so the parameter record is looked up without conditions; when no
        // record is returned the switch reads as false.
        DynamicObject sysParam = BusinessDataServiceHelper.loadSingle(SYS_PARAM_ENTITY, key, null);
        return sysParam != null && sysParam.getBoolean(key);
    }
}
