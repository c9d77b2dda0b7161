// Stand-in for the host platform: a list of rows read once from start to end.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import standin.Values;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows;
    private int pos;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public static DataSet of(DynamicObjectCollection objects) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject o : objects) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
                values.put(p.getName(), o.get(p.getName()));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        return rows.get(pos++);
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(pos, rows.size())));
    }

    public DataSet orderBy(String[] fields) {
        List<Row> sorted = new ArrayList<>(rows.subList(pos, rows.size()));
        Comparator<Row> cmp = null;
        for (String f : fields) {
            String[] w = f.trim().split("\\s+");
            Comparator<Row> c = (a, b) -> Values.compare(a.get(w[0]), b.get(w[0]));
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            sorted.sort(cmp);
        }
        return new DataSet(sorted);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(rest(), other.rest(), type);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rest(), fields);
    }

    /** The rows left, each distinct row once. */
    public DataSet distinct() {
        Map<Map<String, Object>, Row> seen = new LinkedHashMap<>();
        for (Row r : rest()) {
            seen.putIfAbsent(r.toMap(), r);
        }
        return new DataSet(new ArrayList<>(seen.values()));
    }

    private List<Row> rest() {
        List<Row> rest = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
        return rest;
    }

    public void close() {
        pos = rows.size();
    }
}
