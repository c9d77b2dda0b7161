/*
 * Resolves a field key, which may be dotted, against entity metadata and returns the locale value
 * of that field's display name, falling back to the key itself when any part is not found.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * 多语言名称
 */
public class MultiLangUtils {

    /**
     * 实体字段在该语言下的名称；字段标识可带分录前缀（“分录.字段”）。找不到字段时返回标识本身。
     */
    public static String getEntityKeyWithLang(String lang, MainEntityType entityType, String key) {
        if (entityType == null || key == null) {
            return key;
        }
        DynamicObjectType type = entityType;
        IDataEntityProperty property = null;
        // Each part is looked up in the type reached so far; e.g. "entry.qty" finds entry on the
        // header, then qty in the entry's item type.
        for (String part : key.split("\\.")) {
            property = type == null ? null : type.getProperty(part);
            if (property == null) {
                return key;
            }
            // Only collection properties lead further. After any other property, the type becomes
            // null, so a following part returns the key unchanged.
            type = property instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) property).getItemType() : null;
        }
        return property.getDisplayName().getLocaleValue();
    }
}
