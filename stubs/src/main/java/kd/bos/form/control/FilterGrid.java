// Stand-in for the host platform: a grid where the user builds a filter condition over an entity's columns.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private FilterCondition value = new FilterCondition();

    /** The entity and the columns the user may filter on (the user's part; nothing to keep here). */
    public void setEntityNumber(String entityNumber) {
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
    }

    public void SetValue(FilterCondition value) {
        this.value = value;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(value);
    }

    /** What the grid holds now. */
    public static class FilterGridState {
        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
