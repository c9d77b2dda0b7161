// Stand-in for the host platform: reads a form's definition (metadata/<id>.json) and builds its type.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {
    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();

    public final String id;
    /** bill | basedata | form | list-only | report */
    public final String type;
    public final JSONObject json;
    public final MainEntityType entityType;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        this.type = json.getString("type") == null ? "form" : json.getString("type");
        this.entityType = new MainEntityType(id);
        entityType.setAlias(json.getString("alias"));
        entityType.setAppId(json.getString("app"));
        JSONObject fields = json.getJSONObject("fields");
        build(entityType, fields == null ? new JSONObject() : fields, new HashSet<>());
    }

    /** A bill or basic data: its rows are stored and its standard operations run on them. */
    public boolean isBill() {
        return "bill".equals(type) || "basedata".equals(type);
    }

    public static boolean exists(String id) {
        return id != null && (CACHE.containsKey(id) || Meta.class.getResource("/metadata/" + id + ".json") != null);
    }

    public static Meta get(String id) {
        return CACHE.computeIfAbsent(id, Meta::read);
    }

    public static MainEntityType type(String id) {
        return get(id).entityType;
    }

    /**
     * The definition is read from a classpath file metadata/<id>.json, and an id with no such file
     * throws IllegalArgumentException; the host builds a form's type from its own stored metadata
     * instead.
     */
    private static Meta read(String id) {
        try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + id + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no form definition metadata/" + id + ".json");
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new Meta(id, JSON.parseObject(text, Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entity whose rows this one shows (the definition's "rowsOf", e.g. an F7 list of a bill's rows); else itself. */
    public static String rowsOf(String id) {
        String of = exists(id) ? get(id).json.getString("rowsOf") : null;
        return of == null ? id : of;
    }

    /** Rows keyed by text: the definition declares its id as text (a form, by its form id). */
    public static boolean isTextKeyed(String id) {
        return exists(id) && "text".equals(type(id).getProperty("id").getKind());
    }

    /** Adds the fields; as in the host, a key is declared once in a form, header and entries together. */
    private void build(EntityType type, JSONObject fields, Set<String> keys) {
        type.addProperty("text".equals(fields.get("id")) ? new FieldProp("id", "text") : new LongProp("id", "long"));
        if (type instanceof EntryType) {
            type.addProperty(new FieldProp("seq", "integer"));
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String name = f.getKey();
            if ("id".equals(name)) {
                continue;
            }
            if (!keys.add(name)) {
                throw new IllegalArgumentException("metadata/" + id + ".json declares the key " + name + " twice");
            }
            if (f.getValue() instanceof JSONObject) {
                EntryType entry = new EntryType(name);
                build(entry, (JSONObject) f.getValue(), keys);
                type.addProperty(new DynamicCollectionProperty(name, entry));
                continue;
            }
            String kind = f.getValue().toString();
            switch (kind) {
                case "text": case "integer": case "boolean": case "date": case "combo": case "mulcombo": case "localetext":
                    type.addProperty(new FieldProp(name, kind));
                    break;
                case "long":
                    type.addProperty(new LongProp(name, kind));
                    break;
                case "decimal":
                    type.addProperty(new DecimalProp(name, kind));
                    break;
                // Every kind not named above is taken as the id of a referenced entity, so the
                // stub knows only these few field kinds where the host has many more property
                // types; a kind beginning with mul: becomes a multi-select reference to the entity
                // named after the prefix.
                default:
                    if (kind.startsWith("mul:")) {
                        DynamicObjectType item = new DynamicObjectType(name);
                        item.addProperty(new LongProp("id", "long"));
                        item.addProperty(new BasedataProp("fbasedataid", kind.substring(4)));
                        type.addProperty(new MulBasedataProp(name, item, kind.substring(4)));
                    } else {
                        type.addProperty(new BasedataProp(name, kind));
                    }
            }
        }
    }

    public List<String> plugins() {
        return list(json.getJSONArray("plugins"));
    }

    public List<String> listPlugins() {
        return list(json.getJSONArray("listPlugins"));
    }

    /** Operation plug-ins and validators named for an operation. */
    public List<String> operationPlugins(String opKey) {
        JSONObject ops = json.getJSONObject("operations");
        return ops == null ? Collections.emptyList() : list(ops.getJSONArray(opKey));
    }

    /** An operation's type (save, audit, ...) as "operationTypes" declares it; else its key. */
    public String operationType(String opKey) {
        JSONObject types = json.getJSONObject("operationTypes");
        return types != null && types.containsKey(opKey) ? types.getString(opKey) : opKey;
    }

    public boolean hasOperation(String opKey) {
        JSONObject ops = json.getJSONObject("operations");
        return ops != null && ops.containsKey(opKey);
    }

    private static List<String> list(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) {
            for (Object o : a) {
                out.add(o.toString());
            }
        }
        return out;
    }

    public Map<String, Object> params() {
        JSONObject p = json.getJSONObject("params");
        return p == null ? new LinkedHashMap<>() : p;
    }

    /** An entry the host keeps on the form only and does not store: the definition lists it under "unstored". */
    public static boolean isUnstored(String entity, String entry) {
        Meta meta = CACHE.get(entity);
        return meta != null && list(meta.json.getJSONArray("unstored")).contains(entry);
    }
}
