// Stand-in for the host platform: a data entity to JSON text and back, by its type.
package kd.bos.dataentity.serialization;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;

/**
 * The text is a JSON object of the type's properties: a field its value (a date as milliseconds),
 * a reference the referenced id, several references an array of ids, an entry an array of objects.
 */
public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean localeValueFull;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /** One language only, so a text is always written whole. */
    public void setIsLocaleValueFull(boolean localeValueFull) {
        this.localeValueFull = localeValueFull;
    }

    public String serializeToString(Object dataEntity, Object option) {
        return JSON.toJSONString(toJson((DynamicObject) dataEntity), SerializerFeature.DisableCircularReferenceDetect);
    }

    /** A new data entity of the binder's type, filled from the text. */
    public Object deserializeFromString(String text, Object option) {
        DynamicObject obj = new DynamicObject(binder.getDynamicObjectType());
        fill(obj, JSON.parseObject(text, Feature.OrderedField));
        return obj;
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            String name = p.getName();
            Object v = obj.get(name);
            if (p instanceof MulBasedataProp) {
                JSONArray ids = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    Object ref = row.get("fbasedataid");
                    ids.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref);
                }
                json.put(name, ids);
            } else if (p instanceof DynamicCollectionProperty) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row));
                }
                json.put(name, rows);
            } else if (v instanceof DynamicObject) {
                json.put(name, ((DynamicObject) v).getPkValue());
            } else if (v instanceof Date) {
                json.put(name, ((Date) v).getTime());
            } else if (v instanceof LocaleString) {
                json.put(name, v.toString());
            } else {
                json.put(name, v);
            }
        }
        return json;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        DynamicObjectType type = obj.getDataEntityType();
        for (String name : json.keySet()) {
            IDataEntityProperty p = type.getProperty(name);
            Object v = json.get(name);
            if (p == null) {
                continue;
            }
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object id : (JSONArray) v) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object row : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                obj.set(name, v);
            }
        }
    }
}
