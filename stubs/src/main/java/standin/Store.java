// Stand-in for the host platform: the in-memory database, rows per entity, references kept by id.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> ROWS = new LinkedHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(1000000L);

    private Store() {
    }

    /** A reference not yet read from the store. */
    public static final class Ref {
        final String entity;
        final Object id;

        public Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }

        public DynamicObject resolve() {
            DynamicObject row = load(entity, id);
            if (row == null) {
                row = new DynamicObject(Meta.type(entity));
                row.set("id", id);
            }
            return row;
        }
    }

    /** A reference to the entity's row with that number, or null. */
    public static synchronized Ref refByNumber(String entity, String number) {
        for (DynamicObject row : table(entity).values()) {
            if (row.containsProperty("number") && number.equals(row.getRaw("number"))) {
                return new Ref(entity, key(row.getPkValue()));
            }
        }
        return null;
    }

    /** The key a row is stored under: its id as a number, or as text where rows are keyed by text (a form by its form id). */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        return Values.isText(id) ? ((String) id).trim() : Values.toLong(id);
    }

    /** A key that names no row: none, or 0. */
    public static boolean isEmptyKey(Object key) {
        return key == null || Long.valueOf(0L).equals(key);
    }

    public static synchronized long nextId() {
        return SEQ.incrementAndGet();
    }

    public static synchronized void clear() {
        ROWS.clear();
    }

    private static synchronized Map<Object, DynamicObject> table(String entity) {
        return ROWS.computeIfAbsent(Meta.rowsOf(entity), k -> new LinkedHashMap<>());
    }

    /** A copy of the stored row, or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        Object key = key(id);
        DynamicObject row = key == null ? null : table(entity).get(key);
        return row == null ? null : copy(row);
    }

    /** The stored rows themselves, for reading only. */
    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** Gives the row and its entry rows ids where they have none, then stores a copy. */
    public static synchronized void save(DynamicObject obj) {
        put(obj);
        Out.print("saved " + obj.getDataEntityType().getName() + " " + obj.getPkValue());
    }

    private static void put(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), copy(obj));
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(key(id)) != null;
    }

    private static void assignIds(DynamicObject obj) {
        if (isEmptyKey(key(obj.getPkValue()))) {
            obj.set("id", nextId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) obj.getRaw(p.getName())) {
                    if (row.containsProperty("id")) {
                        assignIds(row);
                    }
                }
            }
        }
    }

    /** A deep copy; references become unread references, and entries the host does not store stay empty. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObjectType type = src.getDataEntityType();
        DynamicObject dst = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = src.getRaw(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                if (Meta.isUnstored(type.getName(), p.getName())) {
                    continue;
                }
                DynamicObjectCollection rows = (DynamicObjectCollection) dst.getRaw(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
            } else if (p instanceof BasedataProp && v instanceof DynamicObject) {
                Object id = key(v);
                dst.setRaw(p.getName(), isEmptyKey(id) ? null
                        : new Ref(((BasedataProp) p).getBaseEntityId(), id));
            } else {
                dst.setRaw(p.getName(), v);
            }
        }
        return dst;
    }

    /** Loads rows per entity: {"bos_org":[{"id":1,"number":"A"}], ...}; entries as arrays of rows. */
    public static void loadJson(String text) {
        JSONObject data = JSON.parseObject(text, Feature.OrderedField);
        for (String entity : data.keySet()) {
            for (Object o : data.getJSONArray(entity)) {
                DynamicObject row = new DynamicObject(Meta.type(entity));
                fill(row, (JSONObject) o);
                put(row);
            }
        }
    }

    private static void fill(DynamicObject row, JSONObject values) {
        for (String key : values.keySet()) {
            Object v = values.get(key);
            IDataEntityProperty p = row.getDataEntityType().getProperty(key);
            if (p instanceof DynamicCollectionProperty && v instanceof JSONArray) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) v) {
                    DynamicObject entryRow = rows.addNew();
                    if (item instanceof JSONObject) {
                        fill(entryRow, (JSONObject) item);
                    } else {
                        entryRow.set("fbasedataid", item);
                    }
                }
            } else {
                row.set(key, v);
            }
        }
    }
}
