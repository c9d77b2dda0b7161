/*
 * Decides whether mixed field values are empty by checking their type in turn. Zero numbers and
 * the text "0" count as empty, so an id of 0 reads as not chosen. A null-safe string equality sits
 * alongside.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 空值判断：null、空白文本、文本 "0"、数值 0、空集合、空 Map、空数组都算空（id 为 0 即未选）。
 */
public class CadEmptyUtils {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            String text = value.toString().trim();
            // The text is trimmed first, so " 0 " and "   " are both empty, while "0.0" and "00"
            // are not.
            return text.isEmpty() || "0".equals(text);
        }
        if (value instanceof BigDecimal) {
            // BigDecimal is judged by its sign, so 0.00 is empty whatever its scale.
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            // Other numbers are truncated to long first, so a Double of 0.5 counts as empty.
            return ((Number) value).longValue() == 0L;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        // Anything else counts as non-empty, including primitive arrays such as an empty int[],
        // which do not match Object[].
        return false;
    }

    /**
     * 两个文本相同（都为 null 也算相同）。
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
