// Stand-in for the host platform: a join of two DataSets being built: on(keys), select(fields), finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JoinDataSet {
    private final List<Row> left;
    private final List<Row> right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] fields;

    JoinDataSet(List<Row> left, List<Row> right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /** The fields of the result, each taken from the left row if it has it, else from the right. */
    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public DataSet finish() {
        List<Row> result = new ArrayList<>();
        for (Row l : left) {
            boolean matched = false;
            for (Row r : right) {
                if (matches(l, r)) {
                    matched = true;
                    result.add(pick(l, r));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                result.add(pick(l, null));
            }
        }
        return new DataSet(result);
    }

    private boolean matches(Row l, Row r) {
        for (String[] k : keys) {
            Object a = l.get(k[0]);
            if (a == null || !Objects.equals(String.valueOf(a), String.valueOf(r.get(k[1])))) {
                return false;
            }
        }
        return true;
    }

    private Row pick(Row l, Row r) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String f : fields) {
            values.put(f, l.toMap().containsKey(f) ? l.get(f) : r == null ? null : r.get(f));
        }
        return new Row(values);
    }
}
