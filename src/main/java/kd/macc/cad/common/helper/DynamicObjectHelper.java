/*
 * Small conversions over DynamicObject data: it collects field ids from rows, turns id/name rows
 * into combo items, and rebuilds an entity from its JSON text.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.MainEntityType;

/**
 * 数据包工具
 */
public class DynamicObjectHelper {

    /**
     * 各行某字段的 id（引用取其主键），按行序；空值跳过。返回可修改的列表。
     */
    public static List<Long> getIdList(DynamicObjectCollection rows, String field) {
        // A null collection gives an empty list, which callers may still add to.
        List<Long> ids = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows == null) {
            return ids;
        }
        for (DynamicObject row : rows) {
            Object value = row.get(field);
            // A reference field gives its primary key and a plain value is used as it is. The
            // value is then parsed from its text, so text that is not a number throws
            // NumberFormatException.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null) {
                ids.add(Long.valueOf(value.toString()));
            }
        }
        return ids;
    }

    /**
     * 各行某字段的值（引用取其主键），按行序；空值跳过。
     */
    public static List<Object> getFieldList(DynamicObjectCollection rows, String field) {
        // Copies the Long list, so every element is a Long.
        return new ArrayList<>(getIdList(rows, field));
    }

    /**
     * 各行（id、name）作下拉项：值为 id，显示名称。
     */
    public static List<ComboItem> toComboItem(DynamicObjectCollection rows) {
        // rows must not be null. Each item shows the row's name and uses its id, as a string, for
        // the value.
        List<ComboItem> items = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            items.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
        }
        return items;
    }

    /**
     * 由 JSON 文本还原该实体类型的数据包；文本为空时为 null。
     */
    public static Object fromDynamicString(String text, MainEntityType type) {
        // Text that is null, empty or only whitespace gives null and skips deserialization.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return new DcJsonSerializer(new DynamicObjectSerializationBinder(type)).deserializeFromString(text, null);
    }
}
