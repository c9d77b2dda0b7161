// Stand-in for the host platform: a query condition, evaluated in Java over the store's rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Values;

/**
 * Holds one condition and an ordered chain of AND/OR nests. test folds that chain strictly left to
 * right, so "a or b and c" means (a or b) and c, with no precedence. Each condition gets a list of
 * values for its property path and passes when any value matches; the negative operators pass only
 * when every value misses. An all-digit property is treated as a constant number, so "1 = 1"
 * always holds. null and "" count as equal, and for equality so does a zero number that is not a
 * BigDecimal. copy works by a JSON round trip in which dates are written as "date:" followed by
 * their milliseconds.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return "AND".equals(op);
        }
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    /** Plain expressions: "1=0", "a =? or b =?", "a = 'x' and b > 1". */
    public static QFilter of(String expr, Object... params) {
        String[] orParts = expr.split("(?i)\\s+or\\s+");
        QFilter result = null;
        int[] next = {0};
        for (String orPart : orParts) {
            QFilter group = null;
            for (String term : orPart.split("(?i)\\s+and\\s+")) {
                QFilter f = term(term.trim(), params, next);
                group = group == null ? f : group.and(f);
            }
            result = result == null ? group : result.or(group);
        }
        return result;
    }

    private static QFilter term(String term, Object[] params, int[] next) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("([\\w.]+)\\s*(<>|!=|>=|<=|=|>|<|(?i:not in|in|like|is not null|is null))\\s*(.*)")
                .matcher(term);
        if (!m.matches()) {
            throw new IllegalArgumentException("filter expression not understood: " + term);
        }
        String v = m.group(3).trim();
        Object value;
        if ("?".equals(v)) {
            // Each "?" takes the next parameter, in order, through the counter shared across all
            // terms.
            value = params[next[0]++];
        } else if (v.startsWith("'")) {
            value = v.substring(1, v.length() - 1);
        } else if (v.isEmpty()) {
            value = null;
        } else {
            value = Values.toDecimal(v);
        }
        return new QFilter(m.group(1), m.group(2), value);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean includeChild) {
        if (!includeChild) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.filter.getNests(true));
        }
        return all;
    }

    /** The filter split at its ANDs: its own condition and each AND-ed filter; one with an OR stays whole. */
    public List<QFilter> recombine() {
        List<QFilter> parts = new ArrayList<>();
        for (QFilterNest n : nests) {
            if (!n.isAnd()) {
                parts.add(this);
                return parts;
            }
        }
        parts.add(new QFilter(property, cp, value));
        for (QFilterNest n : nests) {
            parts.addAll(n.getFilter().recombine());
        }
        return parts;
    }

    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** True where the row's values at each path (several where entries fan out) meet the chain, read left to right. */
    public boolean test(Function<String, List<Object>> values) {
        boolean result = testOne(values);
        for (QFilterNest n : nests) {
            result = n.isAnd() ? result && n.filter.test(values) : result || n.filter.test(values);
        }
        return result;
    }

    private boolean testOne(Function<String, List<Object>> values) {
        List<Object> candidates;
        if (property.matches("-?\\d+")) {
            candidates = List.of(Long.valueOf(property));
        } else {
            candidates = values.apply(property);
        }
        switch (cp) {
            case "is null":
                return candidates.isEmpty() || candidates.stream().anyMatch(QFilter::blank);
            case "is not null":
                return candidates.stream().anyMatch(v -> !blank(v));
            case "not in":
            case "!=":
            case "<>":
                if (candidates.isEmpty()) {
                    // A path with no values is tested as a single null, so "!= x" passes when the
                    // field is missing.
                    candidates = Arrays.asList((Object) null);
                }
                return candidates.stream().allMatch(v -> !match(v));
            default:
                return candidates.stream().anyMatch(this::match);
        }
    }

    private static boolean blank(Object v) {
        return v == null || "".equals(v) || v instanceof kd.bos.dataentity.entity.DynamicObject
                && standin.Store.isEmptyKey(standin.Store.key(v));
    }

    private boolean match(Object v) {
        switch (cp) {
            case "in":
            case "not in":
                for (Object o : items(value)) {
                    if (equal(v, o)) {
                        return true;
                    }
                }
                return false;
            case "=":
            case "!=":
            case "<>":
                return equal(v, value);
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "like":
            case "ftlike":
                String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
                // Without "%" the pattern may match anywhere in the text; with "%" the whole text
                // must match.
                return v != null && String.valueOf(v).matches("(?s)" + (value.toString().contains("%") ? pattern : ".*" + pattern + ".*"));
            default:
                throw new IllegalArgumentException("compare operator not supported: " + cp);
        }
    }

    private static boolean equal(Object a, Object b) {
        if (a == null || b == null || "".equals(a) || "".equals(b)) {
            return blankEq(a) && blankEq(b);
        }
        return Values.compare(a, b) == 0;
    }

    private static boolean blankEq(Object v) {
        return v == null || "".equals(v)
                || v instanceof Number && ((Number) v).longValue() == 0L && !(v instanceof java.math.BigDecimal);
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Arrays.asList(value);
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("p", property);
        o.put("cp", cp);
        Object v = value instanceof Date ? "date:" + ((Date) value).getTime() : value;
        if (value instanceof Collection || value instanceof Object[] || value instanceof long[]) {
            v = new JSONArray(new ArrayList<>(items(value)));
        }
        o.put("v", v);
        JSONArray n = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject j = nest.filter.toJson();
            j.put("op", nest.op);
            n.add(j);
        }
        o.put("nests", n);
        return o;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject o) {
        Object v = o.get("v");
        if (v instanceof String && ((String) v).startsWith("date:")) {
            v = new Date(Long.parseLong(((String) v).substring(5)));
        }
        if (v instanceof JSONArray) {
            v = new ArrayList<>((JSONArray) v);
        }
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), v);
        for (Object n : o.getJSONArray("nests")) {
            JSONObject j = (JSONObject) n;
            QFilter child = fromJson(j);
            if ("AND".equals(j.getString("op"))) {
                f.and(child);
            } else {
                f.or(child);
            }
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Object v = value instanceof Collection || value instanceof Object[] || value instanceof long[]
                ? items(value) : value instanceof String ? "'" + value + "'" : value;
        sb.append(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            sb.append(' ').append(v);
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(' ');
            sb.append(n.filter.nests.isEmpty() ? n.filter.toString() : "(" + n.filter + ")");
        }
        return sb.toString();
    }
}
