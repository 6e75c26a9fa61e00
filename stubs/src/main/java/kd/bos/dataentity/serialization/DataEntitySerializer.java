// Stand-in for the platform's kd.bos.dataentity.serialization.DataEntitySerializer: JSON objects read into data objects, written from this project's calls.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.EntityStore;
import kd.bos.entity.MainEntityType;

public class DataEntitySerializer {

    /** A DynamicObject of that type holding the JSON object's fields (values converted as the entity store does). */
    public static Object deSerializerFromString(String json, MainEntityType type) {
        return EntityStore.fromJson(JSON.parseObject(json, Feature.OrderedField, Feature.UseBigDecimal), type);
    }
}
