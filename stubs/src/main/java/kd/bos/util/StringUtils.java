// Stand-in for the host platform: string checks.
package kd.bos.util;

public class StringUtils {
    /** Null or "". */
    /** Null, or only white space: callers pass " " for "none". */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Null, or a value whose text is only white space. */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    /** Not null and not the text "null". */
    public static boolean isNotNull(String s) {
        return s != null && !"null".equals(s);
    }
}
