// Stand-in for the host platform: string checks.
package kd.bos.orm.util;

public class StringUtils {
    /** Null, or a value whose text is "". */
    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }

    /** Not null and not only white space. */
    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
