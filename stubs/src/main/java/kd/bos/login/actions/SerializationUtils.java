// Stand-in for the host platform: JSON text to objects (fastjson).
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    /** Reads JSON text as the given class; null text gives null. */
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return json == null ? null : JSON.parseObject(json, clazz);
    }
}
