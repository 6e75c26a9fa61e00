/*
 * Repairs stored parameter JSON so it fits the form's current property types before
 * deserialization. checkBuildJsonParamStr parses the text with its key order kept and passes each
 * property that has a value through checkValue. checkValue routes dropdown properties to
 * joinValues and simple properties to convertValue. The JSON is reserialized only when some value
 * was replaced, and empty or unparseable text becomes "{}".
 */
package kd.tmc.tda.common.helper;

import java.math.BigDecimal;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 基础参数设置表单的参数值（JSON）处理
 */
public class BasicParamSetFormDataHelper {

    private static final Log logger = LogFactory.getLog(BasicParamSetFormDataHelper.class);

    private static final String EMPTY_JSON = "{}";

    private static final String SEPARATOR = ",";

    private static final String NAME = "name";

    private BasicParamSetFormDataHelper() {
    }

    /**
     * 按参数表单当前的元数据校正保存的参数值，使其可反序列化为参数对象：
     * 无法解析的参数值按空参数处理；下拉项的多选值合并为逗号分隔文本；简单字段的值按字段类型转换（布尔、文本、数值）。
     * 元数据中没有的参数项原样保留。
     *
     * @param jsonString 保存的参数值
     * @param properties 参数表单的属性
     * @param paramRow   基础参数行（tda_param_basic）
     * @param level      参数对象的层级，0 为参数表单本身
     * @return 校正后的参数值；无需校正时为原参数值
     */
    public static String checkBuildJsonParamStr(String jsonString, DataEntityPropertyCollection properties,
                                                DynamicObject paramRow, int level) {
        // Blank input becomes "{}", which deserializes to an object with no values set.
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return EMPTY_JSON;
        }
        JSONObject paramJson;
        try {
            // OrderedField keeps the keys in their stored order, so a reserialized string lists
            // them as before.
            paramJson = JSON.parseObject(jsonString, Feature.OrderedField);
        } catch (RuntimeException e) {
            logger.error(String.format("基础参数%s（层级%d）的参数值无法解析，按空参数处理", getParamName(paramRow), level), e);
            return EMPTY_JSON;
        }
        // Guards a parse that yields no object instead of throwing.
        if (paramJson == null) {
            return EMPTY_JSON;
        }
        if (properties == null || properties.isEmpty()) {
            return jsonString;
        }
        boolean changed = false;
        for (IDataEntityProperty property : properties) {
            String key = property.getName();
            // Properties with no key in the JSON stay absent, and JSON keys with no matching
            // property are never visited.
            if (!paramJson.containsKey(key)) {
                continue;
            }
            Object value = paramJson.get(key);
            Object checkedValue = checkValue(property, value);
            // The comparison is by identity. checkValue returns the very same object when nothing
            // needs converting, so any new object counts as a change, even one equal in value.
            if (checkedValue != value) {
                paramJson.put(key, checkedValue);
                changed = true;
            }
        }
        // With no change, the stored text is returned untouched, so its formatting is not altered.
        if (!changed) {
            return jsonString;
        }
        logger.info(String.format("基础参数%s（层级%d）的参数值已按元数据校正", getParamName(paramRow), level));
        return paramJson.toJSONString();
    }

    private static Object checkValue(IDataEntityProperty property, Object value) {
        // Nested objects are left as they are and are not checked against any metadata.
        if (value == null || value instanceof JSONObject) {
            return value;
        }
        if (property instanceof ComboProp) {
            // Dropdown values must be text. A string passes through, an array such as ["a","b"]
            // becomes "a,b", and a number becomes its text.
            return value instanceof String ? value : joinValues(value);
        }
        if (property instanceof DynamicSimpleProperty) {
            return convertValue(((DynamicSimpleProperty) property).getPropertyType(), value);
        }
        return value;
    }

    private static Object convertValue(Class<?> propertyType, Object value) {
        // A value already of the property type is returned as the same instance and so counts as
        // unchanged.
        if (propertyType == null || propertyType.isInstance(value)) {
            return value;
        }
        if (propertyType == Boolean.class || propertyType == boolean.class) {
            // A number maps to true unless it is zero. Text maps to true only for "1" or a
            // case-insensitive "true", so "yes" becomes false.
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String text = value.toString().trim();
            return "1".equals(text) || Boolean.parseBoolean(text);
        }
        if (propertyType == String.class) {
            // Arrays are joined with commas, and any other value, such as the number 5, becomes
            // "5".
            return value instanceof JSONArray ? joinValues(value) : value.toString();
        }
        if (value instanceof String && isNumberType(propertyType)) {
            String text = ((String) value).trim();
            // Blank text for a numeric property becomes null, which counts as a change and puts
            // null into the JSON.
            if (text.isEmpty()) {
                return null;
            }
            try {
                // Conversion must be exact: "12" and "12.0" give 12 for a Long property. "1.5",
                // "abc" and an Integer-overflowing "3000000000" keep the original text. BigDecimal
                // properties take the parsed number as is.
                BigDecimal number = new BigDecimal(text);
                if (propertyType == Long.class || propertyType == long.class) {
                    return number.longValueExact();
                }
                if (propertyType == Integer.class || propertyType == int.class) {
                    return number.intValueExact();
                }
                return number;
            } catch (ArithmeticException | NumberFormatException e) {
                return value;
            }
        }
        // Non-text values for numeric properties, such as an Integer read for a Long property, are
        // kept as parsed.
        return value;
    }

    private static boolean isNumberType(Class<?> propertyType) {
        return propertyType == Long.class || propertyType == long.class || propertyType == Integer.class
                || propertyType == int.class || propertyType == BigDecimal.class;
    }

    private static Object joinValues(Object value) {
        if (!(value instanceof JSONArray)) {
            return value.toString();
        }
        StringJoiner joiner = new StringJoiner(SEPARATOR);
        for (Object item : (JSONArray) value) {
            // Map items are base-data references whose "id" is kept, so [{"id":7},{"id":9}] gives
            // "7,9"; maps without an id add nothing.
            if (item instanceof Map) {
                Object id = ((Map<?, ?>) item).get("id");
                if (id != null) {
                    joiner.add(id.toString());
                }
            } else if (item != null) {
                joiner.add(item.toString());
            }
        }
        return joiner.toString();
    }

    private static String getParamName(DynamicObject paramRow) {
        if (paramRow == null) {
            return "";
        }
        // The name appears only in log messages: it is the name when the row has that property,
        // otherwise the primary key, and "" when there is no row.
        return paramRow.containsProperty(NAME) ? paramRow.getString(NAME) : String.valueOf(paramRow.getPkValue());
    }
}
