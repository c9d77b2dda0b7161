/*
 * Reads and edits filter-panel state for lists. getSelectValue pulls a common filter column's
 * selected values out of its commonFilters map by reflection. deleteCustomFilter drops one field's
 * entries from the customfilter list of a search-click event before the search runs.
 */
package kd.macc.cad.common.helper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.util.ReflectionUtils;

/**
 * 列表过滤面板
 */
public class ClickEventHelper {

    /**
     * 常用过滤列当前选中的值（面板把值存在列的 commonFilters 中，按字段名），没有时为 null。
     */
    @SuppressWarnings("unchecked")
    public static List<Object> getSelectValue(Class<?> clazz, CommonFilterColumn column) {
        // The field is looked up on the given class, not on the column's runtime class. A class
        // without commonFilters yields null instead of an exception.
        Field field = ReflectionUtils.findField(clazz, "commonFilters");
        if (field == null) {
            return null;
        }
        try {
            // setAccessible allows the field to be read even if it is not public. An
            // IllegalAccessException still falls back to null.
            field.setAccessible(true);
            Map<String, List<Object>> values = (Map<String, List<Object>>) field.get(column);
            return values == null ? null : values.get(column.getFieldName());
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * 从本次查询的常用过滤条件中去掉该字段的条件。
     */
    public static void deleteCustomFilter(FilterContainerSearchClickArgs args, String fieldName) {
        List<Map<String, List<Object>>> customFilter = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (customFilter != null) {
            // Each custom filter keeps its field name as the first element of a FieldName list.
            // Filters whose list is null or empty are kept. String.valueOf compares non-string
            // names by their text, so FieldName ["org"] is removed when fieldName is "org".
            customFilter.removeIf(filter -> filter.get("FieldName") != null && !filter.get("FieldName").isEmpty()
                    && fieldName.equals(String.valueOf(filter.get("FieldName").get(0))));
        }
    }
}
