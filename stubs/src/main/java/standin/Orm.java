// Stand-in for the host platform: runs queries over the store: follows dotted paths, flattens entries.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private Orm() {
    }

    /** One row of a query: the header with the entry rows it is flattened on. */
    public static final class FlatRow {
        final DynamicObject header;
        final Map<String, DynamicObject> pinned;

        FlatRow(DynamicObject header, Map<String, DynamicObject> pinned) {
            this.header = header;
            this.pinned = pinned;
        }

        public List<Object> values(String path) {
            List<Object> out = new ArrayList<>();
            walk(header, qualify(header.getDataEntityType(), path).split("\\."), 0, "", pinned, out);
            return out;
        }
    }

    private static void walk(Object cur, String[] seg, int i, String prefix, Map<String, DynamicObject> pinned,
                             List<Object> out) {
        if (i == seg.length) {
            out.add(cur instanceof LocaleString ? cur.toString() : cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        String name = seg[i];
        String here = prefix.isEmpty() ? name : prefix + "." + name;
        DynamicProperty p = obj.getDataEntityType().getProperty(name);
        if (p == null) {
            // An undeclared masterid is read as the row's own primary key here, whereas in the
            // host it is a stored field of its own.
            walk("masterid".equals(name) ? obj.getPkValue() : obj.get(name), seg, i + 1, here, pinned, out);
            return;
        }
        if (p instanceof MulBasedataProp) {
            // "<field>.fbasedataid" names the referenced row itself, as "<field>" does.
            int next = i + 1 < seg.length && "fbasedataid".equals(seg[i + 1]) ? i + 2 : i + 1;
            for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                walk(row.get("fbasedataid"), seg, next, here, pinned, out);
            }
            return;
        }
        if (p instanceof DynamicCollectionProperty) {
            if (pinned.containsKey(here)) {
                DynamicObject row = pinned.get(here);
                if (row == null) {
                    if (i + 1 < seg.length) {
                        out.add(null);
                    }
                    return;
                }
                walk(row, seg, i + 1, here, pinned, out);
            } else {
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    walk(row, seg, i + 1, here, pinned, out);
                }
            }
            return;
        }
        walk(obj.get(name), seg, i + 1, here, pinned, out);
    }

    /** A form's key is unique across header and entries: a bare entry field gets its entries in front. */
    static String qualify(DynamicObjectType type, String path) {
        String first = path.split("\\.")[0];
        if (!(type instanceof MainEntityType) || type.getProperty(first) != null) {
            return path;
        }
        IDataEntityProperty p = ((MainEntityType) type).findProperty(first);
        while (p != null && p.getParent() instanceof EntryType) {
            path = p.getParent().getName() + "." + path;
            p = ((MainEntityType) type).findProperty(p.getParent().getName());
        }
        return path;
    }

    /** The entry path (e.g. "entryentity.subentryentity") that the select names, deepest first found. */
    private static List<String> entryChain(DynamicObjectType type, List<String[]> selects) {
        List<String> best = Collections.emptyList();
        for (String[] sel : selects) {
            List<String> chain = new ArrayList<>();
            DynamicObjectType t = type;
            String prefix = "";
            for (String seg : qualify(type, sel[0]).split("\\.")) {
                DynamicProperty p = t == null ? null : t.getProperty(seg);
                prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
                if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                    chain.add(prefix);
                    t = ((DynamicCollectionProperty) p).getItemType();
                } else {
                    break;
                }
            }
            if (chain.size() > best.size()) {
                best = chain;
            }
        }
        return best;
    }

    private static void flatten(DynamicObject header, DynamicObject cur, List<String> chain, int i,
                                Map<String, DynamicObject> pinned, List<FlatRow> out) {
        if (i == chain.size()) {
            out.add(new FlatRow(header, new HashMap<>(pinned)));
            return;
        }
        String path = chain.get(i);
        String name = path.substring(path.lastIndexOf('.') + 1);
        DynamicObjectCollection rows = cur == null ? null : cur.getDynamicObjectCollection(name);
        if (rows == null || rows.isEmpty()) {
            pinned.put(path, null);
            flatten(header, null, chain, i + 1, pinned, out);
        } else {
            for (DynamicObject row : rows) {
                pinned.put(path, row);
                flatten(header, row, chain, i + 1, pinned, out);
            }
        }
        pinned.remove(path);
    }

    /** Parses "a, b.c alias, d as e" into {path, alias} pairs. */
    public static List<String[]> selects(String selectFields) {
        List<String[]> out = new ArrayList<>();
        if (selectFields == null) {
            return out;
        }
        for (String part : selectFields.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            String alias = words.length > 1 ? words[words.length - 1] : words[0];
            out.add(new String[]{words[0], alias});
        }
        return out;
    }

    /** The rows of an entity that pass the filters, flattened on the entries the select names. */
    public static List<FlatRow> rows(String entity, List<String[]> selects, QFilter[] filters) {
        List<String> chain = entryChain(Meta.type(entity), selects);
        List<FlatRow> out = new ArrayList<>();
        for (DynamicObject header : Store.rows(entity)) {
            List<FlatRow> flat = new ArrayList<>();
            flatten(header, header, chain, 0, new HashMap<>(), flat);
            for (FlatRow r : flat) {
                if (accept(r, filters)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    public static boolean accept(FlatRow r, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(r::values)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The kind a selected path yields: its last property's kind, a reference's id as long. */
    public static String kindOf(String entity, String path) {
        if (path.startsWith("'")) {
            return "text";
        }
        DynamicObjectType t = Meta.type(entity);
        DynamicProperty p = null;
        for (String seg : path.split("\\.")) {
            if (t == null) {
                return "object";
            }
            p = t.getProperty(seg);
            if (p == null) {
                return seg.endsWith("_id") ? "long" : "object";
            }
            if (p instanceof MulBasedataProp) {
                t = Meta.type(((MulBasedataProp) p).getBaseEntityId());
            } else if (p instanceof DynamicCollectionProperty) {
                t = ((DynamicCollectionProperty) p).getItemType();
            } else if (p instanceof BasedataProp) {
                t = Meta.exists(((BasedataProp) p).getBaseEntityId()) ? Meta.type(((BasedataProp) p).getBaseEntityId()) : null;
            } else {
                t = null;
            }
        }
        if (p instanceof BasedataProp && t != null) {
            // a reference yields its row's id: text where rows are keyed by text
            return t.getProperty("id").getKind();
        }
        return p instanceof BasedataProp || p instanceof MulBasedataProp ? "long"
                : p instanceof DynamicCollectionProperty ? "object" : p.getKind();
    }

    /** Query result rows: plain objects whose properties are the select's aliases. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        // Unlike the host, which runs the query on its database, the rows come from Store's
        // in-memory headers, each repeated once per row of the deepest entry path the select
        // names; a negative top returns every row, and a path that reaches several values keeps
        // only the first.
        List<String[]> sel = selects(selectFields);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String[] s : sel) {
            if (type.getProperty(s[1]) == null) {
                type.addProperty(new FieldProp(s[1], kindOf(entity, s[0])));
            }
        }
        List<FlatRow> rows = rows(entity, sel, filters);
        sort(rows, orderBy);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (FlatRow r : rows) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            DynamicObject o = new DynamicObject(type);
            for (String[] s : sel) {
                if (s[0].startsWith("'")) {
                    o.set(s[1], s[0].substring(1, s[0].length() - 1));
                    continue;
                }
                List<Object> vs = r.values(s[0]);
                Object v = vs.isEmpty() ? null : vs.get(0);
                o.set(s[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            out.add(o);
        }
        return out;
    }

    public static void sort(List<FlatRow> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<FlatRow> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            Comparator<FlatRow> c = (a, b) -> Values.compare(first(a.values(w[0])), first(b.values(w[0])));
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    private static Object first(List<Object> vs) {
        return vs.isEmpty() ? null : vs.get(0);
    }

    /** Ids of the entity's rows that pass the filters, each once, in order. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy) {
        List<FlatRow> rows = rows(entity, new ArrayList<>(), filters);
        sort(rows, orderBy);
        List<Object> ids = new ArrayList<>();
        for (FlatRow r : rows) {
            if (!ids.contains(r.header.getPkValue())) {
                ids.add(r.header.getPkValue());
            }
        }
        return ids;
    }
}
