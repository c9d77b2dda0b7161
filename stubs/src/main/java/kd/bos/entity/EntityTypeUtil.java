// Stand-in for the host platform: the filter-grid columns of an entity: one per field of the header and its entries.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class EntityTypeUtil {
    /** Columns as maps: fieldName, caption, fieldType (the field's kind), type, entryEntity (null on the header). */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> cols = new ArrayList<>();
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            for (IDataEntityProperty p : e.getValue().getProperties()) {
                if ("id".equals(p.getName()) || p instanceof DynamicCollectionProperty) {
                    continue;
                }
                String kind = ((DynamicProperty) p).getKind();
                Map<String, Object> col = new LinkedHashMap<>();
                col.put("fieldName", p.getName());
                col.put("caption", p.getDisplayName().toString());
                col.put("fieldType", kind);
                col.put("type", p instanceof BasedataProp ? "basedata" : kind);
                col.put("entryEntity", e.getValue() == type ? null : e.getKey());
                cols.add(col);
            }
        }
        return cols;
    }
}
