// Stand-in for the host platform: a row of a type; references hold the referenced row, entries a collection.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import standin.Store;
import standin.Values;

public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp instanceof DynamicCollectionProperty) {
                values.put(dp.getName(), new DynamicObjectCollection(
                        ((DynamicCollectionProperty) dp).getItemType(), this));
            } else {
                values.put(dp.getName(), Values.defaultOf(dp));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public Object get(IDataEntityProperty p) {
        return get(p.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    /** A property; "ref_id" gives a reference's id; a dotted path follows references. */
    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            Object v = values.get(p.getName());
            if (v instanceof Store.Ref) {
                v = ((Store.Ref) v).resolve();
                values.put(p.getName(), v);
            }
            return v;
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            DynamicObject ref = (DynamicObject) get(name.substring(0, name.length() - 3));
            return ref == null ? 0L : ref.getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                head = rows.isEmpty() ? null : rows.get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if ("masterid".equals(name)) {
            // Base data without its own master id is its own master.
            return getPkValue();
        }
        throw new IllegalArgumentException(type.getName() + " has no property " + name);
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            p = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(p.getName());
            rows.clear();
            if (value instanceof Object[]) {
                // several references given by their ids
                for (Object id : (Object[]) value) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else if (value != null) {
                for (Object o : (Iterable<?>) value) {
                    rows.add((DynamicObject) o);
                }
            }
            return;
        }
        values.put(p.getName(), Values.convert(p, value));
    }

    /** Raw value as held, references unresolved (for the store). */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public void setRaw(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        Long l = Values.toLong(v);
        return l == null ? 0L : l;
    }

    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        BigDecimal d = Values.toDecimal(v);
        return d == null ? BigDecimal.ZERO : d;
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public boolean getBoolean(int index) {
        return getBoolean(type.getProperties().get(index).getName());
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(this);
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }

    /** Rows of the same entity with the same primary key are equal (references to one row, loaded twice). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DynamicObject) || !type.getName().equals(((DynamicObject) o).type.getName())) {
            return false;
        }
        Object pk = getPkValue();
        return pk != null && !Long.valueOf(0L).equals(pk) && pk.equals(((DynamicObject) o).getPkValue());
    }

    @Override
    public int hashCode() {
        Object pk = getPkValue();
        return pk == null || Long.valueOf(0L).equals(pk) ? System.identityHashCode(this) : type.getName().hashCode() * 31 + pk.hashCode();
    }
}
