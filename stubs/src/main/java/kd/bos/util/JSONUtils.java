// Stand-in for the host platform: JSON text to objects (fastjson).
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    /** Reads JSON text as the given class. */
    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            throw new IOException("not JSON for " + clazz.getSimpleName() + ": " + json, e);
        }
    }
}
