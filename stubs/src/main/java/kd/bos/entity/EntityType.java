// Stand-in for the host platform: the type of an entity (header or entry).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** The metadata has no captions: the name. */
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    /** The fields by name: every property but the id and the entries. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : properties) {
            if (!"id".equals(p.getName()) && !(p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
