// Stand-in for the host platform: value defaults and conversions by field kind.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public final class Values {
    private Values() {
    }

    public static Object defaultOf(DynamicProperty p) {
        switch (p.getKind()) {
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
            case "mulcombo":
                return "";
            case "localetext":
                return new OrmLocaleValue("");
            default:
                return null;
        }
    }

    public static Object convert(DynamicProperty p, Object v) {
        if (p instanceof BasedataProp) {
            if (v == null || v instanceof DynamicObject || v instanceof Store.Ref) {
                return v;
            }
            Object key = v instanceof java.util.Map ? ((java.util.Map<?, ?>) v).get("id") : v;
            String entity = ((BasedataProp) p).getBaseEntityId();
            if (isText(key)) {
                // rows keyed by text (a form by its form id) are referenced by that key, others by their number
                return Meta.isTextKeyed(entity) ? new Store.Ref(entity, ((String) key).trim()) : Store.refByNumber(entity, (String) key);
            }
            Long id = toLong(key);
            return id == null || id == 0L ? null : new Store.Ref(entity, id);
        }
        if (v == null) {
            return defaultOf(p);
        }
        switch (p.getKind()) {
            case "decimal":
                return toDecimal(v);
            case "integer":
                return toLong(v).intValue();
            case "long":
                return toLong(v);
            case "boolean":
                return toBoolean(v);
            case "date":
                return toDate(v);
            case "text":
            case "combo":
            case "mulcombo":
                return v instanceof LocaleString ? v.toString() : v instanceof String ? v : String.valueOf(v);
            case "localetext":
                return v instanceof OrmLocaleValue ? v : new OrmLocaleValue(v.toString());
            default:
                return v;
        }
    }

    public static Long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    /** Compares two field values: numbers by value, references by id, dates by time, else as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = key((DynamicObject) a, b);
        }
        if (b instanceof DynamicObject) {
            b = key((DynamicObject) b, a);
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Text that is not a number. */
    static boolean isText(Object v) {
        return v instanceof String && !((String) v).trim().isEmpty() && !((String) v).trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** What a reference compares by: its id, or its number against text (a form is known by its form id). */
    private static Object key(DynamicObject ref, Object other) {
        return isText(other) && ref.containsProperty("number") ? ref.getString("number") : ref.getPkValue();
    }
}
