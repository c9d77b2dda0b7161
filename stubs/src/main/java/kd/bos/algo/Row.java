// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import standin.Values;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        if (!values.containsKey(field)) {
            throw new IllegalArgumentException("no field " + field + " in " + values.keySet());
        }
        return values.get(field);
    }

    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public Long getLong(int index) {
        return Values.toLong(get(index));
    }

    public Integer getInteger(String field) {
        Long v = Values.toLong(get(field));
        return v == null ? null : v.intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Values.toBoolean(v);
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    public Map<String, Object> toMap() {
        return values;
    }
}
