package kd.tmc.tda.common.helper;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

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
        while (pluginClass != null) {
            try {
                Method method = pluginClass.getDeclaredMethod(GET_AMOUNT_FIELDS);
                method.setAccessible(true);
                Object fields = method.invoke(qingPlugin);
                if (fields instanceof Collection) {
                    for (Object field : (Collection<?>) fields) {
                        if (field != null) {
                            amountFields.add(field.toString());
                        }
                    }
                }
                return amountFields;
            } catch (NoSuchMethodException e) {
                pluginClass = pluginClass.getSuperclass();
            } catch (ReflectiveOperationException | RuntimeException e) {
                logger.error(String.format("获取分析卡片金额字段失败，plugin is %s", qingPlugin.getClass().getName()), e);
                return amountFields;
            }
        }
        return amountFields;
    }
}
