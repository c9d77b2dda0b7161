// Stand-in for the host platform: objects to JSON text and back (fastjson).
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    /** A map's keys are written as strings, as the host writes them. */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteNonStringKeyAsString);
    }

    /** Reads JSON text as the given class; null text gives null. */
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return json == null ? null : JSON.parseObject(json, clazz);
    }

    /** Reads a JSON array as a list of the given class. */
    public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
        return json == null ? null : JSON.parseArray(json, clazz);
    }
}
