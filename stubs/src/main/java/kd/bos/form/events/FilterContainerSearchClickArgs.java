// Stand-in for the host platform: the user searched with the list's filter panel; plug-ins read or drop its values.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;
    private final Map<String, List<Object>> currentCommonFilter;

    /** currentCommonFilter: the panel entry the user just changed. */
    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent, Map<String, List<Object>> currentCommonFilter) {
        super(searchClickEvent.getSource());
        this.searchClickEvent = searchClickEvent;
        this.currentCommonFilter = currentCommonFilter;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    /** The first value of a field, e.g. "costtype.id", in the common panel; null if none. */
    public Object getFilterValue(String fieldName) {
        return getFilterModel().getSelectedValues().get(fieldName);
    }

    public FilterModel getFilterModel() {
        Map<String, Object> selected = new LinkedHashMap<>();
        List<Map<String, List<Object>>> entries = searchClickEvent.getFilterValues().get("customfilter");
        for (Map<String, List<Object>> entry : entries == null ? List.<Map<String, List<Object>>>of() : entries) {
            List<Object> values = entry.get("Value");
            if (values != null && !values.isEmpty()) {
                selected.put(String.valueOf(entry.get("FieldName").get(0)), values.get(0));
            }
        }
        return new FilterModel(selected);
    }
}
