package kd.macc.cad.common.utils;

import java.util.Map;

/**
 * 操作结果消息
 */
public class MsgUtils {

    /**
     * 把消息追加到 map 的 key 下，已有消息时换行接在后面。
     */
    public static void putMsg2Map(String key, String msg, Map<String, String> map) {
        String old = map.get(key);
        map.put(key, old == null || old.isEmpty() ? msg : old + "\n" + msg);
    }
}
