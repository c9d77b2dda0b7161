// Stand-in for the host platform: a grouping of a DataSet being built; finish() gives one row per group.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final List<Row> rows;
    private final String[] groupFields;

    GroupbyDataSet(List<Row> rows, String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public DataSet finish() {
        Map<List<Object>, Row> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            Map<String, Object> values = new LinkedHashMap<>();
            for (String f : groupFields) {
                key.add(row.get(f));
                values.put(f, row.get(f));
            }
            groups.putIfAbsent(key, new Row(values));
        }
        return new DataSet(new ArrayList<>(groups.values()));
    }
}
